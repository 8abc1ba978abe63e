/*
 * Composite download control that inflates a layout holding a state icon, a progress image and a
 * percentage label, and centers it in this RelativeLayout. setState switches among none, in queue,
 * downloaded and paused. It sets the accessibility description, tints and swaps the icons,
 * forwards the state to the ImageViewProgress, and starts or stops a rotation of the state icon.
 * The color setters rerun setState with the stored state so the new tint applies at once, and
 * setProgress updates the view only while the state is 1.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivex.patephone.R;

/**
 * A composite custom view, showing the current state of an item download
 */

public class LoadingIndicator extends RelativeLayout {
    /**
     * Progress overlay that receives the state, tint, dark color and percentage from this view.
     */
    private ImageViewProgress queueImage;
    private ImageView stateImage;
    private TextView stateLabel;
    private RotateAnimation spinAnimation;
    /**
     * Applied to every icon and to the label on each setState call.
     */
    private int tintColor = Color.WHITE;
    /**
     * Defaults to 0, meaning no download.
     */
    private int state;

    public LoadingIndicator(Context context) {
        super(context);
        initViews();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with this view as parent only to obtain RelativeLayout params; the view is then
        // added manually with a centering rule.
        View layout = inflater.inflate(R.layout.layout_loading_indicator, this, false);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(layout, layoutParams);

        stateLabel = layout.findViewById(R.id.state_label);
        queueImage = layout.findViewById(R.id.queue_image);
        stateImage = layout.findViewById(R.id.state_image);

        // The default description matches state 0 until setState is called.
        setContentDescription(getContext().getString(R.string.action_download));
    }

    public void setTintColor(int color) {
        tintColor = color;
        // Rerunning setState applies the new tint to freshly fetched icons, which otherwise keep
        // the color from the last call.
        queueImage.setTintColor(tintColor);
        setState(state);
    }

    public void setDarkColor(int color) {
        queueImage.setDarkColor(color);
        setState(state);
    }

    public void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 1: // in queue
                setContentDescription(getContext().getString(R.string.book_downloading));
                break;
            case 2: // downloaded
                setContentDescription(getContext().getString(R.string.book_downloaded));
                break;
            case 3: // paused
                setContentDescription(getContext().getString(R.string.resume_download));
                break;
            // States outside 1 to 3 get the download description. In the second switch they match
            // no case, so the icons and the spin are left as they were.
            default:
                setContentDescription(getContext().getString(R.string.action_download));
        }
        stateLabel.setTextColor(tintColor);
        switch (this.state) {
            case 0: // none
                stopSpin();
                stateImage.setRotation(0);
                stateLabel.setVisibility(View.GONE);
                Drawable icon_state_none;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon_state_none = getResources().getDrawable(R.drawable.ic_download_activated, null);
                } else {
                    icon_state_none = getResources().getDrawable(R.drawable.ic_download_activated);
                }
                // mutate gives this drawable its own state, so the color filter does not tint
                // other users of the same resource.
                icon_state_none.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                stateImage.setImageDrawable(icon_state_none);

                queueImage.setImageDrawable(null);
                queueImage.setState(0);
                break;
            case 1: // in queue
                stateLabel.setVisibility(View.VISIBLE);
                Drawable icon_state_inqueue;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon_state_inqueue = getResources().getDrawable(R.drawable.ic_circle_progress, null);
                } else {
                    icon_state_inqueue = getResources().getDrawable(R.drawable.ic_circle_progress);
                }
                icon_state_inqueue.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                stateImage.setImageDrawable(icon_state_inqueue);

                queueImage.setImageDrawable(null);
                // State 1 makes the overlay draw its progress slice while the icon spins.
                queueImage.setState(state);
                // startSpin does nothing if a spin is already running, so repeated setState(1)
                // calls do not restart the rotation.
                startSpin();
                break;
            case 2: // downloaded
                stopSpin();
                stateLabel.setVisibility(View.GONE);
                Drawable icon_state_downloaded;

                // The overlay gets state 2 and no image, so it draws no slice.
                queueImage.setImageDrawable(null);
                queueImage.setState(state);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon_state_downloaded = getResources().getDrawable(R.drawable.my_indicator_local, null);
                } else {
                    icon_state_downloaded = getResources().getDrawable(R.drawable.my_indicator_local);
                }
                icon_state_downloaded.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                stateImage.setImageDrawable(icon_state_downloaded);
                break;
            case 3: // paused
                stopSpin();
                stateLabel.setVisibility(View.GONE);
                Drawable icon_state_paused;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon_state_paused = getResources().getDrawable(R.drawable.ic_circle_pause, null);
                } else {
                    icon_state_paused = getResources().getDrawable(R.drawable.ic_circle_pause);
                }
                icon_state_paused.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                stateImage.setImageDrawable(icon_state_paused);

                Drawable icon_queue_paused;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon_queue_paused = getResources().getDrawable(R.drawable.ic_pause_small, null);
                } else {
                    icon_queue_paused = getResources().getDrawable(R.drawable.ic_pause_small);
                }
                icon_queue_paused.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                // When paused, the overlay shows a small pause icon and, because its state is 3,
                // no progress slice.
                queueImage.setImageDrawable(icon_queue_paused);
                queueImage.setState(state);
                break;
        }

        invalidate();
    }

    private void startSpin() {
        if (spinAnimation == null) {
            // Rotates around its own center, one turn per 1750 ms, repeating until cancelled;
            // fillAfter keeps the last frame.
            spinAnimation = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setFillAfter(true);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            spinAnimation.setDuration(1750);
            stateImage.setAnimation(spinAnimation);
            spinAnimation.start();
        }
    }

    private void stopSpin() {
        if (spinAnimation != null) {
            spinAnimation.cancel();
        }
        // Clearing the field lets the next startSpin build a new animation.
        spinAnimation = null;
    }

    public void setProgress(int progress) {
        // Progress reported outside state 1 is dropped, so the label and slice reflect only
        // updates made while the item is queued.
        if (state == 1) {
            stateLabel.setText(getResources().getString(R.string.progress_format, progress));
            queueImage.setProgress(progress);
        }
    }
}
