/*
 * Base class for search result tabs, which take their results as one Serializable value.
 */
package com.zenvivex.patephone.ui.search;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public abstract class AbstractResultsFragment extends Fragment {
    public abstract void setResults(Serializable items);
}
