/*
 * Multiple-choice list of tags, mirroring CitiesFragment but downloading with its own AsyncTask
 * that calls API.getTags directly. Each tap rewrites the whole tag set from the checked rows and
 * drops the cached events. Checks come straight from the stored preference. The id-keyed map is
 * cached in MyActivity under SECTION_TAGS.
 */
package keller.com.takemeout.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import keller.com.takemeout.MyActivity;
import keller.com.takemeout.PreferencesManager;
import keller.com.takemeout.R;
import keller.com.takemeout.model.Tag;

/**
 * Lists the tags, the ones the event lists ask for checked; taps check and uncheck them.
 */
public class TagsFragment extends DownloadFragment {

    private HashMap<String, Tag> mTags;
    private ArrayList<Tag> mSortedTags;
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has already toggled the tapped row, so the checked rows give the
                // complete new set. Example: with Music checked, tapping Sports yields [music,
                // sports].
                ArrayList<String> chosen = new ArrayList<>();
                for (int i = 0; i < mSortedTags.size(); i++) {
                    if (mListView.isItemChecked(i)) {
                        chosen.add(mSortedTags.get(i).getId());
                    }
                }
                // Unchecking the last tag writes an empty set, which reads back as an empty list
                // rather than null.
                PreferencesManager.writeTagsPreference(getActivity(), chosen);
                ((MyActivity) getActivity()).clearCachedEvents();
            }
        });
        checkChosenTags();
        return v;
    }

    private void checkChosenTags() {
        // Null means tags were never chosen; the loop condition then leaves every row as it is.
        ArrayList<String> chosen = PreferencesManager.readTagsPreference(getActivity());
        for (int i = 0; chosen != null && mSortedTags != null && i < mSortedTags.size(); i++) {
            // Each row is checked or unchecked, so stale checks are cleared; ids are compared with
            // equals.
            mListView.setItemChecked(i, chosen.contains(mSortedTags.get(i).getId()));
        }
    }

    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public HashMap getCachedElements() {
        return ((MyActivity) getActivity()).getCachedElements(MyActivity.SECTION_TAGS);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_tags);
    }

    @Override
    public int getTitle() {
        return R.string.choose_tags;
    }

    @Override
    public void createAdapter(HashMap elements) {
        mTags = elements;
        mSortedTags = new ArrayList<>(mTags.values());
        Collections.sort(mSortedTags, new Comparator<Tag>() {
            @Override
            public int compare(Tag a, Tag b) {
                return a.getName().compareTo(b.getName());
            }
        });
        ArrayList<String> names = new ArrayList<>();
        for (Tag tag : mSortedTags) {
            names.add(tag.getName());
        }
        // The multiple-choice row layout supplies the check box that the CHOICE_MODE_MULTIPLE
        // state controls.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names);
    }

    @Override
    public void saveCache() {
        // Nothing is cached before the tags have been obtained.
        if (mTags != null) {
            ((MyActivity) getActivity()).setCachedElements(MyActivity.SECTION_TAGS, mTags);
        }
    }

    @Override
    public void startDownloadTask() {
        mDownloadTask = new DownloadTagsTask().execute();
    }

    /**
     * Downloads the tags; a failed download shows the no-network error.
     */
    private class DownloadTagsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when the download throws; onPostExecute treats null as failure.
         */
        private HashMap<String, Tag> mDownloaded;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread; any exception, network or parsing, is printed and ends
                // as a null result.
                mDownloaded = ((MyActivity) getActivity()).getAPI().getTags(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Called on the main thread, so the views can be touched here.
            if (mDownloaded == null) {
                showNoNetError();
                return;
            }
            mSpinner.setVisibility(View.GONE);
            createAdapter(mDownloaded);
            mListView.setAdapter(mAdapter);
            // setAdapter cleared the check states, so the stored tags are checked again.
            checkChosenTags();
        }
    }
}
