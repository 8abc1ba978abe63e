package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;

/**
 * A {@link RecyclerView} with a progress spinner and a message panel (icon, text and an optional
 * hint line) laid over it. It starts in the loading state, with the spinner showing.
 */
public class StatefulRecycleLayout extends FrameLayout {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View messageLayout;
    private ImageView messageImage;
    private TextView messageLabel;
    private TextView hintLabel;

    public StatefulRecycleLayout(Context context) {
        super(context);
        initViews();
    }

    public StatefulRecycleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StatefulRecycleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Runs from every constructor, so all view fields are set before any public method can be
     * called. Inflating with attachToRoot true puts the layout's views under this FrameLayout, so
     * findViewById finds them here.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_stateful_recycle, this, true);
        recyclerView = findViewById(R.id.state_recycler_view);
        progressBar = findViewById(R.id.state_progress);
        messageLayout = findViewById(R.id.state_message_layout);
        messageImage = findViewById(R.id.state_message_image);
        messageLabel = findViewById(R.id.state_message_label);
        hintLabel = findViewById(R.id.state_hint_label);
        // Every new instance starts in the loading state: spinner shown, message panel hidden.
        reset();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Scrolling is asked of the list, so a SwipeRefreshLayout around this view only pulls to
     * refresh when the list is at its top.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return recyclerView.canScrollVertically(direction);
    }

    /**
     * Back to the loading state: the spinner shows, the message panel is hidden.
     */
    public void reset() {
        progressBar.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
    }

    public void showContent() {
        progressBar.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike showContent, this leaves the message panel as it is.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * @param textRes string shown as the message
     * @param iconRes drawable shown above it, 0 for none
     * @param hintRes string shown under the message, 0 for none
     */
    public void showEmpty(int textRes, int iconRes, int hintRes) {
        // Context.getText keeps any styling spans of the string resource, which a plain String
        // would drop.
        showMessage(getContext().getText(textRes), iconRes, hintRes);
    }

    public void showEmpty(CharSequence text, int iconRes, int hintRes) {
        showMessage(text, iconRes, hintRes);
    }

    public void hideEmpty() {
        messageLayout.setVisibility(View.GONE);
    }

    public void showError(int textRes, int iconRes, int hintRes) {
        showMessage(getContext().getText(textRes), iconRes, hintRes);
    }

    public void showEmptyMessage(int textRes, int iconRes, int hintRes) {
        showMessage(getContext().getText(textRes), iconRes, hintRes);
    }

    public void showPlaceholder(int textRes, int iconRes, int hintRes) {
        showMessage(getContext().getText(textRes), iconRes, hintRes);
    }

    public void hidePlaceholder() {
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Any message hides the spinner. A 0 icon or hint clears that view as well as hiding it, so
     * the icon or hint of an earlier message never shows under a new one.
     */
    private void showMessage(CharSequence text, int iconRes, int hintRes) {
        progressBar.setVisibility(View.GONE);

        messageLabel.setText(text);
        if (iconRes != 0) {
            messageImage.setImageResource(iconRes);
            messageImage.setVisibility(View.VISIBLE);
        } else {
            messageImage.setImageDrawable(null);
            messageImage.setVisibility(View.GONE);
        }
        if (hintRes != 0) {
            // The int overload of setText reads the string resource with this id.
            hintLabel.setText(hintRes);
            hintLabel.setVisibility(View.VISIBLE);
        } else {
            hintLabel.setText(null);
            hintLabel.setVisibility(View.GONE);
        }
        messageLayout.setVisibility(View.VISIBLE);
    }
}
