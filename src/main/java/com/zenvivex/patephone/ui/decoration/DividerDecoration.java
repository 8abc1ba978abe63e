/*
 * Draws a drawable as a divider between items of a RecyclerView laid out by a LinearLayoutManager,
 * in either orientation. getItemOffsets reserves the drawable's intrinsic height (vertical) or
 * width (horizontal) before every item from adapter position 1 on. onDraw then paints the drawable
 * into that gap, just above or to the left of each attached child after the first. A null drawable
 * turns both steps off, and any other layout manager makes getOrientation throw.
 */
package com.zenvivex.patephone.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    /**
     * The default -1 lets every child after the first draw a divider. With 2, for example, only
     * adapter positions 3 and up draw one. Only onDraw reads this value; getItemOffsets reserves
     * space from position 1 regardless.
     */
    private int startPosition = -1;

    /**
     * Uses the given drawable as the divider
     */
    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    /**
     * Sets start position for divider. Elements up to startPosition won't have
     * a divider
     *
     * @param startPosition - start position for dividers
     */
    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) {
            return;
        }
        // The first adapter position gets no space reserved for a divider.
        if (parent.getChildAdapterPosition(view) < 1) {
            // A view being removed reports NO_POSITION (-1), which also falls below 1, so it gets
            // no offset either.
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            // The gap above each item equals the drawable's height, which is the space onDraw
            // fills.
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDraw(c, parent, state);
            return;
        }

        int left;
        int right;
        int top;
        int bottom;

        int orientation = getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            // The loop starts at child index 1, so the topmost attached child never gets a
            // divider, whatever its adapter position.
            for (int i = 1, size = parent.getChildCount(); i < size; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildAdapterPosition(child) > startPosition) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int dividerHeight = divider.getIntrinsicHeight();
                    // The divider sits just above the child's top margin. For example, a child top
                    // of 200 with no margin and a 2-pixel drawable gives bounds from 198 to 200,
                    // inside the gap from getItemOffsets.
                    top = child.getTop() - params.topMargin - dividerHeight;
                    bottom = top + dividerHeight;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            for (int i = 1, size = parent.getChildCount(); i < size; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildAdapterPosition(child) > startPosition) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int dividerWidth = divider.getIntrinsicWidth();
                    // The horizontal counterpart: the divider ends where the child's left margin
                    // begins, inside the gap from getItemOffsets.
                    left = child.getLeft() - params.leftMargin - dividerWidth;
                    right = left + dividerWidth;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so grids pass this check and report their
     * scroll orientation.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
