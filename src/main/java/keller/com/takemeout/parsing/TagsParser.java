/*
 * Turns a JSON array of tag objects into a map of Tag keyed by tag ID, with readTag reading the
 * required ID and name of each element.
 */
package keller.com.takemeout.parsing;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import keller.com.takemeout.model.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class allowing parsing of a JSON to Tag objects
 */
public class TagsParser {

    public static HashMap<String, Tag> readTagsArray(String value) throws JSONException, ParseException, IOException {
        HashMap<String, Tag> result = new HashMap<>();
        JSONArray array = new JSONArray(value);
        for (int i = 0; i < array.length(); i++) {
            Tag tag = readTag(array.getJSONObject(i));
            // A repeated ID overwrites the earlier tag, and an empty array gives an empty map.
            result.put(tag.getId(), tag);
        }
        return result;
    }

    /**
     * A missing _id or name throws JSONException and aborts the whole array.
     */
    public static Tag readTag(JSONObject object) throws JSONException, ParseException, IOException {

        String id = object.getString("_id");
        String name = object.getString("name");

        return new Tag(id, name);
    }
}
