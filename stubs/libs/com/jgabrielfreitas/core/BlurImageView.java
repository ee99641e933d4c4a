// Stand-in for BlurImageView (com.jgabrielfreitas.core): an ImageView that can blur the image it shows.
package com.jgabrielfreitas.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlurImageView extends ImageView {

    public BlurImageView(Context context) {
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Blurs the current image: it is drawn radius times smaller and scaled back up with filtering.
     * An image with no size of its own uses the view's size, and is left as it is before layout.
     */
    public void setBlur(int radius) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap small = Bitmap.createBitmap(Math.max(1, width / radius), Math.max(1, height / radius), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, small.getWidth(), small.getHeight());
        drawable.draw(new Canvas(small));
        setImageBitmap(Bitmap.createScaledBitmap(small, width, height, true));
    }
}
