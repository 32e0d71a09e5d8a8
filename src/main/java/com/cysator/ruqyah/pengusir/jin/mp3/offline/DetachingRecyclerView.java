/*
 * A RecyclerView that drops its adapter whenever it is removed from its window, so the view no
 * longer holds the adapter afterwards; passing true asks RecyclerView to remove and recycle the
 * existing item views as well.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // also detach the adapter from recyclerview.
        swapAdapter(null, true);
    }
}
