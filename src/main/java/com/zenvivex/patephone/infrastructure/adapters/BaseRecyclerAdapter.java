package com.zenvivex.patephone.infrastructure.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base class for RecyclerView adapters,
 * provides some basic built-in functionality
 */
public abstract class BaseRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /* Used to listen for items size changes */
    ItemCountListener listener;

    /**
     * Set listener
     *
     * @param listener Listener
     */
    public void setListener(ItemCountListener listener) {
        // Only one listener is kept; setting a new one replaces the old.
        this.listener = listener;
    }

    /**
     * Clear listener
     */
    public void clearListener() {
        // Subclasses check for null before notifying, so clearing is always allowed.
        this.listener = null;
    }
}
