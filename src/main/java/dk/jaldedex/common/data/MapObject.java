/*
 * Holds one marker for a map: an identifier, title, description, image label, info link, distance,
 * map-section value, type value and position. Instances come from a split text record, from a
 * runner's current results plus a coordinate, or from a Parcel. The record constructor and the
 * typed runner constructor pick Danish or other-language texts by comparing the app_language
 * string resource with "da". Setters that take text parse it and keep the previous value when
 * parsing fails. writeToParcel and readFromParcel must handle the fields in the same order, and
 * CREATOR rebuilds objects through the Parcel constructor.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.lib.R;

public class MapObject implements Parcelable
{
    private String uid              = ""; // ID on map object
    private String title            = ""; // MapObject title
    private String description      = ""; // MapObject description
    private String imageLabel       = ""; // Image to display in overlay image
    private String infoUrl          = ""; // Info page that will be shown if provided
    private int distance;                 // Distance where object is on map
    private int mapSections;              // Placement on which map sections
    /**
     * In the record constructor this is one bit, 1 shifted by the record's type number; the other
     * constructors and setters store a MapData constant or the value passed in.
     */
    private int objectType;          	  // Bit value describing the object type
    private LatLng latLng           = null; // Latitude / Longitude information

    public MapObject() {
    }

    /**
     * Expects either at least 11 fields or exactly 3; any other length leaves every field at its
     * default. In the long form, index 0 is a type number, 1 and 2 are latitude and longitude, 3
     * is distance, 4 is map sections and 5 is the uid. Indexes 6/7, 8/9 and 10/11 hold title,
     * description and info link, the first of each pair for other languages and the second for
     * Danish. A parse failure stops the assignments where it happens, so fields set before it
     * remain and later ones keep their defaults.
     */
    public MapObject(String[] values) {
        if (values.length >= 11){
            try {
                // For example a type field of "3" gives 1 << 3 = 8.
                objectType = 1 << Integer.parseInt(values[0]);
                distance = Integer.parseInt(values[3]);
                mapSections = Integer.parseInt(values[4]);
                uid = values[5];
                // Parsed after distance, map sections and uid, so a bad coordinate leaves latLng
                // null while those three are already set.
                latLng = new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[2]));
                if (App.getStringRessource(R.string.app_language).equals("da")) {
                    title = values[7];
                    description = values[9];
                    // The Danish link is optional: a record of exactly 11 fields gives an empty
                    // infoUrl here, while the other branch reads index 10, which the length check
                    // guarantees.
                    infoUrl = values.length > 11 ? values[11] : "";
                }
                else {
                    title = values[6];
                    description = values[8];
                    infoUrl = values[10];
                }
            }
            catch (NumberFormatException ex) {ex.printStackTrace();}
        }
        else if (values.length == 3) {
            try {
                title = values[0];
                uid = values[1];
                // In the three-field form the second field is both the uid and the start of the
                // description; for example {"A", "12", "x"} gives title "A" and description "12 -
                // x".
                description = String.format("%s - %s", values[1], values[2]);
            }
            catch (NumberFormatException ex) {ex.printStackTrace();}
        }
    }

    /**
     * Builds a marker for one runner at the given coordinate, always with the favorite type and
     * section 0, using the race number as image label. The description uses the last distance name
     * when the race status is completed and the estimated distance name otherwise.
     */
    public MapObject(Runner runner, LatLng coordinate) {
        try {
            objectType = MapData.ANNOTATION_TYPE_FAVORITE;
            distance = runner.getResults().getEstimatedDistance();
            imageLabel = runner.getRaceNo();
            mapSections = 0;
            latLng = coordinate;
            title = runner.getName();

            if(runner.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) {
                description = App.getStringRessource(R.string.tracker_distance_label) + ": " + runner.getResults().getLastDistanceName(true);
            }
            else {
                description = App.getStringRessource(R.string.tracker_distance_label) + ": " + runner.getResults().getEstimatedDistanceName(true, false);
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the runner constructor but with a caller-chosen type. For the front-group type the
     * image label becomes "M1" for gender code "M", and otherwise "K1" in Danish or "W1" in other
     * languages. Completed races also append the getNettoTime value to the description.
     */
    public MapObject(int type, Runner sportsman, LatLng coordinate) {
        try {
            objectType = type;
            distance = sportsman.getResults().getEstimatedDistance();
            if (type == MapData.ANNOTATION_TYPE_FRONTGROUP) {
                if (sportsman.getGenderCode().equals("M"))
                    imageLabel = "M1";
                else if (App.getStringRessource(R.string.app_language).equals("da"))
                    imageLabel = "K1";
                else
                    imageLabel = "W1";
            }
            else
                imageLabel = sportsman.getRaceNo();
            mapSections = 0;
            latLng = coordinate;
            title = sportsman.getName();

            if(App.getStringRessource(R.string.app_language).equals("da")) {
                if(sportsman.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) {
                    description = "Distance: " + sportsman.getResults().getLastDistanceName(true) + " / Sluttid: " + sportsman.getResults().getNettoTime();
                }
                else {
                    description = "Distance: " + sportsman.getResults().getEstimatedDistanceName(true, false);
                }
            }
            else {
                if(sportsman.getResults().getRaceStatus() == Results.RACE_STATUS_COMPLETED) {
                    description = "Distance: " + sportsman.getResults().getLastDistanceName(true) + " / Finish Time: " + sportsman.getResults().getNettoTime();
                }
                else {
                    description = "Distance: " + sportsman.getResults().getEstimatedDistanceName(true, false);
                }
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    public MapObject(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format; readFromParcel must read in exactly this order, and
        // a new field has to be added at the same position in both.
        dest.writeString(uid);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageLabel);
        dest.writeString(infoUrl);
        dest.writeInt(objectType);
        dest.writeInt(distance);
        dest.writeInt(mapSections);
        // writeValue also records a null latLng, so it comes back as null after the round trip.
        dest.writeValue(latLng);
    }

    private void readFromParcel(Parcel in) {
        uid = in.readString();
        title = in.readString();
        description = in.readString();
        imageLabel = in.readString();
        infoUrl = in.readString();
        objectType = in.readInt();
        distance = in.readInt();
        mapSections = in.readInt();
        latLng = (LatLng)in.readValue(LatLng.class.getClassLoader());
    }

    /**
     * Parcel uses this to unmarshal; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<MapObject> CREATOR = new Parcelable.Creator<MapObject>() {
        @Override
        public MapObject createFromParcel(Parcel source) {
            return new MapObject(source);
        }
        @Override
        public MapObject[] newArray(int size) {
            return new MapObject[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageLabel() {
        return imageLabel;
    }

    public void setImageLabel(String imageLabel) {
        this.imageLabel = imageLabel;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    /**
     * Maps the text "1" to the split type and "2" to the distance type; any other number or
     * unparsable text leaves the current type unchanged.
     */
    public void setObjectType(String objectType) {
        try {
            int objType = Integer.parseInt(objectType);
            if (objType == 1)
                this.objectType = MapData.ANNOTATION_TYPE_SPLIT;
            if (objType == 2)
                this.objectType = MapData.ANNOTATION_TYPE_DIST;
        }
        catch (NumberFormatException ex) {
            // Ignore in case of format errors, will keep the current value
        }
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Rounds the parsed value to the nearest hundred, with halves rounding up: "1249" gives
     * (1249+50)/100*100 = 1200, and "1250" gives 1300.
     */
    public void setDistance(String distance) {
        try {
            this.distance = (Integer.parseInt(distance) + 50) / 100 * 100;
        }
        catch (NumberFormatException ex) {
            // Ignore in case of format errors, will keep the current value
        }
    }

    public int getMapSections() {
        return mapSections;
    }

    public void setMapSections(int mapSections) {
        this.mapSections = mapSections;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * Returns the position shifted slightly south and west by a small fixed offset, or 0,0 when no
     * position is set; the float offset is widened to double before the subtraction.
     */
    public LatLng getLatLngTop() {
        if (latLng != null)
            return new LatLng(latLng.latitude - 0.000001f, latLng.longitude - 0.000001f);
        else
            return new LatLng(0.0d, 0.0d);
    }

    /**
     * Expects "latitude,longitude"; extra comma-separated parts are ignored, while fewer than two
     * parts or a number that fails to parse leave the position unchanged.
     */
    public void setLatLng(String latLng) {
        try {
            String [] parts = latLng.split(",");
            if (parts.length>=2)
                this.latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }
        catch (NumberFormatException ex) {
            // Ignore in case of format errors, will keep the current value
        }
    }

    /**
     * Resolves a drawable from the current object type through MapData, always passing false where
     * MarkerConfig passes its large flag.
     */
    public int getImageRef() {
        return MapData.getDefaultMarkerDrawable(getObjectType(), false);
    }
}
