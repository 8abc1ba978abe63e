package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.model.Book;

/**
 * A book row's tap ("started") and long press ("cancelled").
 */
public interface DownloadActionListener {
    void onDownloadStarted(Book book);

    void onDownloadCancelled(Book book);
}
