/*
 * Unit tests of Event. The first checks the date line getDateString builds from start, end and the
 * two has-time flags. The second checks that every field survives writing to a Parcel and reading
 * back through CREATOR. Dates lie either in the past or far in the future, so whether an event has
 * started does not depend on the day the tests run.
 */
package keller.com.takemeout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * GregorianCalendar months count from 0, so 2 is March: 04/03/2020 10:30. The 4 used below is
     * May.
     */
    private static final Date PAST = new GregorianCalendar(2020, 2, 4, 10, 30).getTime();
    private static final Date FUTURE = new GregorianCalendar(2099, 4, 6, 20, 15).getTime();
    private static final Date LATER = new GregorianCalendar(2099, 4, 8, 23, 0).getTime();

    private static String date(Date start, Date end, boolean hasInitTime, boolean hasEndTime) {
        Context context = RuntimeEnvironment.getApplication();
        // Only start, end and the two time flags vary; coordinates are NaN and the other fields
        // are placeholders.
        return new Event("e", "Muenster", "T", "", "", "", "", "", start, end, 0, false, "",
                hasInitTime, hasEndTime, true, Double.NaN, Double.NaN).getDateString(context);
    }

    @Test
    public void dateLineFollowsTheStartEndAndTimes() {
        // Started: until the end, or the start itself.
        assertEquals("Until 08/05/2099 - 23:00", date(PAST, LATER, true, true));
        // Without an end time, "Until" shows only the end's day and month.
        assertEquals("Until 08 May", date(PAST, LATER, true, false));
        // An event that has started with no end shows its start date and time.
        assertEquals("04/03/2020 - 10:30", date(PAST, null, false, false));
        // To come.
        assertEquals("06/05/2099 - 20:15", date(FUTURE, LATER, true, false));
        // Same start and end with no times reads as a whole day.
        assertEquals("06 May - whole day", date(FUTURE, FUTURE, false, false));
        assertEquals("06 May - 08 May", date(FUTURE, LATER, false, false));
        // With no end and no times, only the start date is shown.
        assertEquals("06/05/2099", date(FUTURE, null, false, false));
    }

    @Test
    public void parcelCarriesEveryField() {
        Event event = new Event("e1", "Muenster", "Jazz", "Bands", "Domplatz", "i.png", "c.png", "h",
                PAST, null, 12, true, "https://example.org", true, false, false, 7.6, Double.NaN);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        Event copy = (Event) Event.CREATOR.createFromParcel(parcel);
        assertEquals("e1 Muenster Jazz Bands Domplatz i.png c.png https://example.org 12",
                copy.getId() + " " + copy.getCity() + " " + copy.getTitle() + " " + copy.getDescription() + " "
                        + copy.getLocation() + " " + copy.getImageURL() + " " + copy.getCoverImageURL() + " "
                        + copy.getURL() + " " + copy.getAttendees());
        assertEquals("true true false false", copy.getImIn() + " " + copy.hasInitTime() + " "
                + copy.hasEndTime() + " " + copy.attendEnabled());
        assertEquals("04/03/2020 - 10:30", copy.getDateString(RuntimeEnvironment.getApplication()));
        assertEquals(7.6, copy.getLongitude(), 0);
        // NaN never equals itself, so the NaN latitude is checked with isNaN.
        assertTrue(copy.getLatitude().isNaN());
    }
}
