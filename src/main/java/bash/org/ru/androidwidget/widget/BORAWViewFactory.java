/*
 * Supplies the single row shown in a widget's collection view. The constructor copies the quote
 * text, row layout id, font size and color from the binding intent, and getViewAt renders them
 * into one RemoteViews row. The package name used to inflate rows is static and resolved once,
 * then shared by every factory instance.
 */
package bash.org.ru.androidwidget.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;

public class BORAWViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final Intent emptyIntent = new Intent();
    private final String LOG_TAG = "BORAWViewFactory";

    private String strQuoteBody;
    private int appWidgetId = 0;
    private int textViewLayoutId;
    private float mBodyFontSz;
    private int mBodyFontColor;
    /**
     * Shared across instances; filled on the first construction and reused afterwards.
     */
    private static String mPkgName = null;

    public BORAWViewFactory(Context ctxt, Intent intent) {
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        strQuoteBody = intent.getStringExtra("quote");

        // Defaults to 0 when the intent carries no layout id.
        textViewLayoutId = intent.getIntExtra("textViewLayoutId", 0);

        // Falls back to the default body size of 15 when "font_sz" is absent.
        mBodyFontSz = intent.getIntExtra("font_sz", BORAWStyle.getDefaultBodyFontSize());
        mBodyFontColor = intent.getIntExtra("font_clr", Color.BLACK);

        // Only the first factory resolves the package name; later ones reuse it.
        if (null == mPkgName)
            mPkgName = BORAWApplication.getContext().getPackageName();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The whole quote is shown as exactly one row.
        return 1;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the platform show its default loading view.
        return (null);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews row = new RemoteViews(mPkgName, textViewLayoutId);
        // The quote is parsed as HTML, so its markup is rendered rather than shown as text.
        row.setTextViewText(R.id.QuoteView, Html.fromHtml(strQuoteBody));
        row.setTextColor(R.id.QuoteView, mBodyFontColor);
        // setFloat calls TextView.setTextSize(float), which treats the value as scaled pixels.
        row.setFloat(R.id.QuoteView, "setTextSize", mBodyFontSz);

        // CLICK HANDLER
        Bundle extras = new Bundle();
        // The platform merges this fill-in intent into the collection's pending-intent template
        // when the quote is tapped; it adds only an empty extras bundle.
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.QuoteView, fillInIntent);
        // END OF CLICK HANDLER

        return (row);
    }

}
