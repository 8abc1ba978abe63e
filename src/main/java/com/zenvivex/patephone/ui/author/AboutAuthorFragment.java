/*
 * Shows an author's HTML description in one text label whose links respond to taps. The Author
 * comes back out of the arguments bundle. onViewCreated finds the label and turns on link
 * handling. onActivityCreated runs after it, reads the author and renders the text through
 * showDescription. The label therefore has to be found before showDescription is called.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Author;

import junit.framework.Assert;

public class AboutAuthorFragment extends Fragment {
    /**
     * Set in onViewCreated and used by showDescription; onActivityCreated runs after
     * onViewCreated, so the field is set by the time it is read.
     */
    private TextView mDescriptionLabel;

    /**
     * The author travels in the arguments under "data"; onActivityCreated reads it back and asserts it is present,
     * so this factory is the only supported way to create the fragment.
     */
    public static AboutAuthorFragment newInstance(Author author) {
        Bundle params = new Bundle();
        params.putSerializable("data", author);
        AboutAuthorFragment fragment = new AboutAuthorFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_author, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDescriptionLabel = view.findViewById(R.id.author_description_label);
        // LinkMovementMethod makes URL spans from the parsed HTML respond to taps; without it
        // links are drawn but clicking them does nothing.
        mDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // junit.framework.Assert throws AssertionFailedError on null, so the fragment stops here
        // rather than failing later on a null bundle.
        Assert.assertNotNull("Arguments can't be null. Please run newInstance(Author author)", arguments);
        Author author = (Author) arguments.getSerializable("data");
        Assert.assertNotNull("Author cannot be null", author);
        showDescription(author);
    }

    private void showDescription(Author author) {
        // A null description clears the label instead of reaching Html.fromHtml.
        if (author.getDescription() == null) {
            mDescriptionLabel.setText(null);
        } else {
            // API 24 added the flags overload; FROM_HTML_MODE_LEGACY keeps the same parsing as the
            // one-argument form used on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mDescriptionLabel.setText(Html.fromHtml(author.getDescription(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                mDescriptionLabel.setText(Html.fromHtml(author.getDescription()));
            }
        }
    }
}
