/*
 * Reads Atom feeds for the shared fetch loop: only a feed root in the Atom namespace is accepted,
 * the channel's title and logo are taken from direct Atom children, and each entry is filled from
 * its Atom elements after media and itunes elements have been handed to the shared reader.
 * Elements in any other namespace are skipped.
 */
package app.feed.fetch;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Atom: &lt;feed&gt; with &lt;entry&gt;s (title, link rel alternate / enclosure, id, published or
 * updated, summary or content, media elements).
 */
public class AtomFetcher extends FeedFetcher {
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomFetcher(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return parser.getName().equals("feed") && ATOM.equals(parser.getNamespace());
    }

    @Override
    protected String itemTag() {
        return "entry";
    }

    @Override
    protected void readFeedElement(XmlPullParser parser, Feed feed) throws Exception {
        if (!ATOM.equals(parser.getNamespace())) return;
        String name = parser.getName();
        // Depth 2 is a direct child of the root, so titles inside nested elements are not taken;
        // the first non-empty title wins, and whichever of logo or icon comes first becomes the
        // image.
        if (name.equals("title") && parser.getDepth() == 2 && (feed.Title == null || feed.Title.isEmpty()))
            feed.Title = text(parser);
        else if ((name.equals("logo") || name.equals("icon")) && feed.ImageLink == null)
            feed.ImageLink = text(parser);
    }

    @Override
    protected void readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        // readMediaElement claims every media and itunes element, so only Atom ones reach the
        // switch.
        if (readMediaElement(parser, item) || !ATOM.equals(parser.getNamespace())) return;
        switch (parser.getName()) {
            case "title":
                item.Title = text(parser);
                break;
            case "link":
                String rel = parser.getAttributeValue(null, "rel");
                String type = parser.getAttributeValue(null, "type");
                String href = parser.getAttributeValue(null, "href");
                // A link without rel counts as alternate and the first one is kept; image
                // enclosures become the picture, others the playable enclosure, with later ones
                // replacing earlier.
                if (rel == null || rel.equals("alternate")) {
                    if (item.Link == null) item.Link = href;
                } else if (rel.equals("enclosure")) {
                    if (isImage(type)) {
                        item.ImageLink = href;
                    } else {
                        item.EnclosureLink = href;
                        item.EnclosureType = type;
                    }
                }
                break;
            case "id":
                item.Guid = text(parser);
                break;
            case "published":
                item.PubDate = parseDate(text(parser));
                break;
            case "updated":
                String updated = text(parser);
                // updated is only a fallback: published always overwrites, so it wins whichever
                // comes first.
                if (item.PubDate == null) item.PubDate = parseDate(updated);
                break;
            case "summary":
                String summary = text(parser);
                if (item.Description == null) item.Description = summary;
                break;
            case "content":
                // content always replaces, while summary only fills a gap, so full content wins in
                // either order.
                item.Description = text(parser);
                break;
            default:
                break;
        }
    }
}
