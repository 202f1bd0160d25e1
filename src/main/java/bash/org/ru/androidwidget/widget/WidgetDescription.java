/*
 * Builds the display settings of one home-screen widget from shared preferences and writes changes
 * back under keys that end with the widget id. The constructor resolves a style id, fetches that
 * style from BORAWWidgetStyler (falling back to the default style), then overwrites the style's
 * font sizes, boldness and color with stored values and picks a background drawable from the
 * stored transparency option. Setters change mStyle and persist the value through
 * BORAWApplication. processRemoved deletes every per-widget key.
 */
package bash.org.ru.androidwidget.widget;

import android.content.Context;
import android.content.SharedPreferences;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.utils.BORAWUtils;

/**
 * 
 * Описание одного виджета
 *
 */
public class WidgetDescription {
	
	/**
	 * Log tag handed to BORAWUtils.str2i when a stored transparency string is parsed.
	 */
	static final String LOG_TAG = "BORAWWidgetDescription";
	/**
	 * Calls written as SettingsKeys.X(...) go through this instance, because in an expression a
	 * field name takes precedence over the class name it shares.
	 */
	protected final SettingsKeys SettingsKeys = new SettingsKeys(); //ключи в файле с настройками
	//==========================================
	private class SettingsKeys { //ключи хранения настроек

		static final String PREFS_KEY_BASE_STYLE = "PrefsWidget_Style_"; //стиль
		static final String PREFS_KEY_BASE_TRANSPARENCY = "PrefsWidget_Transparency_"; //прозрачность фона
		static final String PREFS_KEY_BASE_HEADERFONTBOD = "PrefsWidget_QuoteHeaderFontBold_";
		static final String PREFS_KEY_BASE_BODYFONTBOD = "PrefsWidget_QuoteBodyFontBold_";
		static final String PREFS_KEY_BASE_HEADERFONTSIZE = "PrefsWidget_QuoteHeaderFont_";
		static final String PREFS_KEY_BASE_BODYFONTSIZE = "PrefsWidget_QuoteBodyFont_";
		static final String PREFS_KEY_BASE_FONTCOLOR = "PrefsWidget_FontColor_";
	
		/**
		 * Each key is its base prefix plus the widget id, so widget 7's style key is
		 * "PrefsWidget_Style_7"; the body font color uses the FontColor prefix.
		 */
		public String HeaderFontBold(int id){ return PREFS_KEY_BASE_HEADERFONTBOD + id; };
		public String BodyFontBold(int id){ return PREFS_KEY_BASE_BODYFONTBOD + id; };
	
		public String HeaderFontSize(int id){ return PREFS_KEY_BASE_HEADERFONTSIZE + id; };
		public String BodyFontSize(int id){ return PREFS_KEY_BASE_BODYFONTSIZE + id; };
		
		public String Style(int id){ return PREFS_KEY_BASE_STYLE + id; };
		public String Transparency(int id){ return PREFS_KEY_BASE_TRANSPARENCY + id; };
		
		public String BodyFontColor(int id){ return PREFS_KEY_BASE_FONTCOLOR + id; };
	}
	
	/**
	 * Its font fields hold this widget's stored values once construction succeeds;
	 * mBackgroundDrawableId is one entry of its mBackgrounds.
	 */
	public BORAWStyle mStyle;
	public int mBackgroundDrawableId;
	
	protected String mStyleId;
	protected int mWgtId;
	
	protected SharedPreferences mPrefsReader; //preferences reader (default prefs)
	//==========================================
	private WidgetDescription(Context ctx, int wgtId){
	
		this.mPrefsReader = BORAWApplication.preferencesReader();
		
		this.mWgtId = wgtId;
		
		// Precedence: the widget's own style key, then the app-wide "widgets_defaultprefs_style",
		// then BORAWWidgetStyler.mDefaultStyleId.
		this.mStyleId = obtianTheme();
		this.mStyle = BORAWWidgetStyler.getStyle(mStyleId);
		if(mStyle == null)
			mStyle = BORAWWidgetStyler.getStyle(BORAWWidgetStyler.mDefaultStyleId);
		// If even the default style is missing, mStyle stays null, nothing else is read and
		// mBackgroundDrawableId stays 0.
		if(null != mStyle)
		{
			// These reads must follow the style lookup: font color and body boldness fall back to
			// the style's own values, and the size readers may call setters that write into
			// mStyle.
			this.mStyle.mHeaderFontSz = obtainHeaderFontSize();
			this.mStyle.mBodyFontSz = obtainBodyFontSize();
			this.mStyle.mBodyFontBold = obtainBodyFontIsBold();
			this.mStyle.mHeaderFontBold = obtainHeaderFontIsBold();
			this.mStyle.mFontColor = obtainFontColor();
			// The transparency option indexes mStyle.mBackgrounds, so this needs the final style.
			this.mBackgroundDrawableId = getTransparentBackground();
		}
	}
	//----------------------------------------------------------
	public static WidgetDescription create(Context ctx, int wgtId){
		return new WidgetDescription(ctx, wgtId);
	}
	//----------------------------------------------------------
	public void setBodyFontIsBold(boolean isBold){
		this.mStyle.mBodyFontBold = isBold;
		BORAWApplication.saveBoolSetting(SettingsKeys.BodyFontBold(mWgtId), isBold);
	}
	//----------------------------------------------------------
	public void setHeaderFontIsBold(boolean isBold){
		this.mStyle.mHeaderFontBold = isBold;
		BORAWApplication.saveBoolSetting(SettingsKeys.HeaderFontBold(mWgtId), isBold);
	}
	//----------------------------------------------------------
	public void setBodyFontSize(int fontSize){
		this.mStyle.mBodyFontSz = fontSize;
		BORAWApplication.saveIntSetting(SettingsKeys.BodyFontSize(mWgtId), fontSize);
	}
	//----------------------------------------------------------
	public void setHeaderFontSize(int fontSize){
		this.mStyle.mHeaderFontSz = fontSize;
		BORAWApplication.saveIntSetting(SettingsKeys.HeaderFontSize(mWgtId), fontSize);
	}
	//----------------------------------------------------------
	public void setBodyFontColor(int fontColor){
		// Only persists the color; mStyle.mFontColor keeps its old value until read back, e.g. by
		// readFontColor or a new create.
		BORAWApplication.saveIntSetting(SettingsKeys.BodyFontColor(mWgtId), fontColor);		
	}
	//----------------------------------------------------------
	public void setTheme(String themeId){
		String strKey = SettingsKeys.Style(mWgtId);
		BORAWStyle s = BORAWWidgetStyler.getStyle(themeId);
		// An unknown themeId leaves both the style and the stored key unchanged; a known one
		// replaces mStyle without reapplying the widget's stored font values.
		if(null != s){
			mStyle = s;
			BORAWApplication.saveStringSetting(strKey, themeId);
		}
	}
	//----------------------------------------------------------
	protected String obtianTheme(){
		
		SharedPreferences mPrefsReader = this.mPrefsReader;
		BORAWWidgetStyler self = BORAWApplication.sWidgetStyler;
		
		String strDefaultStyle = mPrefsReader.getString("widgets_defaultprefs_style", BORAWWidgetStyler.mDefaultStyleId);
		String strKey = SettingsKeys.Style(mWgtId);
		String strStyle = mPrefsReader.getString(strKey, strDefaultStyle);
		
		return strStyle;
	}
	//----------------------------------------------------------
	int obtainFontColor(){
		// The current style color is the default when the widget has no stored color.
		int normColor =
			mPrefsReader.getInt(SettingsKeys.BodyFontColor(mWgtId), this.mStyle.mFontColor);
		return normColor;
	}
	//----------------------------------------------------------
	protected boolean obtainBodyFontIsBold(){
		//from defaults
		boolean bDefault = mPrefsReader.getBoolean("widgets_defaultprefs_quotefontbold", this.mStyle.mBodyFontBold);
		//for given wgt
		return mPrefsReader.getBoolean(SettingsKeys.BodyFontBold(mWgtId), bDefault);
	}
	//----------------------------------------------------------
	protected boolean obtainHeaderFontIsBold(){
		//from defaults
		boolean bDefault = mPrefsReader.getBoolean("widgets_defaultprefs_headerfontbold", true);
		//for given wgt
		return mPrefsReader.getBoolean(SettingsKeys.HeaderFontBold(mWgtId), bDefault);
	}
	//----------------------------------------------------------
	protected int obtainHeaderFontSize(){
		int iRes;
		try{
			// SharedPreferences.getInt throws ClassCastException when the key holds a string,
			// which the catch below handles.
			iRes = mPrefsReader.getInt(SettingsKeys.HeaderFontSize(mWgtId), BORAWStyle.getDefaultHeaderFontSize());
		}
		catch(ClassCastException cce){
			//значение сохранено строкой - прочитать как строку
			String strRes;
			strRes = mPrefsReader.getString(SettingsKeys.HeaderFontSize(mWgtId), String.valueOf(BORAWStyle.getDefaultHeaderFontSize()));
			// A non-numeric string makes parseInt throw NumberFormatException, which is not caught
			// here.
			iRes = Integer.parseInt(strRes);
			// Rewriting as an int lets later reads succeed on the getInt path; it also sets
			// mStyle.mHeaderFontSz, so mStyle must be non-null.
			setHeaderFontSize(iRes);//перезаписать как int
		}
		return iRes;
	}
	//----------------------------------------------------------
	int obtainBodyFontSize(){
		int iRes;
		try{
			// Same string-to-int migration as obtainHeaderFontSize, for the body size.
			iRes = mPrefsReader.getInt(SettingsKeys.BodyFontSize(mWgtId), BORAWStyle.getDefaultBodyFontSize());
		}
		catch(ClassCastException cce){
			//значение сохранено строкой - прочитать как строку
			String strRes;
			strRes = mPrefsReader.getString(SettingsKeys.BodyFontSize(mWgtId), String.valueOf(BORAWStyle.getDefaultBodyFontSize()));
			iRes = Integer.parseInt(strRes);
			setBodyFontSize(iRes);//перезаписать как int
		}
		return iRes;
	}
	//----------------------------------------------------------
	int getTransparentBackground(){
		int iBgrId;
        int iCurrPos = getSelectedThemeOption();
        // Out-of-range options fall back to the first background; option 5 with three backgrounds
        // gives index 0.
        if (iCurrPos < 0 || iCurrPos >= mStyle.mBackgrounds.length) iCurrPos = 0;
        iBgrId = mStyle.mBackgrounds[iCurrPos];
        return iBgrId;
    }
	//----------------------------------------------------------
	int getSelectedThemeOption(){
		int iRes;
		String strKey = SettingsKeys.Transparency(mWgtId);
		
		try{
			// A widget without its own transparency takes the app-wide
			// "widgets_defaultprefs_transparency" (a string, as its list stores it). A string under
			// the widget's own key is read below and not rewritten as an int.
			iRes = mPrefsReader.getInt(strKey, BORAWUtils.str2i(mPrefsReader.getString("widgets_defaultprefs_transparency", "0"), 0, LOG_TAG));
			
		}
		catch(ClassCastException cce){
		
			String[] visOptVals = mStyle.getVisibilityOptionsValues();
			
			String strDefaultStyle = mPrefsReader.getString("widgets_defaultprefs_transparency", "0");
			String strStyle = mPrefsReader.getString(strKey, strDefaultStyle);

			
			// str2i is given 0 as its fallback, and the log tag gets this method's name appended
			// from the current stack frame.
			iRes = BORAWUtils.str2i(strStyle, 0, LOG_TAG + "." + (new Exception()).getStackTrace()[0].getMethodName());
			// Clamped to the style's visibility options, e.g. "4" with three options becomes 0;
			// the int path above is only clamped later in getTransparentBackground.
			if(iRes < 0 || iRes >= visOptVals.length) iRes = 0;
			
		}
		
		return iRes;
	}
	//----------------------------------------------------------
	void setSelectedThemeOption(int val){
		String strKey = SettingsKeys.Transparency(mWgtId);
		// Saved before the background is recomputed, because getTransparentBackground reads the
		// option back through mPrefsReader.
		BORAWApplication.saveIntSetting(strKey, val);
        this.mBackgroundDrawableId = getTransparentBackground();
    }
	//----------------------------------------------------------
	public void processRemoved(){
		
		SharedPreferences.Editor edtr = BORAWApplication.preferencesWriter();
		
		edtr.remove(SettingsKeys.HeaderFontBold(mWgtId));
		edtr.remove(SettingsKeys.BodyFontBold(mWgtId));
		edtr.remove(SettingsKeys.HeaderFontSize(mWgtId));
		edtr.remove(SettingsKeys.BodyFontSize(mWgtId));
		edtr.remove(SettingsKeys.Style(mWgtId));
		edtr.remove(SettingsKeys.Transparency(mWgtId));
		edtr.remove(SettingsKeys.BodyFontColor(mWgtId));
		
		// commit writes synchronously, so the keys are gone once this returns.
		edtr.commit();
	}

	private int getIndexForCurrentOption(Context context, int spinnerOptionsArrayId, String optionValue)
    {
        int currId = getIndexInArray(context, spinnerOptionsArrayId, optionValue);
        // Any value not found in the array maps to index 2.
        if (-1 >= currId)
            currId = 2;

        return currId;
    }
	
    private int getIndexInArray(Context context, int optionsId, String value)
    {
        String[] arr = context.getResources().getStringArray(optionsId);
        int sz = arr.length;
        for (int i = 0; i < sz; i++)
        {
            String crtValue = arr[i];
            // Case-insensitive linear search; with duplicates the first match wins, and no match
            // gives -1.
            if (crtValue.equalsIgnoreCase(value))
                return i;
        }
        return -1;
    }
	//----------------------------------------------------------

	public void setFontColor(int fontColor){
		// Unlike setBodyFontColor, this updates the in-memory style as well as the stored value.
		this.mStyle.mFontColor = fontColor;
		BORAWApplication.saveIntSetting(SettingsKeys.BodyFontColor(mWgtId), fontColor);		
	}
	public int readFontColor(){
		// Reads the stored color, falling back to the style's current color when none is saved.
		return mPrefsReader.getInt(SettingsKeys.BodyFontColor(mWgtId), this.mStyle.mFontColor);
	}

}
