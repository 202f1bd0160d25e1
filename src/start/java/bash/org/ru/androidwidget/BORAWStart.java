/*
 * Runs the app end to end under Robolectric and prints what it shows. It starts the local site and
 * a fresh app state, launches the main window and waits for its downloads. It then prints the
 * selected source and the current quote's labels and body, and saves a picture of the window. Next
 * it places a 4x2 widget, confirms its configure screen and waits again. Last it prints the
 * widget's header labels and the body row that BORAWService builds for the widget's list. Each
 * step needs the downloads of the step before it to have ended, so every screen is followed by
 * awaitDownloads.
 */
package bash.org.ru.androidwidget;

import static bash.org.ru.androidwidget.BORAWTestEnv.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.app.BORAWMainWndActivity;
import bash.org.ru.androidwidget.widget.BORAWConfigureActivity;
import bash.org.ru.androidwidget.widget.BORAWService;
import bash.org.ru.androidwidget.widget.BORAWWidget4x2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): Robolectric is the host. It does what a launcher and a home screen do, and
 * prints what the app shows; the app's own classes do the rest. Run with -Dtest=BORAWStart.
 */
@RunWith(RobolectricTestRunner.class)
public class BORAWStart {

	@Test
	public void start() throws Exception {
		// The proxy properties must be in place before anything downloads, and freshApp must run
		// before the app's managers are used.
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
		Application app = RuntimeEnvironment.getApplication();

		// the launcher starts the main window
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BORAWMainWndActivity.class);
		ActivityController<BORAWMainWndActivity> main = Robolectric.buildActivity(BORAWMainWndActivity.class, launch).setup();
		// Allows up to 60 s of real time for the first page to download.
		BORAWTestEnv.awaitDownloads(60000);
		BORAWMainWndActivity act = main.get();
		// The navigation index is also the source id, so it indexes the list of source names.
		int src = act.getSupportActionBar().getSelectedNavigationIndex();
		View page = act.getCurrentView();
		System.out.println("== Main window");
		System.out.println("source: " + BORAWApplication.getSourceConfigurator().getSourcesNames().get(src));
		System.out.println("quote:  " + text(page, R.id.IDLabel) + "   " + text(page, R.id.RatingLabel) + "   " + text(page, R.id.DateTimeLabel));
		System.out.println(text(page, R.id.BodyView));

		View root = act.getWindow().getDecorView();
		// The decor view is sized by setup's layout pass; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/start-main-window.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
		main.pause().stop();

		// the home screen places a 4x2 widget and opens its configure screen; the user presses OK
		AppWidgetManager wgtMgr = AppWidgetManager.getInstance(app);
		// The shadow creates a widget with this layout and returns its id, as a home screen would.
		int wgtId = shadowOf(wgtMgr).createWidget(BORAWWidget4x2.class, R.layout.widget_multiline_light);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, BORAWConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wgtId);
		ActivityController<BORAWConfigureActivity> cfg = Robolectric.buildActivity(BORAWConfigureActivity.class, configure).setup();
		cfg.get().findViewById(R.id.wgt_conf_btn_ok).performClick();
		// Gives the downloads that begin after OK time to end before the widget is read.
		BORAWTestEnv.awaitDownloads(10000);

		View wgt = shadowOf(wgtMgr).getViewFor(wgtId);
		System.out.println("== Widget 4x2 #" + wgtId);
		System.out.println("quote:  " + text(wgt, R.id.LabelQuoteId) + "   " + text(wgt, R.id.LabelQuoteRate) + "   " + text(wgt, R.id.LabelQuoteDate));
		// the home screen binds the widget's list to BORAWService, which draws the body
		Field remote = AbsListView.class.getDeclaredField("mRemoteAdapter");
		remote.setAccessible(true);
		Intent svcIntent = ((RemoteViewsAdapter) remote.get(wgt.findViewById(R.id.QuoteListView))).getRemoteViewsServiceIntent();
		// The service is built and asked for its factory with that same intent.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(BORAWService.class, svcIntent).create().get().onGetViewFactory(svcIntent);
		// onCreate has to run before getViewAt, as it would when the system binds the factory.
		rows.onCreate();
		RemoteViews row = rows.getViewAt(0);
		// apply inflates the RemoteViews into real views so the body text can be read.
		System.out.println(text(row.apply(app, new FrameLayout(app)), R.id.QuoteView));
	}
}
