/*
 * Wraps the server endpoints: each method makes one call through a shared HttpHandler, and all but
 * attendEvent pass the response body to the matching parser, letting network, parse and JSON
 * exceptions reach the caller. Event lists are fetched by POSTing a filter object, while single
 * events, tags and cities are fetched by GET.
 */
package keller.com.takemeout.network;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import keller.com.takemeout.model.City;
import keller.com.takemeout.model.Event;
import keller.com.takemeout.model.Tag;
import keller.com.takemeout.network.http.Config;
import keller.com.takemeout.network.http.HttpHandler;
import keller.com.takemeout.parsing.CitiesParser;
import keller.com.takemeout.parsing.EventsParser;
import keller.com.takemeout.parsing.TagsParser;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

    private HttpHandler mHttpHandler;

    public API(Context context) {
        mHttpHandler = new HttpHandler(context);
    }

    /**
     * Same request as getEvents, but against the EVENT_MINE endpoint.
     */
    public ArrayList<Event> getMyEvents(Context context, JSONObject filter) throws ParseException, IOException,
            JSONException {
        String jsonString = mHttpHandler.makeServiceCall(context, Config.EVENT_MINE,
                HttpHandler.POST, filter).getResponse();
        // Copies the parsed collection into a new ArrayList for the return type.
        return new ArrayList<>(EventsParser.readEventsArray(jsonString));
    }

    public ArrayList<Event> getEvents(Context context, JSONObject filter) throws ParseException, IOException,
            JSONException {
        String jsonString = mHttpHandler.makeServiceCall(context, Config.EVENT_ALL,
                HttpHandler.POST, filter).getResponse();
        return new ArrayList<>(EventsParser.readEventsArray(jsonString));
    }

    public Event getEvent(Context context, String eventId) throws ParseException, IOException,
            JSONException {
        // The single-event URL is the all-events endpoint with the id appended directly, with no
        // separator added.
        String jsonString = mHttpHandler.makeServiceCall(context, Config.EVENT_ALL + eventId,
                HttpHandler.GET).getResponse();
        return EventsParser.readEvent(jsonString);
    }

    public HashMap<String, Tag> getTags(Context context) throws ParseException, IOException,
            JSONException {
        String jsonString = mHttpHandler.makeServiceCall(context, Config.TAGS,
                HttpHandler.GET).getResponse();
        return TagsParser.readTagsArray(jsonString);
    }

    public HashMap<String, City> getCities(Context context) throws ParseException, IOException,
            JSONException {
        String jsonString = mHttpHandler.makeServiceCall(context, Config.CITIES,
                HttpHandler.GET).getResponse();
        return CitiesParser.readCitiesArray(jsonString);
    }

    /**
     * Returns true only for HTTP status 200; any other code, including other 2xx statuses, gives
     * false. The path joins IM_IN and the id with a slash.
     */
    public boolean attendEvent(Context context, String eventId) throws JSONException {
        return mHttpHandler.makeServiceCall(context, Config.IM_IN + "/" + eventId,
                HttpHandler.POST).getCode() == 200;
    }
}
