/*
 * Runs the main window through a first start on a fresh app with the site running, then a second
 * start in the same process. The first start must download the current source, show the help quote
 * at position one of the stored total, and open the About screen. The second start must open
 * nothing and find the same number of stored quotes, so both the About flag and the quotes outlive
 * the first activity.
 */
package bash.org.ru.androidwidget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static bash.org.ru.androidwidget.BORAWTestEnv.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.view.View;

import bash.org.ru.androidwidget.BORAWTestEnv;
import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first start downloads the saved source and shows its first quote; About opens once per version. */
@RunWith(RobolectricTestRunner.class)
public class BORAWStartTest {
	@Before
	public void setUp() throws Exception {
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
	}

	@Test
	public void firstStartDownloadsShowsFirstQuoteAndAboutOnce() throws Exception {
		// setup() runs create, start and resume, and that is what begins the first download;
		// awaitDownloads then waits up to 30 s for it to finish.
		ActivityController<BORAWMainWndActivity> ctrl = Robolectric.buildActivity(BORAWMainWndActivity.class).setup();
		BORAWTestEnv.awaitDownloads(30000);
		BORAWMainWndActivity act = ctrl.get();

		int total = BORAWQuotesManager.getCurrentSourceQuotesCount();
		assertTrue("quotes stored: " + total, total > 5);
		View page = act.getCurrentView();
		// The label shows position and total in Russian, for example "1 из 11" when 11 quotes are
		// stored.
		assertEquals("1 из " + total, text(page, R.id.RatingLabel));
		// the help quote comes first
		assertEquals(Html.fromHtml(BORAWUtils.getDummyBody(act, false)).toString(), text(page, R.id.BodyView));

		Intent about = shadowOf(act).getNextStartedActivity();
		assertEquals(BORAWAboutDialog.class.getName(), about.getComponent().getClassName());
		ctrl.pause().stop().destroy();

		// A second activity on the same app state opens no About screen, and the stored count is
		// unchanged.
		ActivityController<BORAWMainWndActivity> again = Robolectric.buildActivity(BORAWMainWndActivity.class).setup();
		assertNull(shadowOf(again.get()).getNextStartedActivity());
		assertEquals(total, BORAWQuotesManager.getCurrentSourceQuotesCount());
	}
}
