/*
 * Draws a horizontal sine stroke whose height follows a mic level fed in through setLevel, with a
 * gradient that slides along it. A Choreographer callback runs each frame while the view is
 * attached and shown: it eases the drawn level toward the target, lets the target decay, and
 * invalidates. onDraw rebuilds the path from elapsed time and that level. The gradient is created
 * in onSizeChanged, and nothing is drawn until it exists.
 */
package com.jaltalor.novalinx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

// The input-level line: a flowing gradient sine whose amplitude follows the mic level.
public class LevelLine extends View implements Choreographer.FrameCallback {
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
  private final Path path = new Path();
  private LinearGradient grad;
  private final Matrix gm = new Matrix();
  private float target = 0f, level = 0f;
  private boolean running = false;
  /**
   * Fixed at construction, so wave phase and colour flow carry on smoothly when the frame loop
   * restarts.
   */
  private final long t0 = System.nanoTime();
  private final float density;

  public LevelLine(Context c) {
    super(c);
    density = getResources().getDisplayMetrics().density;
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setStrokeWidth(4.5f * density);
  }

  void setLevel(float v) { target = Math.max(0f, Math.min(1f, v)); }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    grad = new LinearGradient(0, 0, w, 0,
        new int[]{0xFFFF3FC8, 0xFFFF8A3D, 0xFFFFD84A, 0xFFFF5FA8, 0xFFFF3FC8},
        null, Shader.TileMode.MIRROR);
    p.setShader(grad);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    kick();
  }

  @Override protected void onDetachedFromWindow() {
    running = false;
    Choreographer.getInstance().removeFrameCallback(this);
    super.onDetachedFromWindow();
  }

  @Override protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility == VISIBLE) kick();     // ticks only while on screen
  }

  private void kick() {
    // The running flag keeps attach and visibility changes from starting a second callback chain.
    if (!running && isAttachedToWindow()) {
      running = true;
      Choreographer.getInstance().postFrameCallback(this);
    }
  }

  @Override public void doFrame(long now) {
    if (!running) return;
    level += (target - level) * 0.15f;
    // Without fresh setLevel calls the target shrinks; after 10 frames it is about 0.48 of its
    // value, so the line settles flat once audio stops.
    target *= 0.93f;
    invalidate();
    // A hidden view ends the loop; onVisibilityChanged restarts it when the view becomes visible
    // again.
    if (isShown()) Choreographer.getInstance().postFrameCallback(this);
    else running = false;
  }

  /** The dock item: thinner line, same life. */
  public void setThin() { p.setStrokeWidth(2.4f * getResources().getDisplayMetrics().density); invalidate(); }

  @Override protected void onDraw(Canvas canvas) {
    if (grad == null) return;
    float time = (System.nanoTime() - t0) / 1e9f;
    float w = getWidth();
    float mid = getHeight() / 2f;
    float half = p.getStrokeWidth();
    // Level 0 gives 1.6 dp and level 1 gives 8.6 dp, clamped to the mid height minus the stroke
    // width so the peaks stay inside the view.
    float amp = Math.min(mid - half, (1.6f + level * 7f) * density);  // microscopic while quiet, decent big when loud
    // One period spans 55% of the inner width, about 1.8 waves across; max(1) avoids dividing by
    // zero on tiny widths.
    float freq = (float) (2 * Math.PI / Math.max(1f, 0.55f * (w - half * 2)));
    path.reset();
    for (float xx = half; xx <= w - half; xx += 1.5f * density) {
      // The envelope is 0 at both ends and 1 in the middle, so the ends stay pinned to the centre
      // line while the middle swings.
      double env = Math.sin(Math.PI * (xx - half) / Math.max(1f, w - half * 2));
      float yy = mid + amp * (float) env * (float) Math.sin(xx * freq - time * 6.0f);
      if (xx == half) path.moveTo(xx, yy); else path.lineTo(xx, yy);
    }
    // Flow the palette along the line so it never sits static.
    gm.setTranslate((time * 40f * density) % (w * 2f), 0);
    grad.setLocalMatrix(gm);
    canvas.drawPath(path, p);
  }
}
