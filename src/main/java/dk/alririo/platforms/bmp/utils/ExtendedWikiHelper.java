package dk.alririo.platforms.bmp.utils;

import java.util.regex.Pattern;

/**
 * Turns the wiki markup of catalog descriptions into HTML for ElementDetailsWebView:
 * "= h1 =", "== h2 ==", "=== h3 ===", '''bold''', ''italic'', "[[Image(name)]]",
 * "[media://name label]", "[url label]" and " * item" lines. Every other line becomes a
 * paragraph of its own.
 */
public class ExtendedWikiHelper {

	/**
	 * Base URL of element pages, so that image names resolve to the downloaded media files.
	 * BmpApplication sets it at start; "" means not set.
	 */
	public static String INTERNAL_IMAGES_PATH = "";

	/**
	 * A link to another element ends in "type/id", such as "tag/12".
	 */
	public static final Pattern internalLinkPattern = Pattern.compile("[a-zA-Z]+/\\d+$");

	/**
	 * Telephone and e-mail links.
	 */
	public static final Pattern genericLinkPattern = Pattern.compile("^(tel|mailto):");

	private static final FormatRule[] FORMAT_RULES = {
			new FormatRule("(?m)^=== *(.+?) *===[ \\t]*$", "<h3>$1</h3>"),
			new FormatRule("(?m)^== *(.+?) *==[ \\t]*$", "<h2>$1</h2>"),
			new FormatRule("(?m)^= *(.+?) *=[ \\t]*$", "<h1>$1</h1>"),
			new FormatRule("'''(.+?)'''", "<b>$1</b>"),
			new FormatRule("''(.+?)''", "<i>$1</i>"),
			new FormatRule("\\[\\[Image\\(([^,)]+)[^)]*\\)\\]\\]", "<img src=\"$1\"/>"),
			new FormatRule("\\[media://(\\S+) ([^\\]]+)\\]",
					"<a href=\"javascript:interfaceHandler.viewMedia('$1')\">$2</a>"),
			new FormatRule("\\[(\\S+) ([^\\]]+)\\]", "<a href=\"$1\">$2</a>"),
			new FormatRule("(?m)^ ?\\* *(.+?)[ \\t]*$", "<li>$1</li>"),
			new FormatRule("(?m)^(?!<h\\d>|<li>)(.+?)[ \\t]*$", "<p>$1</p>"),
			new FormatRule("\\n{2,}", "\n") };

	/**
	 * Returns the HTML for text, or null for null text.
	 */
	public static String formatWikiText(String text) {
		if (text == null) {
			return null;
		}
		String result = text.replace("\r", "");
		for (FormatRule rule : FORMAT_RULES) {
			result = rule.apply(result);
		}
		return result.trim();
	}

	/**
	 * One regular expression and its replacement, which may refer to groups as $1.
	 */
	public static class FormatRule {
		private final Pattern pattern;
		private final String replaceWith;

		public FormatRule(String pattern, String replaceWith) {
			this.pattern = Pattern.compile(pattern);
			this.replaceWith = replaceWith;
		}

		public String apply(String input) {
			return pattern.matcher(input).replaceAll(replaceWith);
		}
	}
}
