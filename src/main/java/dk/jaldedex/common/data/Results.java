/*
 * Holds one participant's race results and turns them into display strings for times, ranks,
 * distances and paces, plus live estimates while a race is running. Stored values are set through
 * setters or restored from a Parcel, and many getters fall back from an explicitly stored value to
 * the last recorded split when the stored value is zero. The status from getRaceStatus gates
 * several strings and estimates, and it depends on startTicks, nettoTicks, the distance dates and
 * the tracking clock skew through isLive. Estimated values combine the recorded splits with the
 * Tracking object's estimated splits, completed distance and average pace. Tick values are
 * formatted as seconds throughout, for example 3725 ticks as 1:02:05.
 */
package dk.jaldedex.common.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.helpers.DateUtils;
import dk.jaldedex.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public class Results implements Parcelable {

    public static final int RACE_STATUS_NOT_UNKNOWN = 0; // got no starttime yet
    public static final int RACE_STATUS_NOT_STARTED = 1;
    public static final int RACE_STATUS_IN_PROGRESS = 2;
    public static final int RACE_STATUS_COMPLETED = 3;
    public static final int RACE_STATUS_DID_NOT_FINISH = 4;

    /**
     * Calendar of the start, used for the weekday/month label and for the running race time when
     * tracking has none.
     */
    private Calendar startTime = null;
    /**
     * Times below are whole seconds; startTicks is also added to race times to give a time of day,
     * so it acts as seconds since midnight.
     */
    private int gunTicks = 0;
    private int startTicks = 0;
    private int lastDistance = 0;
    private int lastTimeRaceTicks = 0;
    private int lastTimeDiffTicks = 0;
    /**
     * Rank set directly; getRankName prefers it and otherwise falls back to the last overall rank
     * chain.
     */
    private int rank = 0;
    /**
     * The lastRank fields are overrides; a value of zero means "use the rank from the last split".
     */
    private int lastRankOverall = 0;
    private int lastRankGender = 0;
    private int lastRankCategory = 0;
    private int lastRankStartGroup = 0;

    private int finishTicks = 0;
    private int bruttoTicks = 0;
    private int nettoTicks = 0;

    private int lapCount = 0;
    private int lapsDistance = 0;

    /**
     * Non-empty text such as a DNF code replaces the finish time in getFinishTime and stops
     * isLive's fallback guess from reporting live.
     */
    private String finishStatus = "";

    // registered distance start time
    private Date distanceStartDate = null;
    private Date distanceEndDate = null;

    /**
     * Cache filled lazily by getSegments; it is only built while empty, so later calls return the
     * same grouped lists.
     */
    private List<List<SplitResult>> segments = new ArrayList<>();

    private List<SplitResult> splits = new ArrayList<>();
    private List<PreTime> preTimes = new ArrayList<>();
    private List<LapResult> laps = new ArrayList<>();

    private RaceRecord raceRecord = null;
    private Tracking tracking = new Tracking();
    private MapTrackData estimatedLocation = new MapTrackData();

    /**
     * Carried through the Parcel; this class only stores and returns it.
     */
    private int lastTrackPointIndex = 0;

    public Results() {
        super();
    }

    public void addSplit(SplitResult result) {
        if (result != null) {
            this.splits.add(result);
        }
    }

    public void addLap(LapResult result) {
        if (result != null) {
            this.laps.add(result);
        }
    }

    public void addPreTime(PreTime result) {
        if (result != null) {
            this.preTimes.add(result);
        }
    }


    /**
     * Completion wins over everything: any positive nettoTicks gives COMPLETED even while the race
     * window is open. A start without netto is IN_PROGRESS when isLive holds and DID_NOT_FINISH
     * otherwise; with no startTicks the result is NOT_STARTED, so only these four statuses are
     * ever returned.
     */
    public int getRaceStatus() {

        if (nettoTicks > 0) {
            return RACE_STATUS_COMPLETED;
        }

        if (startTicks > 0) {
            if (isLive()) {
                return RACE_STATUS_IN_PROGRESS;
            } else {
                return RACE_STATUS_DID_NOT_FINISH;
            }
        }

        return RACE_STATUS_NOT_STARTED;
    }

    /**
     * Returns the finish status, like DNF, DNS
     *
     * @return the finishStatus
     */
    public String getFinishStatus() {
        return finishStatus;
    }

    /**
     * @param finishStatus the finishStatus to set
     */
    public void setFinishStatus(String finishStatus) {
        this.finishStatus = finishStatus;
    }

    /**
     * @return the rank
     */
    public String getRankName() {
        // A stored rank of zero or less defers to the overall-rank name, which may itself come
        // from the last split or be "-".
        if (rank > 0) {
            return Integer.toString(rank);
        } else {
            return getLastRankOverallName();
        }
    }

    /**
     * @param rank the rank to set
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * @return the lastRankOverall
     */
    public int getLastRankOverall() {
        // Zero means no stored rank, so the last split's overall rank is used; with no splits the
        // result is 0.
        if (lastRankOverall > 0) {
            return lastRankOverall;
        } else {
            if (getSplitCount() > 0) {
                return getLastSplit().getRankOverall();
            } else {
                return 0;
            }
        }
    }

    /**
     * @return the lastRankOverall
     */
    public String getLastRankOverallName() {
        // Unlike the gender, category and start-group names, the overall rank is shown whatever
        // the race status.
        if (getLastRankOverall() > 0) {
            return Integer.toString(getLastRankOverall());
        } else {
            return "-";
        }
    }

    /**
     * @param lastRankOverall the lastRankOverall to set
     */
    public void setLastRankOverall(int lastRankOverall) {
        this.lastRankOverall = lastRankOverall;
    }

    /**
     * @return the lastRankGender
     */
    public int getLastRankGender() {
        if (lastRankGender > 0) {
            return lastRankGender;
        } else {
            if (getSplitCount() > 0) {
                return getLastSplit().getRankGender();
            } else {
                return 0;
            }
        }
    }

    /**
     * @return the getLastRankGenderName
     */
    public String getLastRankGenderName() {
        // The gender rank is only shown once the race is completed, so an intermediate rank from a
        // split appears as "-" during the race.
        if (getLastRankGender() > 0 && getRaceStatus() == RACE_STATUS_COMPLETED) {
            return Integer.toString(getLastRankGender());
        } else {
            return "-";
        }
    }

    public String getLastRankOverallGenderCategoryName() {
        // Example: overall 12, gender 5, category 2 on a completed race gives "12 / 5 / 2"; during
        // the race the last two become "-".
        return String.format("%s / %s / %s", getLastRankOverallName(), getLastRankGenderName(), getLastRankCategoryName());
    }


    /**
     * @param lastRankGender the lastRankGender to set
     */
    public void setLastRankGender(int lastRankGender) {
        this.lastRankGender = lastRankGender;
    }

    /**
     * @return the lastRankCategory
     */
    public int getLastRankCategory() {
        // Same fallback as the other ranks: stored value first, then the last split's category
        // rank, then 0.
        if (lastRankCategory > 0) {
            return lastRankCategory;
        } else {
            if (getSplitCount() > 0) {
                return getLastSplit().getRankCategory();
            } else {
                return 0;
            }
        }
    }

    /**
     * @return the lastRankCategory
     */
    public String getLastRankCategoryName() {
        if (getLastRankCategory() > 0 && getRaceStatus() == RACE_STATUS_COMPLETED) {
            return Integer.toString(getLastRankCategory());
        } else {
            return "-";
        }
    }

    /**
     * @param lastRankCategory the lastRankCategory to set
     */
    public void setLastRankCategory(int lastRankCategory) {
        this.lastRankCategory = lastRankCategory;
    }

    /**
     * @return the lastRankStartGroup
     */
    public int getLastRankStartGroup() {
        // Stored start-group rank when positive, otherwise the last split's, otherwise 0.
        if (lastRankStartGroup > 0) {
            return lastRankStartGroup;
        } else {
            if (getSplitCount() > 0) {
                return getLastSplit().getRankStartGroup();
            } else {
                return 0;
            }
        }
    }

    /**
     * @return the lastRankStartGroup
     */
    public String getLastRankStartGroupName() {
        if (getLastRankStartGroup() > 0 && getRaceStatus() == RACE_STATUS_COMPLETED) {
            return Integer.toString(getLastRankStartGroup());
        } else {
            return "-";
        }
    }

    /**
     * @param lastRankStartGroup the lastRankStartGroup to set
     */
    public void setLastRankStartGroup(int lastRankStartGroup) {
        this.lastRankStartGroup = lastRankStartGroup;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public String getStartTimeName() {

        if (startTicks > 0) {
            // Example: startTicks 37815 splits into 10 hours, 1815 s left, giving "10:30:15";
            // minutes and seconds are zero-padded, hours are not.
            return String.format("%d:%02d:%02d",
                    (startTicks / 3600),
                    (startTicks % 3600) / 60,
                    (startTicks % 60));
        } else {
            return "-";
        }
    }

    public String getStartWeekDayMonthName() {

        if (startTime != null) {
            // Empty when no start Calendar has been set, so callers can show the label
            // conditionally.
            return DateUtils.getWeekDayMonthString(startTime.getTime());
        } else {
            return "";
        }
    }

    public String getStartTimeSubtitle() {

        if (startTicks > 0) {
            // Same clock formatting as getStartTimeName but with a "Start: " prefix and an empty
            // string instead of "-" when there is no start.
            return String.format("Start: %d:%02d:%02d",
                    (startTicks / 3600),
                    (startTicks % 3600) / 60,
                    (startTicks % 60));
        } else {
            return "";
        }
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Date getDistanceStartDate() {
        return distanceStartDate;
    }

    @SuppressLint("SimpleDateFormat")
    public String getDistanceStartDateName() {
        try {
            // A new formatter per call using the default locale; "d. MMM" gives a day number, a
            // dot and the short month name.
            SimpleDateFormat df = new SimpleDateFormat("d. MMM");
            return df.format(distanceStartDate);
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("SimpleDateFormat")
    public String getDistanceStartDateYearName() {
        try {
            SimpleDateFormat df = new SimpleDateFormat("d. MMM yyyy");
            return df.format(distanceStartDate);
        } catch (Exception e) {
            return "";
        }
    }

    public void setDistanceStartDate(Date distanceDate) {
        this.distanceStartDate = distanceDate;
    }

    public void setDistanceStartDate(Calendar date) {
        try {
            // The conversion is done by DateUtils; if it throws IllegalArgumentException the
            // previous date is kept unchanged.
            this.distanceStartDate = DateUtils.getDateFromCalendar(date);
        } catch (IllegalArgumentException ex) {

        }
    }

    public Date getDistanceEndDate() {
        return distanceEndDate;
    }

    public void setDistanceEndDate(Date distanceDate) {
        this.distanceEndDate = distanceDate;
    }

    public void setDistanceEndDate(Calendar date) {
        try {
            // As with the start date, a rejected Calendar leaves the previous end date in place.
            this.distanceEndDate = DateUtils.getDateFromCalendar(date);
        } catch (IllegalArgumentException ex) {

        }
    }

    /**
     * @return the gunTicks
     */
    public int getGunTicks() {
        return gunTicks;
    }

    /**
     * @param ticks the gunTicks to set
     */
    public void setGunTicks(int ticks) {
        this.gunTicks = ticks;
    }

    /**
     * @return the startTicks
     */
    public int getStartTicks() {
        return startTicks;
    }

    /**
     * @param ticks the startTicks to set
     */
    public void setStartTicks(int ticks) {
        this.startTicks = ticks;
    }

    /**
     * @return the brutto ticks
     */
    public int getBruttoTicks() {
        return bruttoTicks;
    }

    /**
     * @param ticks Set the brutto ticks
     */
    public void setBruttoTicks(int ticks) {
        this.bruttoTicks = ticks;
    }

    /**
     * @return the netto ticks
     */
    public int getNettoTicks() {
        return nettoTicks;
    }

    public void setNettoTicks(int nettoTicks) {
        this.nettoTicks = nettoTicks;
    }

    /**
     * @return the finishTicks
     */
    public int getFinishTicks() {
        return finishTicks;
    }

    /**
     * @param finishTicks the finishTicks to set
     */
    public void setFinishTicks(int finishTicks) {
        this.finishTicks = finishTicks;
    }

    public static String shortTimeName(long ticks) {
        // Below one hour the hour field is dropped: 125 gives "2:05", while 3725 gives "1:02:05".
        if (ticks < 3600) {
            return String.format("%d:%02d", ticks / 60, ticks % 60);
        } else {
            return String.format("%d:%02d:%02d", ticks / 3600, (ticks % 3600) / 60, ticks % 60);
        }
    }

    public static String timeName(long ticks) {
        // An app resource flag decides whether times under an hour drop the hour field; otherwise
        // the hour is always shown, e.g. "0:02:05".
        if (App.getBooleanRessource(R.bool.config_allowShortTimeNames)) {
            return shortTimeName(ticks);
        } else {
            return String.format("%d:%02d:%02d", ticks / 3600, (ticks % 3600) / 60, ticks % 60);
        }
    }

    public static String speedTimeName(double speedTicks) {
        // The pace in seconds per km is truncated to whole seconds, so 312.7 becomes 312 and is
        // shown as "5:12".
        int ticks = (int) speedTicks;
        if (App.getBooleanRessource(R.bool.config_allowShortTimeNames)) {
            return String.format("%d:%02d", ticks / 60, ticks % 60);
        } else {
            return String.format("%d:%02d", ticks / 60, ticks % 60);
        }
    }

    public static String speedTimeNameKmh(double ticksPerKm) {
        double hours = 0;
        if (ticksPerKm > 0) {
            // Converts seconds per km into km per hour: 300 s/km gives 3600 / 300 = "12.00"; zero
            // or negative paces give "0.00" instead of dividing.
            hours = 3600.0 / ticksPerKm;
        }
        return String.format("%.2f", hours);
    }

    public void setLastTimeRaceTicks(int ticks) {
        this.lastTimeRaceTicks = ticks;
    }

    public int getLastTimeRaceTicks() {

        // Race time precedence: stored value, then the netto time, then the last split's race
        // time, then 0.
        if (this.lastTimeRaceTicks > 0) {
            return lastTimeRaceTicks;
        }

        if (this.nettoTicks > 0) {
            return nettoTicks;
        }

        if (splits.size() > 0) {
            return getLastSplit().getTimeRace();
        }
        return 0;
    }

    public String getLastTimeRace() {
        return timeName(getLastTimeRaceTicks());
    }

    public void setLastTimeDiffTicks(int ticks) {
        this.lastTimeDiffTicks = ticks;
    }

    public String getLastTimeDiff() {
        // The sign is written explicitly and the magnitude formatted on its own: 75 gives "+1:15"
        // and -75 gives "-1:15".
        if (this.lastTimeDiffTicks >= 0) {
            return String.format("+%s", Results.shortTimeName(this.lastTimeDiffTicks));
        } else {
            return String.format("-%s", Results.shortTimeName(-this.lastTimeDiffTicks));
        }
    }

    public String getFinishTime() {
        // A status text such as DNF takes the place of the time whenever it is non-empty.
        if (getFinishStatus().length() > 0) {
            return getFinishStatus();
        } else {
            return timeName(getFinishTicks());
        }
    }

    public String getBruttoTime() {
        return timeName(getBruttoTicks());
    }

    public String getNettoTime() {
        return timeName(getNettoTicks());
    }

    public String getBruttoNettoTime() {
        /* "1:02:15 / 1:02:04" */
        String brutto = String.format("%d:%02d:%02d",
                bruttoTicks / 3600,
                (bruttoTicks % 3600) / 60,
                (bruttoTicks % 60));
        String netto = String.format("%d:%02d:%02d",
                nettoTicks / 3600,
                (nettoTicks % 3600) / 60,
                (nettoTicks % 60));
        return brutto + " / " + netto;
    }

    public String getTimeDiff(int fromRaceTicks) {
        // Difference between this netto time and a reference time: netto 3725 against 3600 gives
        // "+2:05".
        return String.format("+%s", Results.shortTimeName(this.getNettoTicks() - fromRaceTicks));
    }

    /**
     * @return the lapCount
     */
    public int getLapCount() {
        return lapCount;
    }

    /**
     * @return the laps as a name
     */
    public String getLapsName() {
        // Returns the plain integer count.
        return String.valueOf(lapCount);
        // TODO: format to one decimal
    }

    /**
     * @param lapCount the lapCount to set
     */
    public void setLaps(int lapCount) {
        this.lapCount = lapCount;
    }

    /**
     * @return the lapsDistance
     */
    public int getLapsDistance() {
        return lapsDistance;
    }

    public String getLapsKm() {
        // Converted with float division, so 2500 m gives "2.5" and 10000 m gives "10.0".
        return String.valueOf(lapsDistance / 1000f);
    }

    /**
     * @param lapsDistance the lapsDistance to set
     */
    public void setLapsDistance(int lapsDistance) {
        this.lapsDistance = lapsDistance;
    }

    /**
     * Set the last completed distance According to this and race ticks we can calculate avg speed for
     * last segment
     *
     * @param distance the distance to set. In meters
     */
    public void setLastDistance(int distance) {
        this.lastDistance = distance;
    }

    /**
     * Get the last completed distance
     */
    public int getLastDistance() {
        // A positive stored distance wins; otherwise the last split's distance is used, and with
        // neither the result is 0.
        if (this.lastDistance > 0) {
            return this.lastDistance;
        }
        if (splits.size() > 0) {
            return getLastSplit().getDistanceLenght();
        }
        return 0;
    }

    /**
     * Get the last completed distance or finish name
     *
     * @param finishDistance Finish distance
     */
    public String getLastDistanceOrFinishName(int finishDistance) {

        int distance = getLastDistance();

        // Reaching or passing the given finish distance shows the finish label; a finishDistance
        // of 0 or less therefore always shows it.
        if (distance >= finishDistance) {
            return App.getStringRessource(R.string.results_finish_label);
        }

        // Uneven kilometres keep three decimals: 5500 gives "5.500 km" in the default locale,
        // while 10000 gives "10 km" with no decimals.
        if ((distance % 1000) > 0) {
            return String.format("%.3f km", distance / 1000f);
        } else {
            return String.valueOf(distance / 1000) + " km";
        }
    }

    public String getLastDistanceName(boolean kmName) {

        String postfix = "";
        if (kmName) {
            postfix = " km";
        }

        int distance = getLastDistance();
        // Same split as getLastDistanceOrFinishName, without the finish check and with the unit
        // optional: 5500 gives "5.500" and 10000 gives "10".
        if ((distance % 1000) > 0) {
            return String.format("%.3f%s", distance / 1000f, postfix);
        } else {
            return String.valueOf(distance / 1000) + postfix;
        }
    }

    public String getDistanceCompletedName() {

        // While running, the tracker's estimated distance is shown instead of the last recorded
        // one.
        if (getRaceStatus() == RACE_STATUS_IN_PROGRESS) {
            return getEstimatedDistanceName(false, false);
        }

        int distance = getLastDistance();
        // TODO: Make sure its always /1000f
        if (distance == 21097 || distance == 42195) {
            return String.format("%.3f", distance / 1000f);
        } else {
            return String.format("%.2f", distance / 1000f);
        }
    }

    public int getLastAvgRace() {
        int distance = getLastDistance();
        if (distance > 0) {
            int ticks = getLastTimeRaceTicks();
            // Average pace in seconds per km: 3000 s over 10000 m gives 3000 * 1000 / 10000 = 300,
            // shown as "5:00". The int product stays in range only while the race time is below
            // about 2.1 million seconds.
            return ticks * 1000 / distance;
        }
        return 0;
    }

    public String getLastAvgRaceName(boolean kmName) {
        String postfix = "";
        if (kmName) {
            postfix = " min/km";
        }
        return speedTimeName(getLastAvgRace()) + postfix;
    }

    /**
     * @return the splits grouped by segment
     */
    public List<List<SplitResult>> getSegments() {

        // Grouping happens only while the cache is empty; if no splits of either kind exist,
        // nothing is cached and the work is retried on the next call.
        if (segments.size() == 0) {

            if (getSplitCount() > 0) {

                String segmentId = "";
                List<SplitResult> segment = new ArrayList<>();
                // Consecutive splits with equal segment ids form one group; a change of id closes
                // the current group and opens a new one, so ids A, B, A give three groups.
                for (SplitResult split : splits) {

                    if (segment.size() > 0 && split.getSegmentId().equals(segmentId)) {
                        segment.add(split);
                    } else {
                        if (segment.size() > 0) {
                            segments.add(segment);
                        }

                        segment = new ArrayList<>();
                        segment.add(split);
                        segmentId = split.getSegmentId();
                    }
                }

                // The estimated splits continue the same running group, so a recorded run of
                // segment B is extended by estimated B splits: recorded A, A, B plus estimated B,
                // C give [A, A], [B, B], [C].
                for (SplitResult estimatedSplit : tracking.getEstimatedSplits()) {

                    if (segment.size() > 0 && estimatedSplit.getSegmentId().equals(segmentId)) {
                        segment.add(estimatedSplit);
                    } else {
                        if (segment.size() > 0) {
                            segments.add(segment);
                        }

                        segment = new ArrayList<>();
                        segment.add(estimatedSplit);
                        segmentId = estimatedSplit.getSegmentId();
                    }
                }

                // The last open group is only added here, after both loops have finished.
                if (segment.size() > 0) {
                    segments.add(segment);
                }

            }
            else {
                // Without recorded splits the groups are built from the estimated splits alone,
                // with the same consecutive-id rule.
                if (tracking.getEstimatedSplits().size() > 0) {

                    String segmentId = "";
                    List<SplitResult> segment = new ArrayList<>();
                    for (SplitResult estimatedSplit : tracking.getEstimatedSplits()) {

                        if (segment.size() > 0 && estimatedSplit.getSegmentId().equals(segmentId)) {
                            segment.add(estimatedSplit);
                        } else {
                            if (segment.size() > 0) {
                                segments.add(segment);
                            }

                            segment = new ArrayList<>();
                            segment.add(estimatedSplit);
                            segmentId = estimatedSplit.getSegmentId();
                        }
                    }

                    if (segment.size() > 0) {
                        segments.add(segment);
                    }

                }
            }
        }
        return segments;
    }

    /**
     * @return the split times
     */
    public List<SplitResult> getSplits() {
        return splits;
    }

    /**
     * @param splits the split list to set
     */
    public void setSplits(List<SplitResult> splits) {
        // Replaces the list reference; the segments cache is not rebuilt from it if it already
        // holds groups.
        this.splits = splits;
    }

    public int getSplitCount() {
        return splits.size();
    }

    public SplitResult getLastSplit() {
        if (splits.size() > 0) {
            // The last element is taken as the latest split, so callers rely on splits being kept
            // in race order.
            return splits.get(splits.size() - 1);
        }
        return null;
    }

    /**
     * @return the laps
     */
    public List<LapResult> getLaps() {
        return laps;
    }

    /**
     * @return the raceRecord
     */
    public RaceRecord getRaceRecord() {
        return raceRecord;
    }

    /**
     * @param raceRecord the raceRecord to set
     */
    public void setRaceRecord(RaceRecord raceRecord) {
        this.raceRecord = raceRecord;
    }

    /**
     * @return the tracking
     */
    public Tracking getTracking() {
        return tracking;
    }

    public int getEstimatedSplitCount() {
        return tracking.getEstimatedSplits().size();
    }

    public SplitResult getLastEstimatedSplit() {
        if (tracking.getEstimatedSplits().size() > 0) {
            // Latest tracker-estimated split, or null when the tracker has produced none.
            return tracking.getEstimatedSplits().get(tracking.getEstimatedSplits().size() - 1);
        }
        return null;
    }

    public SplitResult getSplitForId(String splitId) {
        // Linear search returning the first split whose id matches ignoring case, or null.
        for (SplitResult split : this.splits) {
            if (split.getSplitId().equalsIgnoreCase(splitId)) {
                return split;
            }
        }
        return null;
    }

    public PreTime getPreTimeForId(String splitId) {
        // Same case-insensitive first-match lookup over the pre-times.
        for (PreTime preTime : this.preTimes) {
            if (preTime.getPreTimeId().equalsIgnoreCase(splitId)) {
                return preTime;
            }
        }
        return null;
    }

    /**
     * Returns whenever a race is live or not. This will use distance start/end date when available.
     * If we dont have those, we can still make a guess when we dont have a nettoTicks time
     *
     * @return Is a race live or not
     */
    public boolean isLive() {
        if (this.distanceStartDate != null && this.distanceEndDate != null) {
            // Both intervals are adjusted by the tracking clock skew; the race counts as live when
            // the start interval is at most zero and the end interval at least zero.
            long startInterval = DateUtils.getTimeIntervalSinceNow(this.distanceStartDate) + getTracking().getClockSkew();
            long endInterval = DateUtils.getTimeIntervalSinceNow(this.distanceEndDate) + getTracking().getClockSkew();
            if (startInterval <= 0 && endInterval >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            // Without a distance window, a start with no netto time and no finish status is taken
            // as still running.
            return (startTicks > 0 && nettoTicks == 0 && finishStatus.length() == 0);
        }
    }

    public int getEstimatedDistance() {

        // Tracker distance is used only while in progress and positive; otherwise the last split's
        // distance, then the stored last distance.
        if (getRaceStatus() == RACE_STATUS_IN_PROGRESS && getTracking().getDistanceCompleted() > 0) {
            return getTracking().getDistanceCompleted();
        } else if (getSplitCount() > 0) {
            return getLastSplit().getDistanceLenght();
        } else {
            return lastDistance;
        }
    }

    public String getEstimatedDistanceName(boolean kmName, boolean slowDownWarning) {

        String warning = "";
        if (slowDownWarning && getTracking().isSlowDownWarning()) {
            // The warning text is appended only when requested and the tracker reports a
            // slow-down.
            warning = " " + App.getStringRessource(R.string.participant_slow_warning_label);
        }
        String postfix = "";
        if (kmName) {
            postfix = " km";
        }

        int distance = getEstimatedDistance();
        // TODO: Make sure its always /1000f
        if (distance == 21097 || distance == 42195) {
            // Same decimal rule as getDistanceCompletedName, with optional unit and warning
            // appended after the number.
            return String.format("%.3f%s%s", distance / 1000f, postfix, warning);
        } else {
            return String.format("%.2f%s%s", distance / 1000f, postfix, warning);
        }
    }

    public int getEstimatedDistanceForSegment(String segmentId) {

        // While running, the tracker's distance applies only if the tracker is currently in the
        // asked segment.
        if (getRaceStatus() == RACE_STATUS_IN_PROGRESS &&
                getTracking() != null &&
                getTracking().getDistanceCompleted() > 0 &&
                getTracking().getSegmentId().equals(segmentId)) {
            return getTracking().getDistanceCompleted();
        } else if (getSplitCount() > 0) {

            SplitResult splitBefore = null;
            SplitResult split = null;

            // After the loop, split is the last split in the segment and splitBefore is the last
            // split seen before the segment's first split, because later non-matching splits no
            // longer replace it.
            for (SplitResult s : splits) {
                if (s.getSegmentId().equals(segmentId)) {
                    split = s;
                    continue;
                } else {
                    if (split == null) {
                        splitBefore = s;
                    }
                }
            }

            // Example: splits at 5000 m in segment A and 10000 m and 15000 m in segment B; for B
            // this gives 15000 - 5000 = 10000. A segment that starts with the first split returns
            // its full distance.
            if (split != null && splitBefore != null) {
                return split.getDistanceLenght() - splitBefore.getDistanceLenght();
            } else if (split != null) {
                return split.getDistanceLenght();
            } else {
                return 0;
            }

        } else {
            return 0;
        }
    }

    public double getEstimatedSpeed() {
        // Pace precedence while running: tracker average, then the last split's pace, then the
        // overall average; otherwise always the overall average.
        if (getRaceStatus() == RACE_STATUS_IN_PROGRESS) {
            if (getTracking().getAvgSplit() > 0) {
                return getTracking().getAvgSplit();
            } else if (getSplitCount() > 0) {
                return getLastSplit().getAvgSplit();
            } else {
                return getLastAvgRace();
            }
        } else {
            return getLastAvgRace();
        }
    }

    public String getEstimatedSpeedName(boolean kmName) {
        String postfix = "";
        if (kmName) {
            postfix = " min/km";
        }
        // Formats the estimated pace as minutes and seconds per km, e.g. 300 as "5:00", with an
        // optional " min/km" unit.
        return speedTimeName(getEstimatedSpeed()) + postfix;
    }

    public String getEstimatedSpeedNameKmh() {
        return speedTimeNameKmh(getEstimatedSpeed());
    }

    public int getEstimatedNettoTime() {
        // A real netto time always wins; an estimate comes only from the tracker's last estimated
        // split while in progress, and otherwise 0.
        if (nettoTicks > 0) {
            return nettoTicks;
        }
        if (getRaceStatus() == RACE_STATUS_IN_PROGRESS) {
            if (getEstimatedSplitCount() > 0) {
                return getLastEstimatedSplit().getTimeRace();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public String getEstimatedNettoTimeName() {
        return Results.timeName(getEstimatedNettoTime());
    }

    public String getEstimatedFinishTimeName() {
        // Time of day of the estimated finish: start 36000 plus estimate 3725 gives 39725,
        // "11:02:05". With no estimate it shows zero rather than the start time.
        return Results.timeName((getEstimatedNettoTime() > 0) ? startTicks + getEstimatedNettoTime() : 0);
    }

    public String getEstimatedFinishNettoTimeName() {

        int nettoTime = getEstimatedNettoTime();
        // Adds the start time of day to the netto time; the finish part pads hours to two digits
        // while the netto part does not.
        int time = startTicks + nettoTime;

        String finish = String.format("%02d:%02d:%02d",
                time / 3600,
                (time % 3600) / 60,
                time % 60);

        String netto = String.format("%d:%02d:%02d",
                nettoTime / 3600,
                (nettoTime % 3600) / 60,
                (nettoTime % 60));

        return finish + " / " + netto;
    }

    public String getEstimatedRaceTimeName() {

        // Race time precedence: the tracker's value, then the recorded race time, then the negated
        // DateUtils interval since the start Calendar, and finally zero.
        if (getTracking().getRaceTime() > 0) {
            return Results.timeName(tracking.getRaceTime());
        }

        if (getLastTimeRaceTicks() > 0) {
            return Results.timeName(getLastTimeRaceTicks());
        }

        if (getStartTicks() > 0) {
            return Results.timeName(-(int) DateUtils.getTimeIntervalSinceNow(getStartTime()));

        }
        return Results.timeName(0);
    }

    public String getAnnotationForDistance(int distance, boolean speed) {

        // Distance up to which recorded results exist; targets beyond it are extrapolated and
        // others are looked up in the splits.
        int result_distance = getLastDistance();

        int time = 0;

        if (speed) {
            // Beyond the last distance: extrapolate with the estimated speed
            if (distance > result_distance) {

                double lastSpeed = getEstimatedSpeed();
                // Extrapolation from the last result: start 36000, race time 3000, pace 300 s/km
                // and 5000 m to go give 36000 + 3000 + 1500 = 40500, shown as "11:15:00".
                time = startTicks + getLastTimeRaceTicks() + (int) (lastSpeed * (distance - getLastDistance()) / 1000.0);

                return String.format("%s: %s", App.getStringRessource(R.string.tracker_time_schedule_annotation), Results.timeName(time));
            } else if (distance > 0) {

                // Looking for split with distance
                for (SplitResult split : splits) {
                    // Only a split at exactly the asked distance yields total time and pace;
                    // anything else falls through to the placeholder text.
                    if (split.getDistanceLenght() == distance) {
                        return String.format("%s: %s / %s: %s min/km",
                                App.getStringRessource(R.string.tracker_time_total_label), timeName(split.getTimeRace()),
                                App.getStringRessource(R.string.tracker_pace_label), speedTimeName(split.getAvgSplit()));
                    }
                }
            }

            // Returned for a distance of zero or less, or one with no split at exactly that
            // length.
            return "Time: - / Speed: -";
        } else {
            // Beyond the last distance: extrapolate with the estimated speed
            if (distance > result_distance) {

                double lastSpeed = getEstimatedSpeed();
                time = startTicks + getLastTimeRaceTicks() + (int) (lastSpeed * (distance - getLastDistance()) / 1000.0);

                return String.format("%s: %s", App.getStringRessource(R.string.tracker_time_schedule_annotation), Results.timeName(time));

            } else {

                // Look for speed on segments for the distance
                if (getSplitCount() > 0) {

                    SplitResult lastSplit = null;
                    double lastSpeed = 0;
                    for (SplitResult split : getSplits()) {
                        // Finds the first split that reaches the target, taking its pace;
                        // lastSplit ends as the split just before it.
                        if (distance <= split.getDistanceLenght()) {
                            lastSpeed = split.getAvgSplit();
                            break;
                        } else {
                            lastSplit = split;
                        }
                    }

                    if (lastSplit != null) {
                        // Interpolates from the previous split: splits at 5000 m (race 1500 s) and
                        // 10000 m (pace 320) with target 7000 give 36000 + 1500 + 640 = 38140,
                        // "10:35:40". If no split reaches the target, the pace stays 0 and the
                        // last split's time is used as is.
                        time = startTicks + lastSplit.getTimeRace() + (int) (lastSpeed * (distance - lastSplit.getDistanceLenght()) / 1000.0);
                        return String.format("%s: %s", App.getStringRessource(R.string.tracker_time_schedule_annotation), Results.timeName(time));
                    } else {
                        // The first split already covers the target, so its pace is applied from
                        // the start; a zero pace leaves the placeholder annotation.
                        if (lastSpeed > 0) {
                            time = startTicks + (int) (lastSpeed * (distance) / 1000.0);
                            return String.format("%s: %s", App.getStringRessource(R.string.tracker_time_schedule_annotation), Results.timeName(time));
                        }
                    }
                } else {

                    if (distance > 0) {
                        // With no splits at all, the estimated pace is applied from the start to
                        // the whole target distance.
                        double lastSpeed = getEstimatedSpeed();
                        time = startTicks + (int) (lastSpeed * distance / 1000.0);

                        return String.format("%s: %s", App.getStringRessource(R.string.tracker_time_schedule_annotation), Results.timeName(time));
                    }
                }
            }
        }

        // Placeholder used when no time could be estimated.
        return String.format("%s: -", App.getStringRessource(R.string.tracker_time_schedule_annotation));
    }

    public int getLastTrackPointIndex() {
        return lastTrackPointIndex;
    }

    public void setLastTrackPointIndex(int lastTrackPointIndex) {
        this.lastTrackPointIndex = lastTrackPointIndex;
    }

    public MapTrackData getEstimatedLocation() {
        return estimatedLocation;
    }

    public void setEstimatedLocation(MapTrackData estimatedLocation) {
        this.estimatedLocation = estimatedLocation;
    }

    public int getTimeOfDayForResultsField(String field) {

        // A finish time of day exists only with a netto time: start plus netto, e.g. 36000 + 3725
        // = 39725.
        if (field.equalsIgnoreCase("Finish") && nettoTicks > 0) {
            return startTicks + nettoTicks;
        }

        // "Time" is removed to get the split id, so "Time10K" looks up split "10K"; fields
        // starting with "PreTime" do not start with "Time" and reach the next check.
        if (field.startsWith("Time")) {
            SplitResult split = getSplitForId(field.replace("Time", ""));
            if (split != null) {
                return split.getTimeOfDay();
            }
        }

        if (field.startsWith("PreTime")) {
            // Removing "PreTime" gives the pre-time id, e.g. "PreTime3" looks up "3"; unmatched
            // fields give 0.
            PreTime preTime = getPreTimeForId(field.replace("PreTime", ""));
            if (preTime != null) {
                return preTime.getTimeOfDay();
            }
        }

        return 0;
    }

    // -- Parcelable -----------------------------------------------------------------

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match readFromParcel exactly, since values are read back by
        // position only.
        out.writeValue(startTime);
        out.writeInt(gunTicks);
        out.writeInt(this.startTicks);
        out.writeInt(this.bruttoTicks);
        out.writeInt(this.nettoTicks);
        out.writeInt(this.finishTicks);
        out.writeInt(this.lastDistance);
        out.writeInt(this.lastTimeRaceTicks);
        out.writeInt(this.lastTimeDiffTicks);
        out.writeInt(this.rank);
        out.writeInt(this.lastRankOverall);
        out.writeInt(this.lastRankGender);
        out.writeInt(this.lastRankCategory);
        out.writeInt(this.lastRankStartGroup);
        out.writeInt(this.lapCount);
        out.writeInt(this.lapsDistance);
        out.writeInt(this.lastTrackPointIndex);
        // Written with writeString, so an empty status comes back as an empty string rather than
        // null.
        out.writeString(this.finishStatus);
        out.writeValue(distanceStartDate);
        out.writeValue(distanceEndDate);
        // Splits are written as a generic list; each element is written with Parcel's value
        // encoding.
        out.writeList(this.splits);
        // Tracking is nested as a Parcelable with flags 0 and restored through its own creator.
        out.writeParcelable(tracking, 0);
    }

    public Results(Parcel in) {
        // Field initializers run before this body, so the lists already exist when readFromParcel
        // fills them.
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Reads each value in the same order writeToParcel wrote it; any change to one side must
        // be mirrored on the other.
        startTime = (Calendar) in.readValue(Calendar.class.getClassLoader());
        gunTicks = in.readInt();
        startTicks = in.readInt();
        bruttoTicks = in.readInt();
        nettoTicks = in.readInt();
        finishTicks = in.readInt();
        lastDistance = in.readInt();
        lastTimeRaceTicks = in.readInt();
        lastTimeDiffTicks = in.readInt();
        rank = in.readInt();
        lastRankOverall = in.readInt();
        lastRankGender = in.readInt();
        lastRankCategory = in.readInt();
        lastRankStartGroup = in.readInt();
        lapCount = in.readInt();
        lapsDistance = in.readInt();
        lastTrackPointIndex = in.readInt();
        finishStatus = in.readString();
        distanceStartDate = (Date) in.readValue(Date.class.getClassLoader());
        distanceEndDate = (Date) in.readValue(Date.class.getClassLoader());
        // readList appends into the empty list created by the field initializer.
        in.readList(this.splits, SplitResult.class.getClassLoader());
        // Replaces the default Tracking created by the field initializer with the restored one.
        tracking = in.readParcelable(Tracking.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Android's required factory for rebuilding Results from a Parcel and for creating typed
     * arrays.
     */
    public static final Parcelable.Creator<Results> CREATOR = new Parcelable.Creator<Results>() {
        public Results createFromParcel(Parcel in) {
            return new Results(in);
        }

        public Results[] newArray(int size) {
            return new Results[size];
        }
    };

}
