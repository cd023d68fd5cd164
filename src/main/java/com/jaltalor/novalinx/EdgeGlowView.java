package com.jaltalor.novalinx;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.view.Choreographer;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

// Glowing edge light: a blurred band along both side edges, coloured by a slowly
// wobbling sweep gradient, that breathes and pulses with the audio level.
public class EdgeGlowView extends View implements Choreographer.FrameCallback {

  /**
   * The first and last stops share a colour, so the sweep has no seam where 1 wraps back to 0.
   */
  private static final int[] COLORS = {0xFFFFC53D, 0xFF3D8BFF, 0xFFA855F7, 0xFFFF5FC8, 0xFF8B5CF6, 0xFF38B6FF,
      0xFFC084FC, 0xFFFFD54A, 0xFFFFC53D};
  private static final float[] POS = {0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 1f};

  private SweepGradient grad;
  private PathMeasure mL;
  private PathMeasure mR;
  private float reach;              // band width base, set from measured size
  private ValueAnimator sweepAnim;
  private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
  // Each side runs from the bottom centre round its corners to the top centre.
  private final Path left = new Path();
  private final Path right = new Path();
  private final Path segL = new Path();
  private final Path segR = new Path();
  private final Matrix rot = new Matrix();
  private float sweep = 0f;         // how much of each side path is drawn, 0..1

  // Audio level 0..1, mapped to the band's pulse.
  private float levelTarget = 0f;
  private float level = 0f;
  private float listenMix = 0f;     // eased toward 1 while listening
  private boolean listening = false;
  private boolean running = false;
  private long t0 = 0;
  private long lastFrame = 0;
  private final boolean gpuBlur;
  private final float density;
  private float cornerR;            // corner radius, follows the screen

  public EdgeGlowView(Context c) {
    super(c);
    // RenderEffect exists only from API 31.
    gpuBlur = Build.VERSION.SDK_INT >= 31;
    density = getResources().getDisplayMetrics().density;
    cornerR = 34 * density;

    band.setStyle(Paint.Style.STROKE);
    band.setStrokeCap(Paint.Cap.ROUND);
    band.setStrokeJoin(Paint.Join.ROUND);

    // Blur the whole view on the GPU where available; otherwise blur the stroke in software.
    if (gpuBlur) {
      setRenderEffect(RenderEffect.createBlurEffect(density * 30f, density * 30f, Shader.TileMode.DECAL));
    } else {
      // BlurMaskFilter needs a software layer to take effect.
      setLayerType(LAYER_TYPE_SOFTWARE, null);
      band.setMaskFilter(new BlurMaskFilter(density * 28f, BlurMaskFilter.Blur.NORMAL));
    }

    // Starts invisible; start() fades it in.
    setAlpha(0f);
  }

  /**
   * Non-positive or unchanged radii are ignored. Before layout, rebuild() returns early and
   * onSizeChanged applies the radius later.
   */
  void setCornerRadius(float r) {
    if (r <= 0 || r == cornerR) return;
    cornerR = r;
    rebuild(getWidth(), getHeight());
    invalidate();
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    rebuild(w, h);
  }

  private void rebuild(int w, int h) {
    if (w == 0 || h == 0) return;
    // 12% of the short edge.
    reach = Math.min(w, h) * 0.12f;
    float fw = w, fh = h;
    RectF r = new RectF(0f, 0f, fw, fh);
    float cr = cornerR;
    float cx = fw / 2f;

    left.reset();
    left.moveTo(cx, r.bottom);
    left.lineTo(r.left + cr, r.bottom);
    left.quadTo(r.left, r.bottom, r.left, r.bottom - cr);
    left.lineTo(r.left, r.top + cr);
    left.quadTo(r.left, r.top, r.left + cr, r.top);
    left.lineTo(cx, r.top);

    right.reset();
    right.moveTo(cx, r.bottom);
    right.lineTo(r.right - cr, r.bottom);
    right.quadTo(r.right, r.bottom, r.right, r.bottom - cr);
    right.lineTo(r.right, r.top + cr);
    right.quadTo(r.right, r.top, r.right - cr, r.top);
    right.lineTo(cx, r.top);

    // Measured as open paths so getSegment grows from the bottom centre outward.
    mL = new PathMeasure(left, false);
    mR = new PathMeasure(right, false);
    // Centred on the view, the same pivot the rotation in onDraw uses.
    grad = new SweepGradient(cx, fh / 2f, COLORS, POS);
    band.setShader(grad);
  }

  /** Fades the view in and sweeps the band up both sides, then starts the frame loop. */
  void start() {
    animate().alpha(1f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
    sweepAnim = ValueAnimator.ofFloat(0f, 1f);
    sweepAnim.setDuration(450);
    sweepAnim.setInterpolator(new DecelerateInterpolator(1.5f));
    sweepAnim.addUpdateListener(a -> sweep = (Float) a.getAnimatedValue());
    sweepAnim.start();
    // Resetting t0 restarts the breath and wobble phases on every start().
    t0 = System.nanoTime();
    // Guards against posting a second frame callback.
    if (!running) {
      running = true;
      Choreographer.getInstance().postFrameCallback(this);
    }
  }

  /** Retracts the band and fades out, then stops. `onStopped` runs after the fade. */
  void fadeOut(Runnable onStopped) {
    // Cancelled so it cannot fight the retract, which starts from the current sweep.
    if (sweepAnim != null) sweepAnim.cancel();
    ValueAnimator retract = ValueAnimator.ofFloat(sweep, 0f);
    retract.setDuration(250);
    retract.setInterpolator(new AccelerateInterpolator());
    retract.addUpdateListener(a -> sweep = (Float) a.getAnimatedValue());
    retract.start();
    // The frame loop stops only after alpha reaches 0.
    animate().alpha(0f).setDuration(250).withEndAction(() -> {
      stop();
      if (onStopped != null) onStopped.run();
    }).start();
  }

  /**
   * Turning listening off zeroes the target; level then eases to 0 in doFrame.
   */
  void setListening(boolean on) { listening = on; if (!on) levelTarget = 0f; }
  void setLevel(float lvl) { levelTarget = Math.max(0f, Math.min(1f, lvl)); }
  void stop() { running = false; Choreographer.getInstance().removeFrameCallback(this); }

  @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

  @Override public void doFrame(long now) {
    if (!running) return;
    // Cap at about 30fps.
    if (now - lastFrame >= 30_000_000L) {
      lastFrame = now;
      // Smooth toward the target so it pulses with speech instead of jumping.
      level += ((listening ? levelTarget : 0f) - level) * 0.12f;
      listenMix += ((listening ? 1f : 0f) - listenMix) * 0.06f;
      invalidate();
    }
    // Once not shown the loop ends, and only start() restarts it.
    if (isShown()) Choreographer.getInstance().postFrameCallback(this);
    else running = false;
  }

  /**
   * Quadratic ease: 0.25 maps to 0.125, 0.5 to 0.5 and 0.75 to 0.875.
   */
  private static float easeInOut(float t) { return t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f; }

  @Override protected void onDraw(Canvas canvas) {
    // Nothing is drawn before the first size or while fully retracted.
    if (mL == null || sweep <= 0f) return;
    float s = (System.nanoTime() - t0) / 1e9f;
    // Slow wobble of the gradient's rotation.
    double phase = s * 2f * Math.PI;
    // Periods of 9 s and 4.3 s keep the rotation within ±20 degrees.
    float wobble = (float) Math.sin(phase / 9.0) * 14f + (float) Math.sin(phase / 4.3f) * 6f;
    rot.setRotate(wobble, getWidth() / 2f, getHeight() / 2f);
    grad.setLocalMatrix(rot);
    // Breathing cycle of 3.6s, eased up and back down.
    float cycle = s % 3.6f / 3.6f;
    // A triangle wave 0→1→0 over 3.6 s, then eased.
    float breath = easeInOut(cycle < 0.5f ? cycle * 2f : 2f - cycle * 2f);
    // When quiet this stays between 0.62 and 0.84, and is clamped at 1 when loud.
    float bright = Math.min(1f, breath * 0.22f + 0.62f + listenMix * 0.35f * level);
    // With reach 129.6 the quiet width runs from about 202 to 238 px.
    float width = reach * 2f * (breath * 0.14f + 0.78f + level * 0.22f * listenMix);
    segL.reset();
    segR.reset();
    mL.getSegment(0f, mL.getLength() * sweep, segL, true);
    mR.getSegment(0f, mR.getLength() * sweep, segR, true);
    // Wide soft pass, then a narrower brighter core.
    band.setStrokeWidth(width);
    // Outer pass alpha is 120×bright; the core below uses 200×bright.
    band.setAlpha((int) (120f * bright));
    canvas.drawPath(segL, band);
    canvas.drawPath(segR, band);
    band.setStrokeWidth(width * 0.45f);
    band.setAlpha((int) (bright * 200f));
    canvas.drawPath(segL, band);
    canvas.drawPath(segR, band);
  }
}
