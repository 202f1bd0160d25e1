/*
 * Callbacks used by the quote download pipeline for duplicate filtering, parsing, storing and
 * error handling.
 */
package bash.org.ru.androidwidget.quotes;

import java.util.ArrayList;

public interface BORAWQuotesManagerI
{
	boolean isAcceptable(BORAWQuote quote);
	void OnParsed(ArrayList<BORAWQuote> quotes);
	void OnHtmlReceived(String strHtml);
	void OnWritingFinished();
	void OnDownloadError(String strMsg);
}
