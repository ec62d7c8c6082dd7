/*
 * Holds one event fetched from the server and carries it between Android components as a
 * Parcelable, where the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. Beyond plain getters, it turns its start and end dates into a display string whose
 * shape depends on whether the event has started and which times are known. It can also geocode
 * its location text inside a small box around its city, finding the city first with the same
 * Geocoder and returning NaN whenever either lookup fails.
 */
package keller.com.takemeout.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import keller.com.takemeout.R;

public class Event implements Parcelable {

    /**
     * Required by Parcelable; rebuilds events through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
    private String mId;
    private String mCityId;
    private String mTitle;
    private String mDescription;
    private String mLocation;
    private String mImage;
    private String mCoverImage;
    private String mHash;
    /**
     * mStartDate must be non-null for getDateString; mEndDate may be null, meaning no end is
     * known.
     */
    private Date mStartDate;
    private Date mEndDate;
    private int mAttendees;
    private boolean mImIn;
    private String mUrl;
    private boolean mHasInitTime;
    private boolean mHasEndTime;
    private boolean mAttendEnabled;
    private Double mLong;
    private Double mLat;

    public Event(String id, String city, String title, String desc, String location,
                 String image, String coverImage, String hash, Date start, Date end, int attendees,
                 boolean imIn, String url, boolean hasInitTime, boolean hasEndTime, boolean attendEnabled, Double longitude, Double latitude) {
        mId = id;
        mCityId = city;
        mTitle = title;
        mDescription = desc;
        mLocation = location;
        mImage = image;
        mCoverImage = coverImage;
        mHash = hash;
        mStartDate = start;
        mEndDate = end;
        mAttendees = attendees;
        mImIn = imIn;
        mUrl = url;
        mHasInitTime = hasInitTime;
        mHasEndTime = hasEndTime;
        mAttendEnabled = attendEnabled;
        mLong = longitude;
        mLat = latitude;
    }

    /**
     * Reads fields in the same order and types that writeToParcel writes them; booleans come back
     * from ints where 1 means true.
     */
    public Event(Parcel in) {
        mId = in.readString();
        mCityId = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mLocation = in.readString();
        mImage = in.readString();
        mCoverImage = in.readString();
        mHash = in.readString();
        mStartDate = (Date) in.readSerializable();
        mEndDate = (Date) in.readSerializable();
        mAttendees = in.readInt();
        mImIn = in.readInt() == 1;
        mUrl = in.readString();
        mHasInitTime = in.readInt() == 1;
        mHasEndTime = in.readInt() == 1;
        mAttendEnabled = in.readInt() == 1;
        mLong = in.readDouble();
        mLat = in.readDouble();
    }

    public String getId() {
        return mId;
    }

    public String getImageURL() {
        return mImage;
    }

    public String getCoverImageURL() {
        return mCoverImage;
    }

    public String getURL() {
        return mUrl;
    }

    public void setCoverImage(String url) {
        mCoverImage = url;
    }

    public boolean hasInitTime() {
        return mHasInitTime;
    }

    public boolean hasEndTime() {
        return mHasEndTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Picks a format by case. Started events show "until" plus the end (with the time only if the
     * end time is known), or the start date-time if there is no end. Future events show the start
     * date-time when the start time is known; otherwise a day-month range, the whole-day text when
     * start equals end, or the bare start date. Example in an English locale: future, no start
     * time, start 3 March, end 5 March gives "03 Mar - 05 Mar".
     */
    public String getDateString(Context context) {
        String s;
        if (mStartDate.before(new Date())) {
            if (mEndDate != null) {
                String end;
                if (hasEndTime()) {
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                    end = df.format(mEndDate);
                } else {
                    DateFormat df = new SimpleDateFormat("dd MMM");
                    end = df.format(mEndDate);
                }
                // The prefix comes from a string resource, so it follows the device language.
                s = context.getString(R.string.until) + " " + end;
            } else {
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                s = df.format(mStartDate);
            }
        } else {
            if (hasInitTime()) {
                s = "";
                // Any formatting error leaves the result as the empty string.
                try {
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                    s = df.format(mStartDate);
                } catch (Exception e) {
                }
            } else {
                if (mEndDate != null) {
                    DateFormat df = new SimpleDateFormat("dd MMM");
                    // compareTo is 0 only when both dates hold the same instant, down to the
                    // millisecond.
                    if (mStartDate.compareTo(mEndDate) == 0) {
                        s = df.format(mStartDate) + " - " + context.getString(R.string.whole_day);
                    } else {
                        s = df.format(mStartDate) + " - " + df.format(mEndDate);
                    }
                } else {
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    s = df.format(mStartDate);
                }
            }
        }
        return s;
    }

    public String getLocation() {
        return mLocation;
    }

    public Double getLongitude() {
        return mLong;
    }

    /**
     * Geocodes the location text, returning NaN if the city cannot be found, the location lookup
     * finds nothing, or the geocoder throws IOException.
     */
    public Double getLongitudeSearching(Context context) {
        Double longitude;
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        Pair<Double, Double> cityCoordinates = getCityCoordinates(gcd);
        if (cityCoordinates == null) {
            return Double.NaN;
        }
        // The pair holds latitude first, then longitude, so the box spans latitude ±0.1 and
        // longitude ±0.1; for a city at (51.96, 7.63) it runs from (51.86, 7.53) to (52.06, 7.73),
        // and only the first match is asked for.
        try {
            // Search the location within 0.1 degrees around the city
            List<Address> addresses = gcd.getFromLocationName(
                    this.getLocation(), 1, cityCoordinates.first - 0.1, cityCoordinates.second - 0.1, cityCoordinates.first + 0.1, cityCoordinates.second + 0.1);
            if (addresses.size() > 0) {
                longitude = addresses.get(0).getLongitude();
            } else {
                longitude = Double.NaN;
            }
        } catch (IOException e) {
            e.printStackTrace();
            longitude = Double.NaN;
        }
        return longitude;
    }

    public Double getLatitude() {
        return mLat;
    }

    /**
     * Same lookup as getLongitudeSearching, returning the latitude of the first match instead;
     * each call geocodes the city and the location again.
     */
    public Double getLatitudeSearching(Context context) {
        Double latitude;
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        Pair<Double, Double> cityCoordinates = getCityCoordinates(gcd);
        if (cityCoordinates == null) {
            return Double.NaN;
        }
        try {
            // Search the location within 0.1 degrees around the city
            List<Address> addresses = gcd.getFromLocationName(
                    this.getLocation(), 1, cityCoordinates.first - 0.1, cityCoordinates.second - 0.1, cityCoordinates.first + 0.1, cityCoordinates.second + 0.1);
            if (addresses.size() > 0) {
                latitude = addresses.get(0).getLatitude();
            } else {
                latitude = Double.NaN;
            }
        } catch (IOException e) {
            e.printStackTrace();
            latitude = Double.NaN;
        }
        return latitude;
    }

    /**
     * Asks for up to five matches for the city name but uses only the first; returns null when
     * there are none or the geocoder throws IOException.
     */
    private Pair<Double, Double> getCityCoordinates(Geocoder gcd) {
        try {
            Pair<Double, Double> cityCoordinates = null;
            List<Address> addresses = gcd.getFromLocationName(
                    this.getCity(), 5);
            if (addresses.size() > 0) {
                double cityLatitude = addresses.get(0).getLatitude();
                double cityLongitude = addresses.get(0).getLongitude();
                cityCoordinates = new Pair<Double, Double>(cityLatitude, cityLongitude);
            }
            return cityCoordinates;
        } catch (IOException ex) {
        }
        return null;
    }

    public String getCity() {
        return mCityId;
    }

    public int getAttendees() {
        return mAttendees;
    }

    public boolean getImIn() {
        return mImIn;
    }

    public void setImIn(boolean value) {
        mImIn = value;
    }

    public boolean attendEnabled() {
        return mAttendEnabled;
    }

    /**
     * No special objects such as file descriptors are written, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout, so any change must be mirrored in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mId);
        parcel.writeString(mCityId);
        parcel.writeString(mTitle);
        parcel.writeString(mDescription);
        parcel.writeString(mLocation);
        parcel.writeString(mImage);
        parcel.writeString(mCoverImage);
        parcel.writeString(mHash);
        parcel.writeSerializable(mStartDate);
        parcel.writeSerializable(mEndDate);
        parcel.writeInt(mAttendees);
        parcel.writeInt(mImIn ? 1 : 0);
        parcel.writeString(mUrl);
        parcel.writeInt(mHasInitTime ? 1 : 0);
        parcel.writeInt(mHasEndTime ? 1 : 0);
        parcel.writeInt(mAttendEnabled ? 1 : 0);
        // writeDouble unboxes mLong and mLat, so both must be non-null when the event is
        // parcelled; the reader boxes them back.
        parcel.writeDouble(mLong);
        parcel.writeDouble(mLat);
    }
}
