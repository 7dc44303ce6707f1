/*
 * An item decoration that paints a one-pixel grey line at the bottom edge of each attached row
 * except the last. The line spans the list's width between its left and right padding.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a one-pixel line under every row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context c) {
        paint.setColor(ContextCompat.getColor(c, R.color.grey_400));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Stopping at getChildCount() - 1 skips the last attached child. With 5 attached rows, 4
        // lines are drawn; with 0 or 1 rows, none are.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // The line fills the single pixel row from the child's bottom to bottom + 1, and
            // onDrawOver paints it after the rows are drawn.
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1, paint);
        }
    }
}
