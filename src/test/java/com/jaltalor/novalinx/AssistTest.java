package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The assistant overlay, opened from the pill widget, with the system's recognizer and services. */
@RunWith(RobolectricTestRunner.class)
public class AssistTest {

  static final ComponentName RECOGNIZER =
      new ComponentName("com.google.android.googlequicksearchbox", "com.google.Recognizer");

  @Before public void device() {
    // Frames come with time, as on a screen, so the glow's endless animation can't spin.
    ShadowChoreographer.setPaused(true);
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    shadowOf(app().getPackageManager()).addServiceIfNotPresent(RECOGNIZER);
    shadowOf(app().getPackageManager()).addIntentFilterForService(RECOGNIZER,
        new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /** Places the pill widget and taps its assist button. */
  static Intent assist() {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
    View pill = widgets.getViewFor(widgets.createWidget(NovaWidget.class, R.layout.widget_pill));
    pill.findViewById(R.id.btn_assist).performClick();
    return shadowOf(app()).getNextStartedActivity();
  }

  static AssistActivity open() {
    return Robolectric.buildActivity(AssistActivity.class, assist()).setup().get();
  }

  /** The user says something to the live recognizer. */
  static void say(AssistActivity a, String text) {
    assertNotNull("not listening", a.rec);
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    shadowOf(a.rec).triggerOnResults(b);
    // The first frames attach the overlay's views; then posted feed rows mount.
    idle(50);
  }

  /** Lets time pass frame by frame, as a screen does, so animations run to their end. */
  static void frames(int ms) {
    for (int t = 0; t < ms; t += 100) idle(100);
  }

  static String reply(AssistActivity a) { return ((TextView) get(a, "reply")).getText().toString(); }

  static LinearLayout feed(AssistActivity a) { return get(a, "feed"); }

  static String rowText(LinearLayout row) {
    StringBuilder s = new StringBuilder();
    LinearLayout col = (LinearLayout) row.getChildAt(1);
    for (int i = 0; i < col.getChildCount(); i++) s.append(((TextView) col.getChildAt(i)).getText()).append('|');
    return s.toString();
  }

  @Test public void flashlightTurnsOnAndFeedsTheReply() throws Exception {
    CameraManager cm = app().getSystemService(CameraManager.class);
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(cm).addCamera("0", back);
    AssistActivity a = open();
    assertEquals(RECOGNIZER, ComponentName.unflattenFromString(Recog.candidates(a).get(0)));
    say(a, "Turn on the flashlight");
    assertTrue(shadowOf(cm).getTorchMode("0"));
    assertEquals("Flashlight is on.", reply(a));
    assertEquals(1, feed(a).getChildCount());
    String row = rowText((LinearLayout) feed(a).getChildAt(0));
    assertTrue(row, row.startsWith("Turn on the flashlight|Flashlight is on.|"));
    assertFalse(a.isFinishing());
    // Assist again while the overlay is open: Android hands it the intent, and it listens again.
    assertNull(a.rec);
    a.onNewIntent(assist());
    say(a, "Turn off the flashlight");
    assertFalse(shadowOf(cm).getTorchMode("0"));
  }

  @Test public void alarmAsksForTheTimeThenSetsIt() {
    AssistActivity a = open();
    say(a, "wake me up");
    assertEquals("What time should I set it for?", reply(a));
    LinearLayout pending = (LinearLayout) feed(a).getChildAt(0);
    assertEquals("○", ((TextView) pending.getChildAt(0)).getText().toString());
    assertTrue(rowText(pending).contains("Say a time"));
    say(a, "sometime soon");
    assertEquals("What time should I set it for?", reply(a));
    assertEquals(1, feed(a).getChildCount());
    say(a, "7 am");
    Intent alarm = shadowOf(a).getNextStartedActivity();
    assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
    assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
    assertEquals(0, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    assertEquals("Alarm set for 7:00 AM.", reply(a));
    // The alarm's turns share one row, now done.
    assertEquals(1, feed(a).getChildCount());
    assertSame(pending, feed(a).getChildAt(0));
    assertEquals("●", ((TextView) pending.getChildAt(0)).getText().toString());
    assertTrue(rowText(pending).startsWith("7 am|Alarm set for 7:00 AM.|"));
  }

  @Test public void openingAnAppLeavesTheOverlay() {
    ComponentName wa = new ComponentName("com.whatsapp", "com.whatsapp.Main");
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(wa);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(wa, launcher);
    AssistActivity a = open();
    say(a, "open whatsapp");
    assertEquals("com.whatsapp", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    assertEquals("Opening Whatsapp.", reply(a));
    frames(1000);
    assertTrue(a.isFinishing());
  }

  @Test public void screenOffFirstAsksToActivateAdmin() {
    AssistActivity a = open();
    say(a, "screen off");
    Intent ask = shadowOf(a).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
    ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
    assertEquals(NovaAdmin.class.getName(), admin.getClassName());
    assertTrue(reply(a).startsWith("Android needs your OK first"));
    assertFalse(a.isFinishing());
  }

  @Test public void suggestionChipRunsItsCommand() {
    AssistActivity a = open();
    TextView chip = find(a.getWindow().getDecorView(), "Set an alarm");
    assertNotNull(chip.getCompoundDrawablesRelative()[0]);
    chip.performClick();
    assertEquals("What time should I set it for?", reply(a));
  }

  @Test public void otherQuestionsGoToTheAppAsAChat() {
    AssistActivity a = open();
    Uri photo = Uri.parse("content://com.gallery/photos/5");
    shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
    a.onActivityResult(22, Activity.RESULT_OK, new Intent().setData(photo));
    say(a, "what's the weather tomorrow");
    Intent open = shadowOf(a).getNextStartedActivity();
    assertEquals("https://portal.example/?action=chat", open.getDataString());
    MainActivity main = launch(open);
    assertEquals("https://portal.example/?action=chat", web(main).getUrl());
    assertEquals("[\"what's the weather tomorrow\"]", call(bridge(main), "takePendingChat"));
    assertEquals("[]", call(bridge(main), "takePendingChat"));
    assertEquals("data:image/jpeg;base64,AQID", call(bridge(main), "takePendingImage"));
    frames(1000);
    assertTrue(a.isFinishing());
  }

  @Test public void hardErrorRecordsForTheServerAndSoftErrorSaysSo() {
    AssistActivity a = open();
    SpeechRecognizer first = a.rec;
    shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertTrue(shadowOf(first).isDestroyed());
    assertNull(a.rec);
    assertNotNull(a.recorder);
    a.listen();
    shadowOf(a.rec).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals("Sorry, I didn't catch that.", reply(a));
    assertNull(a.rec);
    assertNull(a.recorder);
  }

  @Test public void replyIsSpokenWhenAutoReadIsOn() {
    app().getSharedPreferences("nova_assist", 0).edit().putBoolean("autoRead", true).commit();
    AssistActivity a = open();
    say(a, "turn up the volume");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(reply(a), shadowOf(tts).getLastSpokenText());
    assertTrue(reply(a).startsWith("Turned the volume up"));
  }

  @Test public void closeAndBackFadeOutAndFinish() {
    AssistActivity a = open();
    find(a.getWindow().getDecorView(), "Close").performClick();
    assertFalse(a.isFinishing());
    frames(1000);
    assertTrue(a.isFinishing());
    AssistActivity b = open();
    b.onBackPressed();
    frames(1000);
    assertTrue(b.isFinishing());
  }
}
