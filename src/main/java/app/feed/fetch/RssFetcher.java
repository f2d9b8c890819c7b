/*
 * Reads RSS 2.0: any root named rss is accepted without a namespace check, and channel-level title
 * and image come from readFeedElement. Each item is filled from media and itunes elements first,
 * then content:encoded, dc:date and the plain RSS children.
 */
package app.feed.fetch;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 2.0: &lt;rss&gt;&lt;channel&gt; with &lt;item&gt;s (title, link, guid, pubDate, description or
 * content:encoded, enclosure, media and itunes elements).
 */
public class RssFetcher extends FeedFetcher {
    public RssFetcher(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return parser.getName().equals("rss");
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws Exception {
        String name = parser.getName();
        // Plain RSS elements have the empty namespace because parsing is namespace-aware.
        if (parser.getNamespace().isEmpty()) {
            // The channel's title comes before its image's title.
            if (name.equals("title") && (feed.Title == null || feed.Title.isEmpty())) feed.Title = text(parser);
            else if (name.equals("url") && feed.ImageLink == null) feed.ImageLink = text(parser);
        } else if (name.equals("image") && feed.ImageLink == null) {
            // Any namespaced image element with an href, such as itunes:image, supplies the
            // picture if the channel has none yet.
            feed.ImageLink = parser.getAttributeValue(null, "href");
        }
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        if (readMediaElement(parser, item)) return;
        String name = parser.getName();
        String ns = parser.getNamespace();
        if (ns.equals("http://purl.org/rss/1.0/modules/content/")) {
            if (name.equals("encoded")) item.Description = text(parser);
        } else if (ns.equals("http://purl.org/dc/elements/1.1/")) {
            // dc:date only fills a gap, while pubDate always overwrites, so pubDate wins in either
            // order.
            if (name.equals("date") && item.PubDate == null) item.PubDate = parseDate(text(parser));
        } else if (ns.isEmpty()) {
            switch (name) {
                case "title":
                    item.Title = text(parser);
                    break;
                case "link":
                    item.Link = text(parser);
                    break;
                case "guid":
                    item.Guid = text(parser);
                    break;
                case "pubDate":
                    item.PubDate = parseDate(text(parser));
                    break;
                case "description":
                    String description = text(parser);
                    // description only fills an empty Description, so content:encoded wins
                    // whichever comes first.
                    if (item.Description == null) item.Description = description;
                    break;
                case "enclosure":
                    String type = parser.getAttributeValue(null, "type");
                    // An image enclosure overwrites any picture; a non-image one always replaces
                    // the enclosure, while media:content only fills an empty one, so enclosure
                    // wins either way. A missing type counts as not an image.
                    if (isImage(type)) {
                        item.ImageLink = parser.getAttributeValue(null, "url");
                    } else {
                        item.EnclosureLink = parser.getAttributeValue(null, "url");
                        item.EnclosureType = type;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
