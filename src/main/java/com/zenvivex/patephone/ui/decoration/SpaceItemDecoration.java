/*
 * Puts a left inset of half the default spacing before every item except the first, so gaps fall
 * only between items of a horizontal list.
 */
package com.zenvivex.patephone.ui.decoration;

import android.content.Context;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceItemDecoration(Context context) {
        space = context.getResources().getDimensionPixelSize(R.dimen.default_space_half);
    }

    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        if (position > 0) {
            outRect.set(space, 0, 0, 0);
        }
    }
}
