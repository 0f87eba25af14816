package com.mivorio.dev455392.app675995;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * {@link android.support.v7.widget.RecyclerView} that drops its adapter when it is detached from the window,
 * so that its views and cached view holders are released.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detach the adapter so the recycled views are emptied when the view leaves the window.
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current views. The adapter is not restored on
        // reattach, so code that shows this view again must set an adapter anew.
        swapAdapter(null, true);
    }
}
