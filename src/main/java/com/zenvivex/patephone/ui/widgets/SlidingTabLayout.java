/*
 * Keeps a tab row in step with a ViewPager. setViewPager adds a page listener and builds one tab
 * per adapter page into a TabStrip. The listener passes each page position and scroll fraction to
 * the strip, which redraws the indicator between adjacent tabs and blends their colours. It also
 * scrolls the row so the tab being followed stays in view with a small margin before it.
 * setCustomTabView has to be called before setViewPager, because tabs are only inflated there. The
 * selected flag set on tab views lets their drawables style the current tab.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a {@link ViewPager}, one per page titled with the adapter's page title, with
 * an indicator line under the selected tab that follows the pager while it scrolls. Tapping a tab
 * selects its page. Tabs share the width evenly and scroll sideways when they do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Converted to pixels once in the TabStrip constructor, so at density 2 the indicator is 6 px
     * tall.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;

    private final TabStrip tabStrip;
    /**
     * The 24 dp margin in pixels, for example 48 at density 2. scrollToTab subtracts it so the
     * previous tab stays partly visible.
     */
    private final int scrollOffset;

    /**
     * 0 means no custom layout, so each tab becomes a bare TextView.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width when the tabs fit, which lets their
        // weights share that width.
        setFillViewport(true);

        scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the layout each tab is inflated from and the id of the TextView in it that shows the
     * title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Colours of the indicator, used in turn for the tabs: tab i gets colors[i % colors.length].
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Builds one tab per page of the pager's current adapter. Call it after the adapter is set.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are dropped before rebuilding. Passing null leaves an empty strip and no
        // listener.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // Tabs reflect the adapter's count at this call only; nothing here observes later adapter
        // changes.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If the id isn't in the custom layout this is null, and the tab is added without
                // a title.
                tabTitleView = tabView.findViewById(tabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabView = tabTitleView;
            }
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }

            // Tabs share the width; the height is the tab layout's own.
            int height = tabView.getLayoutParams() != null
                    ? tabView.getLayoutParams().height
                    : LinearLayout.LayoutParams.WRAP_CONTENT;
            // Width 0 with weight 1 gives every tab an equal share, for example 120 px each for 3
            // tabs across 360 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1f);
            final int position = i;
            // The lambda captures the final copy of i, not the changing loop variable.
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tabView, params);
        }
        // No page-change callback fires for the page already showing, so the indicator and
        // selected flag are set here directly.
        int current = viewPager.getCurrentItem();
        tabStrip.onViewPagerPageChanged(current, 0f);
        updateSelectedTab(current);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab into view once the row is attached to a window.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Indexes outside the tab range are ignored, such as pager callbacks for pages that have
        // no tab.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // With the tab's left edge at 240, an offset of 60 and a 48 px margin, the target is
            // 252. Tab 0 with no offset scrolls to its own left edge, with no margin.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Leaves part of the previous tab showing.
                targetScrollX -= scrollOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The latest state from onPageScrollStateChanged. It starts at 0, which equals
         * SCROLL_STATE_IDLE.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            // Position 1 with an offset of 0.25 draws the indicator a quarter of the way from tab
            // 1 to tab 2.
            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The scrolled share of the tab in pixels: a 120 px wide tab at offset 0.5 gives 60.
            int extraOffset = selectedTitle != null
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A tap moves the pager without scroll callbacks along the way, so the indicator is
            // placed here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Updated whether or not the pager was idle, so the selected flag always follows the
            // selected page.
            updateSelectedTab(position);
        }
    }

    /**
     * The horizontal row of tab views, drawing the indicator under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Reused on every draw, with only its colour changed.
         */
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        /**
         * White is used until setSelectedIndicatorColors supplies at least one colour.
         */
        private int[] indicatorColors = {Color.WHITE};

        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the indicator would never be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }

        void setSelectedIndicatorColors(int... colors) {
            // A null or empty array keeps the previous colours, which keeps the modulo in onDraw
            // from dividing by zero.
            if (colors != null && colors.length > 0) {
                indicatorColors = colors;
            }
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int childCount = getChildCount();
            // Skips drawing when the selected position is past the tabs, for example after the
            // strip was cleared.
            if (childCount == 0 || selectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = indicatorColors[selectedPosition % indicatorColors.length];

            // The last tab has no next tab, so its offset is not used.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = indicatorColors[(selectedPosition + 1) % indicatorColors.length];
                if (color != nextColor) {
                    color = blendColors(nextColor, color, selectionOffset);
                }
                // Slides the indicator toward the next tab by the scroll offset.
                View nextTitle = getChildAt(selectedPosition + 1);
                // At an offset of 0.25, with this left edge at 120 and the next tab's at 240, left
                // becomes 0.25 × 240 + 0.75 × 120 = 150.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            final int height = getHeight();
            // A bar indicatorHeight pixels tall, drawn along the strip's bottom edge.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        private static int blendColors(int color1, int color2, float ratio) {
            // ratio weights color1: at 0.25, a red channel of 255 in color1 and 0 in color2 gives
            // 63. Alpha is dropped, because Color.rgb returns an opaque colour.
            final float inverseRation = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
