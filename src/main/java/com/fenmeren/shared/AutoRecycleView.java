/*
 * Measures the list as usual, then, if it uses a grid layout and already has children, sets the
 * grid's column count to how many copies of the first child's natural width fit in the list's
 * measured width, never fewer than one.
 */
package com.fenmeren.shared;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that adapts the GridLayoutManager span count to the width of its children.
 */
public final class AutoRecycleView extends RecyclerView {
    
    public AutoRecycleView(Context context) {
        super(context);
    }
    
    public AutoRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AutoRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected final void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        LayoutManager lm = this.getLayoutManager();
        if (lm instanceof GridLayoutManager && this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            if (child != null) {
                // Spec 0 means unspecified with no size limit, so the child reports its natural
                // width.
                child.measure(0, 0);
                int child_width = child.getMeasuredWidth();
                if (child_width > 0) {
                    // The division rounds down, so a 1080 px list with 300 px children gets 3
                    // columns. A child wider than the list gives 0, which is raised to 1.
                    int spanCount = Math.max(1, this.getMeasuredWidth() / child_width);
                    ((GridLayoutManager) lm).setSpanCount(spanCount);
                }
            }
        }
    }
}
