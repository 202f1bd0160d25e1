/*
 * Draws the current quote into every placed widget of one size and handles that widget's button
 * broadcasts. The three subclasses differ only by type, and whoIs uses that type to pick the 4x2,
 * 4x3 or 4x4 value, so broadcasts and widget-ID lookups go to the concrete provider class.
 * onReceive, onEnabled and onUpdate either go through showCurrentAndReloadIfNeeded or ask the
 * quotes manager to move to another quote. showCurrentQuote calls updateWidget, which builds one
 * position string and then calls buildUpdate for each widget ID. buildUpdate takes the per-widget
 * style from BORAWWidgetStyler's cache, or from a preview description, and pushes a RemoteViews
 * through AppWidgetManager.
 */
package bash.org.ru.androidwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.app.BORAWMainWndActivity;
import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWWidget extends AppWidgetProvider {
	
	/**
	 * Broadcast actions are matched in onReceive, and the PREV and NEXT actions are attached to
	 * the navigation buttons by buildUpdate. SHOW_APP is not matched there, so it has no effect in
	 * onReceive.
	 */
	public static final String UPDATE_CURRENT_QUOTE                = "bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE";
	public static final String MAKE_REQUEST_4_NEXT	               = "bash.org.ru.androidwidget.widget.BORAWWidget.MAKE_REQUEST_4_NEXT";
	public static final String MAKE_REQUEST_4_PREV	               = "bash.org.ru.androidwidget.widget.BORAWWidget.MAKE_REQUEST_4_PREV";
	public static final String SHOW_APP	                           = "bash.org.ru.androidwidget.widget.BORAWWidget.SHOW_APP";
	/**
	 * Boolean extra key. onReceive reads it with a default of false for UPDATE_CURRENT_QUOTE and
	 * true for MAKE_REQUEST_4_NEXT, so a next-request with no extra may start a reload.
	 */
	public static final String RELOADING_ALLOWED                   = "WIDGET_CAN_START_RELOADING";
	
	/**
	 * Unknown is returned for BORAWWidget itself or any other subclass, and every selector below
	 * then falls back to its 4x4 value.
	 */
	private enum Descender {
		Unknown,
		x2,
		x3,
		x4
	}
	
	/**
	 * The three subclasses extend only BORAWWidget and not each other, so at most one instanceof
	 * test can match.
	 */
	private Descender whoIs(BORAWWidget p_wgt)
	{
		return (p_wgt instanceof BORAWWidget4x2 ? Descender.x2 :
			    (p_wgt instanceof BORAWWidget4x3 ? Descender.x3 : 
		         (p_wgt instanceof BORAWWidget4x4 ? Descender.x4 : Descender.Unknown)));
	}
	
	private final static String PGVIEW_MSG_TMPL = "/%s.%s";
	
    /*
     * name of the concrete widget class
     */
    public String ClassName() {
        return getStringForDescender("BORAWWidget4x2", "BORAWWidget4x3", "BORAWWidget4x4");
    }

    /**
     * For example, an instance of BORAWWidget4x3 returns "3".
     */
    String getWidgetLinesCount() {
    	return getStringForDescender("2","3","4");
    }
	
	/*
	 * returns the value matching the concrete widget type
	 * (4x2, 4x3, otherwise 4x4), as determined by whoIs()
	 */
	String getStringForDescender(String p_4x2value, String p_4x3value, String p_4x4value)
	{
		switch(whoIs(this))
		{
		case x2:
			return p_4x2value;
		case x3:
			return p_4x3value;
		default:
			return p_4x4value;
		}
	}
	
	int getIntForDescender(int p_4x2value, int p_4x3value, int p_4x4value)
	{
		switch(whoIs(this))
		{
		case x2:
			return p_4x2value;
		case x3:
			return p_4x3value;
		default:
			return p_4x4value;
		}
	}	
	
	/*
	 * returns the class matching the concrete widget type
	 * (4x2, 4x3, otherwise 4x4), as determined by whoIs()
	 */
	Class getClassForDescender()
	{
		return selectAppropriateClass(BORAWWidget4x2.class,BORAWWidget4x3.class,BORAWWidget4x4.class);
	}
	
	protected Class selectAppropriateClass(Class p_4x2class, Class p_4x3class, Class p_4x4class)
	{
		switch(whoIs(this))
		{
		case x2:
			return p_4x2class;
		case x3:
			return p_4x3class;
		default:
			return p_4x4class;
		}
	}
	
    
	/**
	 * buildUpdate wraps header and body strings in this template before Html.fromHtml, so the
	 * wrapped text renders bold.
	 */
	private final static String BOLD_TEXT_TEMPLATE = "<b>%s</b>";	
	
	/**
	 * This only asks the quotes manager to move; it does not redraw the widget itself. The flag is
	 * passed through to decide whether a reload may start.
	 */
	protected void showNextQuote( boolean bStartReloading )
	{
		BORAWApplication.getQuotesManager().goToNextQuote(bStartReloading);
	}
	
	protected void showPrevQuote()
	{
		BORAWApplication.getQuotesManager().goToPrevQuote();
	}

    /**
     * The explicit component is the concrete size class, so the broadcast returns to that size's
     * onReceive. The request code is always 0, so PendingIntents differ only by action and
     * component. PREV and NEXT therefore get separate ones, and FLAG_UPDATE_CURRENT reuses one per
     * action.
     */
    protected PendingIntent createBroadcast(String action) {
		Intent intent = new Intent(BORAWApplication.getContext(), getClassForDescender());
		intent.setAction(action);
		PendingIntent result = PendingIntent.getBroadcast(BORAWApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return result;
 	}
 	
 	/**
 	 * FLAG_ACTIVITY_SINGLE_TOP reuses the main activity if it is already on top instead of
 	 * stacking a copy. The same PendingIntent serves as the tap target and as the list item
 	 * template.
 	 */
 	public static PendingIntent createIntentForMainWindow(Context context)
 	{
 		Intent intent = new Intent(context, BORAWMainWndActivity.class);
 		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 		PendingIntent result = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
 		return result;
 	}


 	/**
 	 * Only instances of this concrete size are returned; for example, a 4x2 provider never sees
 	 * 4x4 IDs.
 	 */
 	protected int[] getWidgetsIDsList(Context context)
 	{
 		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
 		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, getClassForDescender()));
 		return widgetIds;
 	}
	
	public void showCurrentQuote(Context p_context)
	{
		int[] widgetIds = getWidgetsIDsList(p_context);
		AppWidgetManager appWgtMgr = AppWidgetManager.getInstance(p_context); 
		// A null description selects normal rendering, with the style looked up per widget ID.
		updateWidget(p_context, appWgtMgr, widgetIds, null);		
	}
	
	/*
	 * dscr == null means that widget is not in building mode (preview),
	 *    dscr != null means that style, icons etc. are taken from
	 *    the given description (preview)
	 */
	private void buildUpdate(BORAWQuote p_quote, Context p_context, String p_strQuoteStat, int p_widgetId, AppWidgetManager p_widgetManager, WidgetDescription dscr)
	{
		// A null quote is replaced by the dummy quote, so the headers and body still get text.
		if(p_quote == null)
		{
			p_quote = BORAWUtils.getDummyQuote();
		}
		String strQuoteId = p_quote.mID;
		String strQuoteRate = p_strQuoteStat;
		String strQuoteDate = p_quote.mDate;
		boolean bPreview = (dscr != null);
		// In preview, the body is wrapped in the preview resource string with the app name,
		// followed by two line breaks and the quote body.
		String strQuoteBody = (bPreview ? p_context.getString(R.string.WidgetPreviewBodyContent, p_context.getString(R.string.app_name), "<br><br>" + p_quote.mBody) : p_quote.mBody);
			
		// For real widgets, the description comes from the styler cache keyed by widget ID. If
		// none is found, the method logs and returns, and the widget keeps its previous views.
		if(!bPreview)
			dscr = BORAWWidgetStyler.getWgtDscr(p_widgetId);
		if(dscr == null)
		{
			Log.e("BORAWWidget", (new Exception()).getStackTrace()[0].getMethodName() + " can not obtain current widget description for if " + p_widgetId);
			return;
		}
		// For example, with bold headers the ID "123" becomes "<b>123</b>" before it reaches
		// Html.fromHtml.
		if(dscr.mStyle.mHeaderFontBold)
		{
			strQuoteId = String.format(BOLD_TEXT_TEMPLATE, strQuoteId);
			strQuoteRate = String.format(BOLD_TEXT_TEMPLATE, strQuoteRate);
			strQuoteDate = String.format(BOLD_TEXT_TEMPLATE, strQuoteDate);
		}
		if(dscr.mStyle.mBodyFontBold)
		{
			strQuoteBody = String.format(BOLD_TEXT_TEMPLATE, strQuoteBody);
		}
		// The package name comes from the style's context and is paired with the style's layout
		// ID.
		RemoteViews updateViews = new RemoteViews(dscr.mStyle.getContext().getPackageName(), dscr.mStyle.mLayoutId); 
		try
		{
			// On API 11 and newer, the body is shown in a collection view fed by BORAWService. The
			// extras carry the body text, layout, font size and color.
			if(BORAWUtils.OS.EqualsOrNewer_11)
			{
			    Intent svcIntent = new Intent(p_context, BORAWService.class);
				svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, p_widgetId);
				svcIntent.putExtra("quote", strQuoteBody);
				svcIntent.putExtra("pkg_name", p_context.getPackageName());
				svcIntent.putExtra("textViewLayoutId", dscr.mStyle.mScrollableTextViewLayoutId);
				svcIntent.putExtra("font_sz", dscr.mStyle.mBodyFontSz);
				svcIntent.putExtra("font_clr", dscr.mStyle.mFontColor);
				// Intent.filterEquals ignores extras, so setting the intent's own URI as data
				// keeps intents for different widget IDs distinct. Without it, the system could
				// reuse one adapter for another widget.
				svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
				if(BORAWUtils.OS.EqualsOrNewer_14)
				{
					// call appropriate setRemoteAdapter
					updateViews.setRemoteAdapter(dscr.mStyle.mQuoteListViewId, svcIntent);
				}
				else
				{
					// Below API 14, the older setRemoteAdapter overload that takes the widget ID
					// is used.
					updateViews.setRemoteAdapter(p_widgetId, dscr.mStyle.mQuoteListViewId, svcIntent);
				}
				// Previews get no item click template, so tapping a preview opens nothing.
				if(!bPreview)
				{
					PendingIntent mainWindowPendingIntent = createIntentForMainWindow(p_context);
			        updateViews.setPendingIntentTemplate(dscr.mStyle.mQuoteListViewId, mainWindowPendingIntent);
				}
			}
			else
			{
				// Before API 11, the body is set directly on a plain text view along with its
				// color and size.
				updateViews.setTextColor(dscr.mStyle.mQuoteBodyViewId, dscr.mStyle.mFontColor);
				updateViews.setFloat(dscr.mStyle.mQuoteBodyViewId, "setTextSize", dscr.mStyle.mBodyFontSz);
				updateViews.setTextViewText(dscr.mStyle.mQuoteBodyViewId, Html.fromHtml(strQuoteBody));
			}
			updateViews.setTextViewText(dscr.mStyle.mQuoteIdLabelId, Html.fromHtml(strQuoteId));
			updateViews.setTextViewText(dscr.mStyle.mQuoteRateLabelId, Html.fromHtml(strQuoteRate));
			updateViews.setTextViewText(dscr.mStyle.mQuoteLabelDateId, Html.fromHtml(strQuoteDate));
			// set font color for the header labels
			updateViews.setTextColor(dscr.mStyle.mQuoteIdLabelId, dscr.mStyle.mFontColor);
			updateViews.setTextColor(dscr.mStyle.mQuoteRateLabelId, dscr.mStyle.mFontColor);
			updateViews.setTextColor(dscr.mStyle.mQuoteLabelDateId, dscr.mStyle.mFontColor);
			if(dscr.mStyle.mNavBtnsColorFromFont)
			{
				updateViews.setTextColor(dscr.mStyle.mBtnShowNextId, dscr.mStyle.mFontColor);
				updateViews.setTextColor(dscr.mStyle.mBtnShowPrevId, dscr.mStyle.mFontColor);
				// When the show-full ID equals the list view ID, there is no separate show-full
				// button, so there is nothing to tint.
				if(dscr.mStyle.mBtnShowFullId != dscr.mStyle.mQuoteListViewId)
				{
					updateViews.setTextColor(dscr.mStyle.mBtnShowFullId, dscr.mStyle.mFontColor);
				}
			}
			// The background resource is applied only on API 8 and newer.
			if(BORAWUtils.OS.EqualsOrNewer_08)
			{
				// set background for the scrollable area
				updateViews.setInt(dscr.mStyle.mBgrHolderId, "setBackgroundResource", dscr.mBackgroundDrawableId);
			}
			updateViews.setViewVisibility(dscr.mStyle.mProgressBarId, View.GONE);
			// Click handlers are attached only to real widgets and never to previews.
			if(!bPreview)
			{
		        updateViews.setOnClickPendingIntent(dscr.mStyle.mBtnShowPrevId, createBroadcast(BORAWWidget.MAKE_REQUEST_4_PREV));
		        updateViews.setOnClickPendingIntent(dscr.mStyle.mBtnShowNextId, createBroadcast(BORAWWidget.MAKE_REQUEST_4_NEXT));
		        PendingIntent showFullIntent = createIntentForMainWindow(p_context);
		        // With no separate show-full button, the tap on the body view opens the app
		        // instead.
		        boolean bSeparateShowAppBtnExists = (dscr.mStyle.mBtnShowFullId != dscr.mStyle.mQuoteListViewId);
		        if(bSeparateShowAppBtnExists)
		        {
		        	if(!BORAWUtils.OS.EqualsOrNewer_11)
		        	{
			            // Before API 11, the quote area itself also opens the app, in addition to
			            // the show-full button.
			            updateViews.setOnClickPendingIntent(R.id.QuoteView, showFullIntent);
		        	}
		        	updateViews.setOnClickPendingIntent(dscr.mStyle.mBtnShowFullId, showFullIntent);
		        }
		        else
		        {
		        	updateViews.setOnClickPendingIntent(dscr.mStyle.mQuoteBodyViewId, showFullIntent);
		        }
			}
	        updateViews.setFloat(dscr.mStyle.mQuoteIdLabelId, "setTextSize", dscr.mStyle.mHeaderFontSz);
	        updateViews.setFloat(dscr.mStyle.mQuoteRateLabelId, "setTextSize", dscr.mStyle.mHeaderFontSz);
	        updateViews.setFloat(dscr.mStyle.mQuoteLabelDateId, "setTextSize", dscr.mStyle.mHeaderFontSz);
	        // This overrides the earlier GONE, so the final visibility follows whether the quotes
	        // manager is downloading.
	        updateViews.setViewVisibility(dscr.mStyle.mProgressBarId, (BORAWQuotesManager.isDownloading() ? View.VISIBLE : View.GONE));
			// This replaces the widget's whole view set with updateViews.
			p_widgetManager.updateAppWidget(p_widgetId, updateViews);
		}
		catch (RuntimeException e)
		{
			// A runtime failure is only reported, and that widget is left as it was.
			BORAWApplication.sendSilentReport(e);
		}
	}
	
    public boolean anyCreated(Context p_context) {
    	int[] widgetIds = getWidgetsIDsList(p_context);
    	return (widgetIds.length > 0);
    }
    
	
	
	/**
	 * A reload starts only when it is allowed, the current source has zero quotes and no download
	 * is running. The current quote is shown in every case.
	 */
	private void showCurrentAndReloadIfNeeded(Context p_context, boolean bStartReloading)
	{
		int cnt = BORAWQuotesManager.getCurrentSourceQuotesCount(); 
		if((cnt == 0) && !BORAWQuotesManager.isDownloading() && bStartReloading)
		{
			BORAWApplication.getQuotesManager().reload();
		}
		showCurrentQuote(p_context);
	}
	

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
		// Broadcasts are ignored when no instance of this size is placed.
		if(anyCreated(context))
        {
        	String strAct = intent.getAction();
        	if(strAct.equals(UPDATE_CURRENT_QUOTE))
            {
    			boolean bStartReloading = intent.getBooleanExtra(RELOADING_ALLOWED, false);
    			showCurrentAndReloadIfNeeded(context, bStartReloading);
            }
        	else if(strAct.equals(MAKE_REQUEST_4_PREV))
            {
        		showPrevQuote();
            }
        	else if(strAct.equals(MAKE_REQUEST_4_NEXT))
            {
        		boolean bStartUpdateThread = intent.getBooleanExtra(RELOADING_ALLOWED, true);
        		showNextQuote(bStartUpdateThread);
            }
        }
    }


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// The styler is told which widget IDs were removed so it can process their descriptions.
		BORAWApplication.sWidgetStyler.onRemoved(appWidgetIds);
		
	}

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
		// The first placed instance may trigger a reload if there are no quotes yet.
		showCurrentAndReloadIfNeeded(context, true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

		// show current quote without starting a reload
		showCurrentAndReloadIfNeeded(context, false);
    }
    
    
    /*
     * WidgetDescription-based update allows updating the preview
     * while the widget is being built
     */
	public void updateWidget(Context p_context, AppWidgetManager p_widgetManager, int[] p_widgetIds, WidgetDescription dscr)
	{
		// The position string is built once and shared by every widget ID.
		BORAWQuotesManager qMgr = BORAWApplication.getQuotesManager();
		BORAWQuote q = qMgr.getCurrentQuote();
		int iCurrentTotal = BORAWQuotesManager.getCurrentSourceQuotesCount();
		int iCurrentPos = 0;
		if(iCurrentTotal > 0)
		{
			iCurrentPos = qMgr.getCurrentQuoteNumber() + 1; // 1-based position
		}
		// For example, with 20 quotes and current index 4 the template gets (5, 20). With zero
		// quotes, the position stays 0 and it gets (0, 0).
		String strQuoteRate = p_context.getString(R.string.DummyQuoteRateTmpl, iCurrentPos, iCurrentTotal);
		for(int wId : p_widgetIds)
		{
			// A non-null dscr is passed to every ID, so all of them render as previews with that
			// description.
			buildUpdate(q, p_context, strQuoteRate, wId, p_widgetManager, dscr);
		}
	}
    

}
