/*
 * Tracks server-side build jobs in a static id-to-label map and keeps a foreground service alive
 * while it polls them. watch() records a job and starts the service. onStartCommand shows an
 * ongoing notification titled with the oldest label and starts a worker thread if none is alive.
 * The worker polls each job every five seconds for up to 30 minutes, drops jobs whose status is no
 * longer "running", and posts a ready or stopped message when MainActivity is not in the
 * foreground. Callers and the worker share the map, so every access locks on it.
 */
package com.jaltalor.novalinx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// Keeps watching builds that are still running after the user leaves the app.
// This service holds the build jobs, re-checks them, and posts a "ready" /
// "stopped" notification when one ends.
public class BuildWatchService extends Service {

  static final String CH_JOBS = "nova_jobs";
  private static final int NOTIF_ID = 4343;
  private static final long MAX_MS = 30 * 60 * 1000L;     // give up and stop after 30 min
  /**
   * Static, so watch and unwatch can fill it before the service exists; insertion order decides
   * which label titles the notification.
   */
  private static final Map<String, String> jobs = new LinkedHashMap<>();   // jobId -> label
  /**
   * Volatile because onStartCommand, onDestroy and the worker itself each read or clear it.
   */
  private static volatile Thread worker;

  static void watch(Context ctx, String jobId, String label) {
    // Ids that are not 8 to 40 letters, digits, '_' or '-' are dropped silently; the id is later
    // placed straight into the status URL path.
    if (jobId == null || !jobId.matches("[A-Za-z0-9_-]{8,40}")) return;
    // Watching an id again replaces its label but keeps its insertion position; a null or empty
    // label falls back to a text containing "build", so loop treats it as a build.
    synchronized (jobs) { jobs.put(jobId, label == null || label.isEmpty() ? "Nova is building…" : label); }
    Intent i = new Intent(ctx, BuildWatchService.class);
    try {
      // The exception is swallowed, so a failed start leaves the job in the map until a later
      // start runs the worker.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Exception ignored) { }
  }

  static void unwatch(Context ctx, String jobId) {
    boolean empty;
    synchronized (jobs) { jobs.remove(jobId); empty = jobs.isEmpty(); }
    // While other jobs remain the service keeps running; the worker also stops the service on its
    // own once the map is empty.
    if (empty) ctx.stopService(new Intent(ctx, BuildWatchService.class));
  }

  static void channel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel c = new NotificationChannel(CH_JOBS, "Builds in progress",
        NotificationManager.IMPORTANCE_LOW);
    c.setDescription("Shown while Nova keeps building after you leave the app");
    ctx.getSystemService(NotificationManager.class).createNotificationChannel(c);
  }

  private Notification ongoing(String label) {
    return new NotificationCompat.Builder(this, CH_JOBS)
        .setSmallIcon(R.drawable.ic_stat_nova)
        .setColor(0xFF7C5CFF)
        .setContentTitle(label)
        .setContentText("You can leave Nova. It keeps going and tells you when it's ready.")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(0, 0, true)
        .setContentIntent(Notify.openApp(this, "https://app-service.example/", NOTIF_ID))
        .build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    channel(this);
    String first;
    // Only peeks at the first label; the job stays in the map for the worker.
    synchronized (jobs) { first = jobs.isEmpty() ? "Nova is building…" : jobs.values().iterator().next(); }
    try {
      if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, ongoing(first), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(NOTIF_ID, ongoing(first));
    } catch (Exception e) {
      // The foreground start was refused: stop instead of crashing.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Every watch call triggers onStartCommand, and this check reuses a live worker instead of
    // adding another polling loop.
    if (worker == null || !worker.isAlive()) {
      worker = new Thread(this::loop, "nova-build-watch");
      worker.start();
    }
    return START_NOT_STICKY;
  }

  private void loop() {
    long t0 = System.currentTimeMillis();
    // The 30-minute limit counts from when this worker started, not per job; a job added at minute
    // 25 gets only about 5 minutes of polling.
    while (System.currentTimeMillis() - t0 < MAX_MS) {
      String[] ids;
      synchronized (jobs) { ids = jobs.keySet().toArray(new String[0]); }
      if (ids.length == 0) break;
      for (String id : ids) {
        String status = status(id);
        // An unreadable status (null) and "running" both keep the job for the next round; any
        // other value, including "gone", ends it.
        if (status == null || "running".equals(status)) continue;
        String label;
        synchronized (jobs) { label = jobs.remove(id); }
        // A null label means unwatch already removed the job; it is treated as a build.
        boolean build = label == null || label.contains("build");
        // Only speak up when the app is not on screen.
        if (!MainActivity.inForeground) {
          // Only "done" reads as ready; "gone" or any other final status gives the stopped text.
          String body = "done".equals(status)
              ? (build ? "Build ready. Tap to open it." : "Answer ready. Tap to open it.")
              : (build ? "The build stopped. Tap to see what happened." : "The answer stopped. Tap to see what happened.");
          Notify.show(this, "Nova Linx", body, "nova-job-" + id, "https://app-service.example/");
        }
      }
      // onDestroy interrupts the worker, which usually lands here and ends the loop.
      try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
    }
    // Jobs still pending at the deadline are dropped without a notification.
    synchronized (jobs) { jobs.clear(); }
    worker = null;
    stopSelf();
  }

  // The brief poll returns a tiny JSON payload. null means the status could not
  // be read; "gone" means the server answered 404 for the job.
  private static String status(String id) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL("https://app-service.example/api/build/job/" + id + "?brief=1").openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(10000);
      // A 404 becomes the final status "gone"; any other non-200 code returns null, so the job is
      // polled again.
      int code = c.getResponseCode();
      if (code == 404) return "gone";
      if (code != 200) return null;
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        // Cap the read at about 200 KB so the response can never grow unbounded.
        while ((n = in.read(tmp)) > 0 && buf.size() < 200_000) buf.write(tmp, 0, n);
        // A body without a "status" key yields null, so the job keeps being polled.
        return new JSONObject(buf.toString("UTF-8")).optString("status", null);
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    if (worker != null) worker.interrupt();
    super.onDestroy();
  }
}
