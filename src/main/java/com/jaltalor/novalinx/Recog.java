/*
 * Chooses and builds speech recognizers, and offers a fallback that records audio itself and sends
 * it to a server for transcription. candidates returns installed recognition services as flattened
 * component strings in preference order, and create turns one of those strings, or the on-device
 * marker, into a SpeechRecognizer. Recorder writes mono AAC to the cache directory and polls its
 * amplitude on the main looper to detect the end of speech. It then runs upload on a background
 * thread and posts the result back through SttListener.
 */
package com.jaltalor.novalinx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Speech recognition helpers: recognizer candidate order, .aac recorder and server STT upload. */
final class Recog {

    /**
     * Marker string accepted by create in place of a component name; it has no slash, so it can
     * never match a flattened component.
     */
    static final String ON_DEVICE = "on-device";

    // Candidate order: saved choice -> Google -> Samsung -> other recognizers except Google TTS
    // -> the rest; this app's own services are skipped. On-device recognition is appended last.
    static List<String> candidates(Context ctx) {
        List<String> out = new ArrayList<>();
        String self = ctx.getPackageName();
        String saved = null;
        // Any failure reading the saved setting leaves saved null, and the ordering then starts
        // with the package-prefix passes.
        try { saved = Settings.Secure.getString(ctx.getContentResolver(),
                "voice_recognition_service"); } catch (Exception ignored) {}
        List<ResolveInfo> svcs = ctx.getPackageManager()
                .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        List<String> all = new ArrayList<>();
        for (ResolveInfo r : svcs) {
            // Entries without service info and every service of this app are dropped, so all holds
            // only other packages' recognizers.
            if (r.serviceInfo == null || self.equals(r.serviceInfo.packageName)) continue;
            all.add(new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name).flattenToString());
        }
        // The saved choice is used only if it is not this app's own and still matches an installed
        // service; comparing flattened forms matches a saved short class name against the full
        // one.
        if (saved != null && !saved.isEmpty() && !saved.startsWith(self + "/")) {
            ComponentName c = ComponentName.unflattenFromString(saved);
            if (c != null && all.contains(c.flattenToString())) out.add(c.flattenToString());
        }
        for (String f : all) if (f.startsWith("com.google.android.googlequicksearchbox/") && !out.contains(f)) out.add(f);
        for (String f : all) if (f.startsWith("com.samsung") && !out.contains(f)) out.add(f);
        // This pass holds back only the TTS package, and the next pass appends it, so it ends up
        // last but is still tried; e.g. search app A, TTS B, other C give A, C, B, with no
        // duplicates because each pass checks out.contains.
        for (String f : all) if (!f.startsWith("com.google.android.tts/") && !out.contains(f)) out.add(f);
        for (String f : all) if (!out.contains(f)) out.add(f);
        // The on-device query exists only on API 31+, and any throwable from it just leaves the
        // marker out.
        if (Build.VERSION.SDK_INT >= 31) {
            try { if (SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) out.add(ON_DEVICE); }
            catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Below API 31 the on-device marker falls through to unflatten, which returns null without a
     * slash, so the default system recognizer is created; any other unparseable spec gets the same
     * default.
     */
    static SpeechRecognizer create(Context ctx, String spec) {
        if (ON_DEVICE.equals(spec) && Build.VERSION.SDK_INT >= 31)
            return SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx);
        ComponentName c = ComponentName.unflattenFromString(spec);
        return c != null ? SpeechRecognizer.createSpeechRecognizer(ctx, c)
                         : SpeechRecognizer.createSpeechRecognizer(ctx);
    }

    // ---- .aac recorder: records until silence, then uploads for transcription ----
    interface SttListener { void onLevel(float n); void onText(String text); void onFail(String reason); }

    /**
     * Single-use: start once, then finish or cancel; done turns later polls and a second finish
     * into no-ops.
     */
    static final class Recorder {
        private final Context ctx;
        private final SttListener l;
        private final Handler h = new Handler(Looper.getMainLooper());
        private MediaRecorder rec;
        private File file;
        private boolean heard = false, done = false;
        private long started, lastLoud;

        Recorder(Context ctx, SttListener l) { this.ctx = ctx; this.l = l; }

        void start() {
            try {
                file = new File(ctx.getCacheDir(), "nova_stt_" + System.currentTimeMillis() + ".aac");
                rec = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(ctx) : new MediaRecorder();
                rec.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                rec.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // 16 kHz mono at 32 kbps keeps uploads small; MediaRecorder requires this order of
                // source, format, encoder, settings, output and prepare, and a wrong order throws
                // into the catch.
                rec.setAudioSamplingRate(16000); rec.setAudioEncodingBitRate(32000); rec.setAudioChannels(1);
                rec.setOutputFile(file.getAbsolutePath());
                rec.prepare(); rec.start();
                // lastLoud starts at the start time so the silence timer has a base before any
                // speech.
                started = lastLoud = System.currentTimeMillis();
                h.postDelayed(poll, 120);
            } catch (Exception e) { release(); l.onFail("mic"); }
        }

        private final Runnable poll = new Runnable() { public void run() {
            if (done || rec == null) return;
            long now = System.currentTimeMillis(); int amp = 0;
            try { amp = rec.getMaxAmplitude(); } catch (Exception ignored) {}
            // getMaxAmplitude returns the peak since the previous call, scaled so 12000 or more
            // reads as full; e.g. 6000 gives 0.5, and a failed read counts as silence.
            l.onLevel(Math.min(1f, amp / 12000f));
            // a fixed amplitude gate marks speech as heard
            if (amp > 2200) { heard = true; lastLoud = now; }
            // end after 1.4 s of silence following speech, 6 s without speech, or 20 s in total
            if ((heard && now - lastLoud > 1400) || (!heard && now - started > 6000) || now - started > 20000) { finish(); return; }
            // Example: speech last loud at 3.0 s ends at the first poll past 4.4 s; no speech at
            // all ends near 6.0 s.
            h.postDelayed(this, 120);
        }};

        void finish() {
            if (done) return; done = true;
            boolean ok = true;
            // MediaRecorder.stop throws when no valid audio was written, which is treated as
            // nothing usable.
            try { rec.stop(); } catch (Exception e) { ok = false; }
            release();
            // nothing usable recorded: report empty text without uploading
            if (!ok || !heard || file == null || file.length() < 800) { if (file != null) file.delete(); l.onText(""); return; }
            final File f = file;
            new Thread(() -> {
                // err is cleared only if upload returns, so any exception, including an HTTP
                // status of 400 or more, is reported as net.
                String text = null, err = "net";
                try { text = upload(f); err = null; } catch (Exception ignored) {}
                f.delete();
                final String result = text, failure = err;
                // Both outcomes are posted to the main looper, so listener callbacks run on the
                // main thread; null text arrives as empty.
                h.post(() -> { if (failure != null) l.onFail(failure); else l.onText(result == null ? "" : result); });
            }).start();
        }
        /**
         * Stops and deletes silently: no listener callback is made.
         */
        void cancel() {
            done = true; h.removeCallbacks(poll);
            try { if (rec != null) rec.stop(); } catch (Exception ignored) {}
            release(); if (file != null) file.delete();
        }
        /**
         * rec is nulled so a second release does nothing and a pending poll returns at its null
         * check.
         */
        private void release() {
            h.removeCallbacks(poll);
            if (rec != null) { try { rec.release(); } catch (Exception ignored) {} rec = null; }
        }
    }

    /**
     * Only no-match and speech-timeout count as soft; every other recognizer error is hard.
     */
    static boolean isHardError(int err) {
        return err != SpeechRecognizer.ERROR_NO_MATCH && err != SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
    }

    /**
     * Posts the raw AAC file as the body and returns the trimmed text field of the JSON reply, or
     * empty when it is absent; fixed-length mode sends the file size up front.
     */
    static String upload(File f) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://voicehub.example/lite/api/stt").openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(45000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "audio/aac");
        c.setRequestProperty("User-Agent", "NovaLinxApp/1.5 (Android assistant)");
        c.setFixedLengthStreamingMode((int) f.length());
        int code;
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        // The connection is let go whether the exchange ends normally or with an exception.
        try {
            try (OutputStream os = c.getOutputStream(); InputStream in = new FileInputStream(f)) {
                byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) os.write(b, 0, n);
            }
            // For statuses of 400 and up the error stream is read instead, which may be null, and
            // the status is thrown only after disconnect.
            code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) try (InputStream in = is) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) > 0) bb.write(b, 0, n); }
        } finally { c.disconnect(); }
        if (code >= 400) throw new Exception("stt " + code);
        // A body that is not JSON makes the constructor throw, which the recorder reports as net.
        return new JSONObject(bb.toString("UTF-8")).optString("text", "").trim();
    }
}
