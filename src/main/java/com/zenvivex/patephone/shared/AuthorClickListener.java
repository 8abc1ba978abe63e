package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.model.Author;

public interface AuthorClickListener {
    void onAuthorClick(Author author);
}
