/*
 * Checks the rules behind voice commands, recognizer choice and build watching by calling
 * PhoneActions, Recog and BuildWatchService directly. Commands run on a bare Activity, and each
 * started intent is read back in turn from the shadow's queue, so the assertions follow the order
 * of the calls. The recognizer test registers services in the shadow package manager before asking
 * for the candidate order.
 */
package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.speech.RecognitionService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the assistant's and the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test public void spokenTimes() {
    // parseTime returns {hour, minute} in 24-hour form.
    assertArrayEquals(new int[]{9, 30}, PhoneActions.parseTime("half past 9"));
    // Quarter to 7 p.m.: 6:45 plus twelve hours gives 18:45.
    assertArrayEquals(new int[]{18, 45}, PhoneActions.parseTime("quarter to 7 p.m."));
    // 12 am maps to hour 0, while noon maps to 12.
    assertArrayEquals(new int[]{0, 0}, PhoneActions.parseTime("12 am"));
    assertArrayEquals(new int[]{12, 0}, PhoneActions.parseTime("at noon"));
    assertArrayEquals(new int[]{19, 5}, PhoneActions.parseTime("7:05 in the evening"));
    // An hour already past 12 keeps its value despite pm.
    assertArrayEquals(new int[]{15, 0}, PhoneActions.parseTime("15 pm"));
    // 75 minutes is out of range, so the result is null, as it is for text with no time.
    assertNull(PhoneActions.parseTime("7:75"));
    assertNull(PhoneActions.parseTime("soon"));
    // fmt writes 12-hour text: hour 0 reads 12 AM, and 13:05 reads 1:05 PM.
    assertEquals("12:00 AM", PhoneActions.fmt(0, 0));
    assertEquals("1:05 PM", PhoneActions.fmt(13, 5));
  }

  @Test public void spokenCommands() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    // Fillers and punctuation are dropped before any rule is tried.
    assertEquals("This phone has no flashlight.", PhoneActions.handle(a, "Hey Nova, please torch on!").say);
    assertEquals("Media volume muted.", PhoneActions.handle(a, "turn off the sound").say);

    PhoneActions.Result alarm = PhoneActions.handle(a, "set an alarm for 6 am to gym");
    Intent set = shadowOf(a).getNextStartedActivity();
    assertEquals("Alarm set for 6:00 AM.", alarm.say);
    assertEquals(6, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
    // The alarm intent carries hour 6 and the label that follows "to".
    assertEquals("gym", set.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    PhoneActions.Result later = PhoneActions.handle(a, "wake me up called school run");
    assertTrue(later.needTime);
    // With no time given, the result asks for one and keeps the label that follows "called".
    assertEquals("school run", later.alarmLabel);

    assertEquals("Opening the dialer.", PhoneActions.handle(a, "call 0803 123 4567").say);
    // Spaces are stripped from the number in the tel: URI.
    assertEquals("tel:08031234567", shadowOf(a).getNextStartedActivity().getDataString());
    assertEquals("Opening the dialer. Pick mom from your contacts.", PhoneActions.handle(a, "call mom").say);
    // A name opens the dialer with no data attached.
    assertNull(shadowOf(a).getNextStartedActivity().getData());
    // "call me" followed by a name is not a call command.
    assertNull(PhoneActions.handle(a, "call me Sam"));

    assertEquals("Opening Messages.", PhoneActions.handle(a, "send a message to mom saying running late").say);
    Intent sms = shadowOf(a).getNextStartedActivity();
    assertEquals("smsto:", sms.getDataString());
    // Messages opens with an empty smsto: address and the text after "saying" as the body.
    assertEquals("running late", sms.getStringExtra("sms_body"));

    // launchFor maps a settings phrase to the system settings action.
    assertEquals(Settings.ACTION_SETTINGS, PhoneActions.launchFor(a, "the settings app").getAction());
    assertNull(PhoneActions.handle(a, "open an app nobody has"));
  }

  /**
   * Registers a service that answers the RecognitionService interface, which is how candidates
   * finds recognizers.
   */
  private static void recognizer(String pkg) {
    ComponentName c = new ComponentName(pkg, pkg + ".Recognizer");
    shadowOf(app().getPackageManager()).addServiceIfNotPresent(c);
    shadowOf(app().getPackageManager()).addIntentFilterForService(c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  @Test public void recognizerOrder() {
    for (String p : new String[]{"com.google.android.tts", "org.other", "com.samsung.voice",
        "com.google.android.googlequicksearchbox", "com.jaltalor.novalinx", "com.chosen"}) recognizer(p);
    Settings.Secure.putString(app().getContentResolver(), "voice_recognition_service", "com.chosen/.Recognizer");
    // The service chosen in secure settings leads, the rest follow a fixed order by package, the
    // app's own package is left out, and ON_DEVICE closes the list.
    List<String> order = Recog.candidates(app());
    assertEquals(List.of("com.chosen/com.chosen.Recognizer",
        "com.google.android.googlequicksearchbox/com.google.android.googlequicksearchbox.Recognizer",
        "com.samsung.voice/com.samsung.voice.Recognizer", "org.other/org.other.Recognizer",
        "com.google.android.tts/com.google.android.tts.Recognizer", Recog.ON_DEVICE), order);
    // A speech timeout is not a hard error, but a client error is.
    assertFalse(Recog.isHardError(android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT));
    assertTrue(Recog.isHardError(android.speech.SpeechRecognizer.ERROR_CLIENT));
  }

  @Test public void buildWatchTakesOnlyWellFormedJobIds() {
    BuildWatchService.watch(app(), "../../admin", "x");
    BuildWatchService.watch(app(), "short", "x");
    // Ids with path characters or too few characters start no service.
    assertNull(shadowOf(app()).getNextStartedService());
    BuildWatchService.watch(app(), "job_2024-abc", "x");
    assertNotNull(shadowOf(app()).getNextStartedService());
    BuildWatchService.unwatch(app(), "job_2024-abc");
    // A well-formed id starts the service, and unwatch stops it.
    assertEquals(BuildWatchService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
  }
}
