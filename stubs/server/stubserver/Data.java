// Local stand-in for the remote servers: reads the data files of the local server (stubs/server/data).
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Data {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final Pattern TOKEN = Pattern.compile("\\{TODAY([+-]\\d+)?\\}");

    final File dir;
    final Properties config = new Properties();
    final Element events;
    final List<Map<String, String>> entries, trackers, videos, regions, beacons, facebook, instagram, youtube,
            flickrSets, flickrPhotos, tweets, rss, pages;
    final byte[] video;

    /** The data folder: system property stubserver.data, else stubs/server/data below the working dir. */
    static File locate() {
        String path = System.getProperty("stubserver.data");
        return new File(path != null ? path : "stubs/server/data");
    }

    Data(File dir) throws Exception {
        this.dir = dir;
        try (InputStream in = new FileInputStream(new File(dir, "config.properties"))) {
            config.load(in);
        }
        events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "events.xml")).getDocumentElement();
        entries = csv("entries.csv");
        trackers = csv("trackers.csv");
        videos = csv("videos.csv");
        regions = csv("beacon_regions.csv");
        beacons = csv("beacons.csv");
        facebook = csv("facebook.csv");
        instagram = csv("instagram.csv");
        youtube = csv("youtube.csv");
        flickrSets = csv("flickr_sets.csv");
        flickrPhotos = csv("flickr_photos.csv");
        tweets = csv("tweets.csv");
        rss = csv("rss.csv");
        pages = csv("pages.csv");
        video = Files.readAllBytes(new File(dir, "placeholder.mp4").toPath());
    }

    /** Rows of a ';' separated file; '#' lines are comments, the first other line names the columns. */
    private List<Map<String, String>> csv(String name) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split(";", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static List<Map<String, String>> where(List<Map<String, String>> rows, String column, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (row.get(column).equalsIgnoreCase(value)) {
                out.add(row);
            }
        }
        return out;
    }

    //region events.xml

    List<Element> eventRecords() {
        return children(events, "Record");
    }

    Element event(String eventId) {
        for (Element e : eventRecords()) {
            if (text(e, "EventId").equals(eventId)) {
                return e;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Text of the first child element with that name (tokens replaced), or "". */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : dates(e.getTextContent().trim().replaceAll("\\s+", " "));
    }

    static int intText(Element parent, String name) {
        String s = text(parent, name);
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    //endregion

    //region dates and times

    /** Replaces {TODAY}, {TODAY+n} and {TODAY-n} with that day as dd-MM-yyyy. */
    static String dates(String s) {
        Matcher m = TOKEN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, LocalDate.now().plusDays(days).format(DAY));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** "dd-MM-yyyy HH:mm:ss" (or "dd-MM-yyyy"), tokens allowed. */
    static LocalDateTime dateTime(String s) {
        s = dates(s);
        return s.length() > 12 ? LocalDateTime.parse(s, DAY_TIME) : LocalDate.parse(s, DAY).atStartOfDay();
    }

    /** Epoch seconds of a data date written in UTC. */
    static long epoch(String s) {
        return dateTime(s).toEpochSecond(ZoneOffset.UTC);
    }

    /** "H:MM:SS", "MM:SS" or "SS" to seconds. */
    static int seconds(String s) {
        int total = 0;
        for (String part : s.split(":")) {
            total = total * 60 + Integer.parseInt(part);
        }
        return total;
    }

    static String hms(int seconds) {
        seconds = Math.max(0, seconds);
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    //endregion
}
