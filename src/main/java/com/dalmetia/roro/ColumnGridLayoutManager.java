package com.dalmetia.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The constructor argument columnCount is passed on as the initial span count. In landscape it is
 * replaced by a count fitted to the view's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This field has no initializer, so a value stored by setSpanCount during the superclass
     * constructor is kept.
     */
    protected int spanCount;
    /**
     * The constructor argument, from which every fit starts, so a fitted count is not fitted again.
     */
    protected final int columnCount;
    /**
     * Weak so the layout manager does not keep a detached view alive. While it is empty,
     * computeSpanCount just returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * Example in landscape: with columnCount 3, a screen 1920 wide and a view 1000 wide, the
     * target is 640. Span 3 gives 333 (diff 307) and span 4 gives 250 (diff 390), so the loop
     * stops and returns 3. columnCount must be positive here or the division throws.
     */
    protected final int computeSpanCount(final int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new GlobalLayoutListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int width = recyclerView.getWidth();
            int bestSpanCount = columnCount;
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / columnCount;
            int bestSpanCountDiff = Integer.MAX_VALUE;
            int lastColumnWidthDiff = Integer.MAX_VALUE;
            for (int spanCount = columnCount; spanCount < columnCount + 9; ++spanCount) {
                int theoreticalColumnWidth = width / spanCount;
                int columnWidthDiff = Math.abs(theoreticalColumnWidth - targetColumnWidth);
                if (columnWidthDiff < bestSpanCountDiff) {
                    bestSpanCount = spanCount;
                    bestSpanCountDiff = columnWidthDiff;
                } else if (columnWidthDiff > lastColumnWidthDiff) {
                    break;
                }
                lastColumnWidthDiff = columnWidthDiff;
            }
            return bestSpanCount;
        }
        return columnCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once per registration. The
            // removal method was renamed in JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                    removeGlobalOnLayoutListener(GlobalLayoutListener.this);
            } else {
                recyclerView.getViewTreeObserver().
                    removeOnGlobalLayoutListener(GlobalLayoutListener.this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).
                setSpanCount(computeSpanCount(columnCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Keeps the field in step with the span count in use.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
