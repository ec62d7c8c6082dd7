/*
 * Converts server JSON into Event objects. The two list readers and the string overload all send
 * each element through readEvent(JSONObject), which reads required and optional fields, applies
 * defaults and parses dates with readDate. newReadEventsArray expects an object that wraps the
 * list under "event", while readEventsArray expects a bare array. A missing required field throws
 * JSONException and aborts the whole list.
 */
package keller.com.takemeout.parsing;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import keller.com.takemeout.model.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class allowing parsing of a JSON to an Event object
 */
public class EventsParser {

    public static List newReadEventsArray(String value) throws JSONException, ParseException, IOException {
        List result = new ArrayList();
        JSONObject array = new JSONObject(value);
        JSONArray eventsArray = array.getJSONArray("event");

        for (int i = 0; i < eventsArray.length(); i++) {
            Event e = readEvent(eventsArray.getJSONObject(i));

            result.add(e);
        }
        return result;
    }

    public static List readEventsArray(String value) throws JSONException, ParseException, IOException {
        List result = new ArrayList();

        // Null or empty input gives an empty list instead of an exception; newReadEventsArray has
        // no such guard.
        if (value != null && value.length() > 0) {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                Event e = readEvent(array.getJSONObject(i));

                result.add(e);
            }
        }
        return result;
    }

    public static Event readEvent(String object) throws JSONException, ParseException, IOException {
        return readEvent(new JSONObject(object));
    }

    public static Event readEvent(JSONObject object) throws JSONException, ParseException, IOException {

        // Required fields use getString and throw if absent. The remaining fields use opt calls,
        // which fall back to an empty string, false or NaN.
        String id = object.getString("_id");
        String idCity = object.getString("city_id");
        String title = object.getString("title").trim();
        String description = object.optString("description");
        String address = object.optString("address");
        // With no address, the city ID is stored in its place: a missing address and city_id "c1"
        // give address "c1".
        if (address.equals("")) {
            address = idCity;
        }

        String image = object.optString("image");
        String imageCover = object.optString("image_cover");
        // time is always passed as an empty string; the time flags come from has_init_time and
        // has_end_time instead.
        String time = "";
        String url = object.optString("url");
        // readDate swallows parse failures and returns null, so initDate can be null even though
        // date_init must be present.
        Date initDate = readDate(object.getString("date_init"));
        Date endDate = null;
        if (object.has("date_end")) {
            endDate = readDate(object.getString("date_end"));
        }
        // The attendee count is the length of the users array, which must be present.
        int attendees = object.getJSONArray("users").length();
        boolean imin = object.optBoolean("imin");
        boolean hasInit = object.optBoolean("has_init_time");
        boolean hasEnd = object.optBoolean("has_end_time");
        // attend_enabled defaults to true when absent, unlike the other flags, which default to
        // false.
        boolean imInEnabled = object.optBoolean("attend_enabled", true);
        Double lat = object.optDouble("latitude");
        Double lon = object.optDouble("longitude");

        // The constructor receives longitude before latitude.
        return new Event(id, idCity, title, description, address, image, imageCover, time, initDate, endDate, attendees, imin, url, hasInit, hasEnd, imInEnabled, lon, lat);
    }

    private static Date readDate(String s) {
        //Drop everything from the first '.' on before parsing
        String dateToParse = s;
        if (s != null && s.indexOf('.') != -1) {
            // Fractional seconds and anything after them are cut, so a value shaped like
            // yyyy-MM-ddTHH:mm:ss.SSSZ keeps only the part before the dot.
            dateToParse = s.substring(0, s.indexOf('.'));
        }
        Date date = null;
        try {
            // The pattern has no zone, so the value is read in the device's default time zone. Any
            // parse error, including null input, is caught and gives null.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            date = format.parse(dateToParse);
        } catch (Exception e) {
        }
        return date;
    }

    private static Time readTime(String s) {
        Time date = null;
        try {
            date = Time.valueOf(s);
        } catch (Exception e) {
        }
        return date;
    }
}
