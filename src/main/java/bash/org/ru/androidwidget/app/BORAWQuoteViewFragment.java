/*
 * Shows one quote in a fragment and hosts the options menu for it. onCreateView inflates the
 * layout, reads the quote number, view number and search text from the arguments, and calls
 * fillView. fillView fills the header labels, the body with the search text in bold, the
 * favourites button, the theme background and the download progress strip. The menu handles
 * settings, reload, reload-all, the about dialog and theme switching. State is shared through
 * static fields of BORAWMainWndActivity, BORAWThemesManager and BORAWQuotesManager rather than
 * through this fragment's own fields.
 */
package bash.org.ru.androidwidget.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class BORAWQuoteViewFragment extends SherlockFragment {

    /**
     * Zero-based quote number from the arguments, stored after fillView has run; stays 0 when the
     * fragment has no arguments.
     */
    public int mMyQuoteId;
	
	/**
	 * View number from ARG_NAME_VIEW_NUM, defaulting to 0.
	 */
	public int mMyViewId;
	/**
	 * Source id and quote count captured at the moment fillView last ran, not kept in sync
	 * afterwards.
	 */
	public String mSrcId;
	public int mQuotesTotal;
	
	public static final String ARG_NAME_QUOTE_NUM = "BORAWQuoteViewFragment.ARG_NAME_QUOTE_NUM";	
	public static final String ARG_NAME_VIEW_NUM = "BORAWQuoteViewFragment.ARG_NAME_VIEW_NUM";
	public static final String ARG_NAME_SEARCH_STRING = "BORAWQuoteViewFragment.ARG_NAME_SEARCH_STRING";
	
	private static final String LOG_TAG = "BORAWQuoteViewFragment";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }
	
	/**
	 * Does nothing for a null view; an unknown quote number falls back to the dummy quote, so the
	 * rest never sees a null quote.
	 */
	public void fillView(View quoteView, int quoteNumber, final String searchedTxt)
	{
		if( quoteView != null)
		{
			TextView txt;
			int iQuotesCount = BORAWQuotesManager.getCurrentSourceQuotesCount();
			BORAWQuote q = BORAWApplication.getQuotesManager().getQuoteByNumber(quoteNumber);
			
			if( q == null )
			{
				//if no quotes in DB now - show dummy
				q = BORAWUtils.getDummyQuote(); 
			}

            mSrcId = BORAWApplication.getSourceConfigurator().mCurrentSource.mStrNameMd5;
            mQuotesTotal = BORAWQuotesManager.getCurrentSourceQuotesCount();
			
			txt = (TextView) quoteView.findViewById(R.id.IDLabel);
	        txt.setTextSize(BORAWMainWndActivity.mHeaderFont);
	        txt.setText( Html.fromHtml( q.mID) );

	        txt = (TextView) quoteView.findViewById(R.id.RatingLabel);
	        txt.setTextSize(BORAWMainWndActivity.mHeaderFont);
	        // Converts the zero-based number to the one-based number shown, or 0 when there are no
	        // quotes; reassigning the parameter does not affect the caller's value. Example: quote
	        // 4 of 10 shows "5" of 10; quote 9 shows "10"; an out-of-range number such as 10
	        // (becoming 11 > 10) shows "1"; an empty source shows "0" of 0.
	        quoteNumber = iQuotesCount > 0 ? quoteNumber + 1 : 0;
	        txt.setText( Html.fromHtml( 
	        	getActivity().getString(
	        		R.string.DummyQuoteRateTmpl, 
	        		quoteNumber > iQuotesCount ? 1  : quoteNumber,
	        		iQuotesCount
	        	)
	        ) );

	        txt = (TextView) quoteView.findViewById(R.id.DateTimeLabel);
	        txt.setText( Html.fromHtml( q.mDate) );
	        txt.setTextSize(BORAWMainWndActivity.mHeaderFont);		
	       
	        txt = (TextView) quoteView.findViewById(R.id.BodyView);
	        txt.setTextSize(BORAWMainWndActivity.mQuoteFont);
	        // The body goes through Html.fromHtml, so the <b> tags added around matches render as
	        // bold.
	        txt.setText( Html.fromHtml( getHighlightedSearchedText(q.mBody, searchedTxt) ) );
	        
	        final TextView mFavManagemetTextView = (TextView) quoteView.findViewById(R.id.FavBtn);
	    	processFavsManagement(mFavManagemetTextView, q);
	        
	    	ScrollView mScrollView = (ScrollView) quoteView.findViewById(R.id.TxtScrollView);
	        // txt now refers to the body view, so the theme font colour is applied to the quote
	        // body only.
	        applyBackground( mScrollView, txt );
	        
	        LinearLayout pb = (LinearLayout) quoteView.findViewById(R.id.progressContainer);
	        updateProgressBar(pb);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Not attached to the container here; the fragment framework attaches the returned view
		// itself.
		View quoteView = inflater.inflate(R.layout.quote_view_layout, container, false);
		
		if( quoteView != null )
		{
			int iQuoteNumber;
 			Bundle args = getArguments();
			// Without arguments the view is returned unfilled and the id fields keep their
			// defaults.
			if( args != null)
			{
				iQuoteNumber = args.getInt(ARG_NAME_QUOTE_NUM,0);
				final String searchedTxt = args.getString(ARG_NAME_SEARCH_STRING);
				mMyViewId = args.getInt(ARG_NAME_VIEW_NUM,0);
				
				ScrollView mScrollView = (ScrollView) quoteView.findViewById(R.id.TxtScrollView);
				
				if( mScrollView != null )
				{
					// All pages share one static touch listener owned by the main activity.
					mScrollView.setOnTouchListener( BORAWMainWndActivity.mTouchProc );
				}
				
				registerForContextMenu( quoteView );
				
				fillView( quoteView, iQuoteNumber, searchedTxt );
				
				mMyQuoteId = iQuoteNumber;
			}
		}
		
		return quoteView;
	}
	
	/**
	 * The button's tag mirrors its current drawable id and is the only state the click handler
	 * reads. A tag equal to the "add" drawable means add on click; anything else, including null,
	 * means remove. Both actions work on the quote manager's current quote, not on q. Adding swaps
	 * the icon only if addCurrentToFavs returns true. Removing without confirmation swaps the icon
	 * at once; the confirmation path leaves this button's drawable and tag as they are.
	 */
	void processFavsManagement( final TextView favManagemetTextView, BORAWQuote q )
    {
    	if( favManagemetTextView != null )
    	{
    		int mLocalId = BORAWApplication.quotesStorage().favExists(q) ?  R.drawable.btn_favs_remove_states  :   R.drawable.btn_favs_add_states; 
    		favManagemetTextView.setBackgroundResource(mLocalId);
    		favManagemetTextView.setTag(mLocalId);
    		favManagemetTextView.setOnClickListener( new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Object tag = favManagemetTextView.getTag();
					int mLocalId = R.drawable.btn_favs_add_states;
					boolean needRefresh;
					
					// The cast unboxes the stored Integer; the null check keeps an untagged view
					// from reaching it.
					if( tag != null && (Integer)tag == mLocalId )
					{
						mLocalId = R.drawable.btn_favs_remove_states;
						
						needRefresh = BORAWApplication.getQuotesManager().addCurrentToFavs();
						if( needRefresh )
						{
							favManagemetTextView.setBackgroundResource(mLocalId);
							favManagemetTextView.setTag(mLocalId);
						}
					}
		    		else
					{
		    			if( !BORAWMainWndActivity.needConfirmFavDelete() )
		    			{
		    				BORAWApplication.getQuotesManager().removeCurrentFromFavs();
		    				
							favManagemetTextView.setBackgroundResource(mLocalId);
							favManagemetTextView.setTag(mLocalId);
		    			}
		    			else
		    			{
		    				showDelFavConfirmationDlg( getActivity() );
		    			}
					}
				}
			});
   		}
    }
	
	/**
	 * Yes removes the current quote from favourites; No has no listener and only dismisses, as
	 * does cancelling.
	 */
	public void showDelFavConfirmationDlg( Context ctx )
	{
		new AlertDialog.Builder( ctx )
			.setTitle( R.string.del_fav_confirm_Title )
			.setMessage(
				Html.fromHtml( ctx.getString(R.string.del_fav_confirm_message) )
			 )
			.setPositiveButton(R.string.del_fav_confirm_message_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					BORAWApplication.getQuotesManager().removeCurrentFromFavs();
				}
			})
			.setNegativeButton(R.string.del_fav_confirm_message_no, null)
			.setCancelable(true)
			.create()
			.show();
		
	}
	
	/**
	 * Replacement is literal and case-sensitive. Example: body "foo bar", search "bar" gives "foo
	 * <b>bar</b>"; search "BAR" finds nothing and the body is returned unchanged. A null or empty
	 * search returns the source as is.
	 */
	private static String getHighlightedSearchedText(String src, String search)
	{
		String res = src;
		if( (search != null) && !TextUtils.isEmpty(search) )
		{
			// literal replacement, the search text is not a regular expression
			String highlightedBody = res.replace(search, "<b>" + search + "</b>");
			if( !highlightedBody.equalsIgnoreCase(src) )
			{
				res = highlightedBody;
			}
		}
		
		return res;
	}
	
	/**
	 * No current theme means the view keeps its layout defaults. setBackground exists only from
	 * API 16, so older systems use setBackgroundDrawable.
	 */
	private static void applyBackground(ScrollView mScrollView, TextView quoteTxtView)
	{
		if( BORAWThemesManager.sCurrentTheme != null )
		{
			int fontClr = BORAWThemesManager.sCurrentTheme.getFontColor();
			if(BORAWUtils.OS.EqualsOrNewer_16)
			{
				mScrollView.setBackground(BORAWThemesManager.sCurrentTheme.getBackground());
			}
			else
			{
				mScrollView.setBackgroundDrawable(BORAWThemesManager.sCurrentTheme.getBackground());
			}
			quoteTxtView.setTextColor(fontClr);
		}
	}
	
	/**
	 * Each missing view logs a warning that includes this method's name, taken from a fresh stack
	 * trace, and skips the update.
	 */
	private void updateProgressBar( LinearLayout mProgressBarFrame )
	{
		if( mProgressBarFrame == null ) 
		{
			Log.w( LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " mProgressBarFrame is null" );
			return;
		}
		TextView mCurrDownloadInfo = (TextView) mProgressBarFrame.findViewById(R.id.CurrDownloadInfo);
		if( mCurrDownloadInfo == null ) 
		{
			Log.w( LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " mCurrDownloadInfo is null" );
			return;
		}
		TextView mTotalDownloadInfo = (TextView) mProgressBarFrame.findViewById(R.id.TotalDownloadInfo);
		if( mTotalDownloadInfo == null ) 
		{
			Log.w( LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " mTotalDownloadInfo is null" );
			return;
		}
		
		int desiredVisibility = !BORAWQuotesManager.isDownloading() ? View.GONE : View.VISIBLE;
		// Visibility is set only when it differs from the desired state.
		if( mProgressBarFrame.getVisibility() != desiredVisibility )
		{
			mProgressBarFrame.setVisibility(desiredVisibility);
		}
		
		if( desiredVisibility == View.VISIBLE )
		{
			mTotalDownloadInfo.setText( " " + BORAWApplication.getSourceConfigurator().mCurrentSource.mStrVisibleTitle );
			// The page shown is cached pages + 1, capped at the total, then zero-padded to the
			// total's width. Example: total 12, cached 3 gives "04/12 "; cached 12 gives "12/12 ".
			String strCurrentNum = String.valueOf ( Math.min( BORAWQuotesManager.sPagesToBeDownloadedCount, BORAWQuotesManager.sCachedPagesCount + 1) );
			String strTotalNum = String.valueOf ( BORAWQuotesManager.sPagesToBeDownloadedCount );
			
			while ( strCurrentNum.length() < strTotalNum.length() )
			{
				strCurrentNum = "0" + strCurrentNum;
			}
			mCurrDownloadInfo.setText( strCurrentNum + "/" + strTotalNum + " ");
		}
	}
	
	/**
	 * Runs only when more than one theme exists. A submenu whose size differs from the theme count
	 * is rebuilt; otherwise each item is enabled unless its title matches the current theme name,
	 * case-insensitively. The name read here is BORAWMainWndActivity.sCurrentTheme, a string, not
	 * BORAWThemesManager.sCurrentTheme.
	 */
	private void actualizeThemesMenu( Menu menu )
	{
		if( BORAWThemesManager.themes.size() > 1)
		{
			MenuItem sub = menu.findItem(R.id.themesSubMenuId);
			SubMenu themesSubMenu = sub.getSubMenu();
			int cnt = themesSubMenu.size();
			if( cnt != BORAWThemesManager.themes.size() )
			{
				BORAWApplication.themesMgr.fillSubMenu(themesSubMenu, BORAWMainWndActivity.sCurrentTheme);
			}
			else
			{
				for( int i=0; i<cnt; i++ )
				{
					MenuItem mi = themesSubMenu.getItem(i);
					mi.setEnabled( !(mi.getTitle().toString()).equalsIgnoreCase(BORAWMainWndActivity.sCurrentTheme) );
				}
			}
		}
	}
	
	@Override 
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		actualizeThemesMenu( menu );
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Inflation happens only into an empty menu, so items are not added a second time when the
		// menu already holds some.
		if( menu.size() == 0)
		{
			inflater.inflate(R.menu.options_menu, menu);
		}
		
				
		actualizeThemesMenu( menu );
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		Log.d( LOG_TAG, (new Exception().getStackTrace()[0]).getMethodName() );
		
		// True marks the item as handled; branches that cannot reach the main activity defer to
		// the superclass result instead.
		boolean res = true;
		int itemId = item.getItemId();
	    switch (itemId) 
	    {	
	    	case R.id.settingsMenuId:
				Intent settingsActivity = new Intent(getActivity(),
						BORAWPreferences.class);
				startActivity(settingsActivity);
	        break;
	    	case R.id.settingsMenuReloadAll:	
		        {
		        	BORAWMainWndActivity mainAct = (BORAWMainWndActivity)getActivity();
		        	if( mainAct != null )
		        	{
		        		mainAct.startLoadAllSources();
		        	}
		        	else
		        	{
		        		res = super.onOptionsItemSelected(item);
		        	}
		        }		        
	        break;
	    	case R.id.settingsMenuReload:
	        {
	        	BORAWMainWndActivity mainAct = (BORAWMainWndActivity)getActivity();
	        	if( mainAct != null )
	        	{
	        		mainAct.processF5Press();
	        	}
	        	else
	        	{
	        		res = super.onOptionsItemSelected(item);
	        	}
	        }
	        break;
		    case android.R.id.home:
		    	BORAWApplication.showAbout(getActivity(), BORAWAboutDialog.TAB_NUM_ABOUT);
	        break;
		    default:
				// Theme items made by fillSubMenu all carry id 3, which lies in this range
				// whenever at least two themes exist. The item title is the theme name; it is
				// checked against the registry, saved as the "defaultThemeName" setting and
				// applied through updateTheme.
				if( (itemId >= 2) && (itemId <= BORAWThemesManager.themes.size() + 1) )
				{
					String requestedThemeName = item.getTitle().toString();
					if( BORAWThemesManager.isValidName(requestedThemeName) )
					{
						BORAWMainWndActivity.sCurrentTheme = requestedThemeName;
						BORAWApplication.saveStringSetting("defaultThemeName", BORAWMainWndActivity.sCurrentTheme);
						
						BORAWMainWndActivity mainAct = (BORAWMainWndActivity)getActivity();
						if( mainAct != null )
						{
							mainAct.updateTheme(true);
						}
						else
						{
							res = super.onOptionsItemSelected(item);
						}
					}
					else
					{
						res = super.onOptionsItemSelected(item);
					}
				}
				else
				{
					res = super.onOptionsItemSelected(item);
				}
			break;
	    }

		return res;
	}
}
