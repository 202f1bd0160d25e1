/*
 * Describes how a quote widget is drawn: view and layout ids, font sizes, weights and color,
 * background drawables with their names, and display strings. With a null or empty package name
 * the constructor sets only the built-in view ids, layouts, font sizes and header weight, and
 * subclasses fill in the rest. With a package name, loadFromResources looks up each value by name
 * in that package's resources through getContext and getRemoteResourceId, falling back to this
 * app's own ids or to fixed defaults. The background arrays drive the visibility options:
 * supportsTransparency checks that they exist, and the two getVisibilityOptions methods lazily
 * build parallel name and value arrays from them.
 */
package bash.org.ru.androidwidget.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWStyle {
    private static final String LOG_TAG = "BORAWStyle";
    /**
     * Default header and body sizes are used by both constructor branches and exposed through the
     * static getters below.
     */
    private static final int DEFAULT_FONT_SIZE_HDR = 8;
    private static final int DEFAULT_FONT_SIZE_BDY = 15;

    // ================== FIELDS ==================
    public String mStrId;
    public String mStrDescription;
    public int mLayoutId;
    public int mBtnShowFullId;
    public int mQuoteListViewId;
    public int mWgtLayoutId;
    public int mQuoteIdLabelId;
    public int mQuoteRateLabelId;
    public int mQuoteLabelDateId;
    public int mQuoteBodyViewId;
    public int mBtnShowPrevId;
    public int mBtnShowNextId;
    public int mProgressBarId;
    public boolean mHeaderFontBold;
    public int mHeaderFontSz;
    public boolean mBodyFontBold;
    public int mBodyFontSz;
    public int mFontColor;
    /**
     * When true, the navigation buttons take mFontColor; it starts false, and only
     * loadFromResources or a subclass sets it.
     */
    public boolean mNavBtnsColorFromFont;
    public int mScrollableTextViewLayoutId;
    public int mBgrHolderId;
    public String visibilityOptionsDescription;
    public String mStrDescr4x2;
    public String mStrDescr4x3;
    public String mStrDescr4x4;
    /**
     * Drawable ids, one per background option. The array stays null unless a subclass or the
     * package's bgrsCnt integer fills it, and that null is what supportsTransparency tests.
     */
    int[] mBackgrounds = null;
    /**
     * Labels for mBackgrounds, matched by index; the two arrays are expected to have the same
     * length.
     */
    String[] mBackgroundsNames = null;

    /**
     * Lazy caches for the visibility option getters, reset to null in the constructor so they are
     * built from whatever backgrounds end up set.
     */
    String[] mVisOptsNames = null;
    String[] mVisOptsValues = null;
    String mPkgName; // either "" or package name of external widget style

    // ================== METHODS ==================
    public BORAWStyle(String pkgName) {
        mNavBtnsColorFromFont = false;
        mVisOptsNames = null;
        mVisOptsValues = null;
        mPkgName = pkgName;

        if (mPkgName != null && !TextUtils.isEmpty(mPkgName))
            loadFromResources();
        else
        { // default style
            // Built-in branch: mStrId, mFontColor, the descriptions and the backgrounds stay null
            // or zero here until a subclass constructor assigns them.
            mHeaderFontSz = getDefaultHeaderFontSize();
            mBodyFontSz = getDefaultBodyFontSize();
            mQuoteListViewId = R.id.QuoteListView;
            mWgtLayoutId = R.id.WidgetLayout;
            mQuoteIdLabelId = R.id.LabelQuoteId;
            mQuoteRateLabelId = R.id.LabelQuoteRate;
            mQuoteLabelDateId = R.id.LabelQuoteDate;
            mQuoteBodyViewId = R.id.QuoteView;
            mBtnShowPrevId = R.id.BtnShowPrev;
            mBtnShowNextId = R.id.BtnShowNext;
            mProgressBarId = R.id.WidgetProgress;
            mBgrHolderId = R.id.BgrHolder;
            mHeaderFontBold = true;
            mLayoutId = R.layout.widget_multiline_dark;
            mScrollableTextViewLayoutId = R.layout.widget_ml_quoteview_dark;
        }
    }

    void loadFromResources() {
        // Resources come from the external package's context, or from this app's context if that
        // package cannot be opened.
        Context ctx = getContext();

        mHeaderFontSz = getDefaultHeaderFontSize();
        mBodyFontSz = getDefaultBodyFontSize();

        Resources rsc = ctx.getResources();

        // A name the external package lacks falls back to this app's own R id, so every field
        // always holds a usable id.
        mQuoteListViewId = getRemoteResourceId(rsc, "QuoteListView", "id", R.id.QuoteListView);
        mWgtLayoutId = getRemoteResourceId(rsc, "WidgetLayout", "id", R.id.WidgetLayout);
        mQuoteIdLabelId = getRemoteResourceId(rsc, "LabelQuoteId", "id", R.id.LabelQuoteId);
        mQuoteRateLabelId = getRemoteResourceId(rsc, "LabelQuoteRate", "id", R.id.LabelQuoteRate);
        mQuoteLabelDateId = getRemoteResourceId(rsc, "LabelQuoteDate", "id", R.id.LabelQuoteDate);
        mQuoteBodyViewId = getRemoteResourceId(rsc, "QuoteView", "id", R.id.QuoteView);
        mBtnShowPrevId = getRemoteResourceId(rsc, "BtnShowPrev", "id", R.id.BtnShowPrev);
        mBtnShowNextId = getRemoteResourceId(rsc, "BtnShowNext", "id", R.id.BtnShowNext);
        mProgressBarId = getRemoteResourceId(rsc, "WidgetProgress", "id", R.id.WidgetProgress);
        mBgrHolderId = getRemoteResourceId(rsc, "BgrHolder", "id", R.id.BgrHolder);

        mHeaderFontBold = true;
        mLayoutId = getRemoteResourceId(rsc, "widget_multiline_dark", "layout", R.layout.widget_multiline_dark);
        // The scrollable quote layout is never looked up in the package; it always comes from this
        // app.
        mScrollableTextViewLayoutId = R.layout.widget_ml_quoteview_dark;

        // mNavBtnsColorFromFont
        int mNavBtnsColorFromFontId = getRemoteResourceId(rsc, "mNavBtnsColorFromFont", "bool", 0);
        if (0 != mNavBtnsColorFromFontId)
            mNavBtnsColorFromFont = rsc.getBoolean(mNavBtnsColorFromFontId);
        else
            mNavBtnsColorFromFont = true;

        // mFontColor
        mFontColor = Color.WHITE;
        int mFontColorId = getRemoteResourceId(rsc, "mFontColor", "color", 0);
        if (0 != mFontColorId)
            mFontColor = rsc.getColor(mFontColorId);
        else
            mFontColor = Color.WHITE;

        // mStrId
        int styleIdId = getRemoteResourceId(rsc, "mStrId", "string", 0);
        // The style id is the MD5 of the package's mStrId string, so packages that lack that
        // string all share the hash of the fixed fallback text.
        if (0 != styleIdId)
            mStrId = BORAWUtils.getMD5(rsc.getString(styleIdId));
        else
            mStrId = BORAWUtils.getMD5("Unknown style");

        // mStrDescription
        int mStrDescriptionId = getRemoteResourceId(rsc, "mStrDescription", "string", 0);
        if (0 != mStrDescriptionId)
            mStrDescription = rsc.getString(mStrDescriptionId);
        else
            mStrDescription = BORAWApplication.getContext().getString(R.string.widget_prefs_style_summary_dark);

        // visibilityOptionsDescription
        int visibilityOptionsDescriptionId = getRemoteResourceId(rsc, "visibilityOptionsDescription", "string", 0);
        if (0 != visibilityOptionsDescriptionId)
            visibilityOptionsDescription = rsc.getString(visibilityOptionsDescriptionId);
        else
            visibilityOptionsDescription = "Прозрачность";

        // The show-full action is bound to the quote list view itself rather than to a separate
        // button.
        mBtnShowFullId = mQuoteListViewId;
        mBodyFontBold = true;

        // Here the sentinel is -1 rather than 0. If bgrsCnt is missing, both background arrays
        // stay null and the style reports no transparency support.
        final int bgrsCntId = getRemoteResourceId(rsc, "bgrsCnt", "integer", -1);
        if (-1 != bgrsCntId) {
            final int bgrsCnt = rsc.getInteger(bgrsCntId);

            mBackgrounds = new int[bgrsCnt];
            mBackgroundsNames = new String[bgrsCnt];

            for (int i = 0; i < bgrsCnt; i++) {
                // store background drawable
                final String bgrIdName = "widget_bg" + (0 == i ? "" : "_" + i);
                // A drawable the package lacks is stored as 0.
                mBackgrounds[i] = getRemoteResourceId(rsc, bgrIdName, "drawable", 0);

                // store background description string; a missing one is shown as its number
                final String bgrDescId = "widget_bg_descr" + (0 == i ? "" : "_" + i);
                final int bgrDescResId = getRemoteResourceId(rsc, bgrDescId, "string", 0);
                // For example, i = 2 without a widget_bg_descr_2 string is labelled "3".
                mBackgroundsNames[i] = 0 != bgrDescResId ? rsc.getString(bgrDescResId) : String.valueOf(i + 1);
            }
        }

        // These size summaries always come from this app's dark strings, never from the package.
        mStrDescr4x2 = BORAWApplication.getContext().getString(R.string.PreferencesCategoryWidget4x2_dark_summury);
        mStrDescr4x3 = BORAWApplication.getContext().getString(R.string.PreferencesCategoryWidget4x3_dark_summury);
        mStrDescr4x4 = BORAWApplication.getContext().getString(R.string.PreferencesCategoryWidget4x4_dark_summury);
    }

    int getRemoteResourceId(Resources rsc, String name, String type, int defaultValue) {
        // Looks the name up in mPkgName; getIdentifier returns 0 when nothing matches, and that 0
        // is replaced by defaultValue.
        int res = rsc.getIdentifier(name, type, mPkgName);
        return res != 0 ? res : defaultValue;
    }

    public String getStyleId() {
        return mStrId;
    }

    public static int getDefaultHeaderFontSize() {
        return DEFAULT_FONT_SIZE_HDR;
    }

    public static int getDefaultBodyFontSize() {
        return DEFAULT_FONT_SIZE_BDY;
    }

    public String getCVisibilityOptionsDescription() {
        return visibilityOptionsDescription;
    }

    public boolean supportsTransparency() {
        // True only when background drawables exist; the option getters below need this, because
        // they read mBackgrounds.length.
        return null != mBackgrounds;
    }

    public String[] getVisibilityOptionsNames() {
        // Built on the first call and then cached, so later changes to mBackgroundsNames are not
        // reflected. Copying by position needs mBackgroundsNames to be no longer than
        // mBackgrounds.
        if (null == mVisOptsNames) {
            mVisOptsNames = new String[mBackgrounds.length];

            int currId = 0;
            for (String name : mBackgroundsNames)
                mVisOptsNames[currId++] = name;
        }

        return mVisOptsNames;
    }

    public String[] getVisibilityOptionsValues() {
        if (null == mVisOptsValues) {
            mVisOptsValues = new String[mBackgrounds.length];

            final int amount = mBackgrounds.length;
            // Each value is the index as a string, e.g. 12 backgrounds give "0" through "11". Each
            // value pairs by position with the name at the same index and with mBackgrounds[i].
            for (int i = 0; i < amount; i++)
                mVisOptsValues[i] = String.valueOf(i);
        }

        return mVisOptsValues;
    }

    public Context getContext() {
        Context borawCtx = BORAWApplication.getContext();
        Context context = borawCtx;
        try {
            // An external package gets its own context so that its resources can be read;
            // otherwise the app context is returned.
            if (mPkgName != null && !TextUtils.isEmpty(mPkgName)) {
                Context packageContext = borawCtx.createPackageContext(mPkgName, Context.CONTEXT_IGNORE_SECURITY);
                if (packageContext != null)
                    context = packageContext;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The log message starts with the current method's name, taken from a fresh stack
            // trace.
            Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " " + e.getMessage());
        }

        return context;
    }
}
