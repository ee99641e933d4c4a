// Stand-in for XRecyclerView (com.jcodecraeer.xrecyclerview): a RecyclerView that calls its LoadingListener on a pull down at the top and on scrolling to the last item.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener loadingListener;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean pullFromTop;
    private float downY;
    private final float pullDistance;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pullDistance = 80 * context.getResources().getDisplayMetrics().density;
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void refreshComplete() {
        refreshing = false;
    }

    public void loadMoreComplete() {
        loadingMore = false;
    }

    /** A gesture that starts with the list at its top and drags down far enough is a refresh. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                pullFromTop = !canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_UP:
                if (pullFromTop && event.getRawY() - downY > pullDistance && !refreshing && loadingListener != null) {
                    refreshing = true;
                    loadingListener.onRefresh();
                }
                pullFromTop = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pullFromTop = false;
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /** When scrolling stops with the last item on screen, more items are asked for. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LayoutManager layoutManager = getLayoutManager();
        if (state != SCROLL_STATE_IDLE || loadingListener == null || loadingMore || refreshing
                || layoutManager == null || layoutManager.getChildCount() == 0) {
            return;
        }
        int lastVisible = getChildAdapterPosition(getChildAt(getChildCount() - 1));
        if (lastVisible >= layoutManager.getItemCount() - 1 && layoutManager.getItemCount() > layoutManager.getChildCount()) {
            loadingMore = true;
            loadingListener.onLoadMore();
        }
    }
}
