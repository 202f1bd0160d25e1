/*
 * Sets up the built-in dark style: after the base constructor runs, it overwrites colors, id,
 * descriptions and backgrounds with fixed values, keeping the view ids and layouts the base chose.
 */
package bash.org.ru.androidwidget.widget;

import android.graphics.Color;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWStyleDark extends BORAWStyle {
    private static String LOG_TAG = "BORAWStyleDark";

    // ================== METHODS ==================
    public BORAWStyleDark(String pkgName) {
        super(pkgName);

        this.mNavBtnsColorFromFont = true;
        this.mFontColor = Color.WHITE;
        // Hashing a fixed seed makes getStyleId return the same value on every run.
        this.mStrId = BORAWUtils.getMD5("Default dark style 12312342341234123412");
        // With an empty package name, getContext is the app context, so this reads this app's dark
        // summary.
        this.mStrDescription = getContext().getString(R.string.widget_prefs_style_summary_dark);
        this.visibilityOptionsDescription = "Прозрачность";

        this.mBtnShowFullId = mQuoteListViewId;

        this.mBodyFontBold = true;

        // Twelve drawables paired by position with the twelve labels below;
        // getVisibilityOptionsValues maps them to "0" through "11".
        this.mBackgrounds = new int[]{
                R.drawable.widget_bg_dark_0, R.drawable.widget_bg_dark_10,
                R.drawable.widget_bg_dark_20, R.drawable.widget_bg_dark_30,
                R.drawable.widget_bg_dark_40, R.drawable.widget_bg_dark_50,
                R.drawable.widget_bg_dark_60, R.drawable.widget_bg_dark_70,
                R.drawable.widget_bg_dark_80, R.drawable.widget_bg_dark_90,
                R.drawable.widget_bg_dark_100, R.drawable.widget_bg_dark_110
        };

        this.mBackgroundsNames = new String[]{
                "0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%", "110%",
        };

        this.mStrDescr4x2 = getContext().getString(R.string.PreferencesCategoryWidget4x2_dark_summury);
        this.mStrDescr4x3 = getContext().getString(R.string.PreferencesCategoryWidget4x3_dark_summury);
        this.mStrDescr4x4 = getContext().getString(R.string.PreferencesCategoryWidget4x4_dark_summury);
    }
}
