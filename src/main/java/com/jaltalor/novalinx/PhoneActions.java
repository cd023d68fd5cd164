/*
 * Turns a spoken command into an on-device phone action. handle normalises the text, tries its
 * command patterns in a fixed order (flashlight, volume, screen off, alarm, camera, call, message,
 * open app) and delegates to helpers that call Android system services or start intents. It
 * returns a Result holding the reply to speak and whether the user was taken out of the app, or
 * null when nothing matched. torchOn is shared by setTorch, the toggle command and suggestions,
 * and changes only through setTorch. An alarm command without a usable time returns a Result
 * flagged to ask for the time, carrying the parsed label.
 */
package com.jaltalor.novalinx;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// On-device phone actions, handled directly through the OS.
final class PhoneActions {
  private PhoneActions() {}

  /**
   * Reply from handle and screenOff; needTime and alarmLabel are set only on the alarm path when
   * no time could be parsed.
   */
  static final class Result {
    String say;
    boolean leave;          // the action took the user away (another app opened or screen locked)
    boolean needTime;       // ask for the alarm time next
    /**
     * Label taken from the alarm command, or null when none was given or it looked like a time
     * phrase.
     */
    String alarmLabel;
    /**
     * needTime starts false and alarmLabel null unless the alarm path sets them.
     */
    Result(String s, boolean l) { say = s; leave = l; }
  }

  /**
   * Starts false and changes only when setTorch succeeds, so it reflects only torch changes made
   * through this class.
   */
  static boolean torchOn = false;

  /**
   * Spoken alias to package pairs checked by launchFor before the label search; an alias is used
   * only if its package has a launcher intent, otherwise the label search runs.
   */
  static final String[][] APPS = {
      {"whatsapp","com.whatsapp"},{"whatsapp business","com.whatsapp.w4b"},
      {"facebook","com.facebook.katana"},{"facebook lite","com.facebook.lite"},{"messenger","com.facebook.orca"},
      {"youtube","com.google.android.youtube"},{"instagram","com.instagram.android"},
      {"tiktok","com.zhiliaoapp.musically"},{"telegram","org.telegram.messenger"},
      {"x","com.twitter.android"},{"twitter","com.twitter.android"},
      {"chrome","com.android.chrome"},{"gmail","com.google.android.gm"},
      {"maps","com.google.android.apps.maps"},{"google maps","com.google.android.apps.maps"},
      {"spotify","com.spotify.music"},{"snapchat","com.snapchat.android"},
      {"play store","com.android.vending"},{"netflix","com.netflix.mediaclient"},
      {"boomplay","com.afmobi.boomplayer"},{"opay","team.opay.pay"},{"palmpay","com.transsnet.palmpay"},
      {"calculator","com.sec.android.app.popupcalculator"},
      {"gallery","com.sec.android.gallery3d"},{"photos","com.google.android.apps.photos"},
      {"clock","com.sec.android.app.clockpackage"},{"calendar","com.samsung.android.calendar"},
      {"contacts","com.samsung.android.app.contacts"},{"files","com.sec.android.app.myfiles"},
      {"my files","com.sec.android.app.myfiles"},{"nova","com.jaltalor.novalinx"}
  };

  /**
   * A null package gives false without querying the package manager.
   */
  static boolean installed(Context ctx, String pkg) {
    return pkg != null && ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null;
  }

  // Resolve a spoken app name (e.g. "WhatsApp") to a launch Intent.
  // System settings / camera get explicit intents; everything else is
  // matched against the real installed launchers so any app can be opened.
  static Intent launchFor(Context ctx, String name) {
    // For example "The WhatsApp app" becomes "whatsapp"; a leading "my" is stripped too, so "my
    // files" arrives here as "files".
    name = name.toLowerCase(Locale.ROOT).replaceAll("^(the|my)\\s+", "").replaceAll("\\s+app$", "").trim();
    // A blank name returns null, which handle passes on as "not a phone action".
    if (name.isEmpty()) return null;
    PackageManager pm = ctx.getPackageManager();

    // Settings / camera get explicit intents (not launchers).
    if (name.equals("settings")) return new Intent(Settings.ACTION_SETTINGS);
    if (name.equals("camera")) return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    // Dialer and messaging use generic intents, so whichever app handles dialling or messaging
    // opens, whatever its package.
    if (name.equals("phone") || name.equals("dialer")) return new Intent(Intent.ACTION_DIAL);
    if (name.equals("messages") || name.equals("sms"))
      return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING);

    // Curated alias list (catches Samsung-preinstalled brands etc.).
    for (String[] a : APPS) {
      // Names must match an alias exactly after normalisation.
      if (a[0].equals(name)) {
        Intent i = pm.getLaunchIntentForPackage(a[1]);
        if (i != null) return i;
      }
    }
    // Generic fallback: match the installed launcher label (exact > starts > contains).
    Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // Every launcher activity is a candidate, so any installed app can be found by its visible
    // label.
    List<ResolveInfo> apps = pm.queryIntentActivities(probe, 0);
    ResolveInfo best = null; int bestScore = 0;
    for (ResolveInfo r : apps) {
      String label = String.valueOf(r.loadLabel(pm)).toLowerCase(Locale.ROOT).trim();
      int s = 0;
      // Example: "tele" against "Telegram" scores 2; "tube" against "YouTube" scores 1 through
      // contains, which needs at least 4 characters. Only a strictly higher score replaces best,
      // so ties keep the first app the query returned.
      if (label.equals(name)) s = 3;
      else if (label.startsWith(name)) s = 2;
      else if (name.length() >= 4 && label.contains(name)) s = 1;
      if (s > bestScore) { bestScore = s; best = r; }
    }
    if (best == null) return null;
    // A score of 0 for every app leaves best null and returns null above.
    return pm.getLaunchIntentForPackage(best.activityInfo.packageName);
  }

  // Turn the camera flashlight on or off.
  static String setTorch(Context ctx, boolean on) {
    try {
      android.hardware.camera2.CameraManager cm =
          (android.hardware.camera2.CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
      // The first camera reporting a flash unit is used and the loop returns at once; torchOn is
      // updated only after setTorchMode succeeds.
      for (String id : cm.getCameraIdList()) {
        android.hardware.camera2.CameraCharacteristics ch = cm.getCameraCharacteristics(id);
        Boolean flash = ch.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (flash != null && flash) {
          cm.setTorchMode(id, on);
          torchOn = on;
          return on ? "Flashlight is on." : "Flashlight is off.";
        }
      }
      return "This phone has no flashlight.";
    } catch (Exception e) {
      // Any exception becomes a spoken reply instead of propagating, and torchOn keeps its old
      // value.
      return "I couldn't reach the flashlight (the camera may be in use).";
    }
  }

  // Parse a spoken time → {hour24, minute}, or null.
  static int[] parseTime(String s) {
    // Dropping dots turns "p.m." into "pm". pm is set by pm and evening phrases and moves hours
    // below 12 up by 12. am maps 12 to 0.
    s = s.toLowerCase(Locale.ROOT).replace(".", "").replace("o'clock", "").trim();
    boolean pm = s.matches(".*\\b(pm|p m|in the evening|in the afternoon|tonight|at night)\\b.*");
    boolean am = s.matches(".*\\b(am|a m|in the morning)\\b.*");
    int h = -1, m = 0;
    Matcher hp = Pattern.compile("half past (\\d{1,2})").matcher(s);
    Matcher qp = Pattern.compile("quarter past (\\d{1,2})").matcher(s);
    Matcher qt = Pattern.compile("quarter to (\\d{1,2})").matcher(s);
    // Accepts "7", "7:30" or "7 30"; minutes must be exactly two digits.
    Matcher cl = Pattern.compile("\\b(\\d{1,2})(?:[: ](\\d{2}))?\\b").matcher(s);
    // Phrase forms are tried before the bare number, otherwise "half past 8" would find 8 and give
    // 8:00. "quarter to 7" gives 6:45, and "quarter to 0" wraps to 23:45.
    if (hp.find()) { h = Integer.parseInt(hp.group(1)); m = 30; }
    else if (qp.find()) { h = Integer.parseInt(qp.group(1)); m = 15; }
    else if (qt.find()) { h = Integer.parseInt(qt.group(1)) - 1; m = 45; if (h < 0) h = 23; }
    else if (s.contains("noon") || s.contains("midday")) { h = 12; m = 0; }
    else if (s.contains("midnight")) { h = 0; m = 0; }
    else if (cl.find()) {
      h = Integer.parseInt(cl.group(1));
      if (cl.group(2) != null) m = Integer.parseInt(cl.group(2));
    }
    // Nothing found leaves h at -1 and returns null; hours like 25 or minutes like 75 are also
    // rejected. The pm and am shifts run after this check.
    if (h < 0 || h > 23 || m > 59) return null;
    // Example: "half past 8 in the evening" gives 8:30, then pm lifts it to 20:30; "12 pm" stays
    // 12 and "12 am" becomes 0.
    if (pm && h < 12) h += 12;
    if (am && h == 12) h = 0;
    return new int[] {h, m};
  }

  /**
   * Example: 0,5 gives "12:05 AM" and 13,5 gives "1:05 PM"; Locale.ROOT keeps the digits ASCII.
   */
  static String fmt(int h, int m) {
    int h12 = h % 12; if (h12 == 0) h12 = 12;
    return String.format(Locale.ROOT, "%d:%02d %s", h12, m, h < 12 ? "AM" : "PM");
  }

  // Set an alarm in the clock app without showing its UI; falls back to the alarm list.
  static String setAlarm(Activity act, int h, int m, String label) {
    Intent i = new Intent(AlarmClock.ACTION_SET_ALARM)
        .putExtra(AlarmClock.EXTRA_HOUR, h)
        .putExtra(AlarmClock.EXTRA_MINUTES, m)
        .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
    // The label extra is attached only when non-empty.
    if (label != null && !label.isEmpty()) i.putExtra(AlarmClock.EXTRA_MESSAGE, label);
    try {
      // Success is reported as soon as startActivity returns; the clock app's own outcome is not
      // checked.
      act.startActivity(i);
      return "Alarm set for " + fmt(h, m) + ".";
    } catch (Exception e) {
      // If no app takes ACTION_SET_ALARM, the alarm list opens so the user can set it by hand.
      try { act.startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        return "Opening your alarms."; }
      catch (Exception e2) { return "I couldn't find a clock app."; }
    }
  }

  static boolean start(Activity act, Intent i) {
    // Adds NEW_TASK to the caller's intent and turns any launch failure into false.
    try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i); return true; }
    catch (Exception e) { return false; }
  }

  // Extras that ask various camera apps to open the front lens.
  static Intent selfieIntent() {
    Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    // Camera apps ignore extras they don't recognise, so all variants are sent together.
    i.putExtra("android.intent.extras.CAMERA_FACING", 1);
    i.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
    i.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
    i.putExtra("camerafacing", "front");
    i.putExtra("default_camera", "1");
    return i;
  }

  // Adjust MEDIA (music) volume: 0 mutes, 9 sets maximum, otherwise steps up or down.
  static String volume(Context ctx, int dir) {
    try {
      android.media.AudioManager am = (android.media.AudioManager)
          ctx.getSystemService(Context.AUDIO_SERVICE);
      if (dir == 0) {                       // mute / silence
        am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
            android.media.AudioManager.ADJUST_MUTE, android.media.AudioManager.FLAG_SHOW_UI);
        return "Media volume muted.";
      } else if (dir == 9) {                 // max
        int mx = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, mx,
            android.media.AudioManager.FLAG_SHOW_UI);
        return "Volume is at maximum.";
      }
      // unmute first when raising, then two steps, showing the volume UI on the last
      if (dir > 0) am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
          android.media.AudioManager.ADJUST_UNMUTE, 0);
      // Each request moves two steps; FLAG_SHOW_UI only on the second makes the volume panel
      // appear once.
      for (int i = 0; i < 2; i++) {
        am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
            dir > 0 ? android.media.AudioManager.ADJUST_RAISE : android.media.AudioManager.ADJUST_LOWER,
            i == 1 ? android.media.AudioManager.FLAG_SHOW_UI : 0);
      }
      int cur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
      // Clamping max to at least 1 avoids division by zero; for example 9 of 15 reports 60%.
      int max = Math.max(1, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC));
      return (dir > 0 ? "Turned the volume up" : "Turned the volume down")
          + " (" + (cur * 100 / max) + "%).";
    } catch (Exception e) {
      // Any exception becomes a spoken reply.
      return "I couldn't change the volume (Do not disturb may be blocking it).";
    }
  }

  // Lock the screen via device admin; first use shows the activation prompt.
  static Result screenOff(Activity act) {
    DevicePolicyManager dpm = (DevicePolicyManager) act.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName cn = new ComponentName(act, NovaAdmin.class);
    // With the admin already active the screen locks and leave is true; otherwise control falls
    // through to the activation prompt.
    if (dpm != null && dpm.isAdminActive(cn)) {
      try {
        dpm.lockNow();
        return new Result("Screen off.", true);
      } catch (Exception e) {
        return new Result("Android blocked the screen lock.", false);
      }
    }
    Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn)
        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "Android only lets apps turn the screen off if you allow the screen-lock permission. Nova uses it only for \"Screen off\".");
    try {
      act.startActivity(i);
    } catch (Exception e) {
      return new Result("This phone doesn't let apps turn the screen off.", false);
    }
    // Activation does not lock the screen; the user has to repeat the command, and leave stays
    // false.
    return new Result("Android needs your OK first: tap Activate, then say \"Screen off\" again. (After a screen off this way, the next unlock needs your PIN instead of fingerprint.)", false);
  }

  // Handle a spoken phone command. Returns null if it isn't a phone action.
  static Result handle(Activity act, String raw) {
    // Example: "Hey Nova, turn on the torch please!" becomes "hey nova turn on the torch please",
    // then c becomes "turn on the torch".
    String s = raw.toLowerCase(Locale.ROOT)
        .replaceAll("[!?,]", " ").replaceAll("\\s+", " ").trim();
    String c = s.replaceAll("^(hey |ok |okay )?nova ", "")
        .replaceAll("^(please |can you |could you |would you )+", "")
        .replaceAll(" please$", "").replaceAll("\\.$", "").trim();

    // ── flashlight / torch ──
    if (c.matches("(turn|switch|put) (on|off) (the |my )?(flash ?light|torch|flash)")
        || c.matches("(flash ?light|torch) (on|off)")
        || c.matches("(turn|switch|put) (the |my )?(flash ?light|torch|flash) (on|off)")) {
      // "on" unless " off" appears, so "torch off" and "turn off the flash" both switch it off.
      boolean on = !c.contains(" off");
      return new Result(setTorch(act, on), false);
    }
    // A bare "torch" or "toggle flashlight" flips the last state this class set.
    if (c.matches("(toggle )?(the )?(flash ?light|torch)")) {
      return new Result(setTorch(act, !torchOn), false);
    }

    // ── volume ──
    if (c.matches("(turn|crank|put) (the )?(volume|sound) up( a bit| more)?|(turn|put) up (the )?(volume|sound)|volume up|louder|increase (the )?volume|raise (the )?volume|(make it|be) louder"))
      return new Result(volume(act, 1), false);
    if (c.matches("(turn|put) (the )?(volume|sound) down( a bit)?|(turn|put) down (the )?(volume|sound)|volume down|quieter|decrease (the )?volume|lower (the )?volume|(make it|be) quieter"))
      return new Result(volume(act, -1), false);
    if (c.matches("(mute|silence)( (the )?(volume|sound|phone|media))?|turn off (the )?sound"))
      return new Result(volume(act, 0), false);
    // matches needs the whole string, so "turn the volume up to max" skips the raise pattern and
    // lands here.
    if (c.matches("(max|maximum|full) volume|(turn|put) (the )?volume (all the way )?up to (max|maximum|full)"))
      return new Result(volume(act, 9), false);

    // ── screen off ──
    if (c.matches("screen off|(turn|switch|shut) off (the )?(screen|display)|(turn|switch) (the )?(screen|display) off|lock (the |my )?(screen|phone)|lock it"))
      return screenOff(act);

    // ── alarm ──
    Matcher am = Pattern.compile("^(set|create|add|make|start)( me)?( an| a| my)? alarm(.*)$").matcher(c);
    // The tail is the last group of whichever pattern matched. Example: "set an alarm for 7 am to
    // go jogging" gives tail " for 7 am to go jogging", time 7:00 and label "go jogging", since
    // "for 7" fails the letters-only label pattern.
    if (am.find() || (am = Pattern.compile("^wake me( up)?(.*)$").matcher(c)).find()) {
      String tail = am.group(am.groupCount());
      Matcher lab = Pattern.compile("\\b(?:for|to|called|labelled|labeled) ([a-z][a-z ]+)$").matcher(tail);
      String label = null;
      int[] t = parseTime(tail);
      // A label with time words is dropped, so "set alarm for noon" gives 12:00 and no label.
      if (lab.find() && !lab.group(1).matches(".*\\b(am|pm|morning|evening|noon|midnight)\\b.*"))
        label = lab.group(1).trim();
      // "set an alarm" has an empty tail, so the reply asks for a time and keeps any label.
      if (t == null) {
        Result r = new Result("What time should I set it for?", false);
        r.needTime = true; r.alarmLabel = label; return r;
      }
      return new Result(setAlarm(act, t[0], t[1], label), false);
    }

    // ── selfie / camera ──
    if (c.matches("(take|snap|shoot) (a |me a )?selfie.*") || c.equals("selfie")
        || c.matches("open (the )?(front|selfie) camera"))
      return start(act, selfieIntent())
          ? new Result("Opening the front camera.", true) : new Result("I couldn't open the camera.", false);
    // Plain camera requests get no facing extras.
    if (c.matches("(open|launch|start) (the |my )?camera( app)?")
        || c.matches("(take|snap) (a )?(photo|picture|pic)"))
      return start(act, new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
          ? new Result("Opening the camera.", true) : new Result("I couldn't open the camera.", false);

    // ── call ──
    Matcher ca = Pattern.compile("^(call|dial|phone|ring)( up)? ?(.*)$").matcher(c);
    // Commands starting "call me " skip this branch, and no later pattern accepts them, so they
    // return null.
    if (ca.find() && !c.startsWith("call me ")) {
      String who = ca.group(3).trim();
      // Example: "call 0803 123 4567" keeps "08031234567" and pre-fills the dialer.
      String num = who.replaceAll("[^0-9+]", "");
      Intent i = new Intent(Intent.ACTION_DIAL);
      if (num.length() >= 3) i.setData(Uri.parse("tel:" + num));
      if (!start(act, i)) return new Result("I couldn't open the phone app.", false);
      // Example: "call mum" has no digits, so the dialer opens empty and the reply names "mum";
      // "call" alone or "call someone" gives the plain reply.
      boolean byName = !who.isEmpty() && !who.equals("someone") && num.length() < 3;
      return new Result(byName ? "Opening the dialer. Pick " + who + " from your contacts." : "Opening the dialer.", true);
    }

    // ── message ──
    Matcher ms = Pattern.compile("^(send|text|write|message|sms)( a| an)? ?(message|text|sms)?( to ([^ ]+(?: [^ ]+)?))?(?: (?:saying|that says|that|says) (.+))?$").matcher(c);
    // The pattern alone would accept "send to john"; the second test requires "send" or "write" to
    // be followed by message, text or sms. Example: "send a message to john saying hi" gives
    // recipient "john" and body "hi".
    if (ms.find() && (c.startsWith("text ") || c.startsWith("sms") || c.startsWith("message ") || c.matches("^(send|write)( a| an)? (message|text|sms).*"))) {
      String who = ms.group(5) == null ? "" : ms.group(5).trim();
      String body = ms.group(6);
      String num = who.replaceAll("[^0-9+]", "");
      // If WhatsApp can't be resolved or started, the command falls through to SMS.
      if (who.equals("whatsapp") || c.contains(" on whatsapp")) {
        Intent w = launchFor(act, "whatsapp");
        if (w != null && start(act, w)) return new Result("Opening WhatsApp.", true);
      }
      Intent i = new Intent(Intent.ACTION_SENDTO,
          Uri.parse("smsto:" + (num.length() >= 3 ? num : "")));
      if (body != null) i.putExtra("sms_body", body);
      if (start(act, i)) return new Result("Opening Messages.", true);
      // Used when nothing accepts SENDTO; the messaging app opens without a recipient or body.
      if (start(act, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)))
        return new Result("Opening Messages.", true);
      return new Result("I couldn't find a messaging app.", false);
    }

    // ── open <app> ──
    Matcher op = Pattern.compile("^(open|launch|start|go to|show me|run) (.+)$").matcher(c);
    if (op.find()) {
      String name = op.group(2).trim();
      Intent pi = launchFor(act, name);
      // An unresolved app name returns null, the same as a non-phone command.
      if (pi == null) return null;
      // Only the first letter is capitalised, so "google maps" is spoken as "Google maps".
      String label = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
      return start(act, pi) ? new Result("Opening " + label + ".", true)
          : new Result("I couldn't open " + label + ".", false);
    }
    return null;
  }

  /**
   * Each entry holds a drawable id, the chip text and a lowercase command phrase; each phrase here
   * matches one of handle's patterns.
   */
  static List<Object[]> suggestions(Context ctx) {
    List<Object[]> t = new ArrayList<>();
    int hex = R.drawable.ic_hexagon;
    t.add(new Object[] {hex, "Turn up the volume", "turn up the volume"});
    t.add(new Object[] {hex, "Take selfies", "take a selfie"});
    // The Facebook chip appears only if either Facebook package has a launcher.
    if (installed(ctx, "com.facebook.katana") || installed(ctx, "com.facebook.lite"))
      t.add(new Object[] {hex, "Open Facebook", "open facebook"});
    t.add(new Object[] {hex, "Screen off", "screen off"});
    t.add(new Object[] {hex, "Set an alarm", "set an alarm"});
    // The chip offers the opposite of the last torch state set through setTorch.
    t.add(new Object[] {hex, torchOn ? "Turn off Flashlight" : "Turn on Flashlight",
        torchOn ? "turn off flashlight" : "turn on flashlight"});
    // Display names with packages; the lowercased name becomes the "open" command, which launchFor
    // resolves through APPS.
    String[][] ap = {{"WhatsApp","com.whatsapp"},{"YouTube","com.google.android.youtube"},
        {"Instagram","com.instagram.android"},{"TikTok","com.zhiliaoapp.musically"},
        {"Telegram","org.telegram.messenger"}};
    for (String[] q : ap)
      if (installed(ctx, q[1]))
        t.add(new Object[] {hex, "Open " + q[0], "open " + q[0].toLowerCase(Locale.ROOT)});
    t.add(new Object[] {hex, "Open camera", "open camera"});
    t.add(new Object[] {hex, "Call someone", "call someone"});
    t.add(new Object[] {hex, "Send a message", "send a message"});
    t.add(new Object[] {hex, "Turn down the volume", "turn down the volume"});
    return t;
  }
}
