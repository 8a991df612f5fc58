/*
 * Parcelable settings for how events are shown: three ordered lists of EventConfigField for the
 * leaderboard, search and favorites views, plus a share message and a share logo URL.
 * writeToParcel and readFromParcel use the same order, the two strings and then the three lists,
 * so any new field must go in at the same spot in both.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Event config for leaderboard, favorites and search display.
 *
 */
public class EventConfig implements Parcelable {

    /**
     * Width value meaning no fixed width; EventConfigField.getLayoutParams gives such fields
     * layout weight 1.
     */
    public static final int FIELD_WIDTH_AUTO = 0;

    private List<EventConfigField> leaderBoardLayout;
    private List<EventConfigField> searchLayout;
    private List<EventConfigField> favoritesLayout;
    private String shareMessage;
    private String shareLogoUrl;

    /**
     * Starts with empty lists and empty strings; callers fill the lists through the getters, which
     * return the live lists.
     */
    protected EventConfig() {
        leaderBoardLayout = new ArrayList<EventConfigField>();
        searchLayout = new ArrayList<EventConfigField>();
        favoritesLayout = new ArrayList<EventConfigField>();
        shareMessage = "";
        shareLogoUrl = "";
    }

    public EventConfig(Parcel parcel) {
        // The lists must exist before reading, because Parcel.readList adds items to the list it
        // is given.
        leaderBoardLayout = new ArrayList<EventConfigField>();
        searchLayout = new ArrayList<EventConfigField>();
        favoritesLayout = new ArrayList<EventConfigField>();
        shareMessage = "";
        shareLogoUrl = "";

        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<EventConfig> CREATOR = new Parcelable.Creator<EventConfig>() {
        public EventConfig createFromParcel(Parcel in) {
            return new EventConfig(in);
        }

        public EventConfig[] newArray(int size) {
            return new EventConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(shareMessage);
        parcel.writeString(shareLogoUrl);
        parcel.writeList(leaderBoardLayout);
        parcel.writeList(searchLayout);
        parcel.writeList(favoritesLayout);
    }

    private void readFromParcel(Parcel parcel) {
        shareMessage = parcel.readString();
        shareLogoUrl = parcel.readString();

        // The EventConfigField class loader lets the parcel find that class's CREATOR for each
        // item.
        parcel.readList(leaderBoardLayout, EventConfigField.class.getClassLoader());
        parcel.readList(searchLayout, EventConfigField.class.getClassLoader());
        parcel.readList(favoritesLayout, EventConfigField.class.getClassLoader());
    }

    public List<EventConfigField> getLeaderBoardLayout() {
        return leaderBoardLayout;
    }

    public List<EventConfigField> getSearchLayout() {
        return searchLayout;
    }

    public List<EventConfigField> getFavoritesLayout() {
        return favoritesLayout;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String message) {
        shareMessage = message;
    }

    public String getShareLogoUrl() {
        return shareLogoUrl;
    }

    public void setShareLogoUrl(String logoUrl) {
        shareLogoUrl = logoUrl;
    }
}
