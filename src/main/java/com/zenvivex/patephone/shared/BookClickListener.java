package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.model.Book;

/**
 * A book row's tap and long press.
 */
public interface BookClickListener {
    void onBookClick(Book book);

    void onBookLongClick(Book book);
}
