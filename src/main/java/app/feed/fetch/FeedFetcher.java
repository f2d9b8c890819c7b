/*
 * Fetches a feed over HTTP and walks its XML into articles. fetch sends a conditional GET and
 * stops on 304 or any non-200 code; otherwise parse finds the root, sends each start tag outside
 * an article to readFeedElement and each one inside to readItemElement, and closes the article at
 * its end tag through finishItem. Subclasses supply these format rules and share the text, date,
 * duration and media helpers. The Feed passed in is updated in place.
 */
package app.feed.fetch;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.util.AppLog;

/**
 * The HTTP part the three fetchers share: a conditional GET with the feed's last validators, then
 * the document walked with the platform's pull parser. Each format says which root it accepts,
 * which element is an article and what its elements mean.
 */
public abstract class FeedFetcher {
    protected final ApplicationContext appContext;
    /**
     * Captures the src of the first img tag in either quote style, e.g. <img class=x src='a.jpg'>
     * gives a.jpg.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Tried in order: RFC 822 forms first, then ISO 8601 from most to least precise.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    public FeedFetcher(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** True when the document element is this format's root. */
    protected abstract boolean isRoot(XmlPullParser parser);

    /** The element name of one article. */
    protected abstract String itemTag();

    /** An element outside the articles (the channel's title, image, ...). */
    protected abstract void readFeedElement(XmlPullParser parser, Feed feed) throws Exception;

    /** An element inside an article; may consume its text. */
    protected abstract void readItemElement(XmlPullParser parser, FeedItem item) throws Exception;

    public FeedFetchResult fetch(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // 15 s to connect and 30 s to read; a timeout lands in the catch and returns Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Validators from the last successful parse make the request conditional; a server
            // that matches them answers 304.
            if (feed.ETag != null) connection.setRequestProperty("If-None-Match", feed.ETag);
            if (feed.LastModified != null) connection.setRequestProperty("If-Modified-Since", feed.LastModified);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
                return new FeedFetchResult(FeedFetchResult.FetchStatus.NoChange, feed);
            if (code != HttpURLConnection.HTTP_OK)
                return new FeedFetchResult(FeedFetchResult.FetchStatus.Failed, feed);
            List<FeedItem> items;
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(in, null);
                items = parse(parser, feed);
            }
            // null means the root was not this format's; a matching root with no articles is still
            // Success with an empty list.
            if (items == null)
                return new FeedFetchResult(FeedFetchResult.FetchStatus.Failed, feed);
            // Validators are kept only from a fetch that parsed, so a wrong format is tried again.
            feed.ETag = connection.getHeaderField("ETag");
            // getHeaderField gives null for a missing header, so a response without ETag or
            // Last-Modified clears the old value and the next request omits it.
            feed.LastModified = connection.getHeaderField("Last-Modified");
            feed.setFeedItems(items);
            return new FeedFetchResult(FeedFetchResult.FetchStatus.Success, feed);
        } catch (Exception ex) {
            // Network, HTTP and XML errors all end here as Failed, leaving the stored validators
            // as they were.
            AppLog.logError(ex);
            return new FeedFetchResult(FeedFetchResult.FetchStatus.Failed, feed);
        } finally {
            // Runs on every path, including the early 304 and error returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The document's articles, or null when its root is not this format's.
     */
    private List<FeedItem> parse(XmlPullParser parser, Feed feed) throws Exception {
        // Skips everything before the first start tag; an empty document reaches END_DOCUMENT and
        // gives null.
        int event = parser.next();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = parser.next();
        if (event != XmlPullParser.START_TAG || !isRoot(parser)) return null;
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        // Depth of the open article's start tag; only an end tag of the same name at this depth
        // closes it, so a nested element with that name does not.
        int itemDepth = 0;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // A second article tag inside an open article goes to readItemElement instead of
                // opening a new one.
                if (item == null && itemTag().equals(parser.getName())) {
                    item = new FeedItem();
                    itemDepth = parser.getDepth();
                    // RDF items carry their identity in rdf:about; a later guid or id element
                    // still replaces it.
                    String about = parser.getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                    if (about != null) item.Guid = about;
                } else if (item != null) {
                    readItemElement(parser, item);
                } else {
                    readFeedElement(parser, feed);
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth
                    && itemTag().equals(parser.getName())) {
                finishItem(item);
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    // An article without its own id is known by its link; without an image, by its text's first.
    private static void finishItem(FeedItem item) {
        // An empty id counts as missing; with no link either, Guid ends up null.
        if (item.Guid == null || item.Guid.isEmpty()) item.Guid = item.Link;
        // Only the first img in the text is used, and only when no element already gave an image.
        if (item.ImageLink == null && item.Description != null) {
            Matcher m = IMG.matcher(item.Description);
            if (m.find()) item.ImageLink = m.group(1);
        }
    }

    /** The element's text (nested markup dropped), trimmed; the parser is then at its end tag. */
    protected static String text(XmlPullParser parser) throws Exception {
        // Depth of this start tag; its end tag is the first END_TAG back at this depth, e.g.
        // <title>A<b>B</b>C</title> gives "ABC".
        int depth = parser.getDepth();
        StringBuilder sb = new StringBuilder();
        int event;
        while (!((event = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT) sb.append(parser.getText());
        }
        return sb.toString().trim();
    }

    protected static boolean isImage(String type) {
        // Matches MIME types such as image/jpeg; a null type counts as not an image.
        return type != null && type.startsWith("image");
    }

    /** RFC 822 (RSS) and ISO 8601 (Atom, dc:date) dates; null when neither reads. */
    protected static Date parseDate(String value) {
        for (String format : DATE_FORMATS) {
            // A new formatter for each try, since SimpleDateFormat keeps parse state; Locale.US
            // reads English day and month names on any device.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(value, position);
            // The whole string must be consumed, so a partial match falls through to the next
            // format instead of silently dropping a time or zone.
            if (date != null && position.getIndex() == value.length()) return date;
        }
        return null;
    }

    /** itunes:duration as seconds: "ss", "mm:ss" or "hh:mm:ss". */
    protected static Integer parseDuration(String value) {
        try {
            int seconds = 0;
            // Each part shifts the total by a base of 60: "1:02:03" gives (1*60+2)*60+3 = 3723; an
            // empty or non-numeric part gives null.
            for (String part : value.split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Media elements shared by RSS and Atom: media:content, media:thumbnail, itunes. */
    protected static boolean readMediaElement(XmlPullParser parser, FeedItem item) throws Exception {
        String name = parser.getName();
        String ns = parser.getNamespace();
        // Any media RSS element returns true even when unused, so callers skip their own handling
        // of it.
        if (ns.equals("http://search.yahoo.com/mrss/")) {
            if (name.equals("thumbnail") && item.ImageLink == null) {
                item.ImageLink = parser.getAttributeValue(null, "url");
            } else if (name.equals("content")) {
                String type = parser.getAttributeValue(null, "type");
                // Images fill only an empty ImageLink and only the first non-image content becomes
                // the enclosure, so earlier elements win here.
                if ("image".equals(parser.getAttributeValue(null, "medium")) || isImage(type)) {
                    if (item.ImageLink == null) item.ImageLink = parser.getAttributeValue(null, "url");
                } else if (item.EnclosureLink == null) {
                    item.EnclosureLink = parser.getAttributeValue(null, "url");
                    item.EnclosureType = type;
                }
            }
            return true;
        }
        if (ns.equals("http://www.itunes.com/dtds/podcast-1.0.dtd")) {
            // duration consumes its text, leaving the parser on its end tag.
            if (name.equals("duration")) item.EnclosureDuration = parseDuration(text(parser));
            else if (name.equals("image") && item.ImageLink == null) item.ImageLink = parser.getAttributeValue(null, "href");
            return true;
        }
        return false;
    }
}
