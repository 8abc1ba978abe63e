/*
 * Sets the text view's typeface from a fontStyle attribute, choosing the regular or bold PT Sans
 * face through FontCache. Inflated views read the attribute in readAttributes before the face is
 * applied, and views created in code use the default style 0.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.util.FontCache;

/**
 * {@link androidx.appcompat.widget.AppCompatTextView} subclass
 * which can change the style automatically, based on the fontStyle attr value.
 */
public class CustomFontTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Stays 0 unless the layout sets fontStyle; values 0 and 2 map to the regular face, 1 and 3 to
     * bold.
     */
    private int fontStyle = 0;

    public CustomFontTextView(Context ctx) {
        super(ctx);
        applyTypeface();
    }

    public CustomFontTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        readAttributes(ctx, attrs);
    }

    public CustomFontTextView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        readAttributes(ctx, attrs);
    }

    private void readAttributes(Context ctx, AttributeSet attrs) {
        // Only the attributes actually present are iterated, so fontStyle keeps its default when
        // absent. The TypedArray is recycled afterwards as the framework requires.
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        int attributeCount = ta.getIndexCount();
        for (int i = 0; i < attributeCount; ++i) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.CustomFontTextView_fontStyle:
                    fontStyle = ta.getInt(attr, fontStyle);
                    break;
                default:
                    break;
            }
        }
        ta.recycle();
        applyTypeface();
    }

    private void applyTypeface() {
        switch (fontStyle) {
            case 0:
                setTypeface(FontCache.loadTypeface(getContext(), "PTSans-Regular.ttf"));
                break;
            case 1:
                setTypeface(FontCache.loadTypeface(getContext(), "PTSans-Bold.ttf"));
                break;
            case 2: // 0 + 2
                setTypeface(FontCache.loadTypeface(getContext(), "PTSans-Regular.ttf"));
                break;
            case 3: // 1 + 2
                setTypeface(FontCache.loadTypeface(getContext(), "PTSans-Bold.ttf"));
                break;
            // Values outside 0 to 3 leave whatever typeface the base class set.
            default:
                break;
        }
    }
}
