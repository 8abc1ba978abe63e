package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Font span implementation, adds support for font adjustment mid-sentence.
 * Uses internal cache to avoid loading the same font repeatedly.
 */

public class TypefaceSpan extends MetricAffectingSpan {
    /** A cache for previously loaded typefaces. */
    private static final androidx.collection.LruCache<String, Typeface> typefaceCache =
            new androidx.collection.LruCache<>(12);

    private Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        typeface = typefaceCache.get(typefaceName);

        if (typeface == null) {
            typeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(),
                    typefaceName);

            // Cache the loaded Typeface
            typefaceCache.put(typefaceName, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
