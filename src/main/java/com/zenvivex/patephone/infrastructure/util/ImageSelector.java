/*
 * Picks, from a list of images in several sizes, the one that suits a view or a given width. Each
 * width maps to a size tier. If that tier is missing, the search moves up to the next larger tier,
 * ending at the 1242 tier; smaller tiers are never tried.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.shared.ImageType;

import java.util.List;

public class ImageSelector {

    private static int measureWidth(View container) {
        int width = container.getMeasuredWidth();
        // A view that has not been laid out yet reports 0, so it is measured from its layout
        // params. If that still yields 0, the largest image is chosen below.
        if (width == 0) {
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            container.measure(layoutParams.width, layoutParams.height);
            width = container.getMeasuredWidth();
        }
        return width;
    }
    public static Image findImageForView(List<Image> images, View container) {
        int width = measureWidth(container);
        return findImageForWidth(images, width);
    }

    public static Image findImageForWidth(List<Image> images, int width) {
        if (images == null) {
            return null;
        }
        ImageType type;
        int fallbackWidth;
        // MATCH_PARENT (-1) selects the card image with no fallback, and a fallbackWidth of -1
        // marks the end of the chain. For example, width 500 picks image_320, then tries 640, 750
        // and 1242 in turn if each is absent, and returns null if none exist.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            type = ImageType.card_1242;
            fallbackWidth = -1;
        } else if (width >= 1242 || width == 0) {
            type = ImageType.image_1242;
            fallbackWidth = -1;
        } else if (width >= 750) {
            type = ImageType.image_750;
            fallbackWidth = 1242;
        } else if (width >= 640) {
            type = ImageType.image_640;
            fallbackWidth = 750;
        } else if (width >= 320) {
            type = ImageType.image_320;
            fallbackWidth = 640;
        } else if (width >= 240) {
            type = ImageType.image_240;
            fallbackWidth = 320;
        } else if (width >= 180) {
            type = ImageType.image_180;
            fallbackWidth = 240;
        } else if (width >= 120) {
            type = ImageType.image_120;
            fallbackWidth = 180;
        } else {
            type = ImageType.image_90;
            fallbackWidth = 120;
        }
        Image image = findImageForType(images, type);
        if (image == null && fallbackWidth != -1){
            image = findImageForWidth(images, fallbackWidth);
        }
        return image;
    }

    public static Image findImageForType(List<Image> images, ImageType type) {
        if (images == null) {
            return null;
        }
        Image foundImage = null;
        for (Image image : images) {
            // The first image with the matching type wins; the result is null if none match.
            if (image.getType() == type) {
                foundImage = image;
                break;
            }
        }
        return foundImage;
    }
}
