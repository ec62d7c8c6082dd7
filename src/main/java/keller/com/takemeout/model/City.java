/*
 * Immutable id and name pair that can travel in a Parcel. CitiesFragment receives the downloaded
 * cities as a parcelable list of these.
 */
package keller.com.takemeout.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city the events can be filtered by.
 */
public class City implements Parcelable {

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString becomes the id. This
            // matches writeToParcel, which writes the id before the name.
            return new City(in.readString(), in.readString());
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
    private String mId;
    private String mName;

    public City(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only two strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mId);
        parcel.writeString(mName);
    }
}
