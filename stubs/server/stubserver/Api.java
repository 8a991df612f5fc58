// Local stand-in for the remote servers: the results API (/api/data), push subscriptions (/api/push) and GPS upload (/api/gps).
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

final class Api {

    static final String EMPTY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Data></Data>";
    private static final Set<String> LIST_FIELDS = new HashSet<>(Arrays.asList("EventId", "Title", "TitleDa", "ShortTitle", "Date", "EndDate",
            "Location", "GPS", "Nation", "NationName", "NationCode", "Sport", "Status", "TrackerID", "UseAppTracker",
            "EventEntryUrl", "TimeZoneInternet"));
    private static final Set<String> FULL_INFO_ONLY = new HashSet<>(Arrays.asList("GPSTrack", "GPSObject", "MapInfo"));

    private final Data data;
    /** Push subscriptions: deviceid|eventid|entryid to token. */
    final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    /** Uploaded GPS positions {lat, lng, epoch seconds} per eventid:entryid. */
    final Map<String, List<double[]>> uploads = new ConcurrentHashMap<>();

    Api(Data data) {
        this.data = data;
    }

    //region /api/data

    /** Answers a results API call; null means the account is not allowed (HTTP 403). */
    String data(Map<String, String> q) {
        String method = q.getOrDefault("method", "");
        String role = method.startsWith("eventlist") || method.equals("trackerauth") ? "events"
                : method.equals("ibeacons") ? "beacons" : "results";
        if (!data.config.getProperty("account." + role).equals(q.get("apiuser") + ":" + q.get("apikey"))) {
            return null;
        }
        switch (method) {
            case "eventlist":
            case "eventlist_all":
            case "eventlist_onlineentries":
            case "eventlist_upcoming":
                return eventList(method, q.getOrDefault("company", ""));
            case "eventinfo":
                return eventInfo(q.getOrDefault("eventid", ""), "true".equals(q.get("fullinfo")));
            case "trackerauth":
                return trackerAuth(q.getOrDefault("eventid", ""), q.getOrDefault("trackerid", ""));
            case "videostreams":
                return videoStreams(q.getOrDefault("eventid", ""));
            case "ibeacons":
                return beacons(q.getOrDefault("company", ""));
            case "lateststandings":
            case "timingpointstandings":
            case "search":
            case "resultsinfo":
                return results(method, q);
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private String eventList(String method, String company) {
        LocalDateTime now = LocalDateTime.now();
        List<Element> list = new ArrayList<>();
        for (Element e : data.eventRecords()) {
            boolean over = !Data.dateTime(Data.text(e, "EndDate").isEmpty() ? Data.text(e, "Date") : Data.text(e, "EndDate")).isAfter(now);
            boolean started = !Data.dateTime(Data.text(e, "Date")).toLocalDate().isAfter(LocalDate.now());
            boolean keep = method.equals("eventlist") ? started
                    : method.equals("eventlist_onlineentries") ? "yes".equals(e.getAttribute("onlineEntries")) && !over
                    : method.equals("eventlist_upcoming") ? !over : true;
            if (keep && e.getAttribute("company").equals(company)) {
                list.add(e);
            }
        }
        // newest first; the lists of coming events soonest first
        list.sort((a, b) -> Data.dateTime(Data.text(b, "Date")).compareTo(Data.dateTime(Data.text(a, "Date"))));
        if (method.equals("eventlist_onlineentries") || method.equals("eventlist_upcoming")) {
            Collections.reverse(list);
        }
        if (list.isEmpty()) {
            return EMPTY;
        }
        Xml x = new Xml().open("Data");
        for (Element setting : Data.children(Data.child(data.events, "ListSettings"), null)) {
            x.copy(setting, Collections.emptySet());
        }
        for (Element e : list) {
            x.open("Record");
            for (Element field : Data.children(e, null)) {
                if (LIST_FIELDS.contains(field.getNodeName())) {
                    x.copy(field, Collections.emptySet());
                }
            }
            x.close("Record");
        }
        return x.close("Data").toString();
    }

    private String eventInfo(String eventId, boolean fullInfo) {
        Element e = data.event(eventId);
        if (e == null) {
            return EMPTY;
        }
        Xml x = new Xml().open("Data");
        for (Element setting : Data.children(Data.child(data.events, "Settings"), null)) {
            x.copy(setting, Collections.emptySet());
        }
        return x.copy(e, fullInfo ? Collections.emptySet() : FULL_INFO_ONLY).close("Data").toString();
    }

    private String trackerAuth(String eventId, String trackerId) {
        Element e = data.event(eventId);
        for (Map<String, String> t : Data.where(data.trackers, "TrackerId", trackerId)) {
            if (e == null || !t.get("EventId").equals(eventId)) {
                continue;
            }
            for (Results.Run r : new Results(data, e, uploads).runs) {
                if (String.valueOf(r.id).equals(t.get("EntryID"))) {
                    Xml x = new Xml().open("Data").open("Info").el("Event", Data.text(e, "Title")).close("Info").open("Record");
                    x.el("EntryID", r.id).el("FirstName", r.f("FirstName")).el("LastName", r.f("LastName")).el("Bib", r.f("Bib"));
                    x.el("Club", r.f("Club")).el("NationCode", r.f("NationCode")).el("Distance", Data.text(r.dist, "DistanceTitle"));
                    x.el("Category", r.f("Category")).el("StartGroup", r.f("StartGroup")).el("TrackerId", t.get("TrackerId"));
                    x.el("UpdateInterval", t.get("UpdateInterval")).el("DataInterval", t.get("DataInterval"));
                    x.el("TimeZoneInternet", Data.text(e, "TimeZoneInternet"));
                    x.el("StartDate", Data.dateTime(Data.text(r.dist, "DistanceStartDate")).toLocalDate().atStartOfDay().format(Data.DAY_TIME));
                    x.el("EndDate", Data.text(r.dist, "DistanceEndDate"));
                    x.el("StartTime", Data.hms(r.clockStart >= 0 ? r.clockStart : Results.gun(r.dist)));
                    return x.close("Record").close("Data").toString();
                }
            }
        }
        return EMPTY;
    }

    private String videoStreams(String eventId) {
        if (data.event(eventId) == null) {
            return EMPTY;
        }
        Xml x = new Xml().open("records");
        for (Map<String, String> v : Data.where(data.videos, "EventId", eventId)) {
            int from = Data.seconds(v.get("TimeFrom"));
            int to = Data.seconds(v.get("TimeTo"));
            x.open("Record").el("Id", v.get("Id")).el("DistanceId", v.get("DistanceId")).el("Title", v.get("Title"));
            x.el("ResultsField", v.get("ResultsField")).el("HttpServer", LocalServer.BASE + "/video/").el("Url", "mp4:" + v.get("File"));
            x.el("TimeFrom", Data.hms(from)).el("TimeTo", Data.hms(to)).el("Duration", Data.hms(to - from)).el("Offset", Data.hms(from));
            x.close("Record");
        }
        return x.close("records").toString();
    }

    private String beacons(String company) {
        List<Map<String, String>> regions = Data.where(data.regions, "Company", company);
        List<Map<String, String>> beacons = Data.where(data.beacons, "Company", company);
        if (regions.isEmpty() && beacons.isEmpty()) {
            return EMPTY;
        }
        Xml x = new Xml().open("Data");
        for (Map<String, String> row : regions) {
            row(x, "Region", row);
        }
        for (Map<String, String> row : beacons) {
            row(x, "Record", row);
        }
        return x.close("Data").toString();
    }

    private static void row(Xml x, String name, Map<String, String> row) {
        x.open(name);
        for (Map.Entry<String, String> cell : row.entrySet()) {
            if (!cell.getKey().equals("Company")) {
                x.el(cell.getKey(), Data.dates(cell.getValue()));
            }
        }
        x.close(name);
    }

    private String results(String method, Map<String, String> q) {
        Element e = data.event(q.getOrDefault("eventid", ""));
        if (e == null) {
            return EMPTY;
        }
        Results res = new Results(data, e, uploads);
        List<Results.Run> list = new ArrayList<>();
        String time = method.equals("timingpointstandings") ? q.get("time") : null;
        boolean full = method.equals("resultsinfo");
        if (full) {
            list = resultsInfo(res, q);
        } else {
            for (Results.Run r : res.runs) {
                if (filter(r, q, e) && (method.equals("search") ? search(r, q)
                        : time != null ? Results.split(r.dist, Results.splitId(r, time)) != null && r.splits.containsKey(Results.splitId(r, time))
                        : r.group != 2)) {
                    list.add(r);
                }
            }
            if (time != null) {
                res.sortAt(list, time);
            } else if (method.equals("search") && q.getOrDefault("sortby", "").matches("(?i)e\\.Pid( ASC| DESC)?")) {
                list.sort((a, b) -> a.id - b.id);
                if (q.get("sortby").toUpperCase().endsWith("DESC")) {
                    Collections.reverse(list);
                }
            } else {
                res.sortByStanding(list);
            }
        }
        if (q.containsKey("records")) {
            list = list.subList(0, Math.min(list.size(), Integer.parseInt(q.get("records"))));
        }
        if (list.isEmpty()) {
            return EMPTY;
        }
        Xml x = new Xml().open("Data").open("Info").el("Event", Data.text(e, "Title")).close("Info");
        int position = 0;
        Results.Run previous = null;
        for (Results.Run r : list) {
            int rank;
            if (method.equals("search") || full) {
                rank = res.rank(r, null);
            } else {
                // position in this list, counted per distance; runners with a finish status get none
                position = previous == null || previous.dist != r.dist ? 1 : position + 1;
                rank = r.group == 3 && time == null ? 0 : position;
                previous = r;
            }
            res.record(x, r, time, rank, full);
        }
        return x.close("Data").toString();
    }

    /** Filters of the result lists: distance, sex, category, nccategory, and ncall=1 (runners of the event's nation). */
    private static boolean filter(Results.Run r, Map<String, String> q, Element event) {
        return (!q.containsKey("distance") || r.f("Distance").equals(q.get("distance")))
                && (!q.containsKey("sex") || r.f("Gender").equalsIgnoreCase(q.get("sex")))
                && (!q.containsKey("category") || r.f("Category").equals(q.get("category")))
                && (!q.containsKey("nccategory") || r.f("NCCategory").equals(q.get("nccategory")))
                && (!"1".equals(q.get("ncall")) || r.f("Nation").equals(Data.text(event, "Nation")));
    }

    private static boolean search(Results.Run r, Map<String, String> q) {
        if (q.containsKey("search_entryid")) {
            return Arrays.asList(q.get("search_entryid").split(",")).contains(String.valueOf(r.id));
        }
        if (q.containsKey("search_bib")) {
            return like(r.f("Bib"), q.get("search_bib"));
        }
        if (q.containsKey("search_bibnameclub")) {
            String p = q.get("search_bibnameclub");
            return like(r.f("Bib"), p) || like(r.f("FirstName"), p) || like(r.f("LastName"), p)
                    || like(r.f("FirstName") + " " + r.f("LastName"), p) || like(r.f("Club"), p);
        }
        return false;
    }

    /** SQL LIKE, case-insensitive: % any text, _ one character. */
    static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /** resultsinfo: the entries of search_entryid (a comma list, or "leaders" by the leaders expression); private ones need their PIN. */
    private List<Results.Run> resultsInfo(Results res, Map<String, String> q) {
        List<Results.Run> list = new ArrayList<>();
        String ids = q.getOrDefault("search_entryid", "");
        if (ids.equals("leaders")) {
            // e.g. 1:1|S_M*1|S_W: distance 1, one runner; the leading man and the leading woman
            String distance = null;
            int count = 1;
            List<String[]> sexes = new ArrayList<>();
            for (String term : q.getOrDefault("leaders", "").split("\\|")) {
                if (term.startsWith("S_")) {
                    sexes.add(term.substring(2).split("\\*"));
                } else if (term.contains(":")) {
                    distance = term.split(":")[0];
                    count = Integer.parseInt(term.split(":")[1]);
                }
            }
            if (sexes.isEmpty()) {
                sexes.add(new String[] {null});
            }
            List<Results.Run> ranked = new ArrayList<>();
            for (Results.Run r : res.runs) {
                if (r.group <= 1 && (distance == null || r.f("Distance").equals(distance))) {
                    ranked.add(r);
                }
            }
            res.sortByStanding(ranked);
            for (String[] sex : sexes) {
                int n = sex.length > 1 ? Integer.parseInt(sex[1]) : count;
                for (Results.Run r : ranked) {
                    if (n > 0 && (sex[0] == null || r.f("Gender").equalsIgnoreCase(sex[0])) && !list.contains(r)) {
                        list.add(r);
                        n--;
                    }
                }
            }
        } else {
            for (String id : ids.split(",")) {
                for (Results.Run r : res.runs) {
                    if (String.valueOf(r.id).equals(id.trim()) && !list.contains(r)) {
                        list.add(r);
                    }
                }
            }
        }
        list.removeIf(r -> !r.f("AllowPublic").equals("1") && !(r.f("PIN").length() > 0 && r.f("PIN").equals(q.get("publicpin"))));
        return list;
    }

    //endregion

    //region /api/push and /api/gps

    /** Subscribe or unsubscribe; null when the service id or checksum is wrong. */
    String push(Map<String, String> q) {
        String method = q.getOrDefault("method", "");
        String key = q.get("deviceid") + "|" + q.get("eventid") + "|" + q.get("entryid");
        String expected = md5("RESULTS_HUB@AppPushRequest@" + q.get("serviceid") + "@" + q.get("deviceid") + "@"
                + q.get("eventid") + "@" + q.get("entryid") + "@" + method);
        if (!data.config.getProperty("push.serviceid").equals(q.get("serviceid")) || !expected.equals(q.get("checksum"))) {
            return null;
        }
        if (method.equals("subscribe")) {
            subscriptions.put(key, q.getOrDefault("token", ""));
            return "subscribed";
        }
        if (method.equals("unsubscribe")) {
            subscriptions.remove(key);
            return "unsubscribed";
        }
        return null;
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** gpsupload: keeps the positions "lat,lng,epochSeconds;..." of a registered tracker. */
    String gps(Map<String, String> q) {
        if (!"gpsupload".equals(q.get("method"))) {
            throw new IllegalArgumentException("unknown method " + q.get("method"));
        }
        for (Map<String, String> t : Data.where(data.trackers, "TrackerId", q.getOrDefault("trackerid", ""))) {
            if (t.get("EventId").equals(q.get("eventid")) && t.get("EntryID").equals(q.get("entryid"))) {
                List<double[]> list = uploads.computeIfAbsent(q.get("eventid") + ":" + q.get("entryid"), k -> Collections.synchronizedList(new ArrayList<>()));
                int received = 0;
                for (String p : q.getOrDefault("positions", "").split(";")) {
                    String[] v = p.trim().split(",");
                    try {
                        list.add(new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Long.parseLong(v[2])});
                        received++;
                    } catch (RuntimeException e) {
                        // not a lat,lng,epoch triple: not counted
                    }
                }
                return new Xml().open("Data").el("Received", received).el("Total", list.size()).close("Data").toString();
            }
        }
        return EMPTY;
    }

    //endregion
}
