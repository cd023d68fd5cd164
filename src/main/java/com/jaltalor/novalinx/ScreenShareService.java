/*
 * Captures the screen through a MediaProjection, using the result code and data from the user's
 * consent screen. start packs those into an explicit intent. onStartCommand posts the foreground
 * notification, then builds the projection, a background HandlerThread, an ImageReader and a
 * mirroring virtual display. Frames arrive on that thread, are throttled, encoded and passed to
 * the static listener, and onDestroy tears everything down. listener and running are static so
 * callers reach the running instance without binding.
 */
package com.jaltalor.novalinx;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Screen capture: streams downscaled JPEG frames (base64) of the screen to the listener at most
 *  once per second. Runs as a mediaProjection foreground service and stops when the user taps
 *  the notification's Stop or the projection ends. */
public class ScreenShareService extends Service {
    /**
     * onFrame is called on the capture HandlerThread, not the main thread.
     */
    public interface Listener { void onFrame(String b64); void onStopped(); }

    /**
     * Read into a local before each call so clearing it concurrently cannot null it between check
     * and call.
     */
    static volatile Listener listener;
    /**
     * True only from a completed capture setup until onDestroy.
     */
    static volatile boolean running;
    static final String ACTION_STOP = "com.jaltalor.novalinx.STOP_SCREEN";
    private static final int NOTIF_ID = 4242;
    /**
     * Width cap for frames; narrower screens keep their size because the scale never exceeds 1.
     */
    private static final int MAX_W = 720;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Time the last frame was sent; touched only on the capture thread.
     */
    private long lastFrame = 0;

    /**
     * On API 26+ a service started this way must call startForeground promptly, which
     * onStartCommand does before any projection work.
     */
    static void start(Context ctx, int resultCode, Intent data) {
        Intent i = new Intent(ctx, ScreenShareService.class);   // explicit, not implicit action
        i.putExtra("code", resultCode);
        i.putExtra("data", data);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
    }
    static void stop(Context ctx) { ctx.stopService(new Intent(ctx, ScreenShareService.class)); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle Stop before posting the foreground notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        Notify.channels(this);
        // Targets this service with ACTION_STOP, which the check at the top of onStartCommand
        // handles.
        PendingIntent stopPi = PendingIntent.getService(this, 1,
            new Intent(this, ScreenShareService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "nova_screen")
            .setSmallIcon(R.drawable.ic_stat_nova).setColor(0xFF7C5CFF)
            .setContentTitle("Nova is viewing your screen")
            .setContentText("Tap Stop to end screen sharing").setOngoing(true)
            .setContentIntent(Notify.openApp(this, null, 2))
            .addAction(0, "Stop", stopPi);
        Notification no = b.build();
        // The projection is obtained only after the service is in the foreground with the media
        // projection type.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, no, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else startForeground(NOTIF_ID, no);

        // projection == null skips setup when another start arrives during capture, so only one
        // display, reader and thread exist; a null intent skips it too.
        if (intent != null && projection == null) {
            int code = intent.getIntExtra("code", 0);
            Intent data = intent.getParcelableExtra("data");
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            try { projection = mgr.getMediaProjection(code, data); } catch (Exception e) { projection = null; }
            // Refused or failed consent stops the service, which still runs onDestroy and notifies
            // the listener.
            if (projection == null) { stopSelf(); return START_NOT_STICKY; }
            thread = new HandlerThread("nova-screen"); thread.start();
            handler = new Handler(thread.getLooper());
            // An ending projection routes through stopSelf, so cleanup happens only in onDestroy.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() { stopSelf(); }
            }, handler);
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
            float scale = Math.min(1f, MAX_W / (float) dm.widthPixels);
            // Example: a 1080x2401 screen gives scale 0.667 and 720x1601, then clearing bit 0
            // makes 720x1600; Math.max keeps each side at least 2.
            int w = Math.max(2, Math.round(dm.widthPixels * scale) & ~1), h = Math.max(2, Math.round(dm.heightPixels * scale) & ~1);
            // acquireLatestImage discards older buffered images, so a slow encode skips frames
            // instead of queueing them.
            reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            reader.setOnImageAvailableListener(r -> {
                // ALWAYS acquire+close the image (leak otherwise), but only encode/ship at <=1/s.
                Image img = null;
                try {
                    img = r.acquireLatestImage();
                    if (img == null) return;
                    long now = System.currentTimeMillis();
                    // Example: frames at 0, 400 and 1100 ms send the first and third; the second
                    // is closed unsent in the finally block.
                    if (now - lastFrame < 1000) return;
                    lastFrame = now;
                    Image.Plane p = img.getPlanes()[0];
                    ByteBuffer buf = p.getBuffer();
                    // Rows can be longer than w pixels; e.g. rowStride 2944, pixelStride 4 and w
                    // 720 give pad 64, so a 736-wide bitmap matches the buffer exactly and is then
                    // cropped to 720.
                    int pad = p.getRowStride() - p.getPixelStride() * w;
                    Bitmap full = Bitmap.createBitmap(w + pad / p.getPixelStride(), h, Bitmap.Config.ARGB_8888);
                    full.copyPixelsFromBuffer(buf);
                    Bitmap shot = Bitmap.createBitmap(full, 0, 0, w, h);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    shot.compress(Bitmap.CompressFormat.JPEG, 65, out);
                    full.recycle(); shot.recycle();
                    Listener L = listener;
                    if (L != null) L.onFrame(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                } catch (Exception ignored) {}
                finally { if (img != null) img.close(); }
            }, handler);
            // AUTO_MIRROR shows the default display's content on the reader's surface at the
            // scaled size.
            display = projection.createVirtualDisplay("nova-screen", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            running = true;
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // running drops first, then the display stops feeding the reader before the projection,
        // reader and thread are released.
        running = false;
        try { if (display != null) display.release(); } catch (Exception ignored) {}
        try { if (projection != null) projection.stop(); } catch (Exception ignored) {}
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        if (thread != null) thread.quitSafely();
        display = null; projection = null; reader = null;
        Listener L = listener; if (L != null) L.onStopped();   // notify on ANY end (Stop or OS), not just our tap
        super.onDestroy();
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
