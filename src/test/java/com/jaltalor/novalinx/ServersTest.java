/*
 * Exercises build watching, app updates and speech-to-text under Robolectric against a local HTTPS
 * server run from stubs/StubServer.java. Tests seed that server's state through fetch, such as a
 * build job's status or the release the update check reads. They then drive the app and poll with
 * waitFor and waitForSheet for results that arrive asynchronously.
 */
package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Build watch, updates and speech-to-text against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

  /** Starts stubs/StubServer.java unless it already answers on port 443. */
  @BeforeClass public static void standIns() throws Exception {
    // A server already accepting connections on port 443 is reused, and nothing is started.
    if (up()) return;
    // The paths are relative, so tests must run from the project folder.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/StubServer.java")
        .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    // Polls up to 600 times at 100 ms, about a minute, because a first start also creates the
    // certificate files.
    for (int i = 0; i < 600 && !up(); i++) Thread.sleep(100);
    assertTrue("stand-in server did not start", up());
  }

  private static boolean up() {
    // A connect that is refused or does not finish within 200 ms counts as not up.
    try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", 443), 200); return true; }
    catch (IOException e) { return false; }
  }

  /**
   * getInputStream throws for status 400 and above, so a 404 or 500 fails the calling test.
   */
  private static byte[] fetch(String url, String method, String body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
    }
    try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 s, for the notification with this tag and id 0, and
   * gives null if it never appears.
   */
  private static Notification waitFor(NotificationManager nm, String tag) throws InterruptedException {
    for (int i = 0; i < 200 && shadowOf(nm).getNotification(tag, 0) == null; i++) Thread.sleep(50);
    return shadowOf(nm).getNotification(tag, 0);
  }

  @Test public void buildWatchTellsWhenABuildIsReadyOrGone() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    Object bridge = bridge(c.get());
    // Only this job exists on the server; unknownjob77 is never put, so the server answers 404 for
    // it.
    fetch("https://app-service.example/api/build/job/abcdefgh12", "PUT", "{\"status\":\"running\"}");
    call(bridge, "buildStarted", "abcdefgh12", "Landing page build");
    call(bridge, "buildStarted", "unknownjob77", "Landing page build");
    Intent start = shadowOf(app()).getNextStartedService();
    assertEquals(BuildWatchService.class.getName(), start.getComponent().getClassName());
    // The activity is paused before the job turns done, so the watch reports while the app is in
    // the background.
    c.pause();
    fetch("https://app-service.example/api/build/job/abcdefgh12", "PUT", "{\"status\":\"done\"}");
    // Robolectric does not run started services itself, so the captured intent is delivered by
    // hand.
    ServiceController<BuildWatchService> watch = Robolectric.buildService(BuildWatchService.class, start).create().startCommand(0, 1);
    assertEquals("Landing page build",
        shadowOf(watch.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    NotificationManager nm = app().getSystemService(NotificationManager.class);
    assertEquals("Build ready. Tap to open it.",
        waitFor(nm, "nova-job-abcdefgh12").extras.getString(Notification.EXTRA_TEXT));
    assertEquals("The build stopped. Tap to see what happened.",
        waitFor(nm, "nova-job-unknownjob77").extras.getString(Notification.EXTRA_TEXT));
    watch.destroy();
  }

  /**
   * Runs up to 100 rounds of idling the main looper plus 50 ms, about 5 s, waiting for a showing
   * dialog other than previous; null means none came.
   */
  private static Dialog waitForSheet(Dialog previous) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      idle(0);
      Dialog d = ShadowDialog.getLatestDialog();
      if (d != null && d != previous && d.isShowing()) return d;
      Thread.sleep(50);
    }
    return null;
  }

  @Test public void updateIsOfferedSnoozedOrDownloadedAndInstalled() throws Exception {
    freshFileProvider();
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    MainActivity a = c.get();
    UpdateChecker.check(a, true, false);
    Dialog sheet = waitForSheet(null);
    assertNotNull(find(sheet.getWindow().getDecorView(), "Update available: Nova 1.6.0"));
    find(sheet.getWindow().getDecorView(), "Later").performClick();
    idle(0);
    assertFalse(sheet.isShowing());
    // Later must hide the sheet and store a snoozeUntil time in the future in the nova_update
    // preferences.
    assertTrue(a.getSharedPreferences("nova_update", 0).getLong("snoozeUntil", 0) > System.currentTimeMillis());

    // Clearing the preferences drops the snooze, so the next check offers the update again.
    a.getSharedPreferences("nova_update", 0).edit().clear().commit();
    DownloadManager dm = a.getSystemService(DownloadManager.class);
    // A throwaway request reveals the shadow's current id; the app's download request is expected
    // to get the next one.
    long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/"))) + 1;
    UpdateChecker.check(a, true, false);
    Dialog again = waitForSheet(sheet);
    find(again.getWindow().getDecorView(), "Update now").performClick();
    // "Install unknown apps" first; the download starts when the user comes back with it allowed.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
    // Pausing and resuming acts as the user's return from settings.
    c.pause().resume();
    String apkUrl = "https://updates.example/download/nova-linx-1.6.0.apk";
    assertEquals(apkUrl, shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

    // DownloadManager's part: fetch the file, then say it is complete.
    File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "nova-linx-1.6.0.apk");
    Files.write(apk.toPath(), fetch(apkUrl, "GET", null));
    app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    idle(0);
    Intent install = shadowOf(app()).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK reaches the installer as a content URI under the app's files provider, not as a file
    // path.
    assertEquals("content://com.jaltalor.novalinx.files/updates/nova-linx-1.6.0.apk", install.getDataString());

    // A release whose APK lies on another host is never offered.
    String release = new String(Files.readAllBytes(new File("stubs/release/version.json").toPath()), StandardCharsets.UTF_8);
    // versionCode 16 becomes 99 so the release is newer, and every updates.example URL, the APK
    // link included, moves to files.example.
    fetch("https://updates.example/api/app/version", "PUT", release.replace("versionCode\": 16", "versionCode\": 99")
        .replace("https://updates.example/", "https://files.example/"));
    try {
      a.getSharedPreferences("nova_update", 0).edit().clear().commit();
      UpdateChecker.check(a, true, false);
      assertNull(waitForSheet(again));
    } finally {
      // Restores the release even on failure, because the server keeps a put body in memory for
      // later tests.
      fetch("https://updates.example/api/app/version", "PUT", release);
    }
  }

  @Test public void speechIsTranscribedByTheServer() throws Exception {
    // A spoken "what is the weather tomorrow", AAC in ADTS at 16 kHz mono, as the recorder makes.
    File aac = File.createTempFile("nova_stt_", ".aac");
    try (InputStream in = ServersTest.class.getResourceAsStream("/weather.aac")) {
      Files.copy(in, aac.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // The assertion message shows the transcript when it lacks the word.
    String said = Recog.upload(aac);
    assertTrue(said, said.contains("weather"));
    // Audio that can't be decoded gets an error status, which upload turns into a failure.
    Files.write(aac.toPath(), new byte[3000]);
    assertThrows(Exception.class, () -> Recog.upload(aac));
  }
}
