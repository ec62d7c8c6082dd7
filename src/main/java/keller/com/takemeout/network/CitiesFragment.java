/*
 * Single-choice list of cities, built on the hooks DownloadFragment calls. The elements come from
 * MyActivity's cache under SECTION_CITIES or from an APITask download. createAdapter turns the
 * id-keyed map into a name-sorted list, and saveCache puts the map back into the activity. A tap
 * stores the city id and drops the cached events, so the events pager is rebuilt with the new
 * city. The checked row is worked out from Filter.
 */
package keller.com.takemeout.network;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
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
import keller.com.takemeout.model.City;
import keller.com.takemeout.network.tasks.APITask;
import keller.com.takemeout.network.tasks.TaskListener;

import org.json.JSONException;

/**
 * Lists the cities, the one whose events are shown checked; a tap chooses another.
 */
public class CitiesFragment extends DownloadFragment implements TaskListener {

    /**
     * mCities is keyed by id. mSortedCities defines the rows: row i shows mSortedCities.get(i),
     * the adapter's names are in the same order, and click positions are therefore indexes into
     * it.
     */
    private HashMap<String, City> mCities;
    private ArrayList<City> mSortedCities;
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreferencesManager.writeCityPreference(getActivity(), mSortedCities.get(position).getId());
                ((MyActivity) getActivity()).clearCachedEvents();
            }
        });
        // Covers the case where the adapter was already built from the cache. If the list has not
        // been built yet, mSortedCities is null and the loop does nothing.
        checkChosenCity();
        return v;
    }

    /**
     * Checks the city the event lists ask for, which is Filter's default when none was chosen.
     */
    private void checkChosenCity() {
        try {
            // The city is read from the date-independent Filter instance; a missing field throws
            // JSONException, which is printed, and the rows stay as they are.
            String chosen = new Filter(getActivity()).getInstance(Filter.VALUE_DATE_ALL).getString(Filter.field_city);
            for (int i = 0; mSortedCities != null && i < mSortedCities.size(); i++) {
                // Every row is set, so any earlier check is cleared. If no id matches, no row is
                // checked.
                mListView.setItemChecked(i, mSortedCities.get(i).getId().equals(chosen));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public HashMap getCachedElements() {
        return ((MyActivity) getActivity()).getCachedElements(MyActivity.SECTION_CITIES);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_cities);
    }

    @Override
    public int getTitle() {
        return R.string.choose_city;
    }

    @Override
    public void createAdapter(HashMap elements) {
        mCities = elements;
        mSortedCities = new ArrayList<>(mCities.values());
        Collections.sort(mSortedCities, new Comparator<City>() {
            @Override
            public int compare(City a, City b) {
                // String.compareTo compares UTF-16 code units and is case sensitive, so "Berlin",
                // "Hamburg", "Münster" stay in that order, while a lower-case "berlin" would sort
                // after "Zürich".
                return a.getName().compareTo(b.getName());
            }
        });
        ArrayList<String> names = new ArrayList<>();
        for (City city : mSortedCities) {
            names.add(city.getName());
        }
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names);
    }

    @Override
    public void saveCache() {
        // Nothing is cached until a download or the cache has produced the map.
        if (mCities != null) {
            ((MyActivity) getActivity()).setCachedElements(MyActivity.SECTION_CITIES, mCities);
        }
    }

    @Override
    public void startDownloadTask() {
        // The activity's shared API performs the call, and this fragment receives the outcome in
        // onTaskEnded; no parameters are sent.
        mDownloadTask = new APITask(getActivity(), ((MyActivity) getActivity()).getAPI(),
                APITask.OPERATION_GET_CITIES, null, this).execute();
    }

    /**
     * A failed download (null result) shows the no-network error.
     */
    @Override
    public void onTaskEnded(Message result) {
        if (result == null) {
            showNoNetError();
            return;
        }
        // The spinner is hidden only on success; the error path leaves it to showNoNetError.
        mSpinner.setVisibility(View.GONE);
        HashMap<String, City> cities = new HashMap<>();
        // Cities are keyed by id, so two entries with the same id keep the later one.
        for (Parcelable city : result.getData().getParcelableArrayList(APITask.RESULT_PARAM_CITIES)) {
            cities.put(((City) city).getId(), (City) city);
        }
        createAdapter(cities);
        mListView.setAdapter(mAdapter);
        // ListView.setAdapter clears the check states, so the chosen city has to be checked again.
        checkChosenCity();
    }
}
