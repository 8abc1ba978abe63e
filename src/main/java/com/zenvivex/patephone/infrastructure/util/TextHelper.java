/*
 * Formats text in TextViews: extra line spacing for text that wraps, link spans in app colours
 * that route clicks through DeepLinks, and a touch handler that highlights a link while it is
 * pressed. setTextWithSpacing waits for layout, estimates the line count from the text's pixel
 * width, and applies the line_spacing dimension only when the text needs more than one line.
 * replaceUrlSpan swaps a URLSpan for a LinkSpan over the same range. LinkMovement toggles that
 * span's highlight between press and release, so updateDrawState picks the pressed colour.
 * trimChars strips chosen characters from both ends of a string.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zenvivex.patephone.R;

/**
 * Text manipulation helper class, used to apply web page-like spacing between lines.
 */

public class TextHelper {

    public static void setTextWithSpacing(final TextView textView, final String text) {
        textView.setText(text);

        // The view width is needed to count lines, so measuring waits for layout
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop the spacing is set at once without measuring, so even single-line text
            // gets it.
            textView.setLineSpacing(
                    textView.getResources().getDimensionPixelSize(
                            R.dimen.line_spacing), 1f);
        } else {
            // The listener goes once the spacing is applied, so calls on the same view do not pile up.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes with zero width keep the listener registered, and
                    // applyLineSpacing returns without change, so the spacing lands on the first
                    // pass that has a width.
                    if (textView.getWidth() != 0) {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    applyLineSpacing(textView, text);
                }
            });
        }
    }

    private static void applyLineSpacing(TextView textView, String text) {
        if (textView.getWidth() == 0) {
            return;
        }

        final int lines = measureLineCount(textView.getTextSize(), text, textView.getWidth());

        // Single-line text keeps its default spacing, so the extra gap appears only between
        // wrapped lines.
        if (lines > 1) {
            textView.setLineSpacing(textView.getResources().getDimensionPixelSize(
                    R.dimen.line_spacing), 1);
        }
    }

    // Estimates how many lines the text takes at the given width
    private static int measureLineCount(float textSize, String text, int textViewWidth) {
        Rect bounds = new Rect();
        // A fresh Paint with only the size set is used, so the view's own typeface plays no part
        // in the measurement.
        Paint myTextPaint = new Paint();

        myTextPaint.setTextSize(textSize);
        myTextPaint.getTextBounds(text, 0, text.length(), bounds);

        final int bWidth = (int) Math.ceil(bounds.width());
        // The text's total width is divided by the view width and rounded up, with no allowance
        // for word wrapping. For 250 pixels in a 100-pixel view, lines is 2, and 2 times 100 is
        // below 250, so the result is 3; exactly 200 pixels gives 2.
        final int lines = bWidth / textViewWidth;

        if (lines * textViewWidth < bWidth) {
            return lines + 1;
        } else {
            return lines;
        }
    }

    /**
     * The new span takes the old span's start, end and flags, and the URLSpan is removed so that
     * only the LinkSpan reacts to clicks.
     */
    public static void replaceUrlSpan(SpannableStringBuilder spannableSB, URLSpan urlSpan, Context context) {
        final int start = spannableSB.getSpanStart(urlSpan);
        final int end = spannableSB.getSpanEnd(urlSpan);
        final int flags = spannableSB.getSpanFlags(urlSpan);

        int normalColor;
        int pressedColor;
        Resources resources = context.getResources();

        // From Android M the theme-aware getColor overload is used; earlier versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            normalColor = resources.getColor(R.color.text_2_alt, null);
            pressedColor = resources.getColor(R.color.theme_accent, null);
        } else {
            normalColor = resources.getColor(R.color.text_2_alt);
            pressedColor = resources.getColor(R.color.theme_accent);
        }

        LinkSpan linkSpan = new LinkSpan(urlSpan.getURL(), normalColor, pressedColor);
        spannableSB.setSpan(linkSpan, start, end, flags);
        spannableSB.removeSpan(urlSpan);
    }

    /**
     * This clickable link passes its URL to DeepLinks on click and draws without an underline, in
     * the pressed colour while highlighted.
     */
    private static final class LinkSpan extends ClickableSpan {

        private final int normalColor;
        private final int pressedColor;
        private final String url;
        private boolean highlighted;

        LinkSpan(String url, int normalColor, int pressedColor) {
            this.url = url;
            this.normalColor = normalColor;
            this.pressedColor = pressedColor;
        }

        void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        @Override
        public void onClick(View widget) {
            // A click acts only when an AppCompatActivity can be found for the view; otherwise
            // nothing happens.
            androidx.appcompat.app.AppCompatActivity activity = AppUtils.findActivity(widget);

            if (activity != null) {
                DeepLinks.handleDeepLink(url, activity);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setColor(highlighted ? pressedColor : normalColor);
            paint.setUnderlineText(false);
        }
    }

    // Highlights the pressed link span and opens it on release
    public static class LinkMovement extends LinkMovementMethod {

        /**
         * A single movement method is shared by every view that calls getInstance, and pressedSpan
         * is shared along with it.
         */
        private static LinkMovementMethod instance;

        private LinkSpan pressedSpan;

        public static MovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkMovement();
            }

            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // On press, the link under the finger is highlighted and its text range selected.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedSpan = findSpanAt(widget, buffer, event);
                if (pressedSpan != null) {
                    pressedSpan.setHighlighted(true);
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan),
                            buffer.getSpanEnd(pressedSpan));
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                LinkSpan span = findSpanAt(widget, buffer, event);

                // Moving off the pressed link, or onto another one, cancels the press, so a later
                // release does not click anything.
                if (pressedSpan != null && span != pressedSpan) {
                    pressedSpan.setHighlighted(false);
                    pressedSpan = null;
                    Selection.removeSelection(buffer);
                }
            } else {
                // On release or cancel, the framework handler runs only while a press is still
                // active; on release it clicks the span under the finger.
                if (pressedSpan != null) {
                    pressedSpan.setHighlighted(false);
                    super.onTouchEvent(widget, buffer, event);
                }
                pressedSpan = null;
                Selection.removeSelection(buffer);
            }

            // Every touch is reported as handled, including touches outside any link.
            return true;
        }

        /**
         * The touch point is turned into a text offset by removing padding and adding scroll. The
         * first LinkSpan covering that offset is returned, or null when none does.
         */
        private LinkSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            LinkSpan[] linkSpans = buffer.getSpans(off, off, LinkSpan.class);

            return linkSpans.length > 0 ? linkSpans[0] : null;
        }

    }

    /**
     * Null or empty input is returned unchanged. A null characters argument trims whitespace and
     * an empty one trims nothing; for example, trimChars of /book/42/ with / gives book/42.
     */
    public static String trimChars(String string, String characters) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        return trimTrailing(trimLeading(string, characters), characters);
    }

    private static String trimLeading(String str, String characters) {
        if (str == null) {
            return str;
        }

        int start = 0;
        int strLen = str.length();

        if (strLen == 0) {
            return str;
        }

        if (characters == null) {
            for (; start != strLen; ++start) {
                if (!Character.isWhitespace(str.charAt(start))) {
                    break;
                }
            }
        } else if (characters.isEmpty()) {
            return str;
        } else {
            // Start advances past leading characters found in characters; if every character
            // matches, start reaches the end and the result is empty.
            for (; start != strLen; ++start) {
                if (characters.indexOf(str.charAt(start)) == -1) {
                    break;
                }
            }
        }

        return str.substring(start);
    }

    private static String trimTrailing(String str, String characters) {
        if (str == null) {
            return str;
        }

        int end = str.length();

        if (end == 0) {
            return str;
        }

        if (characters == null) {
            for (; end != 0; --end) {
                if (!Character.isWhitespace(str.charAt(end - 1))) {
                    break;
                }
            }
        } else if (characters.isEmpty()) {
            return str;
        } else {
            // End moves back over trailing characters found in characters, checking the character
            // just before it each time.
            for (; end != 0; --end) {
                if (characters.indexOf(str.charAt(end - 1)) == -1) {
                    break;
                }
            }
        }

        return str.substring(0, end);
    }
}
