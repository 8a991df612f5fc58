/*
 * Holds the string fields of a category, each starting as an empty string, and moves them between
 * components as a Parcelable. writeToParcel writes all five fields, and the CREATOR rebuilds an
 * object through the Parcel constructor, which reads them back.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One category (or NC category) of a distance. Parcel reads and writes use the same positional
 * order.
 */
public class EventCategory implements Parcelable {

    private String categoryId = "";
    private String title = "";
    private String gender = "";
    private String minAge = "";
    private String maxAge = "";

    public EventCategory() {
    }

    public EventCategory(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Adding or moving a field means changing readFromParcel the same way, or later values land in
     * the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(categoryId);
        dest.writeString(title);
        dest.writeString(gender);
        dest.writeString(minAge);
        dest.writeString(maxAge);
    }

    /**
     * A null written by a setter comes back as null, not as the empty-string default.
     */
    private void readFromParcel(Parcel in) {
        categoryId = in.readString();
        title = in.readString();
        gender = in.readString();
        minAge = in.readString();
        maxAge = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings, no file descriptors.
        return 0;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gender and ages have no getters; this class reads them only when writing the parcel.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setMinAge(String minAge) {
        this.minAge = minAge;
    }

    public void setMaxAge(String maxAge) {
        this.maxAge = maxAge;
    }

    public static final Creator<EventCategory> CREATOR = new Creator<EventCategory>() {
        public EventCategory createFromParcel(Parcel in) {
            return new EventCategory(in);
        }

        public EventCategory[] newArray(int size) {
            return new EventCategory[size];
        }
    };

}
