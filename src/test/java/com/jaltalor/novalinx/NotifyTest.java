/*
 * Drives the page bridge's notification and reminder calls and checks, through Robolectric
 * shadows, what reaches the NotificationManager and the AlarmManager. The bridge comes from the
 * launched activity through Nova's reflection helpers, which pick each method by name and argument
 * count. A renamed or re-typed bridge method therefore fails with an AssertionError at run time,
 * not at compile time. Permission state lives in the preferences from Notify.prefs and in the
 * shadow application's grants. The first test steps through these states in order, so each later
 * step depends on the earlier ones.
 */
package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notifications and reminders, as the page asks for them through window.NovaNative. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

  /**
   * All steps share one activity, and each permission answer changes stored state that the next
   * steps read.
   */
  @Test public void notificationsFollowPermissionAndTapOpensApp() {
    MainActivity a = launch(launcher());
    // Clears the activity's open-prompt flag left by the launch-time request, since Android drops
    // a new request while one is still pending.
    dismissPrompt(a);
    Object bridge = bridge(a);
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    // Asked at launch and refused for good.
    assertEquals("denied", call(bridge, "notifPermission"));
    // While permission reads denied, a notify call posts nothing, so the manager's count stays at
    // zero.
    call(bridge, "notify", "Nova", "Your answer is ready", "chat-1", "https://portal.example/c/1");
    assertEquals(0, shadowOf(nm).size());
    // Never asked: the page may ask, and hears the answer.
    Notify.prefs(a).edit().clear().commit();
    assertEquals("default", call(bridge, "notifPermission"));
    // The 5 is the page's callback id; it comes back as the first argument of __novaCb.
    call(bridge, "requestNotifPermission", 5);
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The grant is given before the answer because answer passes empty result arrays, so the app
    // must read the real permission state under request code 13.
    answer(a, 13);
    assertEquals("window.__novaCb&&__novaCb(5,'granted')", lastJs(a));
    // Allowed by the system but switched off in settings: denied, and settings open.
    shadowOf(nm).setNotificationsEnabled(false);
    call(bridge, "requestNotifPermission", 6);
    // The permission is held but notifications are switched off, so the request opens the app's
    // notification settings instead of prompting, and still reports denied to id 6.
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    assertEquals("window.__novaCb&&__novaCb(6,'denied')", lastJs(a));
    // Switched back on so that the next notify is actually posted.
    shadowOf(nm).setNotificationsEnabled(true);

    call(bridge, "notify", "Nova", "Your answer is ready", "chat-1", "https://portal.example/c/1");
    // The third notify argument is the notification's tag, posted with id 0.
    Notification n = shadowOf(nm).getNotification("chat-1", 0);
    assertEquals("Your answer is ready", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_nova, n.getSmallIcon().getResId());
    // Auto-cancel makes a tap dismiss the notification.
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // The content PendingIntent's saved intent shows where a tap leads: MainActivity, with the
    // fourth argument as its data and the nl_from_notif flag set.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("https://portal.example/c/1", tap.getDataString());
    assertTrue(tap.getBooleanExtra("nl_from_notif", false));
  }

  /**
   * Times go in as double, because call invokes the method reflectively and a boxed Long would not
   * match a double parameter.
   */
  @Test public void remindersFireAtTheirTimeOnce() {
    MainActivity a = launch(launcher());
    Object bridge = bridge(a);
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    AlarmManager am = a.getSystemService(AlarmManager.class);
    // One minute ahead, so every alarm lies in the future when it is set.
    long at = System.currentTimeMillis() + 60_000;
    call(bridge, "schedule", "dentist", "Dentist", "At 3 pm", (double) at, "");
    call(bridge, "schedule", "standup", "Stand-up", "Old time", (double) at, "");
    // A second schedule under the same id replaces the first, so only the later time, at + 1000,
    // should remain.
    call(bridge, "schedule", "standup", "Stand-up", "In 5 minutes", (double) (at + 1000), "");
    call(bridge, "cancel", "dentist");
    // Of three schedules, dentist is cancelled and standup's first time is replaced, which leaves
    // exactly one alarm.
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
    assertEquals(at + 1000, alarm.triggerAtTime);
    // consume reports false while the reminder has not fired yet.
    assertEquals(false, call(bridge, "consume", "standup"));

    shadowOf(am).fireAlarm(alarm);
    // Runs the work that firing posted to the main looper, so the notification exists before it is
    // read.
    idle(0);
    Notification n = shadowOf(nm).getNotification("standup", 0);
    assertEquals("In 5 minutes", n.extras.getString(Notification.EXTRA_TEXT));
    // An empty URL argument makes a tap open the site's root page.
    assertEquals("https://portal.example/", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    assertNull(shadowOf(nm).getNotification("dentist", 0));
    // consume gives true once after the alarm fires and false after that, and it gives false for
    // an id never scheduled.
    assertEquals(true, call(bridge, "consume", "standup"));
    assertEquals(false, call(bridge, "consume", "standup"));
    assertEquals(false, call(bridge, "consume", "unknown"));
  }
}
