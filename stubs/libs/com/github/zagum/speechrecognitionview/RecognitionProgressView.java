// Stand-in for RecognitionProgressView (com.github.zagum.speechrecognitionview): a row of coloured dots that bob while it plays.
package com.github.zagum.speechrecognitionview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Only the idle state is drawn. play() runs a one-second ValueAnimator from 0 to 2π that never
 * stops, and each of its frames redraws the view. onDraw moves dot i up or down by sin(phase + i)
 * times the idle amplitude. The bar heights and the rotation radius are kept but never drawn,
 * unlike the library, which uses them.
 */
public class RecognitionProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float density;
    private int[] colors = {0xFF757575};
    private int[] barMaxHeightsInDp = {};
    private int circleRadiusInDp = 5;
    private int spacingInDp = 11;
    private int idleStateAmplitudeInDp = 3;
    private int rotationRadiusInDp = 25;
    private ValueAnimator animator;

    public RecognitionProgressView(Context context) {
        this(context, null);
    }

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    /** The bars' heights when speech is loud; the app only shows the idle state. */
    public void setBarMaxHeightsInDp(int[] heights) {
        this.barMaxHeightsInDp = heights;
    }

    public void setCircleRadiusInDp(int radius) {
        this.circleRadiusInDp = radius;
        invalidate();
    }

    public void setSpacingInDp(int spacing) {
        this.spacingInDp = spacing;
        invalidate();
    }

    public void setIdleStateAmplitudeInDp(int amplitude) {
        this.idleStateAmplitudeInDp = amplitude;
    }

    /** The radius the dots turn around on while recognition is finishing; not shown here. */
    public void setRotationRadiusInDp(int radius) {
        this.rotationRadiusInDp = radius;
    }

    /** Starts the idle animation: each dot moves up and down, a step behind the one before. */
    public void play() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = circleRadiusInDp * density;
        float spacing = spacingInDp * density;
        float total = colors.length * 2 * radius + (colors.length - 1) * spacing;
        float left = (getWidth() - total) / 2;
        float centerY = getHeight() / 2f;
        float phase = animator != null ? (Float) animator.getAnimatedValue() : 0f;
        for (int i = 0; i < colors.length; i++) {
            float offset = (float) Math.sin(phase + i) * idleStateAmplitudeInDp * density;
            float x = left + i * (2 * radius + spacing);
            bar.set(x, centerY - radius + offset, x + 2 * radius, centerY + radius + offset);
            paint.setColor(colors[i]);
            canvas.drawRoundRect(bar, radius, radius, paint);
        }
    }
}
