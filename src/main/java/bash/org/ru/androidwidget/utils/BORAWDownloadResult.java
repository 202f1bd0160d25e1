package bash.org.ru.androidwidget.utils;

/**
 * Result of one download. mError true means the download failed; mStrContent starts empty rather
 * than null.
 */
public class BORAWDownloadResult {
	// download content
	public String mStrContent = "";
	// download result (true = error)
	public boolean mError = false;
}
