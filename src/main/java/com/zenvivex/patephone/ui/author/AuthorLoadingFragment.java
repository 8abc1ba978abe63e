/*
 * Shows a progress screen while AuthorLoader fetches an author by id. It then fills its container
 * with either the author's book list or a tabbed view, depending on whether the author has a
 * description. A failed load shows a toast and pops the back stack. It also supplies the
 * action-bar title, which is the author's name in PTSans or the inherited title, and sets the
 * activity toolbar's elevation: flat while tabs are shown, raised otherwise. onLoadFinished
 * updates dataLoaded, headerElevated and authorName, and onCreateView, onResume and getTitle read
 * them back later.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loader.AuthorLoader;
import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import junit.framework.Assert;

/**
 * Loading page fragment.
 */
public class AuthorLoadingFragment extends SearchMenuFragment implements
        LoaderManager.LoaderCallbacks<Bundle>,
        ActionBarTitleProvider {

    /**
     * Read from the arguments in onCreate; onCreateLoader hands it to AuthorLoader.
     */
    private int authorId;
    /**
     * Starts as the optional name from the arguments and is replaced by the loaded full name;
     * getTitle shows it whenever it is non-empty.
     */
    private String authorName;
    /**
     * Set once a load succeeds, so a view created later hides the progress bar straight away.
     */
    private boolean dataLoaded = false;

    /**
     * Kept so onResume can apply the same toolbar elevation each time the fragment resumes; it is
     * true unless the tabbed view was chosen.
     */
    private boolean headerElevated = true;

    public AuthorLoadingFragment() {
    }

    /**
     * Initializes a new instance of {@code AuthorLoadingFragment} class.
     *
     * @param authorId author identifier
     * @param authorName author name
     */
    public static AuthorLoadingFragment newInstance(int authorId, String authorName) {
        Bundle params = new Bundle();
        params.putInt("authorId", authorId);

        // When the name is null the key is left out; getString then returns null and getTitle
        // falls back to the inherited title.
        if (authorName != null) {
            params.putString("authorName", authorName);
        }

        AuthorLoadingFragment fragment = new AuthorLoadingFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        // When the data is already loaded, the progress bar is hidden as the view is inflated.
        if (dataLoaded) {
            view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Assert fails before getInt is reached on a null bundle; a missing "authorId" key would
        // read as 0.
        Assert.assertNotNull("Arguments cannot be null", bundle);
        authorId = bundle.getInt("authorId");
        authorName = bundle.getString("authorName");

        // Loader id 5 must match the one destroyed in onDestroy; passing this fragment as the callback
        // means a finished load arrives in onLoadFinished.
        getLoaderManager().initLoader(5, null, this);
    }

    @Override
    public void onDestroy() {
        // Loader 5 is destroyed before super.onDestroy(), so no late result reaches onLoadFinished
        // after this point.
        getLoaderManager().destroyLoader(5);
        super.onDestroy();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return new AuthorLoader(getContext(), authorId);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // The loader reports failure with a nonzero int under "error_message"; the default 0 means
        // success. popBackStack throws IllegalStateException once state is saved, and swallowing
        // it leaves the toast as the only feedback.
        if (data.getInt("error_message", 0) != 0) {
            Toast.makeText(getContext(), R.string.failed_load_author_data, Toast.LENGTH_SHORT).show();
            try {
                getFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                // ignore IllegalStateException
            }
            return;
        }

        final Author author = (Author) data.getSerializable("data");

        // A result without an author is handled the same way as an error.
        if (author == null) {
            Toast.makeText(getContext(), R.string.failed_load_author_data, Toast.LENGTH_SHORT).show();
            try {
                getFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                // ignore IllegalStateException
            }
            return;
        }
        dataLoaded = true;
        authorName = author.getFullName();

        String description = author.getDescription();
        // The HTML is converted to trimmed plain text only to test whether it is empty. For
        // example, "<p> </p>" becomes "" and sends the user to the plain book list.
        if (description != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //noinspection deprecation
                description = Html.fromHtml(description).toString().trim();
            } else {
                description = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString().trim();
            }
        }

        // The child fragment goes into R.id.root_container of this fragment's view, so it is
        // placed only while that view exists.
        View view = getView();
        if (view != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // An empty description shows only the book list under a raised toolbar; otherwise the
            // tabs fragment is shown and the toolbar elevation drops to 0.
            if (TextUtils.isEmpty(description)) {
                headerElevated = true;
                ViewCompat.setElevation(toolbar, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
                getChildFragmentManager().beginTransaction().replace(
                        R.id.root_container,
                        AuthorBooksFragment.newInstance(author)
                ).commit();
            } else {
                headerElevated = false;
                ViewCompat.setElevation(toolbar, 0f);
                getChildFragmentManager().beginTransaction().replace(
                        R.id.root_container,
                        AuthorTabsFragment.newInstance(author)
                ).commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar belongs to the activity, so its elevation is applied again from
        // headerElevated on every resume.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (headerElevated) {
            ViewCompat.setElevation(toolbar, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
        } else {
            ViewCompat.setElevation(toolbar, 0f);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
        // no op
    }

    @Override
    public SpannableString getTitle() {
        SpannableString spannableString;
        // TextUtils.isEmpty covers both null and "", so either case falls back to the inherited
        // title.
        if (TextUtils.isEmpty(authorName)) {
            spannableString = new SpannableString(super.getTitle());
        } else {
            spannableString = new SpannableString(authorName);
        }
        // The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over
        // text inserted at either end.
        spannableString.setSpan(new TypefaceSpan(getContext(),
                        "PTSans-Regular.ttf"),
                0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return spannableString;
    }
}
