// Stand-in for CardStackView 1.x's CardContainerView (com.yuyakaido.android.cardstackview): one card of the stack, its content with an overlay on top, which follows a horizontal drag.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CardContainerView extends FrameLayout {

    /** Told by the card while it is dragged and when the drag ends. */
    interface DragListener {
        void onDragging(float percentX, float percentY);

        void onReleased(float dx);

        void onClicked();
    }

    private final FrameLayout contentContainer;
    private final FrameLayout overlayContainer;
    private final int touchSlop;
    private DragListener dragListener;
    private float downX;
    private float downY;
    private boolean dragging;

    CardContainerView(Context context) {
        super(context);
        contentContainer = new FrameLayout(context);
        overlayContainer = new FrameLayout(context);
        overlayContainer.setAlpha(0f);
        addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    public ViewGroup getOverlayContainer() {
        return overlayContainer;
    }

    void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /** Takes the touch from the card's content once it moves sideways further than up or down. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Only a drag that goes further sideways than up or down is taken here, while the
                // library can also swipe a card up or down.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragListener == null) {
            return false;
        }
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    setTranslationX(dx);
                    setTranslationY(dy);
                    setRotation(20f * dx / Math.max(getWidth(), 1));
                    overlayContainer.setAlpha(Math.min(1f, Math.abs(dx) / Math.max(getWidth() / 4f, 1f)));
                    dragListener.onDragging(dx / Math.max(getWidth(), 1), dy / Math.max(getHeight(), 1));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragListener.onReleased(dx);
                } else {
                    dragListener.onClicked();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragListener.onReleased(0f);
                }
                dragging = false;
                return true;
        }
        return true;
    }
}
