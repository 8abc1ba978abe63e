/*
 * Caches Typefaces loaded from assets by file name, so each font file is read once per process.
 * The lock on the map serializes loading across threads.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static Typeface loadTypeface(Context context, String fontFileName) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(fontFileName)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                            fontFileName);
                    typefaces.put(fontFileName, typeface);
                } catch (Exception e) {
                    // A failed load returns null without caching anything, so a later call tries
                    // the asset again.
                    return null;
                }
            }
            return typefaces.get(fontFileName);
        }
    }
}
