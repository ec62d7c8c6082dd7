/*
 * Runs the static readers of EventsParser, CitiesParser and TagsParser on JSON strings built from
 * MINIMAL, checking either the values they return or that malformed input throws JSONException.
 * The Robolectric runner supplies the Application that getDateString needs for formatting.
 */
package keller.com.takemeout.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import keller.com.takemeout.model.Event;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    /**
     * Holds exactly the five fields that requiredFieldsMustBeThere removes one at a time. The
     * padded title checks trimming, and the two users give an attendee count of 2.
     */
    private static final String MINIMAL = "{\"_id\":\"e1\",\"city_id\":\"Muenster\",\"title\":\"  Jazz  \","
            + "\"date_init\":\"2020-01-02T10:30:00.000Z\",\"users\":[\"a\",\"b\"]}";

    @Test
    public void bothArrayFormsReadTheirEvents() throws Exception {
        // The plain array reader treats null and "" as an empty list, while newReadEventsArray
        // below throws on "".
        assertEquals(0, EventsParser.readEventsArray(null).size());
        assertEquals(0, EventsParser.readEventsArray("").size());
        assertEquals(2, EventsParser.readEventsArray("[" + MINIMAL + "," + MINIMAL + "]").size());
        // The newer form wants an object with an "event" array, so a bare array and "{}" are both
        // rejected.
        assertEquals(1, EventsParser.newReadEventsArray("{\"event\":[" + MINIMAL + "]}").size());
        for (String wrong : Arrays.asList("", "[" + MINIMAL + "]", "{}")) {
            try {
                EventsParser.newReadEventsArray(wrong);
                fail(wrong);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void absentOptionalFieldsGetTheirDefaults() throws Exception {
        Event event = EventsParser.readEvent(MINIMAL);
        assertEquals("Jazz", event.getTitle());
        assertEquals("", event.getDescription());
        assertEquals("", event.getImageURL());
        assertEquals("", event.getURL());
        // With no "address", the location falls back to the city_id.
        assertEquals("Muenster", event.getLocation());
        assertEquals(2, event.getAttendees());
        assertFalse(event.getImIn());
        assertTrue(event.attendEnabled());
        // Absent coordinates come back as NaN rather than 0.
        assertTrue(event.getLatitude().isNaN() && event.getLongitude().isNaN());
        // The fraction and zone are cut off; a past start without an end shows date and time.
        assertEquals("02/01/2020 - 10:30", event.getDateString(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void givenFieldsAreRead() throws Exception {
        // MINIMAL has one "}", its closing brace, so this appends the extra fields inside the
        // object.
        Event event = EventsParser.readEvent(MINIMAL.replace("}", ",\"address\":\"Domplatz\","
                + "\"attend_enabled\":false,\"imin\":true,\"latitude\":51.9,\"longitude\":7.6}"));
        assertEquals("Domplatz", event.getLocation());
        assertFalse(event.attendEnabled());
        assertTrue(event.getImIn());
        // A delta of 0 demands the exact double.
        assertEquals(51.9, event.getLatitude(), 0);
        assertEquals(7.6, event.getLongitude(), 0);
    }

    @Test
    public void requiredFieldsMustBeThere() throws Exception {
        for (String field : Arrays.asList("\"_id\"", "\"city_id\"", "\"title\"", "\"date_init\"", "\"users\"")) {
            try {
                // The value stays but now sits under an unknown key, so the named field counts as
                // absent.
                EventsParser.readEvent(MINIMAL.replace(field, "\"other\""));
                fail(field);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void citiesAndTagsAreKeyedByIdTheLastOneKept() throws Exception {
        // Two entries share _id "m", so the map holds two keys and "m" maps to "Two", the later
        // entry.
        String list = "[{\"_id\":\"m\",\"name\":\"One\"},{\"_id\":\"m\",\"name\":\"Two\"},{\"_id\":\"b\",\"name\":\"B\"}]";
        assertEquals(2, CitiesParser.readCitiesArray(list).size());
        assertEquals("Two", CitiesParser.readCitiesArray(list).get("m").getName());
        assertEquals("Two", TagsParser.readTagsArray(list).get("m").getName());
        // One entry lacks "name" and the other lacks "_id"; both must throw in both parsers.
        for (String wrong : Arrays.asList("[{\"_id\":\"m\"}]", "[{\"name\":\"m\"}]")) {
            try {
                CitiesParser.readCitiesArray(wrong);
                fail(wrong);
            } catch (JSONException expected) {
            }
            try {
                TagsParser.readTagsArray(wrong);
                fail(wrong);
            } catch (JSONException expected) {
            }
        }
    }
}
