/*
 * Exercises how MainActivity handles what the embedded page triggers: entry links, link routing,
 * popups, page permission requests, file choosers, downloads, dictation, hand-off values and
 * screen sharing. Each test launches a fresh activity with Nova's helpers, then calls the
 * WebView's clients and listeners, the activity's result callbacks or the bridge object directly.
 * Outcomes are read from Robolectric shadows or from private fields. Permission prompts follow one
 * pattern: dismissPrompt clears the launch-time prompt, the test grants what should be allowed,
 * and answer delivers onRequestPermissionsResult with the request code under test. Script checks
 * idle the main looper first, so they depend on the order of the calls before them.
 */
package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The page's jobs in MainActivity: links, routing, popups, permissions, files, downloads, dictation. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

  /**
   * Entry links arrive at launch or through onNewIntent, and the activity is reused across all the
   * steps.
   */
  @Test public void linksAndEntryActions() {
    MainActivity a = launch(view("novalinx://auth#nova-auth=abc"));
    WebView web = web(a);
    assertEquals("https://portal.example/#nova-auth=abc", shadowOf(web).getLastLoadedUrl());
    a.onNewIntent(view("novalinx://auth#token=stolen"));
    // A fragment under another key is not loaded into the page.
    assertEquals("https://portal.example/", web.getUrl());
    a.onNewIntent(view("https://elsewhere.example/?action=chat"));
    assertEquals("https://portal.example/", web.getUrl());
    // A link on another host is neither loaded nor turned into a pending action, even with an
    // action query.
    assertNull(get(a, "pendingAction"));

    a.onNewIntent(view("novalinx://ask"));
    // The host of a novalinx link becomes the action query on the site's root.
    assertEquals("https://portal.example/?action=ask", web.getUrl());
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    // 800 ms of posted work run after the page finishes, and the injected script then focuses an
    // element.
    idle(800);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("e.focus()"));
    // With no action in the host, the query's action is taken; with neither, plain home.
    a.onNewIntent(view("novalinx://?action=chat"));
    assertEquals("https://portal.example/?action=chat", web.getUrl());
    assertEquals("ask", get(a, "pendingAction"));
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    // onPageFinished consumes pendingAction, leaving it null.
    assertNull(get(a, "pendingAction"));
    a.onNewIntent(view("novalinx://"));
    assertEquals("https://portal.example/", web.getUrl());
    a.onNewIntent(view("https://portal.example/?action=chat"));
    // A link on the site's own host loads as it is, query included.
    assertEquals("https://portal.example/?action=chat", web.getUrl());
    assertEquals("ask", get(a, "pendingAction"));

    // A notification tap while the site is open keeps the page.
    a.onNewIntent(view("https://portal.example/other").putExtra("nl_from_notif", true));
    // The nl_from_notif flag keeps the current page rather than loading the tapped URL.
    assertEquals("https://portal.example/?action=chat", web.getUrl());
  }

  /**
   * shouldOverrideUrlLoading returning false keeps a URL in the WebView; true means the app sent
   * it somewhere else.
   */
  @Test public void navigationRoutes() {
    MainActivity a = launch(launcher());
    WebView web = web(a);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The same host, its subdomains, and the Google sign-in and reCAPTCHA pages all stay in the
    // WebView.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/chat/1")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://cdn.portal.example/x.js")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/o/oauth2")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.google.com/recaptcha/api2/anchor")));

    assertTrue(client.shouldOverrideUrlLoading(web, request("https://portal.example/api/auth/github/start?next=/x")));
    Intent tab = shadowOf(a).getNextStartedActivity();
    // The auth start path goes to a Custom Tab, marked by the customtabs session extra, and its
    // query is replaced by app=android, so next is dropped.
    assertEquals("https://portal.example/api/auth/github/start?app=android", tab.getDataString());
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:help@portal.example")));
    // mailto leaves for another app with the address unchanged.
    assertEquals("mailto:help@portal.example", shadowOf(a).getNextStartedActivity().getDataString());

    assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/story")));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals("https://news.example/story", out.getDataString());
    // Links to other web hosts leave as a VIEW intent with the browsable category.
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));

    // An intent: URI with its own scheme, a target package and a URL-encoded fallback.
    String scan = "intent://scan/#Intent;scheme=zxing;package=com.scanner;"
        + "S.browser_fallback_url=https%3A%2F%2Fportal.example%2Fscan;end";
    assertTrue(client.shouldOverrideUrlLoading(web, request(scan)));
    Intent target = shadowOf(a).getNextStartedActivity();
    assertEquals("zxing://scan/", target.getDataString());
    // The intent starts with the scheme rebuilt into its data and no explicit component.
    assertNull(target.getComponent());

    // With no app for a link: the intent's fallback loads, and a web link gets a toast.
    shadowOf(app()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request(scan)));
    // The fallback is on the site's host, so it loads in the main view.
    assertEquals("https://portal.example/scan", web.getUrl());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/story")));
    assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    // A fallback on another host is routed like any link: it leaves the app, never the main view.
    assertTrue(client.shouldOverrideUrlLoading(web, request(scan.replace("portal.example", "news.example"))));
    assertEquals("https://portal.example/scan", web.getUrl());
    // Two toasts in all: one for the outside link and one for the fallback on another host.
    assertEquals(2, ShadowToast.shownToastCount());
  }

  @Test public void popupsOpenStepBackAndClose() {
    MainActivity a = launch(launcher());
    // openPopup calls the chrome client's onCreateWindow, which has to accept the new window and
    // show a dialog.
    Dialog popup = openPopup(a);
    assertTrue(popup.isShowing());
    WebView pop = get(a, "popupWeb");
    assertNotSame(web(a), pop);
    shadowOf(pop).pushEntryToHistory("https://accounts.google.com/a");
    shadowOf(pop).pushEntryToHistory("https://accounts.google.com/b");
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    popup.dispatchKeyEvent(back);
    // With two history entries, Back steps the popup's WebView back and keeps the dialog open.
    assertEquals("https://accounts.google.com/a", pop.getUrl());
    assertTrue(popup.isShowing());
    popup.dispatchKeyEvent(back);
    assertFalse(popup.isShowing());
    // Back with no history left dismisses the dialog and clears the activity's popup field.
    assertNull(get(a, "popup"));

    Dialog second = openPopup(a);
    WebView pop2 = get(a, "popupWeb");
    // The page closing its own window dismisses the dialog.
    shadowOf(pop2).getWebChromeClient().onCloseWindow(pop2);
    assertFalse(second.isShowing());

    // Google refuses the embedded browser: sign-in goes on in a Custom Tab.
    Dialog third = openPopup(a);
    WebView pop3 = get(a, "popupWeb");
    shadowOf(pop3).getWebViewClient().onPageFinished(pop3, "https://accounts.google.com/signin/rejected");
    // The rejected page gets a script, and a result of "1" as a JSON string closes the popup and
    // opens the site with signin=1 outside the app.
    shadowOf(pop3).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    assertFalse(third.isShowing());
    assertEquals("https://portal.example/?signin=1", shadowOf(a).getNextStartedActivity().getDataString());
  }

  /**
   * Records what the activity grants or denies, so no real WebView is needed to see the answer.
   */
  static final class PageRequest extends PermissionRequest {
    final String[] resources;
    String[] granted;
    boolean denied;
    PageRequest(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse("https://portal.example/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  @Test public void pageMicAndCameraRequestsPromptThenGrantOrDeny() {
    MainActivity a = launch(launcher());
    dismissPrompt(a);
    WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
    PageRequest both = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(both);
    // Both resources map to their Android permissions, asked for in one prompt.
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answer(a, 11);
    // Only RECORD_AUDIO is granted, so only the audio resource is passed on; a partial grant is
    // not turned into a denial.
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);

    PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(camera);
    answer(a, 11);
    // Camera alone, still not granted after the prompt, is denied outright.
    assertTrue(camera.denied);

    PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(mic);
    // Audio is already held, so the request is granted at once, with no prompt and no answer call.
    assertArrayEquals(mic.resources, mic.granted);
  }

  /**
   * Fixed accept type with a chosen mode, so one class serves single and multiple picks.
   */
  static final class Params extends WebChromeClient.FileChooserParams {
    final int mode;
    Params(int mode) { this.mode = mode; }
    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  /**
   * Keeps every value handed back, so a test can tell a null answer from no answer at all.
   */
  static final class Answers implements ValueCallback<Uri[]> {
    final List<Uri[]> got = new ArrayList<>();
    @Override public void onReceiveValue(Uri[] v) { got.add(v); }
  }

  @Test public void fileUploadsOfferCameraAndReturnPicks() {
    // The camera Uri comes from FileProvider, so its static root cache is reset before this test's
    // app builds one.
    freshFileProvider();
    MainActivity a = launch(launcher());
    dismissPrompt(a);
    WebView web = web(a);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    Answers first = new Answers();
    // Returning true means the activity keeps the callback; it first asks for CAMERA.
    assertTrue(chrome.onShowFileChooser(web, first, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    answer(a, 12);
    Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // After the grant, the chooser wraps the page's pick intent with multiple selection turned on.
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    Intent cam = (Intent) extra[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
    Uri shot = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The chooser also offers a camera capture whose output Uri belongs to the app's FileProvider
    // authority.
    assertEquals("com.jaltalor.novalinx.files", shot.getAuthority());

    Intent picked = new Intent();
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
    clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
    clip.addItem(new ClipData.Item(Uri.parse("content://media/3")));
    picked.setClipData(clip);
    a.onActivityResult(10, Activity.RESULT_OK, picked);
    // A multi-pick comes back as ClipData, and all three items reach the callback as one array
    // under request code 10.
    assertEquals(3, first.got.get(0).length);

    // The camera wrote its file: no data comes back.
    Answers photo = new Answers();
    chrome.onShowFileChooser(web, photo, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    Uri camUri = get(a, "cameraUri");
    // RESULT_OK with no data is read as a camera shot, so the callback gets the cameraUri prepared
    // when the chooser opened.
    a.onActivityResult(10, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{camUri}, photo.got.get(0));

    // A second chooser answers the first with null; a cancel answers null.
    Answers older = new Answers(), newer = new Answers();
    chrome.onShowFileChooser(web, older, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    chrome.onShowFileChooser(web, newer, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
    // The older callback is answered with null as soon as the newer chooser opens.
    assertNull(older.got.get(0));
    a.onActivityResult(10, Activity.RESULT_CANCELED, null);
    assertNull(newer.got.get(0));
  }

  @Test public void downloadsGoToDownloadManagerWithCookieAndAgent() {
    MainActivity a = launch(launcher());
    DownloadManager dm = a.getSystemService(DownloadManager.class);
    // One request is enqueued first so that the app's download id is known to be before + 1.
    long before = dm.enqueue(new DownloadManager.Request(Uri.parse("https://portal.example/")));
    // The cookie has to be copied into the request, since DownloadManager fetches outside the
    // WebView's cookie store.
    CookieManager.getInstance().setCookie("https://portal.example/files/7", "sid=42");
    shadowOf(web(a)).getDownloadListener().onDownloadStart("https://portal.example/files/7", "UA/1",
        "attachment; filename=\"report.pdf\"", "application/pdf", 100);
    DownloadManager.Request req = shadowOf(dm).getRequest(before + 1);
    assertEquals("report.pdf", shadowOf(req).getTitle());
    List<Pair<String, String>> headers = shadowOf(req).getRequestHeaders();
    assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
    // The title comes from the Content-Disposition filename, and the listener's user agent becomes
    // a header.
    assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
    assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

    shadowOf(web(a)).getDownloadListener().onDownloadStart("blob:https://portal.example/9", "UA/1", null, "image/png", 10);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This file can't be downloaded directly"));
    // A blob: URL gets a toast and enqueues nothing, so the count stays at two.
    assertEquals(2, shadowOf(dm).getRequestCount());
  }

  /**
   * The Bundle a recognizer passes to onResults or onPartialResults, holding one candidate text.
   */
  private static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return b;
  }

  @Test public void dictationSendsPartialEndAndErrorEvents() {
    MainActivity a = launch(launcher());
    dismissPrompt(a);
    Object bridge = bridge(a);
    call(bridge, "dictStart", 3, "en-US");
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    answer(a, 15);
    // Request code 15 answered with no grant sends id 3 an error event with empty text.
    assertEquals("window.__novaDict&&__novaDict(3,'error','')", lastJs(a));

    // Allowed at the prompt: the request is replayed.
    call(bridge, "dictStart", 4, "en-US");
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    answer(a, 15);
    SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // The replayed start builds a recognizer whose intent carries the language the page passed.
    assertEquals("en-US", shadowOf(rec).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    shadowOf(rec).triggerOnPartialResults(heard("hello"));
    // Partial text arrives as a JSON string literal, hence the double quotes.
    assertEquals("window.__novaDict&&__novaDict(4,'partial',\"hello\")", lastJs(a));
    call(bridge, "dictStop");
    // dictStop leaves the recognizer alive so that the final result can still arrive.
    assertFalse(shadowOf(rec).isDestroyed());
    shadowOf(rec).triggerOnResults(heard("hello there"));
    assertEquals("window.__novaDict&&__novaDict(4,'end',\"hello there\")", lastJs(a));
    // The end event is sent with the final text, and the recognizer is destroyed after it.
    assertTrue(shadowOf(rec).isDestroyed());
  }

  @Test public void pendingHandOffIsTakenOnce() {
    MainActivity a = launch(launcher());
    MainActivity.pendingChat = "[\"hi\"]";
    MainActivity.pendingImage = "data:image/png;base64,AAAA";
    Object bridge = bridge(a);
    // The static hand-off fields are taken once; a second take returns [] for the chat and an
    // empty string for the image.
    assertEquals("[\"hi\"]", call(bridge, "takePendingChat"));
    assertEquals("[]", call(bridge, "takePendingChat"));
    assertEquals("data:image/png;base64,AAAA", call(bridge, "takePendingImage"));
    assertEquals("", call(bridge, "takePendingImage"));
  }

  /** The consent's result as Android hands it over: a media projection token. */
  static Intent consent() {
    // The proxy answers every IMediaProjection call with true, 0 or null, chosen by the method's
    // return type.
    IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[]{IMediaProjection.class}, (p, m, args) ->
            m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null);
    Bundle b = new Bundle();
    // queryLocalInterface hands back the proxy, so the interface is obtained in process with no
    // IPC.
    b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
      @Override public IInterface queryLocalInterface(String descriptor) { return token; }
    });
    // The token is bundled under the media projection extra, as a consent screen's result would
    // carry it.
    return new Intent().putExtras(b);
  }

  @Test public void screenShareAsksNotificationsThenConsentThenStreams() {
    MainActivity a = launch(launcher());
    dismissPrompt(a);
    // Cleared preferences make notification permission unasked, so starting a share prompts for it
    // first.
    Notify.prefs(a).edit().clear().commit();
    Object bridge = bridge(a);
    call(bridge, "startScreenShare", 7);
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    answer(a, 13);
    // After the notification answer, consent is asked for under request code 14.
    assertEquals(14, shadowOf(a).getNextStartedActivityForResult().requestCode);
    a.onActivityResult(14, Activity.RESULT_CANCELED, null);
    // A cancelled consent answers id 7 with false.
    assertEquals("__novaCb(7,false)", lastJs(a));

    call(bridge, "startScreenShare", 8);
    assertEquals(14, shadowOf(a).getNextStartedActivityForResult().requestCode);
    a.onActivityResult(14, Activity.RESULT_OK, consent());
    assertEquals("__novaCb(8,true)", lastJs(a));
    ServiceController<ScreenShareService> share =
        Robolectric.buildService(ScreenShareService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    Notification ongoing = shadowOf(share.get()).getLastForegroundNotification();
    // The ongoing notification carries a Stop action, and the service's running flag is set.
    assertEquals("Stop", ongoing.actions[0].title.toString());
    assertTrue(ScreenShareService.running);
    call(bridge, "startScreenShare", 9);
    // While a share runs, a new start answers true at once, with no second consent.
    assertEquals("__novaCb(9,true)", lastJs(a));

    call(bridge, "stopScreenShare");
    assertEquals(ScreenShareService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    share.destroy();
    assertFalse(ScreenShareService.running);
    // stopScreenShare stops the service, and its destroy clears running and tells the page the
    // share ended.
    assertEquals("window.__novaScreenEnded&&window.__novaScreenEnded()", lastJs(a));
  }
}
