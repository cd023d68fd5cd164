package com.jaltalor.novalinx;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

// System notifications for the page and the services, and the page's local reminders. Each
// reminder is an AlarmManager alarm that comes back to this receiver, which posts it and remembers
// its id until the page consumes it.
public class Notify extends BroadcastReceiver {

  static final String CH_ALERTS = "nova_alerts";
  static final String CH_SCREEN = "nova_screen";
  private static final String K_FIRED = "fired";

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("nova_notify", Context.MODE_PRIVATE);
  }

  static void channels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CH_ALERTS, "Alerts and reminders",
        NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel(CH_SCREEN, "Screen sharing",
        NotificationManager.IMPORTANCE_LOW));
  }

  /** Whether the user has the app's notifications switched on in the system settings. */
  static boolean enabled(Context ctx) {
    return ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /** Posts one notification per tag; a tap opens the app at url and dismisses it. */
  static void show(Context ctx, String title, String body, String id, String url) {
    channels(ctx);
    int req = id == null ? 0 : id.hashCode();
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_ALERTS)
        .setSmallIcon(R.drawable.ic_stat_nova)
        .setColor(0xFF7C5CFF)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(openApp(ctx, url, req));
    ctx.getSystemService(NotificationManager.class).notify(id, 0, b.build());
  }

  static PendingIntent openApp(Context ctx, String url, int requestCode) {
    Intent i = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("nl_from_notif", true);
    if (url != null) i.setData(Uri.parse(url));
    return PendingIntent.getActivity(ctx, requestCode, i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** The alarm's intent; its data carries the id, so each id has one alarm. */
  private static PendingIntent reminder(Context ctx, String id, Intent extras) {
    Intent i = new Intent(ctx, Notify.class).setData(Uri.fromParts("nova-reminder", id, null));
    if (extras != null) i.putExtras(extras);
    return PendingIntent.getBroadcast(ctx, 0, i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void schedule(Context ctx, String id, String title, String body, long atMs, String url) {
    Intent extras = new Intent().putExtra("title", title).putExtra("body", body).putExtra("url", url);
    PendingIntent pi = reminder(ctx, id, extras);
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    } else {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    }
  }

  static void cancel(Context ctx, String id) {
    PendingIntent pi = reminder(ctx, id, null);
    ctx.getSystemService(AlarmManager.class).cancel(pi);
    pi.cancel();
    ctx.getSystemService(NotificationManager.class).cancel(id, 0);
  }

  /** Ids of reminders that fired and that the page has not consumed yet (a copy to change). */
  private static Set<String> fired(Context ctx) {
    return new HashSet<>(prefs(ctx).getStringSet(K_FIRED, new HashSet<>()));
  }

  /** True once for a reminder that fired natively, so the page does not alert twice. */
  static boolean consume(Context ctx, String id) {
    Set<String> fired = fired(ctx);
    if (!fired.remove(id)) return false;
    prefs(ctx).edit().putStringSet(K_FIRED, fired).apply();
    return true;
  }

  /** The alarm fired: post the reminder and remember its id. */
  @Override public void onReceive(Context ctx, Intent i) {
    String id = i.getData() == null ? null : i.getData().getSchemeSpecificPart();
    if (id == null) return;
    Set<String> fired = fired(ctx);
    fired.add(id);
    prefs(ctx).edit().putStringSet(K_FIRED, fired).apply();
    show(ctx, i.getStringExtra("title"), i.getStringExtra("body"), id, i.getStringExtra("url"));
  }
}
