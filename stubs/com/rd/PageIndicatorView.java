// Stand-in for com.romandanylyk:pageindicatorview's com.rd.PageIndicatorView (not served): a row
// of count dots, the selected one drawn larger and in a different colour. Only the members the app
// calls; no attributes, no animations.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private static final int UNSELECTED_COLOR = 0x88FFFFFF;
    private static final int SELECTED_COLOR = Color.WHITE;

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float padding;

    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        padding = 8 * density;
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(UNSELECTED_COLOR);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(SELECTED_COLOR);
    }

    public void setCount(int count) {
        if (count < 0) {
            count = 0;
        }
        if (this.count != count) {
            this.count = count;
            if (selection >= count) {
                selection = Math.max(0, count - 1);
            }
            requestLayout();
        }
        invalidate();
    }

    public void setSelected(int position) {
        if (position < 0 || position >= count) {
            return;
        }
        selection = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The selected dot is 1.5 times the radius, so the height leaves room for it.
        int width = (int) Math.ceil(count * 2 * radius * 1.5f + Math.max(0, count - 1) * padding)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius * 1.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float step = 2 * radius * 1.5f + padding;
        float total = count * 2 * radius * 1.5f + (count - 1) * padding;
        float x = (getWidth() - total) / 2f + radius * 1.5f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            if (i == selection) {
                canvas.drawCircle(x, y, radius * 1.5f, selectedPaint);
            } else {
                canvas.drawCircle(x, y, radius, unselectedPaint);
            }
            x += step;
        }
    }
}
