/*
 * Keeps a static registry of widget styles and a static cache of per-widget descriptions.
 * updateStyles rebuilds the registry from three built-in styles plus, on API 8 and newer, one
 * style per installed package whose name contains STYLES_APK_NAME. getWgtDscr fills the cache
 * lazily, and updateStyles clears it when the set of styles changes. The constructor creates both
 * maps, so it must run before any static method that touches them. The two preference helpers
 * return names and keys in the map's iteration order.
 */
package bash.org.ru.androidwidget.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BORAWWidgetStyler {

    static final String LOG_TAG = "BORAWWidgetStyler";
    public static final String STYLES_APK_NAME = "boraw.themes.widget";
    /**
     * mStyles and mWidgets stay null until the first BORAWWidgetStyler is constructed.
     */
    public static HashMap <String,BORAWStyle> mStyles;
    static HashMap<Integer,WidgetDescription> mWidgets;
    /**
     * The built-in styles are created once, during class initialization, with a null context.
     */
    public static final BORAWStyle light = getDefaultStyleLight();
    public static final BORAWStyle dark = getDefaultStyleDark();
    public static final BORAWStyle elegant = getDefaultStyleElegant();
    public static final String mDefaultStyleId = light.getStyleId();
    
    /**
     * The maps are created only once. Later instances reuse them and just rebuild the style
     * registry.
     */
    public BORAWWidgetStyler(Context ctx)
    {
    	if(mWidgets == null)
    	{
    		mWidgets = new HashMap<Integer,WidgetDescription>();
    	}
    	if(mStyles == null)
    	{
    		mStyles = new HashMap<String, BORAWStyle>();
    	}
    	update(ctx);
    }
    
    public static void update(Context p_ctx)
    {
    	updateStyles(p_ctx);
    }
    
    static void updateStyles(Context p_ctx)
    {
    	int prevStylesCnt = ((mStyles == null) ? 0 : mStyles.size());
    	// The count and key set are captured before the rebuild so that a change in the style set
    	// can be detected afterwards.
    	HashSet<String> prevStylesIds = new HashSet<String>(mStyles.keySet());
    	if(!mStyles.isEmpty())
    	{
    		mStyles.clear();
    	}
    	mStyles.put(light.getStyleId(),light);
    	mStyles.put(dark.getStyleId(),dark);
    	mStyles.put(elegant.getStyleId(),elegant);
    	if(BORAWUtils.OS.EqualsOrNewer_08)
    	{
    		// Retrieve a list of application packages - in order to load third-party styles

    		PackageManager packageManager = p_ctx.getPackageManager();

    		List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_CONFIGURATIONS);
    		if(appList != null && appList.size() > 0)
    		{
    			for(ApplicationInfo appInfo : appList)
    			{
    				// This is a substring match, so any package name that contains STYLES_APK_NAME
    				// becomes a style. A style whose ID equals a built-in one replaces it in the
    				// map.
    				if(appInfo.packageName.contains(STYLES_APK_NAME))
    				{
    					// style ID is obtained from the styling package
    					BORAWStyle new_style = new BORAWStyle(appInfo.packageName);
    					mStyles.put(new_style.getStyleId(), new_style);
    				}
    			}
    		}
    	}
    	int newStylesCnt = ((mStyles == null) ? 0 : mStyles.size());
    	// When styles are added the cached descriptions are dropped and rebuilt lazily. When styles
    	// are removed, or replaced by as many others, the widgets are also redrawn.
    	if(prevStylesCnt < newStylesCnt)
    	{
    		mWidgets.clear();
    	}
    	else if(prevStylesCnt > newStylesCnt || !prevStylesIds.equals(mStyles.keySet()))
    	{
    		mWidgets.clear();
    		BORAWQuotesManager.emitUpdates(false);
    	}
    		
    }
    
    private static BORAWStyle getDefaultStyleLight()
    {
    	return new BORAWStyleLight(null);
    }

    private static BORAWStyle getDefaultStyleDark()
    {
    	return new BORAWStyleDark(null);
    }

    private static BORAWStyle getDefaultStyleElegant()
    {
    	return new BORAWStyleElegant(null);
    }
    
    private static String correctRequestedId(String p_id)
    {
    	// "0" maps to the light style and "1" to the dark style. Any other string passes through
    	// unchanged.
    	if(p_id.compareTo("0") == 0)
    	{
    		p_id = light.getStyleId();
    	}
    	else if(p_id.compareTo("1") == 0)
    	{
    		p_id = dark.getStyleId();
    	}
    	return p_id;
    }
    
    public static BORAWStyle getStyle(String p_id)
    {
    	String correctedId = correctRequestedId(p_id);
    	// An ID not present in the registry yields null.
    	return (mStyles.containsKey(correctedId) ? mStyles.get(correctedId) : null);
    }

	/**
	 * On a miss, a description is created and stored even if create returns null. Later calls then
	 * return that null without calling create again until the cache is cleared.
	 */
	public static WidgetDescription getWgtDscr(int p_wgtId) {
		if(!mWidgets.containsKey(p_wgtId))
		{
			mWidgets.put(p_wgtId, WidgetDescription.create(BORAWApplication.getContext(), p_wgtId));
		}
		return (mWidgets.containsKey(p_wgtId) ? mWidgets.get(p_wgtId) : null);
	}
	
	/**
	 * getWgtDscr may create a description only so that it can be processed as removed. An empty
	 * array does nothing.
	 */
	public void onRemoved(int[] p_wgtIds)
	{
		if(p_wgtIds.length != 0)
		{
			for(int widgetId : p_wgtIds)
			{
				WidgetDescription wgtDscr = getWgtDscr(widgetId); 
				if(wgtDscr != null)
				{
					wgtDscr.processRemoved();
				}
			}
		}
	}

	/**
	 * This iterates the same key set as getStylesValuesForPrefferences, so index i of the names
	 * matches index i of the values as long as mStyles is unchanged between the two calls.
	 */
	public static String[] getStylesNamesForPrefferences() {
    	String [] res = new String[mStyles.size()];
    	int currId = 0;
    	for(String key : mStyles.keySet())
    	{
    		res[currId++] = mStyles.get(key).mStrDescription;
    	}
		return res;
	}
	
	public static String[] getStylesValuesForPrefferences() {
    	String [] res = new String[mStyles.size()];
    	int currId = 0;
    	for(String key : mStyles.keySet())
    	{
    		res[currId++] = key;
    	}
		return res;
	}
}
