// Stand-in for Alphabet Index Fast Scroll RecyclerView (in.myinnos.alphabetsindexfastscrollrecycler): a RecyclerView with its SectionIndexer adapter's sections down the right edge; touching one scrolls to that section.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float density;
    private float indexbarMargin;
    private float indexBarTransparentValue = 0.6f;
    private Object[] sections;
    private boolean touchingBar;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        indexbarMargin = 5 * density;
        barPaint.setColor(Color.BLACK);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Margin around the index bar, in dp. */
    public void setIndexbarMargin(float margin) {
        indexbarMargin = margin * density;
        invalidate();
    }

    /** Opacity of the index bar's background, from 0 (none) to 1. */
    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!(getAdapter() instanceof SectionIndexer)) {
            return;
        }
        sections = ((SectionIndexer) getAdapter()).getSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        float width = 20 * density;
        bar.set(getWidth() - indexbarMargin - width, indexbarMargin, getWidth() - indexbarMargin, getHeight() - indexbarMargin);
        barPaint.setAlpha((int) (255 * indexBarTransparentValue));
        canvas.drawRoundRect(bar, 5 * density, 5 * density, barPaint);
        float step = bar.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), bar.top + step * i + (step + textPaint.getTextSize()) / 2, textPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onBar(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching the bar only scrolls the list here; no preview of the touched section
                // is drawn, while the library shows one by default.
                touchingBar = onBar(event);
                if (touchingBar) {
                    scrollToSectionAt(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchingBar) {
                    scrollToSectionAt(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchingBar) {
                    touchingBar = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean onBar(MotionEvent event) {
        return sections != null && sections.length > 0 && bar.contains(event.getX(), event.getY());
    }

    private void scrollToSectionAt(float y) {
        int section = (int) ((y - bar.top) / (bar.height() / sections.length));
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }
}
