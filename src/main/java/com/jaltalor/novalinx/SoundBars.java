/*
 * A Choreographer frame loop runs only while the view is active and attached: setActive or
 * onAttachedToWindow starts it, doFrame reposts itself, and it ends once doFrame sees the view
 * inactive or detached, or on detach. setLevel only stores a target; each frame eases level toward
 * it and mixes it with per-bar sine motion into cur, which onDraw reads. running keeps the
 * callback from being posted twice.
 */
package com.jaltalor.novalinx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

/** Four rounded bars: while active their heights animate and follow the input level;
   while inactive they show a fixed shape in the idle color. */
public class SoundBars extends View implements Choreographer.FrameCallback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * level trails target; both stay within 0 to 1.
     */
    private float level = 0f, target = 0f;
    private boolean active = false, running = false;
    private int idleColor = 0xFF9A9AA2;
    /**
     * Starting shape, restored on deactivation.
     */
    private final float[] cur = {0.35f, 0.6f, 0.45f, 0.3f};  // smoothed heights

    public SoundBars(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3.2f * density);
    }

    // color of the bars while inactive
    public void setIdleColor(int color) { idleColor = color; invalidate(); }

    /**
     * Clamped, so 1.4 becomes 1 and -0.2 becomes 0; no redraw here, the next frame uses it.
     */
    public void setLevel(float n) { target = Math.max(0f, Math.min(1f, n)); }

    public void setActive(boolean on) {
        active = on;
        // When not attached yet, onAttachedToWindow starts the loop instead.
        if (on && !running && isAttachedToWindow()) {
            running = true; Choreographer.getInstance().postFrameCallback(this);
        }
        if (!on) { target = 0f; level = 0f;
            // reset smoothed heights to the starting shape
            cur[0] = 0.35f; cur[1] = 0.6f; cur[2] = 0.45f; cur[3] = 0.3f; }
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (active && !running) {
            running = true; Choreographer.getInstance().postFrameCallback(this);
        }
    }
    @Override protected void onDetachedFromWindow() {
        running = false; Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    @Override public void doFrame(long frameTimeNanos) {
        if (!active || !isAttachedToWindow()) { running = false; return; }
        // Example: level 0 and target 1 give 0.18 after one frame and about 0.33 after two.
        level += (target - level) * 0.18f;  // smooth toward the target level
        double t = frameTimeNanos / 1e9;
        float[] phase = {0f, 1.3f, 2.4f, 3.7f};
        for (int i = 0; i < 4; i++) {
            float w = 0.28f + 0.14f * (float) Math.sin(5.2 * t + phase[i]); // dormant breathe
            // The idle part w swings between 0.14 and 0.42, level adds 0.3 to 0.8 of itself, and
            // the total is capped at 1.
            float h = Math.min(1f, w + level * (0.55f + 0.25f * (float) Math.sin(9.0 * t + phase[i] * 1.7)));
            // Each bar closes a quarter of its remaining gap per frame.
            cur[i] += (h - cur[i]) * 0.25f;
        }
        invalidate();
        // Reposted every frame; the check at the top ends the loop on the first frame after
        // deactivation or detach.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        paint.setShader(null); // gradient is rebuilt at draw time
    }

    @Override protected void onDraw(Canvas canvas) {
        float W = getWidth(), H = getHeight(), slot = W / 4f, cy = H / 2f, maxHalf = H * 0.42f;
        if (active) paint.setShader(new LinearGradient(0, H, W, 0, 0xFFFF4FB8, 0xFF8B5CF6, Shader.TileMode.CLAMP));
        else { paint.setShader(null); paint.setColor(idleColor); }
        for (int i = 0; i < 4; i++) {
            float cx = slot * (i + 0.5f);
            // Inactive bars use their own fixed shape rather than cur, which is read only while
            // active.
            float hf = active ? cur[i] : new float[]{0.35f, 0.75f, 0.55f, 0.3f}[i];
            // A 1.5 dp floor keeps each bar visible as a dot at height 0.
            float half = Math.max(1.5f * density, hf * maxHalf);
            canvas.drawLine(cx, cy - half, cx, cy + half, paint);
        }
    }
}
