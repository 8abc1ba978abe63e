/*
 * Row hosting a swipeable banner carousel with a page indicator and a loading spinner.
 * BannerPagerAdapter supplies the pages and also listens to page changes; through getRealPosition
 * and getRealCount it maps pager positions to banner indexes, which is what the indicator shows.
 * When the adapter reports that its banners changed, the spinner hides, and the indicator shows
 * only when there is more than one page. Tapping a banner opens its route as a deep link in the
 * hosting activity.
 */
package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.BannerPagerAdapter;
import com.zenvivex.patephone.infrastructure.model.Banner;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.rd.PageIndicatorView;

import java.util.List;

public class BannerViewHolder extends RecyclerView.ViewHolder {
    private final ViewPager bannerPager;
    private final BannerPagerAdapter bannerAdapter;
    private PageIndicatorView indicator;
    private final ProgressBar progressBar;

    public BannerViewHolder(@NonNull View itemView) {
        super(itemView);

        bannerPager = itemView.findViewById(R.id.pager_banners);
        // Keeps two pages on each side of the current one alive, so neighbouring banners are
        // already built when they are swiped in.
        bannerPager.setOffscreenPageLimit(2);

        // Only tablet layouts get a gap between pages: 6 dp converted by AppUtils.dpToPx, then
        // truncated to int.
        if (itemView.getResources().getBoolean(R.bool.is_tablet)) {
            float pageMargin = AppUtils.dpToPx(
                    6.0F, itemView.getContext());
            bannerPager.setPageMargin((int) pageMargin);
        }

        bannerAdapter = new BannerPagerAdapter(itemView.getContext(), bannerPager);
        bannerPager.addOnPageChangeListener(bannerAdapter);

        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The indicator syncs only once scrolling settles, and it uses the adapter's real
                // index rather than the raw pager item.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int pos = bannerAdapter.getRealPosition(bannerPager.getCurrentItem());
                    indicator.setSelected(pos);
                }
            }
        });

        progressBar = itemView.findViewById(R.id.progress_banner);
        bannerPager.setAdapter(bannerAdapter);
        bannerAdapter.setCallback(new BannerPagerAdapter.BannerCallback() {
            @Override
            public void onBannerSelected(Banner banner) {
                // The activity is looked up from the pager at tap time; if none is found, the tap
                // does nothing.
                AppCompatActivity activity = AppUtils.findActivity(bannerPager);
                if (activity != null) {
                    // The book's title goes along with the route when the banner has a book;
                    // otherwise null is passed.
                    String item = banner.getBook() != null ? banner.getBook().getTitle() : null;
                    DeepLinks.openDeepLink(banner.getRoute(), activity, item);
                }
            }

            @Override
            public void onBannersChanged() {
                // With one page or none, the indicator is removed from the layout.
                if (bannerAdapter.getCount() > 1) {
                    indicator.setVisibility(View.VISIBLE);
                } else {
                    indicator.setVisibility(View.GONE);
                }
                // The spinner hides on every change, including a change to an empty list.
                progressBar.setVisibility(View.GONE);
            }
        });

        // Looked up last, which works because the listeners above read this field only when they
        // run, not when they are created.
        indicator = itemView.findViewById(R.id.pager_banners_indicator);
    }

    public void setBanners(List<Banner> banners) {
        // The adapter receives the list even when it is null or empty; the indicator count and the
        // starting page are set only for a non-empty list.
        bannerAdapter.setBanners(banners);
        if (banners != null && banners.size() > 0) {
            indicator.setCount(bannerAdapter.getRealCount());
            // Jumps without animation to pager item 1 when there are more than two banners, and to
            // item 0 otherwise. For example, 3 banners start at item 1 and 2 banners start at item
            // 0.
            bannerPager.setCurrentItem(banners.size() > 2 ? 1 : 0, false);
        }
    }
}
