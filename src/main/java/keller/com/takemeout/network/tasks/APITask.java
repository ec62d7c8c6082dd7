/*
 * Runs one API call off the main thread, chosen by an operation code, and hands the outcome to a
 * TaskListener on the main thread. doInBackground calls the API and packs the operation code, a
 * result flag and any payload into the data bundle of a Message kept in mResult. onPostExecute
 * then passes that Message to the listener.
 */
package keller.com.takemeout.network.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import keller.com.takemeout.model.City;
import keller.com.takemeout.model.Event;
import keller.com.takemeout.network.API;

import org.json.JSONException;

/**
 * Class representing a background task for calling the API
 */
public class APITask extends AsyncTask<Void, Void, Void> {

    /**
     * Operation codes that select the branch in doInBackground; each is echoed back under
     * RESULT_PARAM_OP_CODE, so one listener can tell the results apart.
     */
    public static final int OPERATION_GET_CITIES = 1;
    public static final int OPERATION_ATTEND_EVENT = 2;
    public static final int OPERATION_GET_EVENT = 3;

    /**
     * Bundle keys and values of the result Message. PARAM_EVENT_ID and RESULT_PARAM_EVENT_ID hold
     * the same key text, so either one reads the event ID argument.
     */
    public static final String RESULT_PARAM_OP_CODE = "code";
    public static final String RESULT_PARAM_RESULT = "result";
    public static final int RESULT_VALUE_SUCCESS = 1;
    public static final int RESULT_VALUE_FAILURE = 2;
    public static final String RESULT_PARAM_CITIES = "cities";
    public static final String PARAM_EVENT_ID = "eventID";
    public static final String RESULT_PARAM_EVENT_ID = "eventID";
    public static final String RESULT_PARAM_EVENT = "event";

    private int mOperationCode;
    private TaskListener mListener;
    /**
     * Built in doInBackground and read in onPostExecute; it stays null unless a branch finishes
     * building it.
     */
    private Message mResult;
    private Context mContext;
    /**
     * Input for the operation, held in its data bundle. The attend and get-event branches read the
     * event ID from it; the cities branch never touches it, so it may be null there.
     */
    private Message mArguments;

    private API mApi;

    /**
     * Constructor receiving the operation to be executed, its arguments, the context and the listener for
     * receiving the results.
     *
     * @param context The context to call the API with
     * @param api The API instance to use
     * @param arguments The arguments for the API query
     * @param operationCode The code of the operation
     * @param listener The listener of the task
     */
    public APITask(Context context, API api, int operationCode, Message arguments, TaskListener listener) {
        this.mContext = context;
        this.mOperationCode = operationCode;
        this.mListener = listener;
        this.mArguments = arguments;

        this.mApi = api;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            switch (mOperationCode) {
                case OPERATION_GET_CITIES:
                    HashMap<String, City> cities = mApi.getCities(mContext);

                    mResult = new Message();
                    Bundle data = new Bundle();
                    data.putInt(RESULT_PARAM_OP_CODE, mOperationCode);
                    data.putInt(RESULT_PARAM_RESULT, RESULT_VALUE_SUCCESS);
                    // Only the map values go into the bundle, so the ID keys are dropped, and the
                    // list order follows HashMap iteration, which is unspecified.
                    data.putParcelableArrayList(RESULT_PARAM_CITIES, new ArrayList(cities.values()));
                    mResult.setData(data);
                    break;
                case OPERATION_ATTEND_EVENT:
                    String eventID = mArguments.getData().getString(RESULT_PARAM_EVENT_ID);
                    boolean result = mApi.attendEvent(mContext, eventID);
                    // The boolean from attendEvent becomes the success or failure code, and the
                    // event ID is echoed back so the listener knows which event changed.
                    int resultCode = (!result) ? RESULT_VALUE_FAILURE : RESULT_VALUE_SUCCESS;


                    mResult = new Message();
                    data = new Bundle();
                    data.putInt(RESULT_PARAM_OP_CODE, mOperationCode);
                    data.putInt(RESULT_PARAM_RESULT, resultCode);
                    data.putString(RESULT_PARAM_EVENT_ID, eventID);
                    mResult.setData(data);
                    break;
                case OPERATION_GET_EVENT:
                    eventID = mArguments.getData().getString(RESULT_PARAM_EVENT_ID);
                    Event resultEvent = mApi.getEvent(mContext, eventID);

                    mResult = new Message();
                    data = new Bundle();
                    data.putInt(RESULT_PARAM_OP_CODE, mOperationCode);
                    // Unlike the other branches, this one writes 200 for a found event and 400 for
                    // a null one, not RESULT_VALUE_SUCCESS or RESULT_VALUE_FAILURE, so listeners
                    // must compare against these numbers.
                    data.putInt(RESULT_PARAM_RESULT, (resultEvent != null) ? 200 : 400);
                    data.putParcelable(RESULT_PARAM_EVENT, resultEvent);
                    mResult.setData(data);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground, so the listener may update UI; mListener
        // must be non-null.
        mListener.onTaskEnded(mResult);
    }
}
