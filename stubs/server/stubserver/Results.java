// Local stand-in for the remote servers: results of one event computed from its entries (ranks, splits, tracking).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

final class Results {

    /** One entry of the event with what its timing data says. */
    static final class Run {
        final Map<String, String> row;
        final Element dist;
        final int distIndex;
        final int id;
        final Map<String, Integer> splits = new HashMap<>();
        int clockStart = -1;
        int net;
        int lastLen;
        int lastTime;
        Element lastSplit;
        /** 0 finished, 1 on the course, 2 not started, 3 finish status (DNF, DNS, DSQ). */
        int group;

        Run(Map<String, String> row, Element dist, int distIndex) {
            this.row = row;
            this.dist = dist;
            this.distIndex = distIndex;
            this.id = Integer.parseInt(row.get("EntryID"));
        }

        String f(String column) {
            String v = row.get(column);
            return v == null ? "" : v;
        }
    }

    final Data data;
    final Element event;
    final List<Element> dists;
    final List<Run> runs = new ArrayList<>();
    private final Map<String, List<double[]>> uploads;

    Results(Data data, Element event, Map<String, List<double[]>> uploads) {
        this.data = data;
        this.event = event;
        this.uploads = uploads;
        this.dists = Data.children(event, "Distance");
        String eventId = Data.text(event, "EventId");
        for (Map<String, String> row : Data.where(data.entries, "EventId", eventId)) {
            for (int i = 0; i < dists.size(); i++) {
                if (Data.text(dists.get(i), "DistanceID").equals(row.get("Distance"))) {
                    runs.add(timing(new Run(row, dists.get(i), i)));
                }
            }
        }
    }

    private Run timing(Run r) {
        for (String part : r.f("Splits").split("\\|")) {
            if (part.contains("=")) {
                r.splits.put(part.split("=")[0], Data.seconds(part.split("=")[1]));
            }
        }
        if (!r.f("ClockStart").isEmpty()) {
            r.clockStart = Data.seconds(r.f("ClockStart"));
        } else if (!r.splits.isEmpty()) {
            r.clockStart = gun(r.dist);
        }
        for (Element split : splits(r.dist)) {
            Integer t = r.splits.get(id(split));
            if (t != null) {
                r.lastSplit = split;
                r.lastLen = length(split);
                r.lastTime = t;
            }
        }
        Integer fin = r.splits.get(id(finish(r.dist)));
        r.net = r.f("Status").isEmpty() && fin != null ? fin : 0;
        if (!r.f("Status").isEmpty()) {
            r.group = 3;
        } else if (r.net > 0) {
            r.group = 0;
        } else if (r.lastSplit != null || !r.f("Tracking").isEmpty()) {
            r.group = 1;
        } else {
            r.group = 2;
        }
        return r;
    }

    //region distance data

    /** Timing points of a distance after the start, by length. */
    static List<Element> splits(Element dist) {
        List<Element> list = new ArrayList<>();
        for (Element t : Data.children(dist, "Time")) {
            if (length(t) > 0) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingInt(Results::length));
        return list;
    }

    static Element finish(Element dist) {
        List<Element> list = splits(dist);
        return list.get(list.size() - 1);
    }

    static Element split(Element dist, String id) {
        for (Element t : Data.children(dist, "Time")) {
            if (id(t).equals(id)) {
                return t;
            }
        }
        return null;
    }

    static String id(Element e) {
        return Data.text(e, "Id");
    }

    static int length(Element split) {
        return Data.intText(split, "Length");
    }

    /** Gun time: time of day of the distance start. */
    static int gun(Element dist) {
        return Data.dateTime(Data.text(dist, "DistanceStartDate")).toLocalTime().toSecondOfDay();
    }

    private String categoryTitle(Element dist, String element, String id) {
        for (Element c : Data.children(dist, element)) {
            if (id(c).equals(id)) {
                return Data.text(c, "WebTitle");
            }
        }
        return "";
    }

    private Element segmentAt(Element dist, int meters) {
        for (Element seg : Data.children(dist, "Segment")) {
            Element start = split(dist, Data.text(seg, "StartPoint"));
            Element end = split(dist, Data.text(seg, "EndPoint"));
            if (start != null && end != null && meters >= length(start) && meters <= length(end)) {
                return seg;
            }
        }
        return null;
    }

    /** The course as lat,lng points: the GPSTracks of the segments in order. */
    static List<double[]> route(Element dist) {
        List<double[]> points = new ArrayList<>();
        for (Element seg : Data.children(dist, "Segment")) {
            for (String p : Data.text(seg, "GPSTrack").split(" ")) {
                if (p.contains(",")) {
                    double[] ll = {Double.parseDouble(p.split(",")[0]), Double.parseDouble(p.split(",")[1])};
                    double[] last = points.isEmpty() ? null : points.get(points.size() - 1);
                    if (last == null || last[0] != ll[0] || last[1] != ll[1]) {
                        points.add(ll);
                    }
                }
            }
        }
        return points;
    }

    /** The point at that distance along the course (the track is stretched to the distance length). */
    static double[] position(Element dist, double meters) {
        List<double[]> points = route(dist);
        if (points.size() < 2) {
            return null;
        }
        double[] cumulative = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            cumulative[i] = cumulative[i - 1] + metres(points.get(i - 1), points.get(i));
        }
        double target = Math.min(1, meters / Data.intText(dist, "DistanceLength")) * cumulative[points.size() - 1];
        for (int i = 1; i < points.size(); i++) {
            if (target <= cumulative[i]) {
                double f = (target - cumulative[i - 1]) / (cumulative[i] - cumulative[i - 1]);
                double[] a = points.get(i - 1);
                double[] b = points.get(i);
                return new double[] {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
            }
        }
        return points.get(points.size() - 1);
    }

    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    //endregion

    //region ranking

    /** Current standing: finished by net time, then on the course by distance desc and time asc, then the rest by bib. */
    int compare(Run a, Run b) {
        if (a.distIndex != b.distIndex) {
            return a.distIndex - b.distIndex;
        }
        if (a.group != b.group) {
            return a.group - b.group;
        }
        if (a.group == 0) {
            return a.net - b.net;
        }
        if (a.group == 1) {
            return a.lastLen != b.lastLen ? b.lastLen - a.lastLen : a.lastTime - b.lastTime;
        }
        return compareBib(a, b);
    }

    private static int compareBib(Run a, Run b) {
        try {
            return Integer.parseInt(a.f("Bib")) - Integer.parseInt(b.f("Bib"));
        } catch (NumberFormatException e) {
            return a.f("Bib").compareTo(b.f("Bib"));
        }
    }

    /** Rank in the current standing among runners of the distance with the same value of column (null = all). */
    int rank(Run r, String column) {
        if (r.group > 1) {
            return 0;
        }
        int rank = 1;
        for (Run p : runs) {
            if (p != r && p.dist == r.dist && p.group <= 1 && p.f(column == null ? "EventId" : column).equals(r.f(column == null ? "EventId" : column)) && compare(p, r) < 0) {
                rank++;
            }
        }
        return rank;
    }

    /** Rank by race time at a timing point. */
    int rankAt(Run r, String splitId, String column) {
        Integer t = r.splits.get(splitId);
        if (t == null) {
            return 0;
        }
        int rank = 1;
        for (Run p : runs) {
            Integer pt = p.splits.get(splitId);
            if (p != r && p.dist == r.dist && pt != null && pt < t && p.f(column == null ? "EventId" : column).equals(r.f(column == null ? "EventId" : column))) {
                rank++;
            }
        }
        return rank;
    }

    void sortByStanding(List<Run> list) {
        list.sort(this::compare);
    }

    /** Sorts runners that passed the timing point by their time there (the split id "Finish" means each distance's finish). */
    void sortAt(List<Run> list, String time) {
        list.sort((a, b) -> a.distIndex != b.distIndex ? a.distIndex - b.distIndex
                : a.splits.get(splitId(a, time)) - b.splits.get(splitId(b, time)));
    }

    /** "Time3" gives "3", "Finish" the id of the runner's finish timing point. */
    static String splitId(Run r, String time) {
        return time.equalsIgnoreCase("Finish") ? id(finish(r.dist)) : time.replaceAll("(?i)^time", "");
    }

    //endregion

    //region output

    /**
     * One runner record. time: null for the current standing, else the timing point (TimeN or Finish)
     * whose time, distance and ranks are given. rank: position in the answer (0 = none). full adds
     * the nested sections of resultsinfo.
     */
    void record(Xml x, Run r, String time, int rank, boolean full) {
        Element split = time == null ? r.lastSplit : split(r.dist, splitId(r, time));
        String splitId = split == null ? null : id(split);
        x.open("Record");
        x.el("EntryID", r.id).el("AllowPublic", r.f("AllowPublic").equals("1") ? "1" : "0");
        x.el("FirstName", r.f("FirstName")).el("LastName", r.f("LastName")).el("Bib", r.f("Bib")).el("Gender", r.f("Gender"));
        x.opt("BirthYear", r.f("BirthYear")).opt("Team", r.f("Team")).opt("Club", r.f("Club")).opt("City", r.f("City"));
        x.opt("Nation", r.f("Nation")).opt("NationCode", r.f("NationCode"));
        x.el("Distance", r.f("Distance")).opt("Category", r.f("Category")).opt("StartGroup", r.f("StartGroup"));
        x.el("DistanceTitle", Data.text(r.dist, "DistanceTitle")).opt("CategoryTitle", categoryTitle(r.dist, "Category", r.f("Category")));
        if (split != null) {
            x.el("TimingPoint", Data.text(split, "Title"));
        }
        x.opt("PhotoUrl", r.f("PhotoUrl")).opt("GPSLastHeartRate", r.f("LastHeartRate")).opt("AVGHeartRate", r.f("AvgHeartRate"));
        x.opt("Status", r.f("Status"));
        if (rank > 0) {
            x.el("Rank", rank);
        }
        String[] columns = {null, "Gender", "Category", "StartGroup"};
        String[] names = {"TimeRaceRankDistance", "TimeRaceRankDistanceSex", "TimeRaceRankDistanceCategory", "TimeRaceRankDistanceStartGroup"};
        for (int i = 0; i < columns.length; i++) {
            int n = time == null ? rank(r, columns[i]) : rankAt(r, splitId, columns[i]);
            if (n > 0) {
                x.el(names[i], n);
            }
        }
        if (split != null) {
            x.el("Time", Data.hms(r.splits.get(splitId))).el("DistanceCompleted", length(split));
        }
        List<Integer> laps = laps(r);
        if (time == null && !laps.isEmpty()) {
            x.el("Laps", laps.size()).el("LapsKm", String.format(Locale.ROOT, "%.1f", laps.size() * lapLength(r) / 1000.0));
        }
        x.el("DistanceStartDate", Data.text(r.dist, "DistanceStartDate")).el("DistanceEndDate", Data.text(r.dist, "DistanceEndDate"));
        x.el("ClockGun", Data.hms(gun(r.dist)));
        if (r.clockStart >= 0) {
            x.el("ClockStart", Data.hms(r.clockStart));
        }
        if (r.net > 0) {
            x.el("LastTime", Data.hms(r.net)).el("LastTimeNet", Data.hms(r.net)).el("LastTimeGross", Data.hms(r.net + r.clockStart - gun(r.dist)));
        }
        if (full) {
            details(x, r, laps);
        }
        x.close("Record");
    }

    private void details(Xml x, Run r, List<Integer> laps) {
        int prevLen = 0;
        int prevTime = 0;
        List<Element> passed = new ArrayList<>();
        for (Element split : splits(r.dist)) {
            if (r.splits.containsKey(id(split))) {
                passed.add(split);
            }
        }
        if (!passed.isEmpty()) {
            x.open("Times");
            for (Element split : passed) {
                String sid = id(split);
                int t = r.splits.get(sid);
                int len = length(split);
                int segLen = 0;
                int segTime = 0;
                Element seg = segment(r.dist, Data.text(split, "Segment"));
                Element segStart = seg == null ? null : split(r.dist, Data.text(seg, "StartPoint"));
                if (segStart != null && r.splits.containsKey(id(segStart))) {
                    segLen = length(segStart);
                    segTime = r.splits.get(id(segStart));
                }
                x.open("Time").el("Id", sid).el("Segment", Data.text(split, "Segment")).el("DistanceLength", len).el("DistanceTitle", Data.text(split, "Title"));
                x.el("TimeRace", Data.hms(t)).el("TimeSplit", Data.hms(t - prevTime)).el("TimeSegment", Data.hms(t - segTime));
                x.el("TimeOfDay", timeOfDay(r, t)).el("AvgSplit", pace(t - prevTime, len - prevLen)).el("AvgSegment", pace(t - segTime, len - segLen));
                x.el("TimeRaceRankDistance", rankAt(r, sid, null)).el("TimeRaceRankDistanceSex", rankAt(r, sid, "Gender"));
                x.el("TimeRaceRankDistanceCategory", rankAt(r, sid, "Category")).el("TimeRaceRankDistanceStartGroup", rankAt(r, sid, "StartGroup"));
                x.close("Time");
                prevLen = len;
                prevTime = t;
            }
            x.close("Times");
        }
        if (!r.f("PreTimes").isEmpty()) {
            x.open("PreTimes");
            for (String part : r.f("PreTimes").split("\\|")) {
                x.open("PreTime").el("Id", part.split("=")[0]).el("TimeOfDay", part.split("=")[1]).close("PreTime");
            }
            x.close("PreTimes");
        }
        if (!laps.isEmpty()) {
            x.open("LapTimes");
            for (int i = 0; i < laps.size(); i++) {
                int t = laps.get(i);
                x.open("LapTime").el("LapFullName", "Lap " + (i + 1)).el("LapTimeRace", Data.hms(t));
                x.el("LapTimeLap", Data.hms(t - (i == 0 ? 0 : laps.get(i - 1)))).el("LapTimeDay", timeOfDay(r, t)).close("LapTime");
            }
            x.close("LapTimes");
        }
        tracking(x, r);
        if (!r.f("Pictures").isEmpty()) {
            x.open("Pictures");
            for (String url : r.f("Pictures").split("\\|")) {
                x.el("PictureUrl", url);
            }
            x.close("Pictures");
        }
    }

    /** Live data of a runner on the course (or of a tracker that uploaded positions): Tracking, TimesEstimated, GPSEstimated. */
    private void tracking(Xml x, Run r) {
        List<double[]> fixes = uploads.get(Data.text(event, "EventId") + ":" + r.id);
        if (r.group != 1 && !(r.group == 2 && fixes != null)) {
            return;
        }
        int meters = r.lastLen;
        int time = r.lastTime;
        if (!r.f("Tracking").isEmpty()) {
            meters = Integer.parseInt(r.f("Tracking").split("@")[0]);
            time = Data.seconds(r.f("Tracking").split("@")[1]);
        }
        double[] pos = fixes != null ? fixes.get(fixes.size() - 1) : position(r.dist, meters);
        boolean slower = r.lastLen > 0 && meters > r.lastLen
                && (double) (time - r.lastTime) / (meters - r.lastLen) > 1.15 * r.lastTime / r.lastLen;
        x.open("Tracking");
        Element seg = segmentAt(r.dist, meters);
        if (seg != null) {
            x.el("Segment", id(seg));
        }
        x.el("DistanceCompleted", meters);
        if (meters > 0) {
            x.el("AvgHHMMSS", pace(time, meters)).el("RaceTimerHHMMSS", Data.hms(time)).el("SlowDownWarning", slower ? "Yes" : "No");
        }
        for (Map<String, String> tracker : Data.where(data.trackers, "EntryID", String.valueOf(r.id))) {
            x.el("GPSUpdatedMillisecs", Integer.parseInt(tracker.get("UpdateInterval")) * 1000);
        }
        if (pos != null) {
            x.el("GPSPosition", String.format(Locale.ROOT, "%.5f,%.5f", pos[0], pos[1]));
        }
        x.close("Tracking");
        if (meters <= 0 || r.group != 1) {
            return;
        }
        x.open("TimesEstimated");
        for (Element split : splits(r.dist)) {
            if (length(split) > meters) {
                int estimate = (int) Math.round((double) time * length(split) / meters);
                x.open("EstimatedTime").el("Segment", Data.text(split, "Segment")).el("DistanceLength", length(split));
                x.el("DistanceTitle", Data.text(split, "Title")).el("TimeRace", Data.hms(estimate)).el("TimeOfDay", timeOfDay(r, estimate));
                x.close("EstimatedTime");
            }
        }
        x.close("TimesEstimated");
        int length = Data.intText(r.dist, "DistanceLength");
        if (route(r.dist).size() > 1 && meters < length) {
            x.open("GPSEstimated");
            for (int k = 1; k <= 3 && meters + (k - 1) * 1000 < length; k++) {
                int d = Math.min(length, meters + k * 1000);
                double[] p = position(r.dist, d);
                x.el("GPSSequence", k).el("GPSDistance", d).el("GPSEstimate", String.format(Locale.ROOT, "%.5f,%.5f", p[0], p[1]));
            }
            x.close("GPSEstimated");
        }
    }

    private Element segment(Element dist, String id) {
        for (Element seg : Data.children(dist, "Segment")) {
            if (id(seg).equals(id)) {
                return seg;
            }
        }
        return null;
    }

    private static List<Integer> laps(Run r) {
        List<Integer> laps = new ArrayList<>();
        for (String t : r.f("Laps").split("\\|")) {
            if (!t.isEmpty()) {
                laps.add(Data.seconds(t));
            }
        }
        return laps;
    }

    private static int lapLength(Run r) {
        String len = r.dist.getAttribute("lapLength");
        return len.isEmpty() ? 0 : Integer.parseInt(len);
    }

    private static String timeOfDay(Run r, int raceTime) {
        return Data.hms((r.clockStart + raceTime) % 86400);
    }

    /** Time per km. */
    private static String pace(int seconds, int meters) {
        return Data.hms(meters <= 0 ? 0 : (int) Math.round(seconds * 1000.0 / meters));
    }

    //endregion
}
