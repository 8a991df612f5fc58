/*
 * Holds one race participant's identity, affiliation, category, heart-rate values and two Results
 * objects, and turns them into display strings. Many getters return "-" instead of an empty
 * string, and the combined getters test lengths (often > 1) to tell that marker from real data.
 * The template methods scan bracketed tags and swap each tag for a value from a tag lookup method;
 * category titles get the same treatment with their own letter codes. Instances travel through
 * Android Parcels, so writeToParcel and readFromParcel must keep the same field order and types.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields start as empty strings, zeros or false (allowPublic starts true), so a default instance
 * can have length() called on any string field without a null check.
 */
public class Runner
    implements Parcelable {
    /**
     * Android's Parcel machinery finds this static CREATOR to rebuild Runner objects;
     * createFromParcel hands the parcel to the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Runner> CREATOR = new Parcelable.Creator<Runner>() {
        public Runner createFromParcel(Parcel in) {
            return new Runner(in);
        }

        public Runner[] newArray(int size) {
            return new Runner[size];
        }
    };

    public static final String EXTRA_PARTICIPANT_ID = "dk.jaldedex.extra_participant_id";
    public static final String EXTRA_PARTICIPANT_DATA = "dk.jaldedex.extra_participant_data";

    private int entryId = 0;
    private String profileId1 = "";
    private int birthYear = 0;
    private String eventTitle = "";
    private String firstName = "";
    private String lastName = "";
    private String club = "";
    private String team = "";
    private String city = "";
    private String nation = "";
    private String nationCode = "";
    private String gender = "";
    private String raceNo = "";
    private String distanceId = "";
    private String categoryId = "";
    private String startGroupId = "";
    private String timingPointTitle = "";
    private int heartRate = 0;
    private int avgHeartRate = 0;
    private String distanceTitle = "";
    private String categoryTitle = "";
    private String startGroupTitle = "";
    private String photoUrl = "";
    private List<String> pictures = new ArrayList<String>();

    /**
     * results supplies the laps title, rank, time, distance and date tags; storedResults is only
     * passed through its getter, setter and the parcel here.
     */
    private Results results = new Results();
    private Results storedResults = new Results();

    /**
     * These boxed flags are unboxed when writeToParcel builds its boolean array, so the setters
     * must not be given null.
     */
    private Boolean isFrontRunner = false;
    private Boolean isFavorite = false;
    private Boolean enableNotifications = false;
    private Boolean allowPublic = true;

    public Results getResults() {
        return this.results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    public Results getStoredResults() {
        return this.storedResults;
    }

    public void setStoredResults(Results results) {
        this.storedResults = results;
    }

    public Runner() {
    }

    /**
     * Field initializers run before this body, so readFromParcel appends pictures into a fresh
     * empty list.
     */
    public Runner(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns profileId1 unchanged when asked for it, otherwise entryId as text, e.g. an unset
     * entryId gives "0".
     */
    public String getIdentityId(boolean useProfileId) {
        if (useProfileId) {
            return this.profileId1;
        }
        return String.valueOf(this.entryId);
    }

    public String getEntryId() {
        return String.valueOf(this.entryId);
    }

    public void setEntryId(int value) {
        this.entryId = value;
    }

    public void setProfileId1(String value) {
        this.profileId1 = value;
    }

    public String getDistanceId() {
        return this.distanceId;
    }

    public void setDistanceId(String value) {
        this.distanceId = value;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(String value) {
        this.categoryId = value;
    }

    public String getStartGroupId() {
        return this.startGroupId;
    }

    public void setStartGroupId(String value) {
        this.startGroupId = value;
    }

    public String getEventTitle() {
        return this.eventTitle;
    }

    public void setEventTitle(String value) {
        this.eventTitle = value;
    }

    public String getTimingPointTitle() {
        return this.timingPointTitle;
    }

    public void setTimingPointTitle(String value) {
        this.timingPointTitle = value;
    }

    public String getDistanceTitle() {
        return this.distanceTitle;
    }

    public void setDistanceTitle(String value) {
        this.distanceTitle = value;
    }

    /**
     * Once the results report laps, distanceTitle is ignored: 12 laps with a laps distance of 4200
     * give "12 <label> (4.2 km)", the distance divided by 1000 and shown with one decimal in the
     * default locale's format. Without laps it uses distanceTitle, then "-".
     */
    public String getLapsOrDistanceTitle() {
        if (this.results.getLapCount() > 0) {
            if (this.results.getLapsDistance() > 0) {
                return String.format("%d %s (%.1f km)", this.results.getLapCount(), App.getStringRessource(R.string.participant_laps_label), (float) this.results.getLapsDistance() / (float) 1000);
            } else {
                return String.format("%d %s", this.results.getLapCount(), App.getStringRessource(R.string.participant_laps_label));
            }
        } else {
            if (this.distanceTitle.length() > 0) {
                return this.distanceTitle;
            }
        }
        return "-";
    }

    public String getCategoryTitle() {
        if (this.categoryTitle.length() > 0) {
            return this.categoryTitle;
        }
        return "-";
    }

    /**
     * Resolves bracket tags first, then, for gender codes starting with M or W, replaces literal
     * words in the resolved title with localized resources. Any other gender code leaves the
     * resolved text as is.
     */
    public String getCategoryTitleTranslated() {
        String titleText = getUntaggedCategoryTitle();
        if (gender.startsWith("M")) {
            titleText = titleText.replace("Mænd", App.getStringRessource(R.string.app_gender_men)).replace("år", App.getStringRessource(R.string.app_years));
        } else if (gender.startsWith("W")) {
            titleText = titleText.replace("Kvinder", App.getStringRessource(R.string.app_gender_women)).replace("år", App.getStringRessource(R.string.app_years));
        }
        return titleText;
    }

    /**
     * An empty categoryTitle comes back as "-" from getCategoryTitle, which has length 1, so the
     * length > 1 test sends that case to the gender name instead.
     */
    public String getCategoryOrGenderTitleTranslated() {
        String titleText = getCategoryTitleTranslated();

        if (titleText.length() > 1) {
            return (titleText);
        }
        return (getGenderName());
    }

    public void setCategoryTitle(String value) {
        this.categoryTitle = value;
    }

    public String getStartGroupTitle() {
        return this.startGroupTitle;
    }

    public void setStartGroupTitle(String value) {
        this.startGroupTitle = value;
    }

    public String getGenderCode() {
        return gender;
    }

    /**
     * Only the first letter of the gender code matters: M, W and X prefixes map to resources, and
     * anything else, including an empty code, gives "".
     */
    public String getGenderName() {
        if (gender.startsWith("M")) {
            return (App.getStringRessource(R.string.app_gender_male));
        } else if (gender.startsWith("W")) {
            return (App.getStringRessource(R.string.app_gender_female));
        } else if (gender.startsWith("X")) {
            return (App.getStringRessource(R.string.app_gender_mix));
        }
        return "";
    }

    public void setGender(String value) {
        this.gender = value;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    /**
     * Joins both names with one space when both exist, otherwise returns whichever one exists,
     * otherwise "".
     */
    public String getName() {
        if (this.firstName.length() > 0 && this.lastName.length() > 0) {
            return String.format("%s %s", this.firstName, this.lastName);
        } else if (this.firstName.length() > 0) {
            return this.firstName;
        } else if (this.lastName.length() > 0) {
            return this.lastName;
        }
        return "";
    }

    /**
     * The race number is added even when the name is empty, so raceNo "42" with no name gives "
     * (42)"; "-" comes back only when both are missing.
     */
    public String getNameNumber() {
        if (this.raceNo.length() > 0) {
            return String.format(getName() + " (%s)", this.raceNo);
        }
        if (getName().length() > 0) {
            return getName();
        }
        return "-";
    }

    /**
     * Same fallbacks as getNameNumber but with the number in front, e.g. raceNo "42" and no name
     * give "#42: ".
     */
    public String gethashNoName() {
        if (this.raceNo.length() > 0) {
            return String.format("#%s: " + getName(), this.raceNo);
        }
        if (getName().length() > 0) {
            return getName();
        }
        return "-";
    }

    public String getTeamOrNation() {
        if (getTeam().length() > 0) {
            return getTeam();
        } else if (this.nation.length() > 0) {
            return this.nation;
        }
        return "-";
    }

    /**
     * getTeam returns "-" when team and club are both empty, so length > 1 separates a real team
     * from that marker. With a team, a nation code goes in parentheses; failing that, a nation
     * shorter than 4 characters is used in its place; a longer nation is left out.
     */
    public String getTeamAndNation() {
        if (getTeam().length() > 1) {
            if (this.nationCode.length() > 0) {
                return String.format("%s (%s)", getTeam(), getNationCode());
            } else if (this.nation.length() > 0 && this.nation.length() < 4) {
                return String.format("%s (%s)", getTeam(), getNation());
            } else {
                return getTeam();
            }
        }
        return (getNationAndCode());
    }

    /**
     * Team wins over club, and both empty give "-", which callers detect by length.
     */
    public String getTeam() {
        if (this.team.length() > 0) {
            return this.team;
        } else if (this.club.length() > 0) {
            return this.club;
        }
        return "-";
    }

    public void setTeam(String value) {
        this.team = value;
    }

    /**
     * Unlike getTeam, ignores team and only falls back to "-".
     */
    public String getClub() {
        if (this.club.length() > 0) {
            return this.club;
        }
        return "-";
    }

    public void setClub(String value) {
        this.club = value;
    }

    /**
     * Falls back to the code and then "-", so an empty nation still yields something printable.
     */
    public String getNation() {
        if (this.nation.length() > 0) {
            return this.nation;
        } else if (this.nationCode.length() > 0) {
            return this.nationCode;
        }
        return "-";
    }

    public void setNation(String value) {
        this.nation = value;
    }

    public String getNationCode() {
        if (this.nationCode.length() > 0) {
            return this.nationCode;
        }
        return "-";
    }

    public void setNationCode(String value) {
        this.nationCode = value;
    }

    /**
     * Both parts present gives e.g. "Norway (NOR)"; otherwise it defers to getNation's fallbacks.
     */
    public String getNationAndCode() {
        if (this.nation.length() > 0 && this.nationCode.length() > 0) {
            return String.format("%s (%s)", this.nation, this.nationCode);
        }
        return getNation();
    }

    /**
     * getNationAndCode yields "-" rather than "" when nothing is known, so raceNo "42" without any
     * nation gives "42 | -".
     */
    public String getNumberNationAndCode() {
        if (getNationAndCode().length() > 0) {
            return String.format("%s | %s", getRaceNo(), getNationAndCode());
        }
        return getRaceNo();
    }

    /**
     * With no team, getTeamAndNation falls through to getNationAndCode; if that is just "-", the
     * length > 1 test fails and raceNo "42" gives only "#42".
     */
    public String getNumberTeamNation() {
        if (getTeamAndNation().length() > 1) {
            return String.format("#%s | %s", getRaceNo(), getTeamAndNation());
        }
        return getHashRaceNo();
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    /**
     * An unset birth year gives "0".
     */
    public String getYear() {
        return Integer.toString(getBirthYear());
    }

    public int getBirthYear() {
        return this.birthYear;
    }

    public void setBirthYear(int value) {
        this.birthYear = value;
    }

    public String getRaceNo() {
        return this.raceNo;
    }

    public String getHashRaceNo() {
        return "#" + getRaceNo();
    }

    public void setRaceNo(String value) {
        this.raceNo = value;
    }

    /**
     * A photoUrl longer than 6 characters, or at least one entry in pictures, counts as a photo;
     * null for either is checked before use.
     */
    public boolean hasPhoto() {
        if (this.photoUrl != null && this.photoUrl.length() > 6) {
            return true;
        } else if (this.pictures != null && this.pictures.size() > 0) {
            return true;
        }

        return false;
    }

    public String getPhotoUrl() {
        return this.photoUrl;
    }

    public void setPhotoUrl(String value) {
        this.photoUrl = value;
    }

    public int getHeartRate() {
        return this.heartRate;
    }

    /**
     * Formats the stored integer with a literal percent sign, e.g. 85 gives "85%".
     */
    public String getHeartRateName() {
        return String.format("%d%%", this.heartRate);
    }

    public void setHeartRate(int value) {
        this.heartRate = value;
    }

    public int getAvgHeartRate() {
        return this.avgHeartRate;
    }

    public String getAvgHeartRateName() {
        return String.format("%d%%", this.avgHeartRate);
    }

    public void setAvgHeartRate(int value) {
        this.avgHeartRate = value;
    }

    public Boolean isFrontRunner() {
        return this.isFrontRunner;
    }

    public void setFrontRunner(Boolean value) {
        this.isFrontRunner = value;
    }

    public Boolean isFavorite() {
        return this.isFavorite;
    }

    public void setFavorite(Boolean value) {
        this.isFavorite = value;
    }

    public Boolean enableNotifications() {
        return this.enableNotifications;
    }

    public void setEnableNotifications(boolean value) {
        this.enableNotifications = value;
    }

    public Boolean allowPublic() {
        return this.allowPublic;
    }

    /**
     * "1" or "yes" in any letter case sets true, and any other text sets false; a null value
     * throws before either branch.
     */
    public void setAllowPublic(String value) {
        if (value.equals("1") || value.toLowerCase().equals("yes")) {
            this.allowPublic = true;
        } else {
            this.allowPublic = false;
        }
    }

    /**
     * Returns the list itself, so a caller's changes alter this runner's pictures.
     */
    public List<String> getPictures() {
        return this.pictures;
    }

    public void setPictures(List<String> value) {
        this.pictures = value;
    }

    public void addPicture(String photoUrl) {
        this.pictures.add(photoUrl);
    }

    public int getPictureCount() {
        return this.pictures.size();
    }

    /**
     * Matching ignores case because the tag is upper-cased first, and several tag names share one
     * getter, e.g. RANKALL and TIMERANKDISTANCE. An unknown tag comes back upper-cased, so "[foo]"
     * renders as "FOO".
     */
    public String getValueForFieldTag(String tag) {
        String value = tag.toUpperCase();
        if (value.equals("RANK")) {
            return getResults().getRankName();
        } else if (value.equals("NAME")) {
            return getName();
        } else if (value.equals("FIRSTNAME")) {
            return getFirstName();
        } else if (value.equals("LASTNAME")) {
            return getLastName();
        } else if (value.equals("BIB")) {
            return getRaceNo();
        } else if (value.equals("CLUB")) {
            return getClub();
        } else if (value.equals("TEAM")) {
            return getTeam();
        } else if (value.equals("NATION")) {
            return getNation();
        } else if (value.equals("NATIONCODE")) {
            return getNationCode();
        } else if (value.equals("CITY")) {
            return getCity();
        } else if (value.equals("TIME")) {
            return getResults().getLastTimeRace();
        } else if (value.equals("PACE")) {
            return getResults().getEstimatedSpeedName(false);
        } else if (value.equals("OFFSET")) {
            return getResults().getLastTimeDiff();
        } else if (value.equals("TIMINGPOINT")) {
            return getTimingPointTitle();
        } else if (value.equals("DISTANCE")) {
            return getResults().getLastDistanceName(false);
        } else if (value.equals("LAPS")) {
            return getResults().getLapsName();
        } else if (value.equals("LAPSKM")) {
            return getResults().getLapsKm();
        } else if (value.equals("RANKALL")) { //  Rank total
            return getResults().getLastRankOverallName();
        } else if (value.equals("TIMERANKDISTANCE")) {
            return getResults().getLastRankOverallName();
        } else if (value.equals("RANKSEX")) { // Rank gender
            return getResults().getLastRankGenderName();
        } else if (value.equals("TIMERANKDISTANCESEX")) {
            return getResults().getLastRankGenderName();
        } else if (value.equals("RANKCAT")) { // Rank category
            return getResults().getLastRankCategoryName();
        } else if (value.equals("TIMERANKDISTANCECATEGORY")) {
            return getResults().getLastRankCategoryName();
        } else if (value.equals("RANKSTRG")) {
            // Rank startgroup
            return getResults().getLastRankStartGroupName();
        } else if (value.equals("TIMERANKDISTANCESSTARTGROUP")) {
            return getResults().getLastRankStartGroupName();
        } else if (value.equals("DISTANCETITLE")) {
            return getDistanceTitle();
        } else if (value.equals("CATEGORYTITLE")) {
            return getCategoryTitle();
        } else if (value.equals("CATEGORY")) {
            return getCategoryId();
        } else if (value.equals("EVENT")) {
            return getEventTitle();
        } else if (value.equals("DATE")) {
            return getResults().getDistanceStartDateName();
        } else if (value.equals("DATEYEAR")) {
            return getResults().getDistanceStartDateYearName();
        }

        return value;
    }

    /**
     * Copies text outside brackets and replaces each [TAG] with getValueForFieldTag. With raceNo
     * "42", "Bib [bib]!" gives "Bib 42!". An empty "[]" adds "", since the empty tag falls through
     * and comes back unchanged. A "[" with no later "]" makes endPos -1, which ends the loop, and
     * the rest is copied literally.
     */
    public String getFieldValue(String template) {
        String tag = "";
        String value = "";
        int pos = 0, startPos, endPos;
        if (template.length() <= 0) {
            return value;
        }
        // When no "[" exists, startPos is -1 and the loop is skipped, so the whole template is
        // copied by the tail step.
        startPos = template.indexOf('[', pos);
        endPos = template.indexOf(']', startPos);
        while (startPos >= 0 && (startPos < endPos)) {
            // Check if text before tag
            if (startPos > pos)
                value += template.substring(pos, startPos);

            // Add the tag
            tag = template.substring(startPos + 1, endPos);
            value += getValueForFieldTag(tag);

            // The next search starts after the closing bracket; a second "[" before it stays
            // inside the tag, e.g. "[a[b]" looks up "A[B".
            pos = endPos + 1;
            startPos = template.indexOf('[', pos);
            endPos = template.indexOf(']', startPos);
        }
        if (pos < template.length())
            value += template.substring(pos, template.length());
        return value;
    }

    /**
     * Single-letter category codes: M, W, B, G and X map to localized group words and Y to the
     * years word; anything else is returned upper-cased.
     */
    public String getValueForCategoryTag(String tag) {
        String value = tag.toUpperCase();
        if (value.equals("M")) {
            return App.getStringRessource(R.string.app_gender_men);
        } else if (value.equals("W")) {
            return App.getStringRessource(R.string.app_gender_women);
        } else if (value.equals("B")) {
            return App.getStringRessource(R.string.app_gender_boys);
        } else if (value.equals("G")) {
            return App.getStringRessource(R.string.app_gender_girls);
        } else if (value.equals("X")) {
            return App.getStringRessource(R.string.app_gender_mix);
        } else if (value.equals("Y")) {
            return App.getStringRessource(R.string.app_years);
        }

        return value;
    }

    /**
     * Same scan as getFieldValue but over getCategoryTitle with category codes, e.g. "[M] 40-49
     * [y]" becomes the men word, " 40-49 ", then the years word. An empty categoryTitle arrives as
     * "-" and passes through unchanged.
     */
    public String getUntaggedCategoryTitle() {
        String resultCategoryText = "";
        String categoryText = getCategoryTitle();
        String tag = "";
        int pos = 0, startPos, endPos;
        if (categoryText.length() <= 0) {
            return resultCategoryText;
        }
        startPos = categoryText.indexOf('[', pos);
        endPos = categoryText.indexOf(']', startPos);
        while (startPos >= 0 && (startPos < endPos)) {
            // Check if text before tag
            if (startPos > pos)
                resultCategoryText += categoryText.substring(pos, startPos);

            // Add the tag
            tag = categoryText.substring(startPos + 1, endPos);
            resultCategoryText += getValueForCategoryTag(tag);

            pos = endPos + 1;
            startPos = categoryText.indexOf('[', pos);
            endPos = categoryText.indexOf(']', startPos);
        }
        if (pos < categoryText.length())
            resultCategoryText += categoryText.substring(pos, categoryText.length());
        return resultCategoryText;
    }

    /**
     * 0 means the parcel carries no special objects such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes is the parcel format: readFromParcel reads the same types in the same
     * order, so a field added here must go in the same position there.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.entryId);
        out.writeString(this.profileId1);
        out.writeInt(this.birthYear);
        out.writeInt(this.heartRate);
        out.writeInt(this.avgHeartRate);
        out.writeString(this.eventTitle);
        out.writeString(this.firstName);
        out.writeString(this.lastName);
        out.writeString(this.team);
        out.writeString(this.club);
        out.writeString(this.city);
        out.writeString(this.nation);
        out.writeString(this.nationCode);
        out.writeString(this.gender);
        out.writeString(this.raceNo);
        out.writeString(this.distanceId);
        out.writeString(this.categoryId);
        out.writeString(this.startGroupId);
        out.writeString(this.timingPointTitle);
        out.writeString(this.distanceTitle);
        out.writeString(this.categoryTitle);
        out.writeString(this.startGroupTitle);
        out.writeString(this.photoUrl);

        // Written as a generic list; readFromParcel reads it back into the existing pictures list.
        out.writeList(this.pictures);

        // Packs the four flags into one array in a fixed position order that readFromParcel
        // unpacks by index.
        out.writeBooleanArray(new boolean[]
                {
                        isFrontRunner, isFavorite, enableNotifications, allowPublic
                });

        // Results must itself be Parcelable; both objects are written with flags 0 after every
        // other field.
        out.writeParcelable(results, 0);
        out.writeParcelable(storedResults, 0);
    }

    private void readFromParcel(Parcel in) {
        this.entryId = in.readInt();
        this.profileId1 = in.readString();
        this.birthYear = in.readInt();
        this.heartRate = in.readInt();
        this.avgHeartRate = in.readInt();
        this.eventTitle = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.team = in.readString();
        this.club = in.readString();
        this.city = in.readString();
        this.nation = in.readString();
        this.nationCode = in.readString();
        this.gender = in.readString();
        this.raceNo = in.readString();
        this.distanceId = in.readString();
        this.categoryId = in.readString();
        this.startGroupId = in.readString();
        this.timingPointTitle = in.readString();
        this.distanceTitle = in.readString();
        this.categoryTitle = in.readString();
        this.startGroupTitle = in.readString();
        this.photoUrl = in.readString();

        // Appends into the empty list created by the field initializer, using the String class
        // loader for the elements.
        in.readList(pictures, String.class.getClassLoader());
        // The preset values only set the size: readBooleanArray fills an existing array and throws
        // if its length differs from the written 4.
        boolean[] parcelData = {false, false, false, true};
        in.readBooleanArray(parcelData);
        isFrontRunner = parcelData[0];
        isFavorite = parcelData[1];
        enableNotifications = parcelData[2];
        allowPublic = parcelData[3];

        // Passing the Results class loader lets the nested Parcelable be rebuilt; the two reads
        // follow the write order, results first.
        results = (Results) in.readParcelable(Results.class.getClassLoader());
        storedResults = (Results) in.readParcelable(Results.class.getClassLoader());
    }
}
