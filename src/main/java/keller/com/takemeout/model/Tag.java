/*
 * Plain id and name pair for a tag; unlike City it does not implement Parcelable.
 */
package keller.com.takemeout.model;

/**
 * A tag the events can be filtered by.
 */
public class Tag {
    private String mId;
    private String mName;

    public Tag(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
