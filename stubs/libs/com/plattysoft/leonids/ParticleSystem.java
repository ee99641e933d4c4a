// Stand-in for Leonids' ParticleSystem (com.plattysoft.leonids): a one-shot burst of drawable particles drawn over the activity.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private float minScale = 1f;
    private float maxScale = 1f;
    private float minSpeed;
    private float maxSpeed;
    private float acceleration;
    private int accelerationAngle;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getResources().getDrawable(drawableResId, activity.getTheme()).mutate();
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    /** Speeds in dp per millisecond, in a random direction. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.minSpeed = speedMin;
        this.maxSpeed = speedMax;
        return this;
    }

    /** Acceleration in dp per square millisecond, at an angle in degrees (90 is down). */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        this.fadeOutMillis = millisecondsBeforeEnd;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    /** Sends numParticles particles out from the emitter's centre for the particles' lifetime. */
    public void oneShot(View emitter, int numParticles) {
        // Particles are drawn over the whole decor view here, while Leonids by default adds them
        // to the activity's android.R.id.content view.
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int[] rootLocation = new int[2];
        int[] emitterLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        emitter.getLocationInWindow(emitterLocation);
        final float startX = emitterLocation[0] - rootLocation[0] + emitter.getWidth() / 2f;
        final float startY = emitterLocation[1] - rootLocation[1] + emitter.getHeight() / 2f;
        float dp = activity.getResources().getDisplayMetrics().density;

        final int count = Math.min(numParticles, maxParticles);
        final float[] speedX = new float[count];
        final float[] speedY = new float[count];
        final float[] scale = new float[count];
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            float speed = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * dp;
            speedX[i] = (float) Math.cos(angle) * speed;
            speedY[i] = (float) Math.sin(angle) * speed;
            scale[i] = minScale + random.nextFloat() * (maxScale - minScale);
        }
        final float accelerationX = (float) Math.cos(Math.toRadians(accelerationAngle)) * acceleration * dp;
        final float accelerationY = (float) Math.sin(Math.toRadians(accelerationAngle)) * acceleration * dp;

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive).setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        final View field = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                float t = (Float) animator.getAnimatedValue();
                float alpha = 1f;
                if (fadeOutMillis > 0 && t > timeToLive - fadeOutMillis) {
                    alpha = 1f - fadeOutInterpolator.getInterpolation((t - (timeToLive - fadeOutMillis)) / fadeOutMillis);
                }
                drawable.setAlpha((int) (255 * Math.max(0f, Math.min(1f, alpha))));
                for (int i = 0; i < count; i++) {
                    float x = startX + speedX[i] * t + accelerationX * t * t / 2;
                    float y = startY + speedY[i] * t + accelerationY * t * t / 2;
                    float halfWidth = drawable.getIntrinsicWidth() * scale[i] / 2;
                    float halfHeight = drawable.getIntrinsicHeight() * scale[i] / 2;
                    drawable.setBounds((int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight));
                    drawable.draw(canvas);
                }
            }
        };
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                field.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(field);
            }
        });
        animator.start();
    }
}
