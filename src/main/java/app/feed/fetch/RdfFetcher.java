/*
 * Reads RSS 1.0 documents: the root must be rdf:RDF, channel and image fields sit outside the
 * items, and each item's fields come from the RSS 1.0, Dublin Core and content namespaces.
 * Anything else inside an item is offered to the shared media reader.
 */
package app.feed.fetch;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RDF / RSS 1.0: &lt;rdf:RDF&gt; with &lt;channel&gt;, &lt;image&gt; and sibling &lt;item rdf:about&gt;s
 * (title, link, description or content:encoded, dc:date).
 */
public class RdfFetcher extends FeedFetcher {
    private static final String RSS1 = "http://purl.org/rss/1.0/";

    public RdfFetcher(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        // Name and namespace must both match, so any other root makes parse return null.
        return parser.getName().equals("RDF") && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(parser.getNamespace());
    }

    @Override
    protected String itemTag() {
        return "item";
    }

    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws Exception {
        // Only RSS 1.0 elements count; the image's url supplies the feed picture if none is set.
        if (!RSS1.equals(parser.getNamespace())) return;
        String name = parser.getName();
        // The channel comes before the image, so its title is the first.
        if (name.equals("title") && (feed.Title == null || feed.Title.isEmpty())) feed.Title = text(parser);
        else if (name.equals("url") && feed.ImageLink == null) feed.ImageLink = text(parser);
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        String name = parser.getName();
        String ns = parser.getNamespace();
        if (ns.equals("http://purl.org/dc/elements/1.1/")) {
            // dc:date replaces any earlier date.
            if (name.equals("date")) item.PubDate = parseDate(text(parser));
        } else if (ns.equals("http://purl.org/rss/1.0/modules/content/")) {
            // content:encoded always replaces, while description only fills an empty one, so full
            // content wins in either order.
            if (name.equals("encoded")) item.Description = text(parser);
        } else if (ns.equals(RSS1)) {
            if (name.equals("title")) item.Title = text(parser);
            else if (name.equals("link")) item.Link = text(parser);
            else if (name.equals("description")) {
                String description = text(parser);
                if (item.Description == null) item.Description = description;
            }
        } else {
            readMediaElement(parser, item);
        }
    }
}
