/*
 * Extends the plain book row. After the base binding, it scales a bar to the stored listening
 * position for the book against the book's duration. It shows the downloaded icon only for
 * download state 2.
 */
package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;

/**
 * Book row that also shows how far the book has been listened to and whether it is downloaded.
 */
public class ProgressViewHolder extends BookViewHolder {
    private final ProgressBar playProgress;
    private final ImageView downloadedImage;

    public ProgressViewHolder(View itemView) {
        super(itemView);
        playProgress = itemView.findViewById(R.id.play_progress);
        downloadedImage = itemView.findViewById(R.id.downloaded_image);
    }

    @Override
    public void bind(Book data) {
        super.bind(data);
        // book is the field BookViewHolder's bind has just set from data.
        if (book == null) {
            return;
        }

        // Listened seconds against the book's duration in seconds.
        int listened = ProgressStore.getInstance().getPlayProgress(book.getBookId());
        int duration = book.getDuration();
        // The bar is hidden unless both values are positive, so an unstarted book or one without a
        // known duration shows no bar and setMax never gets zero.
        if (listened > 0 && duration > 0) {
            playProgress.setMax(duration);
            // The clamp keeps an overshooting position full: for example, listened 4000 with
            // duration 3600 draws 3600 of 3600.
            playProgress.setProgress(Math.min(listened, duration));
            playProgress.setVisibility(View.VISIBLE);
        } else {
            playProgress.setVisibility(View.GONE);
        }

        boolean downloaded = book.getDownloadState(downloadedImage.getContext()) == 2;
        downloadedImage.setVisibility(downloaded ? View.VISIBLE : View.GONE);
    }
}
