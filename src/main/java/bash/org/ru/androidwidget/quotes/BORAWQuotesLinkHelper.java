/*
 * Rewrites, in a single pass over a quote's body, every href or src value that has no scheme and
 * is not a fragment. Each such value is prefixed with the scheme and host of the source address.
 * Absolute links and fragment links are copied unchanged.
 */
package bash.org.ru.androidwidget.quotes;

import android.util.Log;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the relative href/src links of a quote's body absolute against its source's address.
 */
public class BORAWQuotesLinkHelper {

	private static final String LOG_TAG = "BORAWQuotesLinkHelper";

	// An attribute value that starts with neither a scheme ("http:", "mailto:") nor "#".
	private static final Pattern RELATIVE_LINK_PATTERN = Pattern.compile(
			"(\\b(?:href|src)\\s*=\\s*[\"']?)(?![a-z][a-z0-9+.-]*:|#)([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * For the source http://www.bash.im/abyss, "/quote/1" and "quote/1" become
	 * "http://www.bash.im/quote/1" and "//host/x" becomes "http://host/x". A body or source
	 * address that cannot be used is returned as it is.
	 */
	public static String makeLinksAbsolute(String body, String sourceUrl) {
		if (body == null || sourceUrl == null)
			return body;

		// Only the scheme and the authority are kept, so "quote/1" resolves against the site root
		// and not against the source's own folder.
		String strScheme, strSiteRoot;
		try {
			URL url = new URL(sourceUrl);
			strScheme = url.getProtocol();
			strSiteRoot = strScheme + "://" + url.getAuthority();
		} catch (Exception e) {
			Log.w(LOG_TAG, "makeLinksAbsolute: " + e.getMessage());
			return body;
		}

		Matcher m = RELATIVE_LINK_PATTERN.matcher(body);
		StringBuffer res = new StringBuffer();
		while (m.find()) {
			String strLink = m.group(2);
			if (strLink.startsWith("//"))
				strLink = strScheme + ":" + strLink;
			else
				strLink = strSiteRoot + (strLink.startsWith("/") ? "" : "/") + strLink;
			// quoteReplacement keeps a "$" or "\" in a link from being read as a group reference.
			m.appendReplacement(res, Matcher.quoteReplacement(m.group(1) + strLink));
		}
		// appendTail copies the text after the last match; a body with no match comes back
		// unchanged.
		m.appendTail(res);
		return res.toString();
	}
}
