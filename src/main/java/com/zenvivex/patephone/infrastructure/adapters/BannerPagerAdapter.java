/*
 * Feeds a ViewPager with banner pages that wrap around, and reports taps and list changes through
 * BannerCallback. With more than two banners the pager gets two extra pages: a copy of the last
 * banner before the first, and a copy of the first after the last. onPageSelected, from the
 * adapter's own OnPageChangeListener role, jumps without animation from either copy to the
 * matching real page, so swiping seems endless. getRealPosition and instantiateItem share the same
 * pager-to-banner mapping. Each page shows the banner's own image, or else the image and labels of
 * the banner's book.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Banner;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter
        implements ViewPager.OnPageChangeListener {

    public interface BannerCallback {
        void onBannersChanged();
        void onBannerSelected(Banner banner);
    }

    /**
     * Must be set before setBanners or any tap, since both call it without a null check.
     */
    private BannerCallback callback;

    private final Context context;
    /**
     * Page views keyed by banner index, as filled in instantiateItem.
     */
    private final SparseArray<View> views;
    private final List<Banner> banners;
    /**
     * Kept so onPageSelected can move the pager.
     */
    private ViewPager pager;

    public BannerPagerAdapter(Context context, ViewPager pager) {
        this.context = context;
        views = new SparseArray<>();
        banners = new ArrayList<>();
        this.pager = pager;
    }

    public void setCallback(BannerCallback callback) {
        this.callback = callback;
    }

    public int getRealCount() {
        return banners.size();
    }

    /**
     * Maps a pager position to a banner index. With 3 banners the pager has 5 pages: position 0
     * gives 2, position 4 gives 0, and positions 1 to 3 give 0 to 2. With 1 or 2 banners,
     * positions are used as they are.
     */
    public int getRealPosition(int position) {
        int resultPosition = position;
        if (banners.size() > 2) {
            if (position == 0) {
                resultPosition = banners.size() - 1;
            } else if (position == banners.size() + 1) {
                resultPosition = 0;
            } else  {
                resultPosition = position - 1;
            }
        }
        return resultPosition;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Same mapping as getRealPosition.
        int pos = position;
        if (banners.size() > 2) {
            if (position == 0) {
                pos = banners.size() - 1;
            } else if (position == banners.size() + 1) {
                pos = 0;
            } else  {
                pos = position - 1;
            }
        }

        final Banner banner = banners.get(pos);

        boolean isImageSet = false;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.layout_banner, container, false);

        final ImageView coverView = convertView.findViewById(R.id.image_view);
        // The banner's own image is tried first; isImageSet records whether a load was started, so
        // the book's images serve only as a fallback.
        Image image = ImageSelector.findImageForView(banner.getImages(), coverView);
        if (image != null) {
            String imageUrl = image.getUrl();
            if (imageUrl != null) {
                Picasso.get().load(imageUrl)
                        .placeholder(R.drawable.no_cover)
                        .fit()
                        .centerCrop()
                        .into(coverView);

                isImageSet = true;
            }
        }

        if (!isImageSet) {
            // fall back to the images of the banner's book
            Book book = banner.getBook();
            if (book != null) {
                List<Image> images = book.getImages();
                image = ImageSelector.findImageForView(images, coverView);

                if (image != null) {
                    String imageUrl = image.getUrl();
                    if (imageUrl != null) {
                        Picasso.get().load(imageUrl)
                                .noFade()
                                .placeholder(R.drawable.no_cover)
                                .fit()
                                .centerCrop()
                                .into(coverView);
                    }
                }

                // show overlay and add labels only to those views which have a book assigned!
                convertView.findViewById(R.id.banner_overlay).setVisibility(View.VISIBLE);

                final CustomFontTextView title = convertView.findViewById(R.id.title_label);
                title.setText(book.getTitle());

                final CustomFontTextView author = convertView.findViewById(R.id.author_label);
                String authorNames = book.getAuthorNames(context);
                if (authorNames != null && authorNames.length() > 0) {
                    author.setText(authorNames);
                    author.setVisibility(View.VISIBLE);
                } else {
                    author.setVisibility(View.GONE);
                    author.setText(null);
                }
            } else {
                // Neither the banner nor a book supplies a picture, so the placeholder is set
                // directly.
                coverView.setImageResource(R.drawable.no_cover);
            }
        }

        convertView.setOnClickListener((v) -> onBannerClicked(banner, v));
        container.addView(convertView);
        // Keyed by banner index, so a copy page and its real page share one key and the later put
        // replaces the earlier view.
        views.put(pos, convertView);

        return convertView;
    }

    private void onBannerClicked(Banner banner, View view) {
        callback.onBannerSelected(banner);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public int getCount() {
        // Zero banners give 0 pages, 1 or 2 give that many, and 3 or more give two extra pages for
        // the wrap-around copies.
        return banners.size() > 0 ? (banners.size() > 2 ? banners.size() + 2 : banners.size()) : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * A null list leaves the current banners unchanged, but the callback still fires.
     */
    public void setBanners(List<Banner> banners) {
        if (banners != null) {
            this.banners.clear();
            notifyDataSetChanged();

            this.banners.addAll(banners);
            notifyDataSetChanged();
        }
        callback.onBannersChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * With 3 banners, landing on page 0 (the copy of the last) jumps to page 3, and landing on
     * page 4 (the copy of the first) jumps to page 1. Passing false skips the scroll animation, so
     * the jump is not seen.
     */
    @Override
    public void onPageSelected(int position) {
        if (banners.size() > 2) {
            if (position == 0) {
                pager.setCurrentItem(banners.size(), false);
            } else if (position == banners.size() + 1) {
                pager.setCurrentItem(1, false);
            }
        } else {
            pager.setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}


    @Override
    public int getItemPosition(Object object) {
        // Makes the pager recreate every page on notifyDataSetChanged, because the page count and
        // mapping change with the list.
        return POSITION_NONE;
    }

}
