// Local stand-in for the remote servers: placeholder images and video, and small HTML pages computed from the data.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

final class Pages {

    private final Data data;
    private final Api api;

    Pages(Data data, Api api) {
        this.data = data;
        this.api = api;
    }

    /** A 320x240 image in one colour derived from the name; format "jpg" or "png". */
    static byte[] image(String name, String format) throws Exception {
        // In this stub no stored picture is read: the name only picks one flat colour for a
        // 320x240 image, so any name gives an image, unlike a real image host, which returns the
        // stored file or an error.
        int hash = name.hashCode();
        int rgb = (0x40 + (hash & 0x7f)) << 16 | (0x40 + (hash >> 8 & 0x7f)) << 8 | (0x40 + (hash >> 16 & 0x7f));
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Xml.escape(title) + "</title></head><body><h1>"
                + Xml.escape(title) + "</h1>" + body + "</body></html>";
    }

    /** /page/<name>.html: a page of pages.csv, or an RSS item by its guid; null if unknown. */
    String page(String name) {
        for (Map<String, String> p : Data.where(data.pages, "Name", name)) {
            return html(p.get("Title"), "<p>" + Xml.escape(p.get("Body")) + "</p>");
        }
        for (Map<String, String> i : Data.where(data.rss, "Guid", name)) {
            return html(i.get("Title"), "<p><i>" + Xml.escape(i.get("Creator")) + "</i></p>" + i.get("Content"));
        }
        return null;
    }

    /** /entry/<eventid>: the entry page of an event with its distances; null if unknown. */
    String entry(String eventId) {
        Element e = data.event(eventId);
        if (e == null) {
            return null;
        }
        StringBuilder body = new StringBuilder("<p>" + Xml.escape(Data.text(e, "Location")) + ", " + Data.text(e, "Date") + "</p><ul>");
        for (Element d : Data.children(e, "Distance")) {
            body.append("<li>").append(Xml.escape(Data.text(d, "DistanceTitle"))).append(" (").append(Data.intText(d, "DistanceLength"))
                    .append(" m), start ").append(Data.text(d, "DistanceStartDate")).append("</li>");
        }
        body.append("</ul><p>").append("yes".equals(e.getAttribute("onlineEntries")) ? "Online entry is open." : "Online entry is closed.").append("</p>");
        return html("Entry: " + Data.text(e, "Title"), body.toString());
    }

    /** /desktop/front/certificate.php?eventid&pid: the runner's result; null if unknown. */
    String certificate(String eventId, String entryId) {
        Element e = data.event(eventId);
        if (e == null) {
            return null;
        }
        Results res = new Results(data, e, api.uploads);
        for (Results.Run r : res.runs) {
            if (String.valueOf(r.id).equals(entryId)) {
                String result = r.net > 0
                        ? "<p>Time: <b>" + Data.hms(r.net) + "</b></p><p>Overall " + res.rank(r, null) + ", " + r.f("Gender")
                        + " " + res.rank(r, "Gender") + ", " + Xml.escape(r.f("Category")) + " " + res.rank(r, "Category") + "</p>"
                        : "<p>No finish time" + (r.f("Status").isEmpty() ? "" : ": " + r.f("Status")) + "</p>";
                return html("Certificate: " + Data.text(e, "Title"), "<p>" + Data.text(e, "Date").substring(0, 10) + "</p><h2>"
                        + Xml.escape(r.f("FirstName") + " " + r.f("LastName")) + "</h2><p>Bib " + Xml.escape(r.f("Bib")) + ", "
                        + Xml.escape(Data.text(r.dist, "DistanceTitle")) + "</p>" + result);
            }
        }
        return null;
    }

    /** Known beacon ids (for the tracking ping). */
    boolean beacon(String id) {
        List<Map<String, String>> rows = Data.where(data.beacons, "BeaconID", id == null ? "" : id);
        return !rows.isEmpty();
    }
}
