/*
 * Hosts the site's pages in one WebView and connects them to Android services. onCreate sets up a
 * splash-guarded layout, configures the view, loads the bridge script and picks a start URL
 * through urlFor. From then on, every navigation goes through Client into route: the site's own
 * host, Google sign-in pages and reCAPTCHA stay inside the view, and everything else leaves it.
 * Page requests for mic, camera, files, notifications, screen capture and dictation arrive through
 * Chrome or the NovaNative Bridge. Each request parks its callback or id in a field, and
 * onRequestPermissionsResult or onActivityResult answers the page later through
 * evaluateJavascript. The ready, splashDone and mainVisible flags together decide when the system
 * splash and the opening overlay go away.
 */
package com.jaltalor.novalinx;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Wraps the NovaLinx web app in a WebView: sign-in start pages open in Chrome Custom Tabs,
 * mic/camera prompts are mapped to Android prompts, file uploads open the Android picker,
 * downloads go to DownloadManager, and a bridge lets the page use system notifications.
 */
public class MainActivity extends Activity {

    /**
     * urlFor compares against this exact host, while route also accepts its subdomains. It also
     * limits the document-start script's origin and is matched with contains() in onNewIntent and
     * onPageFinished.
     */
    static final String HOST = "portal.example";

    /**
     * This is the fallback for any deep link that fails validation, and the prefix for forwarded
     * auth fragments, action queries and the sign-in retry URL.
     */
    static final String HOME = "https://" + HOST + "/";
    /**
     * REQ_FILE and REQ_SCREEN come back through onActivityResult. The other codes come back
     * through onRequestPermissionsResult, which branches on them.
     */
    private static final int REQ_FILE = 10, REQ_PERM_MIC = 11, REQ_PERM_CAM = 12, REQ_PERM_NOTIF = 13, REQ_SCREEN = 14, REQ_PERM_DICT = 15;

    /** A secondary window created by window.open() (used for OAuth popups). */
    private WebView popupWeb;
    /** Root container - the web view plus the opening-animation overlay. */
    private FrameLayout rootView;
    /**
     * Set together with popupWeb in onCreateWindow and cleared together in closePopup;
     * onBackPressed checks it before the main history.
     */
    private Dialog popup;

    /**
     * Created in onCreate before any other use; js, onNewIntent and the screen-share listener all
     * dereference it without a null check.
     */
    private WebView web;
    /**
     * 0 means no pending reply, a positive value is the page's callback id, and -1 is the sentinel
     * set by beginScreenShare.
     */
    private int notifCbId = 0;     // deferred callback id while notification permission prompts
    /**
     * Read when the capture prompt fails to launch and when REQ_SCREEN returns, so the page's
     * callback is answered either way.
     */
    private int screenCbId = 0;    // deferred callback id while screen-share permission prompts
    /**
     * Stays empty if the asset can't be read, in which case both injection paths inject an empty
     * script.
     */
    private String bridgeJs = "";

    /** Keeps the launch splash on screen until true. */
    private boolean ready = false;
    /** Routed entry action, e.g. "ask" to focus the composer after load. */
    private String pendingAction = null;
    /** Mirror of the site's theme choice ('system'|'light'|'dark') for app chrome colours. */
    private volatile String themePref = "system";

    // Native dictation through SpeechRecognizer.
    private SpeechRecognizer dictRec;
    /**
     * Id of the live recognizer session, or 0 when none; every listener callback compares its own
     * id against this before emitting.
     */
    private int dictId = 0;
    /**
     * Set only while the RECORD_AUDIO prompt is open; a second request during the prompt
     * overwrites the first.
     */
    private int pendingDictId = 0;
    private String pendingDictLang = null;

    /**
     * The page's upload callback must be answered exactly once. Every path calls onReceiveValue
     * and then clears this field, and a new chooser answers an older one with null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * The web permission request waiting for the REQ_PERM_MIC result; a newer request from
     * onPermissionRequest replaces it.
     */
    private PermissionRequest pendingPerm;

    /** True while the activity is resumed. */
    static volatile boolean inForeground;
    /** Chat and image handed over for the page; the page drains them via the bridge. */
    static volatile String pendingChat, pendingImage;
    /** File chooser parked while the camera permission is requested. */
    private FileChooserParams pendingFileParams;
    /**
     * Content URI of the cache file handed to the camera; it becomes the upload result when the
     * chooser returns OK without any data.
     */
    private Uri cameraUri;

    /** Opening-animation overlay shown on a cold launch. */
    private WebView splashWeb;

    /**
     * The system splash must be installed before super.onCreate. Its keep condition is polled
     * until ready becomes true, which onPageCommitVisible, onPageFinished, the overlay's callbacks
     * or the 1200 ms timer can set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SplashScreen splash = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Hold the splash open until the first content has committed.
        splash.setKeepOnScreenCondition(() -> !ready);
        // Ask for notification permission once on a fresh start; re-created activities skip this.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33
                && !Notify.prefs(this).getBoolean("asked", false)) {
            // The "asked" flag is written only when a prompt actually goes out, so notifPermission
            // can later tell a permanent refusal apart from never having asked.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Notify.prefs(this).edit().putBoolean("asked", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_PERM_NOTIF);
            }
        }
        // web is still null here, so applyBars colours only the window bars; the next lines give
        // the page view the same background.
        applyBars(splashDark());
        web = new WebView(this);
        // Match the page background for the resolved theme.
        web.setBackgroundColor(splashDark() ? Color.BLACK : Color.parseColor("#F7F8FA"));
        // The web view is the bottom layer; the opening-animation overlay is added on top
        // (cold start only, and only for a plain launch - not a deep link).
        rootView = new FrameLayout(this);
        // web is added first, so the overlay added by showOpeningAnimation draws above it in the
        // FrameLayout.
        rootView.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootView);

        Intent launchIntent = getIntent();
        // True when there is no intent, no data, or the MAIN action even if data is present. The
        // overlay also requires a fresh start (savedInstanceState == null).
        boolean plainLaunch = launchIntent == null || launchIntent.getData() == null
                || Intent.ACTION_MAIN.equals(launchIntent.getAction());
        if (savedInstanceState == null && plainLaunch) {
            showOpeningAnimation();
        }
        // Settings must be in place before restoreState or loadUrl below, so the first page
        // already runs with JavaScript and the custom user agent.
        configure(web);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this view only; popup views opt in separately in
        // onCreateWindow.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        Notify.channels(this);

        // The bridge script is injected at document start where supported; older builds
        // get it in onPageStarted instead.
        try (InputStream is = getAssets().open("nova_bridge.js")) {
            // The whole asset is collected as bytes and decoded once, so a multi-byte UTF-8
            // character split across two 8192-byte reads is not broken.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            bridgeJs = bos.toString("UTF-8");
        } catch (Exception ignored) {}
        // Registered before the first load, so window.NovaNative already exists on the first page.
        web.addJavascriptInterface(new Bridge(), "NovaNative");
        // Where document-start scripts are supported, the bridge runs before the page's own
        // scripts on the https origin of HOST. Otherwise Client.onPageStarted injects it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            HashSet<String> rules = new HashSet<>();
            rules.add("https://" + HOST);
            WebViewCompat.addDocumentStartJavaScript(web, bridgeJs, rules);
        }

        // Screen-share frames and the stop event from the capture service go to the page.
        shareToFront = new ScreenShareService.Listener() {
            // Posting to web keeps evaluateJavascript on the UI thread whichever thread the
            // service calls from. The data URL is spliced between single quotes in the script.
            @Override public void onFrame(String dataUrl) {
                web.post(() -> web.evaluateJavascript(
                        "window.__novaScreenFrame&&window.__novaScreenFrame('" + dataUrl + "')", null));
            }
            @Override public void onStopped() {
                web.post(() -> web.evaluateJavascript(
                        "window.__novaScreenEnded&&window.__novaScreenEnded()", null));
            }
        };
        // A static slot, so each new activity instance replaces the previous instance's listener;
        // onDestroy empties it if it still holds this one.
        ScreenShareService.listener = shareToFront;

        // Client and Chrome must be attached before the first load so routing and popups apply
        // from the start.
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));

        // restoreState brings back the saved history, so urlFor is skipped and pendingAction stays
        // null after recreation.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl(urlFor(getIntent()));

        // Safety net: never leave the launch splash up if a page/asset stalls.
        web.postDelayed(() -> ready = true, 1200);
    }

    /**
     * Shared by the main view and every popup view, so both get the same scripting, window and
     * user-agent behaviour.
     */
    private void configure(WebView v) {
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);       // allow window.open() (OAuth popups)
        // Together with wide viewport, the page's viewport meta tag decides layout width instead
        // of a fixed zoom.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Strip the WebView markers from the user agent and append the app marker.
        s.setUserAgentString(s.getUserAgentString().replace("; wv)", ")").replaceAll("Version/\\d+(\\.\\d+)*\\s*", "")
                + " NovaLinxApp/" + UpdateChecker.installedName(this));
        // Send the X-Requested-With header to no origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST))
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(s, Collections.emptySet());
        // The page handles its own themes, so turn off both force and algorithmic darkening.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false);
        // Below API 33 the separate force-dark setting is also turned off; from 33 on, only
        // algorithmic darkening applies.
        if (Build.VERSION.SDK_INT < 33 && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
            WebSettingsCompat.setForceDark(s, WebSettingsCompat.FORCE_DARK_OFF);
        // View-level force dark exists from API 29 and is disabled for this view too.
        if (Build.VERSION.SDK_INT >= 29) v.setForceDarkAllowed(false);
    }

    private String urlFor(Intent intent) {
        Uri d = intent != null ? intent.getData() : null;
        // Reset on every call, so an action from an earlier link never carries over to a later
        // one.
        pendingAction = null;
        if (d == null) return HOME;
        // Auth callbacks: only nova-auth fragments are forwarded to the home page.
        if ("novalinx".equals(d.getScheme()) && "auth".equals(d.getHost())) {
            // The encoded fragment is used, so percent escapes reach the page unchanged.
            String frag = d.getEncodedFragment();
            boolean allowed = frag != null
                    && (frag.startsWith("nova-auth=") || frag.startsWith("nova-auth-error="));
            return allowed ? HOME + "#" + frag : HOME;
        }
        // novalinx://<action> deep links map to ?action=<action> on the home page.
        if ("novalinx".equals(d.getScheme())) {
            // The action is taken from the host first, then from an action query parameter. With
            // neither, the link becomes plain HOME.
            String action = d.getHost();
            if (action == null || action.isEmpty()) action = d.getQueryParameter("action");
            d = Uri.parse(HOME + (action != null ? "?action=" + action : ""));
        }
        // Only URLs on the site's own host are opened; anything else maps to home.
        if (!HOST.equals(d.getHost())) return HOME;
        // "ask" and "chat" both set the same "ask" action; other action values pass through in the
        // URL without setting pendingAction.
        String action = d.getQueryParameter("action");
        if ("ask".equals(action) || "chat".equals(action)) {
            // Focus the composer once the page has loaded.
            pendingAction = "ask";
        }
        // Pass the full URL through untouched (query params + hash).
        return d.toString();
    }

    /**
     * setIntent makes getIntent return the newest intent afterwards.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A notification tap while the site is already loaded keeps the current page.
        if (intent.getBooleanExtra("nl_from_notif", false) && web.getUrl() != null
                && web.getUrl().contains(HOST)) {
            return;
        }
        // Intents without data, such as a plain relaunch, leave the current page as it is.
        if (intent.getData() != null) {
            web.loadUrl(urlFor(intent));
        }
    }

    // ---- Theme-aware app chrome -------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the "system" preference follows a night-mode change; an explicit light or dark
        // choice keeps the bars as they are.
        super.onConfigurationChanged(newConfig);
        if ("system".equals(themePref)) applyBars(systemDark());
    }

    /**
     * Reads only the night bits of uiMode; "undefined" counts as light.
     */
    boolean systemDark() {
        int m = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return m == Configuration.UI_MODE_NIGHT_YES;
    }

    // Status/nav bars and the page background follow the resolved light/dark.
    void applyBars(boolean dark) {
        // The same black and light pair used for the page background in onCreate and the overlay.
        int barColor = dark ? Color.BLACK : Color.parseColor("#F7F8FA");
        Window w = getWindow();
        w.setStatusBarColor(barColor);
        w.setNavigationBarColor(barColor);
        if (web != null) web.setBackgroundColor(barColor);
        // The light flags mean dark icons, so they are cleared in dark mode and set in light mode;
        // the navigation-bar flag exists only from API 26.
        int vis = w.getDecorView().getSystemUiVisibility();
        if (dark) vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) {
            if (dark) vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        w.getDecorView().setSystemUiVisibility(vis);
    }

    // ---- Native dictation ----

    /** First recognizer candidate other than "on-device" (see Recog). */
    private ComponentName otherRecognizer() {
        // Returns the first candidate that isn't "on-device". unflattenFromString gives null for a
        // string without '/', and later candidates are never tried in that case.
        for (String c : Recog.candidates(this)) {
            if (Recog.ON_DEVICE.equals(c)) continue;
            return ComponentName.unflattenFromString(c);
        }
        return null;
    }

    /**
     * Text is JSON-quoted, so quotes and newlines form a valid JS string literal. For example, (3,
     * "partial", "hi") runs window.__novaDict&&__novaDict(3,'partial',"hi").
     */
    private void dictEvent(int id, String type, String text) {
        String q = text == null ? "" : JSONObject.quote(text);
        js("window.__novaDict&&__novaDict(" + id + ",'" + type + "'," +
                (text == null ? "''" : q) + ")");
    }

    /**
     * Start a dictation session. Each session has an id so a stale callback
     * from a torn-down session can't clobber a new one. Emits partial/end/error events
     * back to the page.
     */
    void startDictation(int id, String lang) {
        // Any earlier recognizer is torn down first, so at most one exists at a time.
        stopDictation(false);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // No mic grant yet: park the request and prompt.
            pendingDictId = id;
            // The request is replayed from onRequestPermissionsResult under REQ_PERM_DICT.
            pendingDictLang = lang;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PERM_DICT);
            return;
        }
        // Set before the listener exists. Callbacks from a recognizer replaced by a newer session
        // see a different dictId and stay silent.
        dictId = id;
        ComponentName other = otherRecognizer();
        // Falls back to the default recognizer when no other candidate parses.
        dictRec = other != null ? SpeechRecognizer.createSpeechRecognizer(this, other)
                : SpeechRecognizer.createSpeechRecognizer(this);
        // Holds the final text; onResults is the only writer.
        final StringBuilder done = new StringBuilder();
        dictRec.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float r) {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int t, Bundle p) {}
            @Override public void onError(int error) {
                // An error reports to the page and tears the session down, after which dictId is 0
                // and further callbacks are ignored.
                if (dictId == id) { dictEvent(id, "error", null); stopDictation(false); }
            }
            @Override public void onResults(Bundle r) {
                ArrayList<String> m = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top hypothesis is kept. With no hypotheses, the end event carries an
                // empty string.
                if (m != null && !m.isEmpty()) done.append(m.get(0));
                if (dictId == id) { dictEvent(id, "end", done.toString()); stopDictation(false); }
            }
            @Override public void onPartialResults(Bundle r) {
                ArrayList<String> m = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partial text is sent only for the live session and is not added to the final
                // text.
                if (m != null && !m.isEmpty() && dictId == id) dictEvent(id, "partial", m.get(0));
            }
        });
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Without a language the recognizer uses its own default.
        if (lang != null && !lang.isEmpty()) it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        dictRec.startListening(it);
    }

    /**
     * soft=true only asks the recognizer to finish, so onResults still arrives and does the hard
     * teardown. soft=false cancels and destroys at once.
     */
    void stopDictation(boolean soft) {
        if (dictRec == null) return;
        if (soft) { try { dictRec.stopListening(); } catch (Exception ignored) {} return; }
        // Fields are cleared before cancel, so callbacks fired during cancel fail the dictId
        // check.
        SpeechRecognizer r = dictRec; dictRec = null; dictId = 0;
        try { r.cancel(); r.destroy(); } catch (Exception ignored) {}
    }

    /** Theme choice ('dark'/'light'/'system') read from the site's synced prefs. */
    boolean splashDark() {
        // Reads the value stored by onPageFinished or Bridge.setTheme, so a cold launch can pick
        // colours before any page runs.
        String pref = getSharedPreferences("nova_ui", 0).getString("themePref", "system");
        if ("dark".equals(pref)) return true;
        if ("light".equals(pref)) return false;
        return systemDark();
    }

    // ---- Opening animation ----

    private void showOpeningAnimation() {
        // A separate view layered above web; it is destroyed once the exit animation ends.
        splashWeb = new WebView(this);
        // Background matches the resolved theme.
        splashWeb.setBackgroundColor(splashDark() ? Color.BLACK : Color.parseColor("#F7F8FA"));
        splashWeb.getSettings().setJavaScriptEnabled(true);
        splashWeb.getSettings().setAllowFileAccess(false);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(splashWeb.getSettings(), false);
        final MainActivity host = this;
        // JavascriptInterface methods run off the UI thread, so state changes go through
        // runOnUiThread; the getters only read preferences.
        splashWeb.addJavascriptInterface(new Object() {
            // Icon the user chose on the site; default = "daily".
            @JavascriptInterface public String appIcon() {
                return host.getSharedPreferences("nova_ui", 0).getString("appIcon", "daily");
            }
            @JavascriptInterface public boolean dark() {
                return host.splashDark();
            }
            // called when the animation starts
            @JavascriptInterface public void started() {
                // The system splash is released as soon as the overlay animation begins.
                runOnUiThread(() -> { ready = true; });
            }
            // called when the animation has finished
            @JavascriptInterface public void done() {
                // Marks the animation finished; maybeEndSplash still waits for mainVisible.
                runOnUiThread(() -> { splashDone = true; maybeEndSplash(); });
            }
        }, "NovaSplash");
        splashWeb.setWebViewClient(new WebViewClient() {
            // The overlay's first frame also releases the system splash, and every navigation
            // inside the overlay is refused.
            @Override public void onPageCommitVisible(WebView view, String url) { ready = true; }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        // Added after web, so it covers the page until the exit animation.
        rootView.addView(splashWeb, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Left empty if the asset can't be read; then only the 9000 ms ceiling ends the blank
        // overlay.
        String html = "";
        try (InputStream is = getAssets().open("splash.html")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            html = bos.toString("UTF-8");
        } catch (Exception ignored) {}
        // Base URL so relative asset paths resolve.
        splashWeb.loadDataWithBaseURL("https://appassets.local/", html, "text/html", "UTF-8", null);
        // End the splash when the animation reports done, or at this hard ceiling.
        web.postDelayed(() -> { splashDone = true; mainVisible = true; maybeEndSplash(); }, 9000);
    }

    /**
     * splashDone means the animation finished or timed out, mainVisible means the main page
     * committed, and splashClosing makes the exit animation start only once.
     */
    private boolean splashDone = false, mainVisible = false, splashClosing = false;
    private void maybeEndSplash() {
        // Whichever condition arrives last starts the exit. For example, done at 2000 ms and main
        // commit at 3000 ms sets mainVisible at 3250 ms, which closes the overlay then.
        if (splashWeb == null || splashClosing || !splashDone || !mainVisible) return;
        splashClosing = true;
        // The app scales in under the overlay while the overlay scales up and fades out.
        web.setScaleX(1.03f); web.setScaleY(1.03f);
        // The page settles from 1.03 to 1 while the overlay fades over the same 450 ms.
        web.animate().scaleX(1f).scaleY(1f).setDuration(450)
           .setInterpolator(new DecelerateInterpolator()).start();
        splashWeb.animate().alpha(0f).scaleX(1.06f).scaleY(1.06f).setDuration(450)
           .setInterpolator(new AccelerateDecelerateInterpolator())
           .withEndAction(() -> {
               // splashWeb becomes null only here, so Client.onPageCommitVisible sets ready itself
               // for any later page.
               rootView.removeView(splashWeb); splashWeb.destroy(); splashWeb = null;
           }).start();
    }

    /** Run script in the page on the UI thread. */
    private void js(String code) {
        // Posting makes js callable from any thread; results are discarded.
        web.post(() -> web.evaluateJavascript(code, null));
    }

    /** granted | denied | default - reflects both the OS permission (13+) and Notify.enabled. */
    String notifPermission() {
        // Below API 33 there is no runtime permission, so the system side counts as granted.
        boolean sys = Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // "granted" needs both the system permission and Notify.enabled.
        if (sys && Notify.enabled(this)) return "granted";
        boolean asked = Notify.prefs(this).getBoolean("asked", false);
        // Asked before, and the system no longer offers a rationale: treated as a permanent
        // refusal.
        if (Build.VERSION.SDK_INT >= 33 && asked
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return "denied"; // permanently denied
        }
        // System allowed but Notify disabled gives "denied"; never asked or not permanently
        // refused gives "default".
        return sys ? "denied" : "default";
    }

    /**
     * The dialog appears only on API 33+ in the "default" state. Its answer comes back under
     * REQ_PERM_NOTIF, which replies to notifCbId.
     */
    private void askNotifications(int cbId) {
        String cur = notifPermission();
        if (Build.VERSION.SDK_INT >= 33 && "default".equals(cur)) {
            notifCbId = cbId;
            Notify.prefs(this).edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_PERM_NOTIF);
            return;
        }
        // The settings screen opens and the page is told the current state right away, without
        // waiting for the user to return.
        if ("denied".equals(cur)) {
            // Android won't show the dialog again - send them to the system settings.
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (Exception ignored) {}
        }
        // A cbId of 0 or less means the page wants no reply.
        if (cbId > 0) js("window.__novaCb&&__novaCb(" + cbId + ",'" + cur + "')");
    }

    /**
     * Replies true at once when capture is already running. Otherwise the id is stored before any
     * prompt, so every later path can answer it.
     */
    private void beginScreenShare(int cbId) {
        if (ScreenShareService.running) {          // already sharing
            js("__novaCb(" + cbId + ",true)");
            return;
        }
        screenCbId = cbId;
        // On 13+ ask for notification permission first; the capture prompt follows.
        if (Build.VERSION.SDK_INT >= 33 && "default".equals(notifPermission())) {
            Notify.prefs(this).edit().putBoolean("asked", true).apply();
            notifCbId = -1; // flag: launch the screen-capture consent once answered
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_PERM_NOTIF);
            return;
        }
        // When notifications are already settled, the capture consent is requested directly.
        launchProjectionPrompt();
    }

    private void launchProjectionPrompt() {
        // The consent result returns through onActivityResult with REQ_SCREEN. If the prompt can't
        // be launched, the page hears false immediately.
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ_SCREEN);
        } catch (Exception e) {
            js("__novaCb(" + screenCbId + ",false)");
        }
    }

    // Focus the composer input after a short delay and show the keyboard.
    private void showKeyboardSoon() {
        // The 700 ms delay gives the page time to render its input. Focus goes to the view, then
        // to the first matching element, and then the keyboard is requested.
        web.postDelayed(() -> {
            web.requestFocus();
            web.evaluateJavascript(
                "(function(){var e=document.querySelector('textarea,#input,[contenteditable=true]');if(e)e.focus();})()", null);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
        }, 700);
    }

    // ---- Navigation routing -------------------------------------------------------
    /** Google account hosts (accounts.google.com and its subdomains). */
    static boolean isGoogleAuth(Uri u) {
        String h = u.getHost();
        // The dot in the suffix check means only real subdomains match; "xaccounts.google.com"
        // does not.
        return h != null && (h.equals("accounts.google.com") || h.endsWith(".accounts.google.com"));
    }

    /**
     * Returns true when the navigation is handled here and the WebView must not load it, and false
     * to let the WebView load it. A URL without a scheme is dropped.
     */
    private boolean route(WebView view, Uri url, boolean insidePopup) {
        String scheme = url.getScheme();
        if (scheme == null) return true;

        // intent: links are launched directly, falling back to browser_fallback_url
        if (scheme.equals("intent")) {
            Intent parsed;
            // An unparsable intent: URL is dropped without loading anything.
            try { parsed = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME); }
            catch (Exception e) { return true; }
            // Web links may only reach activities that accept browsable intents.
            parsed.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves the intent resolvable only by its action,
            // data and categories.
            parsed.setComponent(null);
            parsed.setSelector(null);
            try { startActivity(parsed); }
            catch (Exception e) {
                // The fallback is taken only if it is an http or https URL, and goes through route
                // like any link; the navigation counts as handled either way.
                String fb = parsed.getStringExtra("browser_fallback_url");
                if (fb != null && URLUtil.isNetworkUrl(fb) && !route(view, Uri.parse(fb), insidePopup)) view.loadUrl(fb);
            }
            return true;
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            // Other schemes, such as mailto: or tel:, go to whatever app handles ACTION_VIEW; if
            // none exists, nothing happens.
            try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (ActivityNotFoundException ignored) {}
            return true;
        }

        // An empty host fails both checks below and falls through to the external branch.
        String host = url.getHost() == null ? "" : url.getHost();
        boolean isOurs = host.equals(HOST) || host.endsWith("." + HOST);

        if (isOurs) {
            String p = url.getPath();
            // Sign-in start pages open in Chrome Custom Tabs.
            if (p != null && p.matches("/api/auth/(google|microsoft|github)/start")) {
                // The path must match exactly, for example /api/auth/github/start. Its query is
                // replaced by app=android alone, so ?next=/x becomes ?app=android.
                openCustomTab(url.buildUpon().clearQuery().appendQueryParameter("app", "android").build());
                return true;
            }
            // All other pages on the site's host load inside the WebView.
            return false;
        }

        // Google sign-in, gstatic and reCAPTCHA load in the WebView.
        if (isGoogleAuth(url) || host.endsWith("gstatic.com")
                || (host.equals("www.google.com") && url.getPath() != null && url.getPath().startsWith("/recaptcha"))) return false;

        // Google links keep loading inside the popup window.
        if (insidePopup && (host.endsWith("google.com") || host.endsWith("googleusercontent.com"))) return false;

        // Any remaining http or https link leaves the app.
        openExternal(url);
        return true;
    }

    private void openExternal(Uri url) {
        try {
            // BROWSABLE limits the target to activities that accept web links; a Toast covers the
            // case where none exists.
            startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
    }

    void openCustomTab(Uri url) {
        // The toolbar colour is fixed and does not follow the theme.
        CustomTabsIntent ct = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(Color.parseColor("#0B0A12")).build())
                .build();
        // Any failure to launch the tab falls back to a plain ACTION_VIEW.
        try { ct.launchUrl(this, url); } catch (Exception e) { openExternal(url); }
    }

    // ---- Popup windows opened by window.open() ------------------------------------
    private void closePopup() {
        // Safe to call repeatedly; dismiss errors are ignored and both fields end up null.
        if (popup != null) { try { popup.dismiss(); } catch (Exception ignored) {} }
        if (popupWeb != null) popupWeb.destroy();
        popup = null; popupWeb = null;
    }

    // ---- File uploads -> Android picker ----------------------------------------
    private void launchChooser(final FileChooserParams params, boolean withCamera) {
        Intent filePick;
        // If createIntent throws, a generic picker for every type is used instead.
        try { filePick = params.createIntent(); }
        catch (Exception e) { filePick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        filePick.addCategory(Intent.CATEGORY_OPENABLE);
        // The page's multiple attribute maps to EXTRA_ALLOW_MULTIPLE.
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
            filePick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooser = Intent.createChooser(filePick, "Choose a file");
        // Reset on every launch, so a photo file from an earlier chooser can't become this
        // chooser's result.
        cameraUri = null;
        // The camera entry appears only when CAMERA is already granted; otherwise the plain picker
        // opens.
        if (withCamera && checkSelfPermission(Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Offer a camera capture into a cache file shared via FileProvider.
            try {
                File photos = new File(getCacheDir(), "camera");
                photos.mkdirs();
                // A timestamped name gives each capture its own file under the cache directory.
                File shot = new File(photos, "photo_" + System.currentTimeMillis() + ".jpg");
                // getUriForFile throws when no configured provider path covers the file; the catch
                // then drops only the camera entry.
                cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", shot);
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // The grant flags let the camera app write into the content URI.
                cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cam });
            } catch (Exception e) { cameraUri = null; }
        }
        // If no activity can take the chooser, the upload resolves as cancelled at once.
        try { startActivityForResult(chooser, REQ_FILE); }
        catch (ActivityNotFoundException e) { fileCb.onReceiveValue(null); fileCb = null; }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQ_SCREEN) {
            // Success needs both RESULT_OK and result data, which are handed to the capture
            // service; the page then hears true or false.
            boolean ok = result == RESULT_OK && data != null;
            if (ok) ScreenShareService.start(this, result, data);
            js("__novaCb(" + screenCbId + "," + ok + ")");
            return;
        }
        // Ignores other codes and file results with no waiting callback.
        if (request != REQ_FILE || fileCb == null) return;
        Uri[] out = null;
        if (result == RESULT_OK) {
            // ClipData is checked first (multiple selection), then a single Uri, then the camera
            // file. Picking three photos yields an array of three; a cancel yields null, which the
            // page treats as no file.
            if (data != null && data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                out = new Uri[n];
                for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                out = new Uri[]{ data.getData() };
            } else if (cameraUri != null) {
                out = new Uri[]{ cameraUri };   // no result data - the camera wrote to the file we created
            }
        }
        fileCb.onReceiveValue(out); fileCb = null;
    }

    /**
     * Each branch re-reads checkSelfPermission instead of grantResults, so the outcome reflects
     * the current permission state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_PERM_DICT) {
            // The pending id is cleared before the replay. On refusal, the page gets an error
            // event for that same id.
            int id = pendingDictId; pendingDictId = 0;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) startDictation(id, pendingDictLang);
            else dictEvent(id, "error", null);
            return;
        }
        if (requestCode == REQ_PERM_NOTIF) {
            int cb = notifCbId;
            // The capture consent follows whatever the notification answer was.
            if (cb == -1) { // flagged from beginScreenShare: continue into the consent prompt
                notifCbId = 0;
                launchProjectionPrompt();
                return;
            }
            notifCbId = 0;
            // Replies with the state after the prompt, for example "granted" or "denied".
            if (cb > 0) js("window.__novaCb&&__novaCb(" + cb + ",'" + notifPermission() + "')");
            return;
        }
        if (requestCode == REQ_PERM_MIC && pendingPerm != null) {
            List<String> grant = new ArrayList<>();
            // Only resources whose backing OS permission is now held are granted. If the page
            // asked for audio and video and the user allowed only the mic, just audio is granted;
            // other resource types are dropped here.
            for (String res : pendingPerm.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) &&
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) grant.add(res);
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) &&
                    checkSelfPermission(Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) grant.add(res);
            }
            if (grant.isEmpty()) pendingPerm.deny(); else pendingPerm.grant(grant.toArray(new String[0]));
            pendingPerm = null;
        } else if (requestCode == REQ_PERM_CAM) {
            // File chooser that was parked while the camera permission was asked.
            if (pendingFileParams != null && fileCb != null) {
                // launchChooser checks CAMERA again, so a refusal just leaves the camera entry
                // out.
                FileChooserParams p = pendingFileParams; pendingFileParams = null;
                launchChooser(p, true);
            }
        }
    }

    // ---- Downloads -> DownloadManager ------------------------------------------
    private void download(String url, String userAgent, String contentDisposition, String mime) {
        // DownloadManager fetches only network URLs, so blob: and data: URLs get a hint instead.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, "This file can't be downloaded directly — long-press to save, or use Share.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The name comes from the Content-Disposition header, the URL and the MIME type, in
            // that order of preference.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mime);
            // The page's cookies and user agent are forwarded, so the download carries the same
            // session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent", userAgent);
            req.setTitle(fileName);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved under the public Downloads folder; any failure while building or enqueuing
            // opens the URL externally.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) { openExternal(Uri.parse(url)); }
    }

    // ---- Back button & lifecycle ------------------------------------------------
    @Override
    public void onBackPressed() {
        // Priority: close an open popup, then in-app WebView history, then exit the app.
        if (popup != null) { closePopup(); return; }
        // With no popup open, the in-app history is tried before leaving the activity.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Pairs with restoreState in onCreate, which then skips urlFor.
     */
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

    /**
     * Cookies are flushed so the session survives if the process is killed while paused.
     */
    @Override
    protected void onPause() { super.onPause(); inForeground = false; CookieManager.getInstance().flush(); }

    /** This instance's screen-share listener, so onDestroy leaves a newer instance's in place. */
    private ScreenShareService.Listener shareToFront;

    @Override protected void onDestroy() {
        if (ScreenShareService.listener == shareToFront) ScreenShareService.listener = null;
        super.onDestroy();
    }

    /** The first update check is delayed so the page can load first. */
    private boolean firstUpdateCheck = true;

    /**
     * Each resume lets the page resume its jobs and checks for updates.
     */
    @Override protected void onResume() {
        super.onResume();
        // A static flag that other classes can read.
        inForeground = true;
        // Let the page resume its pending jobs.
        if (web != null) web.post(() -> web.evaluateJavascript(
                "window.__novaJobResume&&window.__novaJobResume()", null));
        // Resume a pending update install, then look for newer builds.
        UpdateChecker.resumePending(this);
        // On the first resume the check waits 6000 ms and is skipped if the activity is finishing;
        // later resumes check at once with false as the second argument.
        if (firstUpdateCheck) {
            firstUpdateCheck = false;
            if (web != null) web.postDelayed(() -> { if (!isFinishing())
                UpdateChecker.check(this, true, splashDark()); }, 6000);
        } else UpdateChecker.check(this, false, splashDark());
    }

    // ---- Clients & chrome --------------------------------------------------------
    private class Client extends WebViewClient {
        // false = top-level app page; true = a popup window (Google sign-in etc.).
        final boolean isPopup;
        Client() { this(false); }
        Client(boolean isPopup) { this.isPopup = isPopup; }
        /**
         * Every navigation passes through route; isPopup lets Google hosts keep loading inside a
         * popup.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return route(v, r.getUrl(), isPopup); }

        /** First painted frame = the page has committed: release the launch splash. */
        @Override public void onPageCommitVisible(WebView view, String url) {
            // Popup pages never touch the splash flags.
            if (isPopup) return;
            // With the opening overlay up, the overlay sets ready itself.
            if (splashWeb == null) ready = true;
            // mainVisible turns true 250 ms after the first commit, letting the overlay close once
            // its animation is done.
            view.postDelayed(() -> { mainVisible = true; maybeEndSplash(); }, 250);
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // WebView builds without document-start scripts get the bridge injected here.
            if (isPopup || WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            // Older WebView builds get the bridge on every main-frame page start in the main view.
            view.evaluateJavascript(bridgeJs, null);
        }
        @Override public void onPageFinished(WebView view, String url) {
            // Any finished page, popup included, releases the system splash.
            ready = true;
            if (!isPopup && url != null && url.contains(HOST)) {
                // The script returns a JSON string such as "\"daily|dark\"". Quotes are stripped
                // and the text is split on '|', and appIcon and themePref are stored for the next
                // cold launch. The themePref field itself is not updated here.
                view.evaluateJavascript("(function(){try{var p=JSON.parse(localStorage.getItem('nova-linx-prefs')||'{}');return (p.appIcon||'daily')+'|'+(localStorage.getItem('nova-linx-theme')||'system')}catch(e){return 'daily|system'}})()", r -> {
                    try { String[] v = r.replace("\"", "").split("\\|");
                        getSharedPreferences("nova_ui", 0).edit().putString("appIcon", v[0]).putString("themePref", v.length > 1 ? v[1] : "system").apply(); } catch (Exception ignored) {}
                });
                // A boolean comes back as true or false without quotes, so the comparison is with
                // the bare text "true".
                view.evaluateJavascript("(function(){try{return !!(JSON.parse(localStorage.getItem('nova-linx-prefs')||'{}').autoRead)}catch(e){return false}})()", r -> getSharedPreferences("nova_assist", 0).edit().putBoolean("autoRead", "true".equals(r)).apply());
            }
            if (!isPopup && pendingAction != null) {
                // Consumed on the first finished main page, so the keyboard comes up only once per
                // routed link.
                pendingAction = null;
                // Routed entry actions focus the input so the keyboard comes up ready.
                showKeyboardSoon();
            }
            // Popup: if Google rejects the embedded browser, continue sign-in in Chrome Custom Tabs.
            if (isPopup && url != null && url.contains("accounts.google.com")) {
                // The script yields the JSON string "\"1\"" when the rejection text is found. The
                // popup then closes and HOME?signin=1 opens in a Custom Tab.
                view.evaluateJavascript("(document.body&&/disallowed_useragent|browser or app may not be secure/i.test(document.body.innerText))?'1':'0'", r -> {
                    if ("\"1\"".equals(r)) {
                        closePopup();
                        Toast.makeText(MainActivity.this, "Opening Google sign-in in Chrome…", Toast.LENGTH_SHORT).show();
                        openCustomTab(Uri.parse(HOME + "?signin=1"));
                    }
                });
            }
        }
    }

    private class Chrome extends WebChromeClient {
        /**
         * Only one popup exists at a time: any open one is closed first. The new view shares the
         * main settings, routes through Client(true) and fills a full-screen Dialog.
         */
        @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isGesture, Message resultMsg) {
            closePopup();
            popupWeb = new WebView(MainActivity.this);
            configure(popupWeb);
            CookieManager.getInstance().setAcceptThirdPartyCookies(popupWeb, true);
            popupWeb.setWebViewClient(new Client(true));
            popupWeb.setWebChromeClient(new WebChromeClient() {
                @Override public void onCloseWindow(WebView w) { closePopup(); }
            });
            popup = new Dialog(MainActivity.this, android.R.style.Theme_Material_NoActionBar);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popup.setContentView(popupWeb, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            popup.setOnCancelListener(d -> closePopup());
            // Back on key-up steps through the popup's history and closes the popup when none is
            // left.
            popup.setOnKeyListener((d, code, ev) -> {
                if (code == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                    if (popupWeb != null && popupWeb.canGoBack()) popupWeb.goBack(); else closePopup();
                    return true;
                }
                return false;
            });
            popup.show();
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWeb);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * A window.close() reaching the main client also closes the popup.
         */
        @Override public void onCloseWindow(WebView view) { closePopup(); }

        @Override public void onPermissionRequest(final PermissionRequest request) {
            // Collects the capture types the page asked for and prompts only for the OS
            // permissions still missing.
            runOnUiThread(() -> {
                String[] res = request.getResources();
                boolean wantsAudio = false, wantsVideo = false;
                for (String r : res) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantsAudio = true;
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantsVideo = true;
                }
                List<String> need = new ArrayList<>();
                if (wantsAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    need.add(Manifest.permission.RECORD_AUDIO);
                if (wantsVideo && checkSelfPermission(Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    need.add(Manifest.permission.CAMERA);
                // With every needed OS permission held, all requested resources are granted,
                // including types other than audio and video.
                if (need.isEmpty()) { request.grant(request.getResources()); return; }
                pendingPerm = request;
                requestPermissions(need.toArray(new String[0]), REQ_PERM_MIC);
            });
        }

        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, final FileChooserParams params) {
            // A chooser still open resolves as cancelled, so each page callback gets exactly one
            // answer.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = callback;

            // Offer the camera when the input accepts images, any type, or declares no type.
            boolean allowCapture = false;
            for (String t : params.getAcceptTypes()) {
                if (t == null || t.isEmpty() || t.startsWith("image") || t.equals("*/*")) allowCapture = true;
            }
            if (allowCapture && checkSelfPermission(Manifest.permission.CAMERA)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Returning true takes ownership of the callback, which launchChooser or the
                // REQ_PERM_CAM branch will answer.
                pendingFileParams = params;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM_CAM);
                return true;
            }
            launchChooser(params, allowCapture);
            return true;
        }
    }

    /** Exposed to the page as window.NovaNative. */
    private class Bridge {
        /**
         * Runs directly on the JavaScript thread and only reads permission state.
         */
        @JavascriptInterface public String notifPermission() { return MainActivity.this.notifPermission(); }
        /**
         * Moved to the UI thread because it may request permissions or start activities.
         */
        @JavascriptInterface public void requestNotifPermission(int cbId) { runOnUiThread(() -> askNotifications(cbId)); }
        // Shows a system notification, only when notifications are allowed.
        @JavascriptInterface public void notify(String title, String body, String id, String url) {
            // Checked at call time; when notifications aren't allowed, the call does nothing.
            if ("granted".equals(notifPermission())) Notify.show(MainActivity.this, title, body, id, url);
        }
        // Local reminders fired as system notifications at the scheduled time;
        // an empty url falls back to the home page.
        @JavascriptInterface public void schedule(String id, String title, String body, double atMs, String url) {
            // The JS number is cut to whole milliseconds, and a null or empty url becomes HOME.
            Notify.schedule(MainActivity.this, id, title, body, (long) atMs,
                    url == null || url.isEmpty() ? MainActivity.HOME : url);
        }
        /**
         * Passes the id straight to Notify.cancel.
         */
        @JavascriptInterface public void cancel(String id) { Notify.cancel(MainActivity.this, id); }
        /** Delegates to Notify.consume for a just-received alert. */
        @JavascriptInterface public boolean consume(String id) { return Notify.consume(MainActivity.this, id); }
        // Live screen share: frames stream back through window.__novaScreenFrame.
        @JavascriptInterface public void startScreenShare(int cbId) {
            // Runs on the UI thread because it may request permissions or launch the consent
            // screen.
            runOnUiThread(() -> beginScreenShare(cbId));
        }
        @JavascriptInterface public void stopScreenShare() {
            // Stopping the service also runs on the UI thread.
            runOnUiThread(() -> ScreenShareService.stop(MainActivity.this));
        }
        /**
         * Both return constant true.
         */
        @JavascriptInterface public boolean screenSupported() { return true; }
        @JavascriptInterface public boolean isApp() { return true; }
        // Installed version code, for the page's update check.
        @JavascriptInterface public long appVersionCode() { return UpdateChecker.installedCode(MainActivity.this); }
        // Watch a long-running build in the background until it finishes.
        @JavascriptInterface public void buildStarted(final String buildId, final String buildUrl) {
            // Hands the build id and URL to BuildWatchService.
            BuildWatchService.watch(MainActivity.this, buildId, buildUrl);
        }
        @JavascriptInterface public void buildFinished(final String buildId) {
            // Stops watching that build id.
            BuildWatchService.unwatch(MainActivity.this, buildId);
        }
        // Native speech dictation.
        @JavascriptInterface public void dictStart(final int id, final String lang) {
            // Hopped to the UI thread because the recognizer and permission prompt need it.
            runOnUiThread(() -> MainActivity.this.startDictation(id, lang));
        }
        @JavascriptInterface public void dictStop() {
            // A soft stop, so the final text still arrives as an end event.
            runOnUiThread(() -> MainActivity.this.stopDictation(true));
        }
        // Hand-off: a pending chat waiting for the page.
        @JavascriptInterface public String takePendingChat() {
            // Read and cleared, so a handoff is delivered once; "[]" means nothing is pending.
            String c = MainActivity.pendingChat; MainActivity.pendingChat = null;
            return c == null ? "[]" : c;
        }
        // Hand-off: a pending image waiting for the page.
        @JavascriptInterface public String takePendingImage() {
            // Read and cleared the same way; an empty string means no image.
            String c = MainActivity.pendingImage; MainActivity.pendingImage = null;
            return c == null ? "" : c;
        }
        // The page sends widget data; the widgets store it.
        @JavascriptInterface public void setWidgetData(final String json) {
            // A null payload is stored as an empty JSON object.
            NovaInfoWidgets.save(MainActivity.this, json == null ? "{}" : json);
        }
        // The page pushes theme changes here so app chrome + splash follow light and dark.
        @JavascriptInterface public void setTheme(boolean dark, String pref) {
            // Stored for splashDark on the next launch. The bars use the page's resolved dark
            // flag, not the preference.
            themePref = pref;
            getSharedPreferences("nova_ui", 0).edit().putString("themePref", pref).apply();
            runOnUiThread(() -> applyBars(dark));
        }
    }
}
