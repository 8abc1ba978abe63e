/*
 * Draws up to three square images stacked with offsets, each over a shadowed rectangle, and loads
 * them asynchronously with Picasso. setImages cancels pending loads, resets every slot to the
 * placeholder and starts one load per URL. Each SlotTarget writes its result into the shared
 * bitmaps array at its own index and invalidates the view. onDraw clears the canvas and paints the
 * slots from back to front, so slot 0 ends up on top.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvivex.patephone.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A subclass of {@link androidx.appcompat.widget.AppCompatImageView} which
 * displays a stack of 3 square cover art images,
 * or an empty stack border when no image urls are given.
 */
public class ImageStack extends androidx.appcompat.widget.AppCompatImageView {

    private final Rect destRect;
    private final Rect srcRect;
    /**
     * Picasso holds targets by weak reference, so keeping them in this field keeps pending loads
     * alive; each slot's single target is reused for every request.
     */
    private final Target[] targets = new Target[3];
    private final Bitmap[] bitmaps = new Bitmap[3];
    private final Paint bitmapPaint;
    private final Paint shadowPaint;
    private final Bitmap placeholderBitmap;

    private final int baseOffset;
    private final int stepOffset;

    public ImageStack(Context context) {
        this(context, null);
    }


    public ImageStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ImageStack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setClickable(false);

        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_cover);
        // Software rendering is needed for the shadow layer on shadowPaint to appear under
        // rectangles, which hardware rendering does not draw on older platform versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shadowPaint.setColor(getResources().getColor(R.color.image_stack_shadow, null));
        } else {
            shadowPaint.setColor(getResources().getColor(R.color.image_stack_shadow));
        }
        shadowPaint.setShadowLayer(12, 0, 8, Color.BLACK);

        destRect = new Rect();
        srcRect = new Rect();

        // Offsets are converted to pixels; at density 2 they are 16 and 24.
        baseOffset = (int) (8 * getResources().getDisplayMetrics().density);
        stepOffset = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 3; i++) {
            targets[i] = new SlotTarget(i);
        }
    }

    /**
     * Loads bitmaps into the view object
     *
     * @param urls urls of the images
     */
    public void setImages(String... urls) {
        Picasso picasso = Picasso.get();
        for (int i = 0; i < 3; i++) {
            // Cancelling first keeps a late result from an earlier call from landing in a slot.
            picasso.cancelRequest(targets[i]);
            bitmaps[i] = placeholderBitmap;
        }
        invalidate();
        if (urls.length > 0) {
            // URLs beyond the third are ignored, and slots without a URL keep the placeholder.
            for (int i = 0; i < Math.min(bitmaps.length, urls.length); i++) {
                picasso.load(urls[i])
                        .placeholder(R.drawable.no_cover)
                        .into(targets[i]);
            }
        } else {
            for (int i = 0; i < bitmaps.length; i++) {
                picasso.load(R.drawable.empty_stack_border)
                        .placeholder(R.drawable.empty_stack_border)
                        .into(targets[i]);
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        final int width = canvas.getWidth();
        // Counting down from the last slot draws the deeper layers first. With width 300,
        // baseOffset 16 and stepOffset 24, slot 2 gets offset 64 and a 172 px square pushed down a
        // further 96, while slot 0 gets offset 16 and a 268 px square at the top.
        for (int i = bitmaps.length; i > 0; --i) {
            Bitmap image = bitmaps[i - 1];
            int offset = baseOffset + stepOffset * (i - 1);
            int left = offset;
            int right = width - offset;
            destRect.set(left, left + stepOffset * (i - 1) * 2, right, right + stepOffset * (i - 1) * 2);
            canvas.drawRect(destRect, shadowPaint);

            // A null or recycled bitmap leaves only the shadow rectangle.
            if (image != null && !image.isRecycled()) {
                srcRect.set(0, 0, image.getWidth(), image.getHeight());
                canvas.drawBitmap(image, srcRect, destRect, bitmapPaint);
            }
        }
    }

    private class SlotTarget implements Target {

        private final int slotIndex;

        SlotTarget(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The old bitmap is recycled only when it is a loaded image different from the new
            // one. The shared placeholder is never recycled, because every slot reuses it.
            if (bitmaps[slotIndex] != null
                    && bitmaps[slotIndex] != placeholderBitmap
                    && bitmaps[slotIndex] != bitmap) {
                bitmaps[slotIndex].recycle();
            }
            bitmaps[slotIndex] = bitmap;
            invalidate();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed load keeps whatever bitmap the slot already holds, normally the
            // placeholder.
            invalidate();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
