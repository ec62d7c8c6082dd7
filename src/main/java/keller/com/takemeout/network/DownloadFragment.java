/*
 * Supplies a shared list screen for subclasses: it inflates the list layout, sets the toolbar and
 * optional title, then shows cached data at once, starts a download, or shows an error when
 * offline. Subclasses own the adapter, cache and download task through the abstract hooks;
 * onCreateView calls getCachedElements, createAdapter and getAdapter in that order, and onPause
 * saves the cache and cancels any running task.
 */
package keller.com.takemeout.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import keller.com.takemeout.R;
import keller.com.takemeout.utils.FragmentUtils;

public abstract class DownloadFragment extends Fragment {
    public TextView mErrorTextView;
    public ListView mListView;
    public ProgressBar mSpinner;
    /**
     * onPause cancels this task when it is non-null.
     */
    public AsyncTask<Void, Void, Void> mDownloadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        FragmentUtils.setToolBar((Toolbar) v.findViewById(R.id.activity_main_toolbar),
                                                   (AppCompatActivity) getActivity(),
                                                   getActionBarTitle());
        TextView title = (TextView) v.findViewById(R.id.textview_title);
        // getTitle returning -1 means no title, and the title view is then hidden.
        if (getTitle() == -1) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(getTitle());
        }

        mErrorTextView = (TextView) v.findViewById(R.id.textview_error);
        mListView = (ListView) v.findViewById(R.id.listview);
        mSpinner = (ProgressBar) v.findViewById(R.id.spinner);

        // A cached map lets createAdapter fill the adapter before getAdapter is read, so cached
        // data skips the download.
        HashMap cachedElements = getCachedElements();
        if (cachedElements != null) {
            createAdapter(cachedElements);
        }

        ArrayAdapter adapter = getAdapter();

        // Only a non-null, non-empty adapter is shown directly; otherwise the data is fetched when
        // an active, connected network exists.
        if (adapter != null && adapter.getCount() != 0) {
            mSpinner.setVisibility(View.GONE);
            mErrorTextView.setVisibility(View.GONE);
            mListView.setAdapter(adapter);
        } else {
            ConnectivityManager connMgr = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                startDownloadTask();
            } else {
                showNoNetError();
            }
        }
        return v;
    }

    /**
     * Shows the no-network error in place of the list.
     */
    public void showNoNetError() {
        mSpinner.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(R.string.error_no_net);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveCache();
        if (mDownloadTask != null) {
            // cancel(true) may interrupt the task's background thread; saveCache runs on every
            // pause, whether or not a download was running.
            mDownloadTask.cancel(true);
        }
    }

    public abstract ArrayAdapter getAdapter();

    public abstract HashMap getCachedElements();

    public abstract String getActionBarTitle();

    /**
     * Returns a string resource id, or -1 for no title.
     */
    public abstract int getTitle();

    public abstract void createAdapter(HashMap elements);

    public abstract void saveCache();

    /**
     * Called only when a connected network is found and no non-empty adapter exists.
     */
    public abstract void startDownloadTask();
}
