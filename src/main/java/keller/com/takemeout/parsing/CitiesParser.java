/*
 * Turns a JSON array of city objects into a map of City keyed by city ID, with readCity reading
 * the two required fields of each element.
 */
package keller.com.takemeout.parsing;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import keller.com.takemeout.model.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class allowing parsing of a JSON to City objects
 */
public class CitiesParser {

    public static HashMap<String, City> readCitiesArray(String value) throws JSONException, ParseException, IOException {
        HashMap<String, City> result = new HashMap<>();
        JSONArray array = new JSONArray(value);
        for (int i = 0; i < array.length(); i++) {
            City city = readCity(array.getJSONObject(i));
            // A later element with the same ID replaces the earlier one, so the map may hold fewer
            // cities than the array; an empty array gives an empty map.
            result.put(city.getId(), city);
        }
        return result;
    }

    /**
     * getString throws JSONException when _id or name is absent, and that aborts reading the whole
     * array.
     */
    public static City readCity(JSONObject object) throws JSONException, ParseException, IOException {

        String id = object.getString("_id");
        String name = object.getString("name");

        return new City(id, name);
    }
}
