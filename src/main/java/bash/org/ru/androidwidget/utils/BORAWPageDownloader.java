/*
 * Downloads a page into a BORAWDownloadResult. sendGet opens the connection and publishes it in
 * mConnection, so that abort, running on another thread, can disconnect it. It then checks the
 * status, reads the whole body into memory and decodes it. Both fields are volatile because they
 * are shared across those threads. mAborted is never reset, so after an abort every later sendGet
 * on the same instance ends with an empty result.
 */
package bash.org.ru.androidwidget.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one page with a GET through java.net, so the system's proxy settings apply, and decodes
 * it with the charset named in the response's Content-Type (UTF-8 when none is named).
 */
public class BORAWPageDownloader {

	private static final String LOG_TAG = "BORAWPageDownloader";
	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Applies to connecting and, separately, to each read.
	 */
	private static final int TIMEOUT_MSECS = 30 * 1000;
	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset\\s*=\\s*[\"']?([^\\s;\"']+)", Pattern.CASE_INSENSITIVE);

	private volatile HttpURLConnection mConnection = null;
	private volatile boolean mAborted = false;

	/**
	 * A failure, including an answer other than 2xx, sets mError and puts the message for the UI
	 * into mStrContent. An aborted download gives an empty result without an error.
	 */
	public BORAWDownloadResult sendGet(String strUrl) {
		BORAWDownloadResult result = new BORAWDownloadResult();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			mConnection = conn;
			// Checked after the connection is published, so an abort that came just before still
			// stops this download.
			if (mAborted)
				throw new IOException("aborted");
			conn.setConnectTimeout(TIMEOUT_MSECS);
			conn.setReadTimeout(TIMEOUT_MSECS);

			int iCode = conn.getResponseCode();
			// Example: 304 gives 3 and fails; 204 gives 2 and is read.
			if (iCode / 100 != 2)
				throw new IOException(iCode + " " + conn.getResponseMessage() + ": " + strUrl);

			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int iRead;
				while ((iRead = in.read(buffer)) != -1)
					bytes.write(buffer, 0, iRead);
				// Decoding waits until all bytes are in, so a multi-byte character split across
				// two buffers still decodes whole.
				result.mStrContent = new String(bytes.toByteArray(), getCharset(conn.getContentType()));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "sendGet " + strUrl + ": " + e);
			// An abort makes the connection fail, and that failure is not reported as an error.
			if (!mAborted) {
				result.mError = true;
				result.mStrContent = BORAWUtils.getErrorStringForUI(e);
			}
		} finally {
			// Cleared before disconnecting, so a later abort does not touch a finished connection.
			mConnection = null;
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	private static Charset getCharset(String strContentType) {
		if (strContentType != null) {
			Matcher m = CHARSET_PATTERN.matcher(strContentType);
			// Example: "text/html; charset=\"utf-8\"" gives utf-8. An unknown name makes
			// Charset.forName throw, and sendGet reports that as a failure.
			if (m.find())
				return Charset.forName(m.group(1));
		}
		return Charset.forName(DEFAULT_CHARSET);
	}

	/**
	 * Called from another thread: closing the connection ends a running read or connect.
	 */
	public void abort() {
		mAborted = true;
		HttpURLConnection conn = mConnection;
		if (conn != null)
			conn.disconnect();
	}
}
