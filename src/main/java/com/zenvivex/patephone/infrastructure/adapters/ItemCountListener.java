package com.zenvivex.patephone.infrastructure.adapters;

/**
 * Used to report data set changes
 */
public interface ItemCountListener {
    /**
     * Receives the new item count after the data set is replaced.
     */
    void onItemCountChanged(int count);
    void onDataChanged();
}
