// Local stand-in for the remote servers: social feeds (Facebook, Instagram, YouTube, Flickr, Twitter) and RSS built from the data files.
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Social {

    private static final DateTimeFormatter FACEBOOK = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter YOUTUBE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TWITTER = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RSS = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private final Data data;
    /** Bearer tokens handed out by the Twitter token endpoint. */
    private final Set<String> twitterTokens = ConcurrentHashMap.newKeySet();

    Social(Data data) {
        this.data = data;
    }

    boolean keyOk(String service, String key) {
        return data.config.getProperty("key." + service).equals(key);
    }

    /** Rows sorted newest first by a date column. */
    private static List<Map<String, String>> newest(List<Map<String, String>> rows, String column) {
        List<Map<String, String>> list = new ArrayList<>(rows);
        list.sort((a, b) -> Long.compare(Data.epoch(b.get(column)), Data.epoch(a.get(column))));
        return list;
    }

    private static String time(DateTimeFormatter f, String date) {
        return f.format(Instant.ofEpochSecond(Data.epoch(date)));
    }

    String facebook() {
        Json posts = new Json('[');
        for (Map<String, String> p : newest(data.facebook, "Created")) {
            Json post = new Json('{').put("id", p.get("Id"));
            if (!p.get("Message").isEmpty()) {
                post.put("message", p.get("Message"));
            }
            post.put("created_time", time(FACEBOOK, p.get("Created")));
            post.raw("from", new Json('{').put("name", p.get("FromName")).put("id", p.get("FromId")).end());
            post.put("type", p.get("Type"));
            if (!p.get("ObjectId").isEmpty()) {
                post.put("object_id", p.get("ObjectId"));
            }
            if (!p.get("Picture").isEmpty()) {
                post.put("full_picture", p.get("Picture"));
            }
            posts.add(post.end());
        }
        return new Json('{').raw("data", posts.end()).end();
    }

    String instagram() {
        Json items = new Json('[');
        for (Map<String, String> p : newest(data.instagram, "Created")) {
            Json item = new Json('{').put("id", p.get("Id")).put("link", p.get("Link")).raw("created_time", String.valueOf(Data.epoch(p.get("Created"))));
            item.raw("caption", new Json('{').put("id", p.get("CaptionId")).put("text", p.get("Caption")).end());
            item.raw("user", new Json('{').put("full_name", p.get("FullName")).put("username", p.get("UserName")).put("profile_picture", p.get("ProfilePicture")).end());
            item.raw("images", new Json('{').raw("low_resolution", new Json('{').put("url", p.get("ImageLow")).end())
                    .raw("standard_resolution", new Json('{').put("url", p.get("ImageStandard")).end()).end());
            items.add(item.end());
        }
        return new Json('{').raw("data", items.end()).end();
    }

    String youtube() {
        Json items = new Json('[');
        for (Map<String, String> v : newest(data.youtube, "Published")) {
            Json snippet = new Json('{').put("publishedAt", time(YOUTUBE, v.get("Published"))).put("title", v.get("Title"))
                    .put("description", v.get("Description")).put("channelTitle", v.get("Channel"))
                    .raw("thumbnails", new Json('{').raw("medium", new Json('{').put("url", v.get("Thumb")).end()).end());
            items.add(new Json('{').put("kind", "youtube#searchResult")
                    .raw("id", new Json('{').put("kind", "youtube#video").put("videoId", v.get("VideoId")).end())
                    .raw("snippet", snippet.end()).end());
        }
        return new Json('{').put("kind", "youtube#searchListResponse").raw("items", items.end()).end();
    }

    String flickrCollections() {
        Map<String, Json> collections = new LinkedHashMap<>();
        for (Map<String, String> s : data.flickrSets) {
            collections.computeIfAbsent(s.get("Collection"), k -> new Json('['))
                    .add(new Json('{').put("id", s.get("Id")).put("title", s.get("Title")).put("description", s.get("Description")).end());
        }
        Json list = new Json('[');
        for (Map.Entry<String, Json> c : collections.entrySet()) {
            list.add(new Json('{').put("title", c.getKey()).raw("set", c.getValue().end()).end());
        }
        return new Json('{').raw("collections", new Json('{').raw("collection", list.end()).end()).put("stat", "ok").end();
    }

    /** Info of one photo set (null if unknown): the primary photo is its first, views are summed. */
    String flickrSetInfo(String setId) {
        for (Map<String, String> s : Data.where(data.flickrSets, "Id", setId)) {
            List<Map<String, String>> photos = Data.where(data.flickrPhotos, "SetId", setId);
            int views = 0;
            for (Map<String, String> p : photos) {
                views += Integer.parseInt(p.get("Views"));
            }
            Json set = new Json('{').put("id", setId).put("username", s.get("UserName"))
                    .put("primary", photos.isEmpty() ? "" : photos.get(0).get("Id")).put("secret", s.get("Secret"))
                    .put("server", s.get("Server")).put("farm", s.get("Farm")).raw("count_photos", String.valueOf(photos.size()))
                    .raw("count_views", String.valueOf(views)).raw("date_create", String.valueOf(Data.epoch(s.get("Created"))))
                    .raw("title", new Json('{').put("_content", s.get("Title")).end())
                    .raw("description", new Json('{').put("_content", s.get("Description")).end());
            return new Json('{').raw("photoset", set.end()).put("stat", "ok").end();
        }
        return null;
    }

    String flickrSetPhotos(String setId) {
        for (Map<String, String> s : Data.where(data.flickrSets, "Id", setId)) {
            Json photos = new Json('[');
            List<Map<String, String>> rows = Data.where(data.flickrPhotos, "SetId", setId);
            for (Map<String, String> p : rows) {
                photos.add(new Json('{').put("id", p.get("Id")).put("title", p.get("Title")).put("ownername", p.get("Owner"))
                        .put("url_m", p.get("Url")).raw("views", p.get("Views")).end());
            }
            Json set = new Json('{').put("id", setId).put("title", s.get("Title")).put("ownername", s.get("UserName"))
                    .raw("photo", photos.end()).raw("page", "1").raw("pages", "1").raw("total", String.valueOf(rows.size()));
            return new Json('{').raw("photoset", set.end()).put("stat", "ok").end();
        }
        return null;
    }

    //region Twitter

    /** Application-only token for "Basic base64(key:secret)" with grant_type=client_credentials; null if refused. */
    String twitterToken(String authorization, String body) {
        if (authorization == null || !authorization.startsWith("Basic ") || !body.contains("grant_type=client_credentials")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()));
        String expected = LocalServer.decode(data.config.getProperty("twitter.key")) + ":" + LocalServer.decode(data.config.getProperty("twitter.secret"));
        String[] parts = credentials.split(":", 2);
        if (parts.length < 2 || !(LocalServer.decode(parts[0]) + ":" + LocalServer.decode(parts[1])).equals(expected)) {
            return null;
        }
        // Each call makes a fresh random token, and every token stays valid for the life of this
        // object, whereas Twitter returns the same bearer token for an application until it is
        // invalidated.
        String token = UUID.randomUUID().toString().replace("-", "");
        twitterTokens.add(token);
        return new Json('{').put("token_type", "bearer").put("access_token", token).end();
    }

    boolean bearerOk(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") && twitterTokens.contains(authorization.substring(7).trim());
    }

    /** Tweets whose text holds every word of the query (a trailing "-RT" term is ignored), newest first. */
    String twitterSearch(String q, String count) {
        List<String> words = new ArrayList<>();
        for (String w : q.trim().split("\\s+")) {
            // A "-RT" term is simply dropped rather than excluding tweets that contain RT, as
            // Twitter's minus operator does, and any other search operator is matched as plain
            // text.
            if (!w.isEmpty() && !w.equalsIgnoreCase("-RT")) {
                words.add(w.toLowerCase());
            }
        }
        // The requested count is used as given with no upper limit, whereas Twitter caps search
        // results at 100.
        int max = count == null ? 15 : Integer.parseInt(count);
        Json statuses = new Json('[');
        int n = 0;
        long maxId = 0;
        for (Map<String, String> t : newest(data.tweets, "Created")) {
            boolean hit = !words.isEmpty();
            for (String w : words) {
                hit &= t.get("Text").toLowerCase().contains(w);
            }
            if (!hit || n++ >= max) {
                continue;
            }
            maxId = Math.max(maxId, Long.parseLong(t.get("Id")));
            Json user = new Json('{').raw("id", t.get("UserId")).put("id_str", t.get("UserId")).put("name", t.get("Name"))
                    .put("screen_name", t.get("ScreenName")).put("profile_image_url", t.get("ProfileImage"))
                    .put("profile_image_url_https", t.get("ProfileImage"));
            Json media = new Json('[');
            if (!t.get("MediaId").isEmpty()) {
                // The media entity gets the empty range [length,length] at the end of the text,
                // whereas Twitter gives the span of the media link inside the text.
                int start = t.get("Text").length();
                // the placeholder images are 320x240 at every size
                Json sizes = new Json('{');
                for (String size : new String[] {"thumb", "small", "medium", "large"}) {
                    sizes.raw(size, "{\"w\":320,\"h\":240,\"resize\":\"fit\"}");
                }
                media.add(new Json('{').raw("id", t.get("MediaId")).put("id_str", t.get("MediaId")).put("type", "photo")
                        .put("media_url", t.get("MediaUrl")).put("media_url_https", t.get("MediaUrl")).put("url", t.get("MediaUrl"))
                        .put("display_url", t.get("MediaUrl")).put("expanded_url", t.get("MediaUrl"))
                        .raw("indices", "[" + start + "," + start + "]").raw("sizes", sizes.end()).end());
            }
            // Hashtags, URLs, mentions and symbols are always empty arrays even when the text
            // contains them, whereas Twitter fills them from the text.
            Json entities = new Json('{').raw("hashtags", "[]").raw("urls", "[]").raw("user_mentions", "[]").raw("symbols", "[]").raw("media", media.end());
            statuses.add(new Json('{').put("created_at", time(TWITTER, t.get("Created"))).raw("id", t.get("Id")).put("id_str", t.get("Id"))
                    .put("text", t.get("Text")).raw("user", user.end()).raw("entities", entities.end()).end());
        }
        // The since_id and completed_in values are fixed, whereas Twitter echoes the request and
        // the measured time, and max_id stays 0 when nothing matched.
        Json meta = new Json('{').raw("max_id", String.valueOf(maxId)).raw("since_id", "0").raw("count", String.valueOf(max))
                .raw("completed_in", "0.01").put("query", LocalServer.encode(q));
        return new Json('{').raw("statuses", statuses.end()).raw("search_metadata", meta.end()).end();
    }

    //endregion

    /** RSS 2.0 feed of the rows of that feed, newest first; null if there is no such feed. */
    String rss(String feed) {
        List<Map<String, String>> items = Data.where(data.rss, "Feed", feed);
        if (items.isEmpty()) {
            return null;
        }
        Xml x = new Xml().raw("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">");
        x.open("channel").el("title", data.config.getProperty("rss." + feed + ".title")).el("link", LocalServer.BASE + "/rss/" + feed + ".xml");
        x.el("description", data.config.getProperty("rss." + feed + ".description")).el("language", "en");
        for (Map<String, String> i : newest(items, "Published")) {
            x.raw("\n").open("item").el("title", i.get("Title")).el("link", LocalServer.BASE + "/page/" + i.get("Guid") + ".html").el("guid", i.get("Guid"));
            x.el("dc:creator", i.get("Creator")).el("pubDate", time(RSS, i.get("Published")));
            x.opt("image_medium", i.get("ImageMedium")).opt("image", i.get("Image"));
            x.el("description", i.get("Description")).raw("<content:encoded><![CDATA[" + i.get("Content") + "]]></content:encoded>").close("item");
        }
        return x.close("channel").raw("</rss>").toString();
    }

    /** Small JSON writer: objects ('{') get put/raw members, arrays ('[') get add. Non-ASCII is written as \\u escapes. */
    static final class Json {
        private final StringBuilder sb = new StringBuilder();
        private final char open;
        private boolean first = true;

        Json(char open) {
            this.open = open;
            sb.append(open);
        }

        Json put(String name, String value) {
            return raw(name, quote(value));
        }

        Json raw(String name, String json) {
            sb.append(first ? "" : ",").append(quote(name)).append(':').append(json);
            first = false;
            return this;
        }

        Json add(String json) {
            sb.append(first ? "" : ",").append(json);
            first = false;
            return this;
        }

        String end() {
            return sb.toString() + (open == '{' ? '}' : ']');
        }

        static String quote(String s) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 32 || c > 126) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"').toString();
        }
    }
}
