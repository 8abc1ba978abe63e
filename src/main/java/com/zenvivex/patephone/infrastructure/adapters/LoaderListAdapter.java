/*
 * Declares the contract for genre list adapters fed by a loader: subclasses expose and replace the
 * genre list, and receive the loader's Bundle result or its reset.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.widget.BaseAdapter;

import androidx.loader.content.Loader;

import com.zenvivex.patephone.infrastructure.model.Genre;

import java.util.List;

/**
 * Base class for loader-backed ListAdapters
 */
public abstract class LoaderListAdapter extends BaseAdapter {
    public abstract List<Genre> getItems();
    public abstract void setItems(List<Genre> items);
    public abstract void onLoadFinished(Loader loader, Bundle bundle);
    public abstract void onLoaderReset(Loader loader);
}
