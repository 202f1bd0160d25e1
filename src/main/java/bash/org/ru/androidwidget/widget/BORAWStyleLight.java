/*
 * Defines the light style: it replaces the base layouts with light ones, uses black unbolded body
 * text and a dedicated show-full button, and supplies twelve light backgrounds and non-dark
 * summaries. It leaves mNavBtnsColorFromFont alone, so that flag is false for the built-in style
 * and comes from the package resource otherwise.
 */
package bash.org.ru.androidwidget.widget;

import android.graphics.Color;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWStyleLight extends BORAWStyle {
    private static String LOG_TAG = "BORAWStyleLight";

    // ================== METHODS ==================
    public BORAWStyleLight(String pkgName) {
        super(pkgName);

        // When the OS flag is true the "_sc" layout variant is chosen; otherwise the plain light
        // layout is used.
        this.mLayoutId = BORAWUtils.OS.EqualsOrNewer_11 ?
                R.layout.widget_multiline_light_sc : R.layout.widget_multiline_light;

        this.mFontColor = Color.BLACK;
        this.mScrollableTextViewLayoutId = R.layout.widget_ml_quoteview_light;
        this.mStrId = BORAWUtils.getMD5("Default light style asdfasdfa;jsfjasdf");
        this.mStrDescription = getContext().getString(R.string.widget_prefs_style_summary_light);
        this.visibilityOptionsDescription = "Прозрачность";

        // Unlike the dark and elegant styles, the show-full action gets its own button instead of
        // the list view.
        this.mBtnShowFullId = R.id.BtnShowFull;

        this.mBodyFontBold = false;

        this.mBackgrounds = new int[]{
                R.drawable.widget_bg_light_0, R.drawable.widget_bg_light_10,
                R.drawable.widget_bg_light_20, R.drawable.widget_bg_light_30,
                R.drawable.widget_bg_light_40, R.drawable.widget_bg_light_50,
                R.drawable.widget_bg_light_60, R.drawable.widget_bg_light_70,
                R.drawable.widget_bg_light_80, R.drawable.widget_bg_light_90,
                R.drawable.widget_bg_light_100, R.drawable.widget_bg_light_110
        };

        // Labels pair with the drawables above by index, giving option values "0" through "11".
        this.mBackgroundsNames = new String[]{
                "0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%", "110%"
        };

        // These summaries use the non-dark string resources.
        this.mStrDescr4x2 = getContext().getString(R.string.PreferencesCategoryWidget4x2_summury);
        this.mStrDescr4x3 = getContext().getString(R.string.PreferencesCategoryWidget4x3_summury);
        this.mStrDescr4x4 = getContext().getString(R.string.PreferencesCategoryWidget4x4_summury);
    }
}
