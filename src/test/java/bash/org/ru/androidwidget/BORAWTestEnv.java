/*
 * Shared setup for the Robolectric tests. startSite starts BORAWStandInSite once per JVM and sends
 * plain http to it through the proxy system properties. freshApp clears the app's static state
 * before each test. The helpers read texts and the latest toast, and run the main looper until
 * downloads end. startSite has to come before anything downloads.
 */
package bash.org.ru.androidwidget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;

import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BORAWStandInSite;

/**
 * Test support: the stand-in site as the JVM's HTTP proxy, and a clean app state for each test.
 */
public final class BORAWTestEnv {
	/**
	 * Kept once per JVM, so later tests reuse the server and the proxy settings.
	 */
	private static HttpServer sSite;
	/** The reports ACRA sent: its own sender needs an HTTP client that this host lacks, so tests keep them here. */
	public static final List<CrashReportData> sReports = new CopyOnWriteArrayList<CrashReportData>();

	private BORAWTestEnv() {
	}

	/** Starts the stand-in site once; http goes through it and https to a closed local port. */
	public static synchronized void startSite() throws Exception {
		if (sSite == null) {
			// Port 0 lets the system pick a free port, which is read back below for the proxy
			// setting.
			sSite = BORAWStandInSite.start(0, Paths.get("stubs/site/quotes.txt"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(sSite.getAddress().getPort()));
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "1");
		}
	}

	/**
	 * The app keeps its preferences and managers in statics, which outlive a test's application:
	 * point them at this test's preferences and build the managers anew, as a new process would.
	 */
	public static void freshApp() throws Exception {
		// These statics are private, so they are cleared by reflection.
		for (String name : new String[] { "sPrefsMgr", "sPrefsEditor" }) {
			Field f = BORAWApplication.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Static flags left by an earlier test would otherwise carry over.
		BORAWQuotesManager.sIsBatchDownloading = false;
		BORAWQuotesManager.sIsMainShown = false;
		BORAWApplication.reset();
		sReports.clear();
		// The sender is replaced on every call, so reports land in the list that was just cleared.
		ACRA.getErrorReporter().setReportSender(new ReportSender() {
			@Override
			public void send(CrashReportData report) {
				sReports.add(report);
			}
		});
	}

	public static String text(View root, int id) {
		// Throws if the id is missing or does not name a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the latest message that BORAWUtils.showMessage showed. */
	public static String toast() {
		return text(ShadowToast.getLatestToast().getView(), R.id.tvTextToast);
	}

	/** Runs the main looper, with its clock, until no download runs (at most maxMillis of real time). */
	public static void awaitDownloads(long maxMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMillis;
		do {
			// Each round advances the looper's clock by 200 ms, then sleeps 20 ms of real time so
			// the download threads can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		} while (BORAWQuotesManager.isDownloading() && System.currentTimeMillis() < end);
		// A final second of looper time delivers whatever the last download posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
