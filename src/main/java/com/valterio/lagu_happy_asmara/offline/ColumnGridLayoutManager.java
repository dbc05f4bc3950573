package com.valterio.lagu_happy_asmara.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, when column scaling is enabled, picks the span count whose column
 * width on the RecyclerView comes closest to the screen width divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive; it holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The field holds the count first passed in, so each recompute starts from it, not from
        // the previous result.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = recyclerView.get();
        if (view == null)
            return spanCount;

        if (view.getWidth() == 0) {
            // width will be available later
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (DisplayUtils.isColumnScalingEnabled(context)) {
            int recycleViewWidth = view.getWidth();

            // spanCount must be at least 1, as it divides the widths below. Example: on a 1080
            // screen, count 3 wants 360. A 2000 wide view gives differences 306, 140, 40, 27 and
            // 75 for 3 to 7 columns, so 6 is chosen.
            int screenWidth = DisplayUtils.getScreenWidth(context);

            // column width wanted: screen width divided by the requested span count
            int columnWidthVisualized = screenWidth / spanCount;

            // smallest difference found so far between a column width and the wanted one
            int valueDif = Integer.MAX_VALUE;

            int newSpanCount = spanCount;

            // try the requested span count and the next 8 larger ones
            int spansCountLimit = 9;

            int lastDif = valueDif;
            for (int i = 0; i < spansCountLimit; i++) {
                int newColumn = spanCount + i;
                int newColumnWidth = recycleViewWidth / newColumn;
                int dif = Math.abs(newColumnWidth - columnWidthVisualized);
                if (dif < valueDif) {
                    valueDif = dif;
                    newSpanCount = newColumn;
                } else if (dif > lastDif) {
                    // the difference grows again, no better count will follow
                    break;
                }
                lastDif = dif;
            }
            spanCount = newSpanCount;

        }
        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once per zero-width wait.
            // computeSpanCount registers a new one if the width is still 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // recalculate spanCount after recyclerView available width
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
