package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.infrastructure.model.Genre;

public interface ItemClickListener {
    void onItemClick(Genre genre);
}
