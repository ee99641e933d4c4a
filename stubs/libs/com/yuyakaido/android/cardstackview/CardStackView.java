// Stand-in for CardStackView 1.x (com.yuyakaido.android.cardstackview): shows an ArrayAdapter's items as a stack of cards; swiping the top card away shows the next and calls CardEventListener.onCardSwiped.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class CardStackView extends FrameLayout {

    public interface CardEventListener {
        void onCardDragging(float percentX, float percentY);

        void onCardSwiped(SwipeDirection direction);

        /**
         * No code in this stub ever calls onCardReversed, since the stub has no reverse(), which
         * the library provides.
         */
        void onCardReversed();

        void onCardMovedToOrigin();

        void onCardClicked(int index);
    }

    private static final int VISIBLE_COUNT = 3;

    /** containers[0] is the top card; the others lie under it in order. */
    private final CardContainerView[] containers = new CardContainerView[VISIBLE_COUNT];
    private ArrayAdapter<?> adapter;
    private CardEventListener cardEventListener;
    private int topIndex;
    private int lastCount;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change in the number of items starts the stack again from the first card.
            if (adapter.getCount() != lastCount) {
                topIndex = 0;
            }
            lastCount = adapter.getCount();
            loadCards();
        }
    };

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        for (int i = 0; i < VISIBLE_COUNT; i++) {
            containers[i] = new CardContainerView(context);
        }
        // The last child is drawn on top, so the cards are added from the bottom up.
        for (int i = VISIBLE_COUNT - 1; i >= 0; i--) {
            addView(containers[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        containers[0].setDragListener(new CardContainerView.DragListener() {
            @Override
            public void onDragging(float percentX, float percentY) {
                if (cardEventListener != null) {
                    cardEventListener.onCardDragging(percentX, percentY);
                }
            }

            @Override
            public void onReleased(float dx) {
                final CardContainerView top = containers[0];
                // The threshold is fixed here at a quarter of the card's width, while the library
                // takes it from its swipeThreshold setting.
                if (Math.abs(dx) > top.getWidth() / 4f) {
                    final SwipeDirection direction = dx > 0 ? SwipeDirection.Right : SwipeDirection.Left;
                    top.animate().translationX(Math.signum(dx) * 2 * top.getWidth()).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    top.animate().setListener(null);
                                    swiped(direction);
                                }
                            }).start();
                } else {
                    top.getOverlayContainer().setAlpha(0f);
                    top.animate().translationX(0f).translationY(0f).rotation(0f).setDuration(200)
                            .setListener(null).start();
                    if (cardEventListener != null) {
                        cardEventListener.onCardMovedToOrigin();
                    }
                }
            }

            @Override
            public void onClicked() {
                if (cardEventListener != null) {
                    cardEventListener.onCardClicked(topIndex);
                }
            }
        });
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataSetObserver);
        topIndex = 0;
        lastCount = adapter.getCount();
        loadCards();
    }

    public void setCardEventListener(CardEventListener listener) {
        cardEventListener = listener;
    }

    public CardContainerView getTopView() {
        return containers[0];
    }

    public int getTopIndex() {
        return topIndex;
    }

    /** Plays the given animations on the top card and its overlay, then takes the card off. */
    public void swipe(final SwipeDirection direction, AnimatorSet cardAnimationSet, AnimatorSet overlayAnimationSet) {
        cardAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                swiped(direction);
            }
        });
        overlayAnimationSet.start();
        cardAnimationSet.start();
    }

    private void swiped(SwipeDirection direction) {
        topIndex++;
        loadCards();
        if (cardEventListener != null) {
            cardEventListener.onCardSwiped(direction);
        }
    }

    /** Puts the items from topIndex on into the cards, each a little smaller and lower than the one above. */
    private void loadCards() {
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < VISIBLE_COUNT; i++) {
            CardContainerView container = containers[i];
            container.animate().cancel();
            container.setTranslationX(0f);
            container.setTranslationY(i * 8 * dp);
            container.setRotation(0f);
            container.setScaleX(1f - i * 0.02f);
            container.setScaleY(1f - i * 0.02f);
            container.getOverlayContainer().setAlpha(0f);
            container.getContentContainer().removeAllViews();
            int index = topIndex + i;
            if (adapter != null && index < adapter.getCount()) {
                container.getContentContainer().addView(adapter.getView(index, null, container.getContentContainer()));
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }
}
