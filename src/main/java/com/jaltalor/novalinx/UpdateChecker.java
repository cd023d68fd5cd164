/*
 * Runs a background check against a JSON version endpoint, at most once a day unless forced, and
 * shows a bottom-sheet dialog on the UI thread when the remote versionCode is higher than the
 * installed one and the APK URL passes a scheme and host test. Choosing the update goes through
 * startUpdate. It may first send the user to the install-unknown-apps settings and park the URL in
 * static pending fields, which resumePending consumes from onResume. download queues the APK with
 * DownloadManager and registers a one-shot completion receiver that passes the file to install,
 * which opens the system installer through a FileProvider URI. The showing flag and pending fields
 * are static and shared process-wide, while SharedPreferences hold the last-check and snooze
 * timestamps.
 */
package com.jaltalor.novalinx;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks for a newer Nova release and, if one is found, offers to download the
 * APK in the background and hand it to the system installer.
 *
 * <p>The APK is only ever fetched over HTTPS from {@link #HOST}.
 */
final class UpdateChecker {

    /** Endpoint describing the latest release. */
    private static final String VERSION_URL = "https://updates.example/api/app/version";
    /** Only ever download the APK from this exact HTTPS host. */
    private static final String HOST = "updates.example";
    /** Minimum gap between automatic checks, and the snooze length. */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The preference file and keys hold epoch-millisecond timestamps: when the last check ran, and
     * the time before which checks are suppressed.
     */
    private static final String PREFS = "nova_update";
    private static final String K_LAST_CHECK = "lastCheck";
    private static final String K_SNOOZE = "snoozeUntil";

    /**
     * Process-wide guard so a second check finishing while a sheet is up does not stack another;
     * only the dialog's dismiss listener clears it.
     */
    private static boolean showing = false;
    /**
     * URL and version name parked while the user is in the unknown-apps settings screen; a
     * non-null pendingApk is what tells resumePending there is work to finish.
     */
    private static String pendingApk, pendingName;

    /**
     * MODE_PRIVATE keeps this preference file readable only by this app.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Installed versionCode (long on API 28+), or 0 if unknown. */
    static long installedCode(Context c) {
        // Any failure yields 0, so check would then treat every positive remote versionCode as
        // newer.
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases expose only the int
            // versionCode field, which widens to long here.
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** Installed versionName, or "" if unknown. */
    static String installedName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    /**
     * Run a check if it's due (once a day, unless forced), and if a newer
     * version exists show the themed dialog. Does nothing while offline or
     * inside the snooze window.
     */
    static void check(Activity act, boolean force, boolean night) {
        SharedPreferences p = prefs(act);
        long now = System.currentTimeMillis();
        // A non-forced call within 24 hours of the last recorded check stops here; a last check at
        // 10:00 blocks such calls until 10:00 the next day. A forced call skips this test but
        // still honours the snooze below.
        if (!force && now - p.getLong(K_LAST_CHECK, 0) < DAY) return;
        if (now < p.getLong(K_SNOOZE, 0)) return;
        // The timestamp is written before the request, so a failed or offline fetch still counts
        // as the day's check.
        p.edit().putLong(K_LAST_CHECK, now).apply();

        // Network I/O stays off the main thread; the result is posted back with runOnUiThread.
        new Thread(() -> {
            JSONObject v = fetch();
            if (v == null) return;
            // A missing versionCode reads as 0 and so never beats the installed code.
            if (v.optLong("versionCode", 0) <= installedCode(act)) return; // already newest
            final String name = v.optString("versionName", "");
            // With no apkUrl in the JSON, the default download path on HOST is used.
            final String url = v.optString("apkUrl", "https://" + HOST + "/download/nova-linx.apk");
            final String notes = v.optString("notes", "");
            Uri u = Uri.parse(url);
            // Any URL whose scheme is not exactly https or whose host differs from HOST ends the
            // check silently, so URLs reaching show from this path have passed the test.
            if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost())) return; // never offer off-host URLs
            // isFinishing keeps a dialog from being attached to an activity that began closing
            // while the request was in flight.
            act.runOnUiThread(() -> { if (!act.isFinishing()) show(act, name, notes, url, night); });
        }, "nova-update-check").start();
    }

    /** GET + parse the version JSON, or null on any failure. */
    private static JSONObject fetch() {
        // c starts null so the finally block can tell whether a connection was opened before
        // disconnecting.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
            // Timeouts of 8 s to connect and 10 s to read bound how long the background thread can
            // wait.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Any status other than 200 returns null, which check treats as nothing to offer.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Reading stops at end of stream or once 64,000 bytes are buffered; because the
                // size is tested before each write, one more 4096-byte chunk past that can still
                // be kept.
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0 && bo.size() < 64_000) bo.write(b, 0, n);
                // A body that is not a JSON object throws, and the catch below turns that into
                // null.
                return new JSONObject(bo.toString("UTF-8"));
            }
        } catch (Exception e) {
            return null;
        } finally { if (c != null) c.disconnect(); }
    }

    /**
     * Converts density-independent pixels to whole device pixels; at density 2.0, dp(c, 22) gives
     * 44.
     */
    private static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * Builds a filled rounded rectangle; a strokeW of 0 or less leaves it without a border, as in
     * every call here.
     */
    private static GradientDrawable round(int color, float r, int strokeW, int strokeC) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(r);
        if (strokeW > 0) g.setStroke(strokeW, strokeC);
        return g;
    }

    /** Themed bottom-sheet update dialog. */
    static void show(Activity act, String name, String notes, String url, boolean night) {
        // A call made while a sheet is already up returns immediately.
        if (showing) return;
        showing = true;

        int panel      = night ? 0xFF14161F : 0xFFF4F7FF; // dark / light panel
        int ink        = night ? 0xFFF4F6FF : 0xFF12141C; // dark / light text
        int muted      = night ? 0xFFC5CBE0 : 0xFF3E465C; // dark / light muted text

        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(act, 22), dp(act, 12), dp(act, 22), dp(act, 18));
        float r = dp(act, 28);
        // setCornerRadii takes x/y pairs clockwise from the top-left, so the first four values
        // round the top-left and top-right corners and the zeros leave the bottom square against
        // the screen edge.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(panel);
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0}); // round the top corners only
        col.setBackground(bg);

        // drag handle
        View handle = new View(act);
        // Alpha 0x38, about 22%, over white or black gives a faint pill that matches either theme.
        handle.setBackground(round(night ? 0x38FFFFFF : 0x38000000, dp(act, 2), 0, 0));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(act, 40), dp(act, 4));
        hp.bottomMargin = dp(act, 16);
        col.addView(handle, hp);

        ImageView icon = new ImageView(act);
        // Uses the app's launcher icon resource from its ApplicationInfo.
        icon.setImageResource(act.getApplicationInfo().icon);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(act, 52), dp(act, 52));
        ip.bottomMargin = dp(act, 10);
        col.addView(icon, ip);

        TextView title = new TextView(act);
        title.setText("Update available: Nova " + name);
        title.setTextColor(ink);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        col.addView(title);

        TextView sub = new TextView(act);
        // installedName returns an empty string on failure, which leaves this sentence reading
        // "You have ."
        sub.setText("You have " + installedName(act) + ". The new version takes about a minute "
                + "to install, and your chats stay.");
        sub.setTextColor(muted);
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(act, 4), 0, dp(act, 12));
        col.addView(sub);

        // Release notes get a tinted box only when the JSON carried a non-empty notes string.
        if (notes != null && !notes.isEmpty()) {
            TextView nb = new TextView(act);
            nb.setText(notes);
            nb.setTextColor(ink);
            nb.setTextSize(15);
            nb.setLineSpacing(0, 1.25f);
            nb.setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12));
            nb.setBackground(round(night ? 0x14FFFFFF : 0x0D000000, dp(act, 16), 0, 0));
            col.addView(nb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        TextView update = new TextView(act);
        update.setText("Update now");
        // The button inverts the palette, with panel-coloured text on an ink-coloured pill.
        update.setTextColor(panel);
        update.setTextSize(16);
        update.setTypeface(Typeface.DEFAULT_BOLD);
        update.setGravity(Gravity.CENTER);
        update.setBackground(round(ink, dp(act, 26), 0, 0));
        update.setPadding(0, dp(act, 14), 0, dp(act, 14));
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        up.topMargin = dp(act, 18);
        col.addView(update, up);

        TextView later = new TextView(act);
        later.setText("Later");
        later.setTextColor(muted);
        later.setTextSize(15);
        later.setGravity(Gravity.CENTER);
        later.setPadding(0, dp(act, 12), 0, dp(act, 6));
        col.addView(later, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(col);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded corners of col show in place of the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width, content height, anchored to the bottom, 45% dim behind and the
            // input-method slide animation together make the dialog behave as a bottom sheet.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.45f);
            w.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        // Every dismissal, including the one that follows a cancel, resets showing so a later
        // check can show the sheet again.
        dialog.setOnDismissListener(d -> showing = false);
        dialog.setCanceledOnTouchOutside(true);
        // A back press or an outside tap cancels and snoozes, as Later does; Update now dismisses
        // without snoozing.
        dialog.setOnCancelListener(d -> snooze(act));
        later.setOnClickListener(v -> { snooze(act); dialog.dismiss(); });
        // dismiss runs before startUpdate, so showing is already false when the settings screen or
        // download toast appears.
        update.setOnClickListener(v -> { dialog.dismiss(); startUpdate(act, url, name); });

        dialog.show();
    }

    static void snooze(Context c) {
        // Sets the snooze deadline 24 hours ahead; until it passes, check returns early even when
        // forced.
        prefs(c).edit().putLong(K_SNOOZE, System.currentTimeMillis() + DAY).apply();
    }

    /** Download the APK, navigating to the unknown-sources toggle first if needed. */
    static void startUpdate(Activity act, String url, String name) {
        // From API 26 the app needs the per-app install permission; without it the URL is parked
        // and the user is sent to this app's toggle in settings.
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            pendingApk = url; pendingName = name;
            Toast.makeText(act, "Allow \"Install unknown apps\" for Nova Linx, then come back to finish the update.", Toast.LENGTH_LONG).show();
            // If no activity handles the settings intent, the pending URL is dropped and the
            // download starts anyway.
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception e) { pendingApk = null; download(act, url, name); }
            return;
        }
        download(act, url, name);
    }

    /** Call from onResume: if the user just granted install permission, download now. */
    static void resumePending(Activity act) {
        // With nothing pending, onResume has no deferred update to finish.
        if (pendingApk == null) return;
        // If the permission is still missing, the request is abandoned instead of being retried on
        // every resume.
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(act, "Nova can't install the update until \"Install unknown apps\" is allowed.", Toast.LENGTH_LONG).show();
            pendingApk = null; return;
        }
        String u = pendingApk, n = pendingName;
        // Cleared before downloading so a later resume cannot queue the same file twice.
        pendingApk = null;
        download(act, u, n);
    }

    /** Queue the APK download and hand the file to the installer on completion. */
    private static void download(Activity act, String url, String name) {
        // The application context is used because the receiver and the finished download can
        // outlive this activity.
        Context app = act.getApplicationContext();
        try {
            File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Keeps only ASCII letters, digits and dots, so a versionName of "2.3 beta/1" becomes
            // "2.3beta1" and cannot put path separators into the file name.
            String safe = (name != null && !name.isEmpty()) ? name.replaceAll("[^0-9A-Za-z.]", "") : "update";
            String file = "nova-linx-" + safe + ".apk";
            File target = new File(dir, file);
            // A leftover file with this name is removed before the new download writes to the same
            // path that install later reads.
            if (target.exists()) target.delete();
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("Nova Linx " + name);
            req.setDescription("Downloading the update");
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The destination is the same app-specific Downloads folder and file name as target.
            req.setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, file);
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = dm.enqueue(req);
            Toast.makeText(act, "Downloading Nova " + name + "\u2026", Toast.LENGTH_SHORT).show();

            // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver matches
            // the queued id and unregisters itself on that match, handling a single completion.
            BroadcastReceiver rcv = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    try { app.unregisterReceiver(this); } catch (Exception ignored) {}
                    install(app, target);
                }
            };
            ContextCompat.registerReceiver(app, rcv,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            // If any setup step throws, the URL is opened with ACTION_VIEW instead, and a failure
            // there is ignored.
            try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        }
    }

    /** Hand the downloaded APK to the package installer (one confirm tap). */
    private static void install(Context c, File apk) {
        // A missing file, or one under 100,000 bytes, is treated as a failed download and not
        // passed to the installer.
        if (!apk.exists() || apk.length() < 100_000) {
            Toast.makeText(c, "The update didn't download. Try again from the Download page.", Toast.LENGTH_LONG).show();
            return;
        }
        // The authority is the package name plus ".files", which has to match a FileProvider the
        // app declares covering this folder.
        Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".files", apk);
        // NEW_TASK is required because c is the application context, and the read grant lets the
        // installer open the content URI.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { c.startActivity(i); }
        catch (Exception e) { Toast.makeText(c, "Open the downloaded file to install the update.", Toast.LENGTH_LONG).show(); }
    }
}
