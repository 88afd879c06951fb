/*
 * A SAX handler that builds a list of NewsModel items from an RSS feed, along with the feed's
 * title, description and image. startElement raises a flag for the element just entered,
 * characters appends text to the field that flag selects, and endElement lowers the flag; when an
 * item closes, the finished item is added to the list. Tags are matched case-insensitively by
 * qName. The parsingItem and parsingFeedMedia flags decide whether a title, link or description
 * belongs to an item, to the channel image or to the channel. The list, title and description keep
 * growing across parses until clear is called.
 */
package dk.alririo.platforms.bmp.parsers;

import dk.alririo.platforms.bmp.models.MediaModel;
import dk.alririo.platforms.bmp.models.NewsModel;
import dk.alririo.platforms.bmp.models.PersonModel;
import dk.alririo.platforms.bmp.utils.ExtendedWikiHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsRssParserHandler extends DefaultHandler {
	// Feed and Entry parsing flags
	private boolean parsingItemTitle = false;
	private boolean parsingItemId = false;
	private boolean parsingItemDesc = false;
	private boolean parsingItemPubDate = false;
	private boolean parsingItemEnclosure = false;
	private boolean parsingItemLink = false;
	private boolean parsingItemAuthor = false;
	private boolean parsingItem = false;
	private boolean parsingFeedDesc = false;
	private boolean parsingFeedName = false;
	private boolean parsingFeedMedia = false;
	private boolean parsingFeedMediaTitle = false;
	private boolean parsingFeedMediaLink = false;
	private boolean parsingFeedMediaSource = false;

	// Current items holders
	private NewsModel currentItem;
	private PersonModel currentAuthor;
	/**
	 * Created once in the constructor and filled at each closing item tag; getRssList hands out
	 * this same list, so clear also empties what callers hold.
	 */
	private final List<NewsModel> rssList;
    /**
     * Replaced by a new MediaModel at each opening image tag and not reset by clear, so it keeps
     * the last image seen.
     */
    private MediaModel feedMedia;

	// Parsed results
	private String feedDescription = "";
	private String feedTitle = "";

	// Formatting helpers
	private final ExtendedWikiHelper.FormatRule parseMediaTypeRule = new ExtendedWikiHelper.FormatRule("(.+?)/(.+?)", "$2");
	private final ExtendedWikiHelper.FormatRule removeWeirdCharsRule = new ExtendedWikiHelper.FormatRule(
			"^(.+?)http(.+?)", "http$2");

	// Date formatting
	private final SimpleDateFormat formatter = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	/**
	 * Output pattern for pubDate values after formatter has parsed them; formatter's English
	 * locale lets day and month names parse whatever the device locale is.
	 */
	private final SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.ENGLISH);

    @Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The order of this chain decides where shared tag names go: a title inside an item sets
		// parsingItemTitle, a title inside an image outside any item sets parsingFeedMediaTitle,
		// and any other title sets parsingFeedName. A link or url outside both scopes sets no
		// flag.
		if (qName.equalsIgnoreCase("item")) {
			parsingItem = true;
			currentItem = new NewsModel();
		} else if (qName.equalsIgnoreCase("image")) {
			parsingFeedMedia = true;
            feedMedia = new MediaModel();
		} else if (qName.equalsIgnoreCase("title") && parsingItem) {
			parsingItemTitle = true;
		} else if (qName.equalsIgnoreCase("guid") && parsingItem) {
			parsingItemId = true;
		} else if (qName.equalsIgnoreCase("link") && parsingItem) {
			parsingItemLink = true;
		} else if (qName.equalsIgnoreCase("description") && parsingItem) {
			parsingItemDesc = true;
		} else if (qName.equalsIgnoreCase("pubDate") && parsingItem) {
			parsingItemPubDate = true;
		} else if (qName.equalsIgnoreCase("author") && parsingItem) {
			parsingItemAuthor = true;
			currentAuthor = new PersonModel();
		} else if (qName.equalsIgnoreCase("title") && parsingFeedMedia) {
			parsingFeedMediaTitle = true;
		} else if (qName.equalsIgnoreCase("url") && parsingFeedMedia) {
			parsingFeedMediaSource = true;
		} else if (qName.equalsIgnoreCase("link") && parsingFeedMedia) {
			parsingFeedMediaLink = true;
		} else if (qName.equalsIgnoreCase("enclosure") && parsingItem) {
			parsingItemEnclosure = true;

			// Attach feed downloaded media
			if (currentItem != null) {
				String mediaPath = removeWeirdCharsRule.apply(attributes.getValue("url"));
				String mediaType = attributes.getValue("type");


				// Only an enclosure with a resulting media path gets a media entry; the entry is
				// built from attributes alone because characters ignores enclosure text.
				if (mediaPath != null) {

                    MediaModel model = new MediaModel();
                    // The type attribute is optional; without it, model.type keeps its initial
                    // value.
                    if (mediaType != null) {
                        model.type = parseMediaTypeRule.apply(mediaType);
                    }
                    model.downloadURL = mediaPath;
                    model.name = "media";
                    model.isUploaded = 1;
                    model.isDownloaded = 1;
                    model.isUpdated = 1;
                    model.isPublic = 1;
                    currentItem.getMedia().add(model);
				}
			}
		} else if (qName.equalsIgnoreCase("description") && !parsingItem && !parsingFeedMedia) {
			parsingFeedDesc = true;
		} else if (qName.equalsIgnoreCase("title") && !parsingItem) {
			parsingFeedName = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// An item reaches rssList only at its closing tag, so an item cut off before it closes is
		// left out. Nulling currentItem means stray text after it is dropped, because the item
		// branches in characters check for null.
		if (qName.equalsIgnoreCase("item")) {
			if (currentItem != null) {
				rssList.add(currentItem);
			}
			currentItem = null;
			parsingItem = false;
		} else if (qName.equalsIgnoreCase("image") && parsingFeedMedia) {
			parsingFeedMedia = false;
		} else if (qName.equalsIgnoreCase("link") && parsingFeedMedia) {
			parsingFeedMediaLink = false;
		} else if (qName.equalsIgnoreCase("url") && parsingFeedMedia) {
			parsingFeedMediaSource = false;
		} else if (qName.equalsIgnoreCase("title") && parsingFeedMedia) {
			parsingFeedMediaTitle = false;
		} else if (qName.equalsIgnoreCase("title") && parsingItem) {
			parsingItemTitle = false;
		} else if (qName.equalsIgnoreCase("guid") && parsingItem) {
			parsingItemId = false;
		} else if (qName.equalsIgnoreCase("link") && parsingItem) {
			parsingItemLink = false;
		} else if (qName.equalsIgnoreCase("description") && parsingItem) {
			parsingItemDesc = false;
		} else if (qName.equalsIgnoreCase("pubDate") && parsingItem) {
			parsingItemPubDate = false;
			try {
				// characters has gathered the raw pubDate in extra1. It is trimmed, parsed with
				// formatter and stored in extra5 in timestampFormatter's pattern. If parsing
				// fails, the error is printed and sent to ACRA without being thrown, extra5 is
				// left unchanged and parsing goes on.
				currentItem.setExtra5(timestampFormatter.format(formatter.parse(currentItem.getExtra1().trim())));
			} catch (ParseException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}
		} else if (qName.equalsIgnoreCase("enclosure") && parsingItem) {
			parsingItemEnclosure = false;
		} else if (qName.equalsIgnoreCase("author") && parsingItem) {
			parsingItemAuthor = false;

			// The author text gathered in currentAuthor is attached to the item only when the
			// author element closes, and the holder is then dropped.
			if (currentItem != null && currentAuthor != null) {
				currentItem.setAuthor(currentAuthor);
			}
			currentAuthor = null;
		} else if (qName.equalsIgnoreCase("description") && !parsingItem) {
			parsingFeedDesc = false;
		} else if (qName.equalsIgnoreCase("title") && !parsingItem) {
			parsingFeedName = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so every branch appends to the
		// current value rather than assigning it; each concat needs that value to be non-null.
		// Item branches come first, so each chunk goes to exactly one field.
		String rssValue = new String(ch, start, length);
		rssValue.trim();
		if (parsingItemTitle && currentItem != null) {
			currentItem.setName(currentItem.getName().concat(rssValue));
		} else if (parsingItemId && currentItem != null) {
			currentItem.setExtra2(currentItem.getExtra2().concat(rssValue));
		} else if (parsingItemLink && currentItem != null) {
			currentItem.setUrl(currentItem.getUrl().concat(rssValue));
		} else if (parsingItemPubDate && currentItem != null) {
			currentItem.setExtra1(currentItem.getExtra1().concat(rssValue));
		} else if (parsingItemDesc && currentItem != null) {
			currentItem.setDescription(currentItem.getDescription().concat(rssValue));
		} else if (parsingItemEnclosure && currentItem != null) {
			// Not supported
		} else if (parsingItemAuthor && currentAuthor != null) {
			currentAuthor.setExtra1(currentAuthor.getExtra1().concat(rssValue));
		} else if (parsingFeedDesc) {
			feedDescription = feedDescription.concat(rssValue);
		} else if (parsingFeedName) {
			feedTitle = feedTitle.concat(rssValue);
		} else if (parsingFeedMediaLink && feedMedia != null) {
			feedMedia.desc = feedMedia.desc.concat(rssValue);
		} else if (parsingFeedMediaSource && feedMedia != null) {
			feedMedia.downloadURL = feedMedia.downloadURL.concat(rssValue);
		} else if (parsingFeedMediaTitle && feedMedia != null) {
			feedMedia.name = feedMedia.name.concat(rssValue);
		}
	}

	/**
	 * Empties the list in place and resets the title and description, but leaves feedMedia and the
	 * parsing flags as they are. Call it before reusing the handler on another feed, or both
	 * feeds' items end up in one list.
	 */
	public void clear() {
		if (rssList != null) {
			rssList.clear();
		}
		feedDescription = "";
		feedTitle = "";
	}

	public NewsRssParserHandler() {
		rssList = new ArrayList<NewsModel>();
	}

	public String getFeedDescription() {
		return feedDescription;
	}

	public String getFeedTitle() {
		return feedTitle;
	}

	public List<NewsModel> getRssList() {
		return rssList;
	}

    public MediaModel getFeedMedia() {
        return feedMedia;
    }
}
