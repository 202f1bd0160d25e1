/*
 * Lets the user choose one home-screen widget's look (theme, background option, header and body
 * font sizes, boldness and one font colour) while a live copy of the widget is drawn in a preview
 * pager. onCreate reads the widget id, loads its description into static mDscr and snapshots the
 * stored values into the restore_ fields. The theme pager drives selectCurrent, which rebuilds the
 * option pager; its fragments redraw the widget through the static AppWidgetHost whenever
 * updateWidgetPreview makes the adapter drop them. OK commits through the description's setters;
 * Cancel and Back restore the snapshot or delete a new widget's id.
 */
package bash.org.ru.androidwidget.widget;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.app.BORAWNumberPicker;
import bash.org.ru.androidwidget.utils.BORAWUtils;
import bash.org.ru.androidwidget.utils.ColorPickerDialog;

/**
 * The configuration screen for the widget appearance.
 */
public class BORAWConfigureActivity extends FragmentActivity implements ColorPickerDialog.OnColorChangedListener {
    private static final String LOG_TAG = "BORAWConfigureActivity";

    /**
     * Intent extra key; when true the widget already exists, so Cancel writes the snapshot back
     * instead of deleting the widget id.
     */
    public static final String EDIT_EXISTENT_WIDGET = "BORAWConfigureActivity.creating";

    /**
     * Id given to the preview AppWidgetHost; the OK and Cancel handlers delete this host again.
     */
    private static final int BORAW_PREVIEW_APPWIDGET_HOST_ID = 2048;

    /**
     * Static so the nested preview fragments can read it; it stays INVALID_APPWIDGET_ID until
     * onCreate reads the launching intent, and while it does the fragments render no widget.
     */
    static int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    static AppWidgetHost mAppWidgetHost;
    static final int UNCHANGED_SETTING = -1;

    /**
     * Allowed font size ranges: initForWidget replaces stored sizes outside them with defaults,
     * and the number pickers open with the same bounds.
     */
    private static final int BODY_FONT_SZ_MAX = 50;
    private static final int BODY_FONT_SZ_MIN = 10;
    private static final int HEADER_FONT_SZ_MAX = 12;
    private static final int HEADER_FONT_SZ_MIN = 5;
    private static final int HDR_FONT_SZ = 0;
    private static final int BDY_FONT_SZ = 1;
    /**
     * Labels found by setupFontClickListeners; they are null until then, which is why
     * selectCurrent checks mFontColorTV before calling updateUi.
     */
    TextView mBodyFontBldTV;
    TextView mBodyFontSzTV;
    /**
     * Style ids in the same order as the theme pager's pages, so a page index maps to a style
     * through BORAWWidgetStyler.getStyle.
     */
    String mThemesByIds[];

    /**
     * Shared with the preview fragments: each rendered page pushes this description into the real
     * widget. The editing handlers change mDscr.mStyle directly, and only OK commits it through
     * the setters.
     */
    static WidgetDescription mDscr;

    /**
     * Receives the body size picked in the number picker, stores it on the live style, shows it
     * and re-renders the previews.
     */
    BORAWNumberPicker.OnNumberPickedListener mBodyFontSzListener = new BORAWNumberPicker.OnNumberPickedListener() {
        public void OnNumberPicked(int number)
        {
            mDscr.mStyle.mBodyFontSz = number;
            mBodyFontSzTV.setText( String.valueOf(mDscr.mStyle.mBodyFontSz) );
            updateWidgetPreview();
        }
    };
    TextView mHeaderFontBldTV;
    TextView mHeaderFontSzTV;

    /**
     * Receives the header size picked in the number picker, stores it on the live style, shows it
     * and re-renders the previews.
     */
    BORAWNumberPicker.OnNumberPickedListener mHeaderFontSzListener = new BORAWNumberPicker.OnNumberPickedListener() {
        public void OnNumberPicked(int number)
        {
            mDscr.mStyle.mHeaderFontSz = number;
            mHeaderFontSzTV.setText( String.valueOf(mDscr.mStyle.mHeaderFontSz) );
            updateWidgetPreview();
        }
    };

    TextView mFontColorTV;
    /**
     * Colour shown in the label and handed to the picker as its starting colour; updateUi keeps it
     * equal to the live style's font colour.
     */
    int mSelectedColor = Color.WHITE;

    private boolean mIsEditing = false;
    static String bodyFontSizeSelectorTitle = null;
    static String headerFontSizeSelectorTitle = null;
    /**
     * Created on the first click and reused; each later opening only resets its initial colour to
     * the current one.
     */
    private ColorPickerDialog colorPicker;

    View.OnClickListener mOnBodyFontClrClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (colorPicker == null) {
                colorPicker = new ColorPickerDialog(   BORAWConfigureActivity.this,
                        BORAWConfigureActivity.this,
                        Color.BLACK );
                colorPicker.setCancelable(true);
            }
            colorPicker.setInitialColor(mSelectedColor);
            colorPicker.show();
        }
    };

    ThemesPreviewPagerAdapter mThemesPreviewAdapter;
    ViewPager mThemesPreviewPager;
    ThemesOptionsPreviewPagerAdapter mThemesOptionsPreviewAdapter;
    ViewPager mThemesOptionsPreviewPager;

    /**
     * Theme pager listener. onPageSelected ignores its argument and reads both pagers' current
     * items. Because onPostResume clears navThemeOpt, the option pager is then sent to page 0, so
     * a newly picked theme starts at its first option.
     */
    ViewPager.OnPageChangeListener mThemeSelectedListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int screen) {
            selectCurrent(mThemesPreviewPager.getCurrentItem(), mThemesOptionsPreviewPager.getCurrentItem());
            mThemesOptionsPreviewPager.setCurrentItem(navThemeOpt, true);
            mThemesOptionsPreviewAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Option pager listener: the selected page index picks the background drawable from the
     * current style's list.
     */
    ViewPager.OnPageChangeListener mThemeOptionSelectedListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int screen) {
            mDscr.mBackgroundDrawableId = mDscr.mStyle.mBackgrounds[screen];
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };


    /**
     * Pager positions kept across pause and resume; initThemesGui first sets them to the widget's
     * stored theme and option.
     */
    int navTheme = 0;
    int navThemeOpt = 0;


    /**
     * Snapshot of the stored look taken by initForWidget. Cancel writes it back when an existing
     * widget is being edited, and onSaveInstanceState keeps it across recreation.
     */
    boolean restore_BodyFontBold;
    boolean restore_HeaderFontBold;
    int restore_BodyFontSz;
    int restore_BodyFontClr;
    int restore_HeaderFontSz;
    int restore_option;
    String restore_theme;

    /**
     * Resolves the picker title once into the static field, then opens a 10..50 picker at the
     * current body size.
     */
    View.OnClickListener mOnBodyFontSzClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (bodyFontSizeSelectorTitle == null) {
                bodyFontSizeSelectorTitle = BORAWConfigureActivity.this.getString(R.string.SelectWgtBodyFontSzTitle);
            }
            showFontSelector(mBodyFontSzListener, BODY_FONT_SZ_MIN, BODY_FONT_SZ_MAX, mDscr.mStyle.mBodyFontSz, bodyFontSizeSelectorTitle);
        }
    };

    /**
     * Resolves the picker title once into the static field, then opens a 5..12 picker at the
     * current header size.
     */
    View.OnClickListener mOnHeaderFontSzClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (headerFontSizeSelectorTitle == null) {
                headerFontSizeSelectorTitle = BORAWConfigureActivity.this.getString(R.string.SelectWgtHdrFontSzTitle);
            }
            showFontSelector(mHeaderFontSzListener, HEADER_FONT_SZ_MIN, HEADER_FONT_SZ_MAX, mDscr.mStyle.mHeaderFontSz, headerFontSizeSelectorTitle);
        }
    };

    /**
     * The label text holds the state: invertBoldness flips it and returns 1 when it now reads yes,
     * which becomes true here.
     */
    View.OnClickListener mOnBodyFontBldClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            mDscr.mStyle.mBodyFontBold = 1 ==  invertBoldness(mBodyFontBldTV);
            updateWidgetPreview();
        }
    };

    View.OnClickListener mOnHeaderFontBldClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            mDscr.mStyle.mHeaderFontBold = 1 ==  invertBoldness(mHeaderFontBldTV);
            updateWidgetPreview();
        }
    };

    /**
     * Commits each edited value from the live style through the description's setters. The option
     * is read from the option pager because every preview page writes its own index into mDscr as
     * it renders, so the stored option may not be the visible one.
     */
    View.OnClickListener mOnOKBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDscr.setBodyFontIsBold(mDscr.mStyle.mBodyFontBold);
            mDscr.setHeaderFontIsBold(mDscr.mStyle.mHeaderFontBold);
            mDscr.setBodyFontSize(mDscr.mStyle.mBodyFontSz);
            mDscr.setHeaderFontSize(mDscr.mStyle.mHeaderFontSz);
            mDscr.setFontColor(mDscr.mStyle.mFontColor);
            mDscr.setTheme(mSelectedStyle.getStyleId());
            mDscr.setSelectedThemeOption(mThemesOptionsPreviewPager.getCurrentItem());

            // Make sure we pass back the original appWidgetId
            Intent resIntent = new Intent();
            resIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resIntent);

            // Asks the widget to redraw with the committed settings; the preview host is then
            // stopped and deleted, since no preview is shown after finish.
            sendBroadcast( new Intent("bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE") );
            mAppWidgetHost.stopListening();
            mAppWidgetHost.deleteHost();
            finish();
        }
    };

    /**
     * Leaves with RESULT_CANCELED. An existing widget gets every snapshot value back and a redraw;
     * a widget still being added has its id deleted from the host and is removed from the styler.
     */
    View.OnClickListener mOnCancelBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Make sure we pass back the original appWidgetId
            Intent resIntent = new Intent();
            resIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_CANCELED, resIntent);

            if (mIsEditing) {
                mDscr.setTheme(restore_theme);
                mDscr.setBodyFontIsBold(restore_BodyFontBold);
                mDscr.setHeaderFontIsBold(restore_HeaderFontBold);
                mDscr.setBodyFontSize(restore_BodyFontSz);
                mDscr.setHeaderFontSize(restore_HeaderFontSz);
                mDscr.setFontColor(restore_BodyFontClr);
                mDscr.setSelectedThemeOption(restore_option);
                sendBroadcast( new Intent("bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE") );
            } else {
                mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);

                BORAWApplication.sWidgetStyler.onRemoved(new int[] {mAppWidgetId});
            }
            mAppWidgetHost.stopListening();
            mAppWidgetHost.deleteHost();

            finish();
        }
    };

    /**
     * Arrows put before the first and after the last page title, marking the ends of a pager that
     * has more than one page.
     */
    private static final String moveLeft = "\u2190 ";
    private static final String moveRight = "  \u2192";

    BORAWStyle mSelectedStyle = null; // set in selectCurrent

    /**
     * Order matters here: the widget id and mDscr must exist before initThemesGui, whose pager can
     * already call selectCurrent, and setupClickListeners must find the labels before updateUi
     * writes to them.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.widget_configurator);

        mThemesOptionsPreviewPager = (ViewPager) findViewById(R.id.style_options_flipper);
        mThemesOptionsPreviewPager.setOnPageChangeListener(mThemeOptionSelectedListener);

        mThemesPreviewPager = (ViewPager) findViewById(R.id.styles_view_flipper);
        mThemesPreviewPager.setOnPageChangeListener(mThemeSelectedListener);

        setTitle( getString( R.string.app_name ) + " \u2014 " + getString( R.string.PrefsConfigWidgetSummary ) );

        // The host starts listening in onStart. OK and Cancel stop it and
        // delete it.
        mAppWidgetHost = new AppWidgetHost(this, BORAW_PREVIEW_APPWIDGET_HOST_ID);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the id stays invalid, and the check below closes the screen.
        if (extras != null) {
            mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID );
            mIsEditing = extras.getBoolean(EDIT_EXISTENT_WIDGET, false);
        }

        // Set the result to CANCELED.  This will cause dialog box to be canceled.
        Intent resIntent = new Intent();
        resIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resIntent);

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        initForWidget();  // Initialize widget dscr and previous-state buffer vars

        TabHost tabHost = ( TabHost ) findViewById( R.id.ConfigureWidgetTabHost );
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab1");
        tabSpec.setIndicator(getString(R.string.widget_prefs_style_name));
        tabSpec.setContent( R.id.conf_wgt_style_tab );
        tabHost.addTab(tabSpec);

        // The style tab shows the wallpaper behind the preview; API 16 and newer use
        // setBackground, older releases use setBackgroundDrawable.
        View tabsView = findViewById( R.id.conf_wgt_style_tab );
        if (tabsView != null) {
            if (BORAWUtils.OS.EqualsOrNewer_16) {
                tabsView.setBackground( WallpaperManager.getInstance(BORAWConfigureActivity.this).getDrawable() );
            }
            else {
                tabsView.setBackgroundDrawable( WallpaperManager.getInstance(BORAWConfigureActivity.this).getDrawable() );
            }
        }

        tabSpec = tabHost.newTabSpec("tab2");
        tabSpec.setIndicator(getString(R.string.font));
        tabSpec.setContent(R.id.conf_wgt_font_tab);
        tabHost.addTab(tabSpec);

        initThemesGui();

        setupClickListeners();

        updateUi();
    }

    @Override
    public void onBackPressed() {
        // The back key leaves as Cancel does, so an edited widget gets its stored look back.
        mOnCancelBtnClicked.onClick(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAppWidgetHost.startListening();
    }

    /**
     * Brings back what onSaveInstanceState stored. A saved widget id of 0 counts as missing and
     * keeps the current id; the live style's booleans come back from 1 or 0 ints, the snapshot's
     * from booleans.
     */
    @Override
    protected void onRestoreInstanceState(Bundle save) {
        super.onRestoreInstanceState(save);

        if ( save != null ) {
            int wgtId = save.getInt("BORAWConfigureActivity.mAppWidgetId", 0);
            if (wgtId != 0) {
                mAppWidgetId = wgtId;
            }

            mDscr.mStyle.mBodyFontBold = 1 ==  save.getInt("BORAWConfigureActivity.mFontBold.mBody", 0);
            mDscr.mStyle.mHeaderFontBold = 1 ==  save.getInt("BORAWConfigureActivity.mFontBold.mHeader", 0);
            mDscr.mStyle.mBodyFontSz = save.getInt("BORAWConfigureActivity.mFontSize.mBody", 0);
            mDscr.mStyle.mHeaderFontSz = save.getInt("BORAWConfigureActivity.mFontSize.mHeader", 0);
            mDscr.mStyle.mFontColor = save.getInt("BORAWConfigureActivity.mFontColor.mBody", 0);
            mSelectedColor = mDscr.mStyle.mFontColor;
            // The navigation positions keep their current values when the keys are absent;
            // onPostResume applies them to the pagers.
            navTheme = save.getInt("BORAWConfigureActivity.theme", navTheme);
            navThemeOpt = save.getInt("BORAWConfigureActivity.theme.opt", navThemeOpt);
            restore_BodyFontSz = save.getInt("BORAWConfigureActivity.restore_BodyFontSz", restore_BodyFontSz);
            restore_BodyFontClr = save.getInt("BORAWConfigureActivity.restore_BodyFontClr", restore_BodyFontClr);
            restore_HeaderFontSz = save.getInt("BORAWConfigureActivity.restore_HeaderFontSz", restore_HeaderFontSz);
            restore_option = save.getInt("BORAWConfigureActivity.restore_option", restore_option);
            // Bundle.getString with a default exists from API 12; older releases read without one
            // and keep the current value when null comes back.
            if (BORAWUtils.OS.EqualsOrNewer_12) {
                restore_theme = save.getString("BORAWConfigureActivity.restore_theme", restore_theme);
            }
            else {
                String theme = save.getString("BORAWConfigureActivity.restore_theme");
                if (theme != null) {
                    restore_theme = theme;
                }
            }
            restore_BodyFontBold = save.getBoolean("BORAWConfigureActivity.restore_BodyFontBold", restore_BodyFontBold);
            restore_HeaderFontBold = save.getBoolean("BORAWConfigureActivity.restore_HeaderFontBold", restore_HeaderFontBold);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPostResume puts the pagers back on these pages, so a return keeps the user's picks.
        navTheme = mThemesPreviewPager.getCurrentItem();
        navThemeOpt = mThemesOptionsPreviewPager.getCurrentItem();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Moves both pagers to the saved pages without animation, then selectCurrent applies that
        // theme and option. navThemeOpt is cleared afterwards so a later theme swipe starts the
        // option pager at 0.
        mThemesPreviewPager.setCurrentItem(navTheme, false);
        mThemesOptionsPreviewPager.setCurrentItem(navThemeOpt, false);
        selectCurrent(navTheme, navThemeOpt);

        navThemeOpt = 0;
    }

    /**
     * themeNum must be a valid index into mThemesByIds. If the styler has no style for that id,
     * nothing changes and the previous style stays live.
     */
    void selectCurrent(int themeNum, int optionNum) {
            BORAWStyle bs = BORAWWidgetStyler.getStyle(mThemesByIds[themeNum]);
            if (bs != null) {
                // The font tab's sizes and boldness go with the description to the picked style.
                // The font colour is the style's own, so the labels are shown anew below.
                bs.mBodyFontSz = mDscr.mStyle.mBodyFontSz;
                bs.mHeaderFontSz = mDscr.mStyle.mHeaderFontSz;
                bs.mBodyFontBold = mDscr.mStyle.mBodyFontBold;
                bs.mHeaderFontBold = mDscr.mStyle.mHeaderFontBold;
                mSelectedStyle = bs;
                mDscr.mStyle = mSelectedStyle;
                // The pager may report its first page before setupClickListeners finds the labels.
                if (mFontColorTV != null)
                    updateUi();
                fillThemeOptionsFlipper(bs, optionNum);

                // An option past the style's backgrounds falls back to the first one: with 3
                // backgrounds, option 5 gives index 0.
                mDscr.mBackgroundDrawableId = mDscr.mStyle.mBackgrounds[(optionNum >= mDscr.mStyle.mBackgrounds.length)  ?  0
                        : optionNum];

                updateWidgetPreview();
            }
    }

    /**
     * Stores the live style settings, both pager pages and the restore snapshot under the keys
     * onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle save) {
        save.putInt("BORAWConfigureActivity.mAppWidgetId", mAppWidgetId);
        save.putInt("BORAWConfigureActivity.mFontBold.mBody", (mDscr.mStyle.mBodyFontBold) ? 1 : 0);
        save.putInt("BORAWConfigureActivity.mFontBold.mHeader", (mDscr.mStyle.mHeaderFontBold) ? 1 : 0);
        save.putInt("BORAWConfigureActivity.mFontSize.mBody", mDscr.mStyle.mBodyFontSz);
        save.putInt("BORAWConfigureActivity.mFontSize.mHeader", mDscr.mStyle.mHeaderFontSz);
        save.putInt("BORAWConfigureActivity.mFontColor.mBody", mDscr.mStyle.mFontColor);
        save.putInt("BORAWConfigureActivity.theme", mThemesPreviewPager.getCurrentItem());
        save.putInt("BORAWConfigureActivity.theme.opt", mThemesOptionsPreviewPager.getCurrentItem());
        save.putInt("BORAWConfigureActivity.restore_BodyFontSz", restore_BodyFontSz);
        save.putInt("BORAWConfigureActivity.restore_BodyFontClr", restore_BodyFontClr);
        save.putInt("BORAWConfigureActivity.restore_HeaderFontSz", restore_HeaderFontSz);
        save.putInt("BORAWConfigureActivity.restore_option", restore_option);
        save.putString("BORAWConfigureActivity.restore_theme", restore_theme);
        save.putBoolean("BORAWConfigureActivity.restore_BodyFontBold", restore_BodyFontBold);
        save.putBoolean("BORAWConfigureActivity.restore_HeaderFontBold", restore_HeaderFontBold);
    }

    /**
     * Loads the description of mAppWidgetId and clamps its sizes: a body size of 8 is below 10 and
     * becomes BORAWStyle's default, and a header size outside 5..12 is replaced the same way. The
     * snapshot is taken after the clamping, so Cancel restores the clamped values.
     */
    private void initForWidget() {
        mDscr = BORAWWidgetStyler.getWgtDscr(mAppWidgetId);

        if ((mDscr.mStyle.mBodyFontSz < BODY_FONT_SZ_MIN) ||
                (mDscr.mStyle.mBodyFontSz > BODY_FONT_SZ_MAX)) {
            mDscr.mStyle.mBodyFontSz = BORAWStyle.getDefaultBodyFontSize();
        }
        if ((mDscr.mStyle.mHeaderFontSz < HEADER_FONT_SZ_MIN) ||
                (mDscr.mStyle.mHeaderFontSz > HEADER_FONT_SZ_MAX)) {
            mDscr.mStyle.mHeaderFontSz = BORAWStyle.getDefaultHeaderFontSize();
        }

        restore_BodyFontSz = mDscr.mStyle.mBodyFontSz;
        restore_BodyFontClr = mDscr.mStyle.mFontColor;
        restore_BodyFontBold = mDscr.mStyle.mBodyFontBold;
        restore_HeaderFontSz = mDscr.mStyle.mHeaderFontSz;
        restore_HeaderFontBold = mDscr.mStyle.mHeaderFontBold;
        restore_theme = mDscr.mStyle.getStyleId();
        restore_option = mDscr.getSelectedThemeOption();
    }

    /**
     * Copies the live style's sizes, boldness and colour into the font tab labels. Every label
     * must already have been found by setupFontClickListeners.
     */
    void updateUi() {
        mBodyFontSzTV.setText( String.valueOf(mDscr.mStyle.mBodyFontSz) );
        mHeaderFontSzTV.setText( String.valueOf(mDscr.mStyle.mHeaderFontSz) );
        mBodyFontBldTV.setText( getString(mDscr.mStyle.mBodyFontBold ? R.string.yes : R.string.no) );
        mHeaderFontBldTV.setText( getString(mDscr.mStyle.mHeaderFontBold ? R.string.yes : R.string.no) );
        mSelectedColor = mDscr.mStyle.mFontColor;
        mFontColorTV.setText( BORAWUtils.color(mSelectedColor) );
    }

    private void setupClickListeners() {
        setupFontClickListeners(true);
        setupFontClickListeners(false);
        setupDialogButtonsClilckListeners();
    }

    /**
     * Body and header rows use the same child ids inside their own containers, so one routine
     * wires both rows. A value label and its title open the same action. The header row hides its
     * colour views because the style keeps a single font colour, which the body row edits.
     */
    void setupFontClickListeners(boolean body) {
        View tmp;
        View font_config = findViewById( body ? R.id.body_font_config
                : R.id.header_font_config );
        if (font_config != null) {
            tmp = font_config.findViewById( R.id.font_sz );
            if (tmp != null) {
                if (body) {
                    mBodyFontSzTV = (TextView) tmp;
                } else {
                    mHeaderFontSzTV = (TextView) tmp;
                }
                tmp.setOnClickListener(body?mOnBodyFontSzClicked:mOnHeaderFontSzClicked);
            }
            tmp = font_config.findViewById( R.id.font_sz_title );
            if ( tmp != null ) {
                tmp.setOnClickListener(body ? mOnBodyFontSzClicked:mOnHeaderFontSzClicked);
            }
            tmp = font_config.findViewById( R.id.font_color );
            if ( tmp != null ) {
                if (body) {
                    mFontColorTV = (TextView) tmp;
                    mFontColorTV.setOnClickListener(mOnBodyFontClrClicked);
                }
                else {
                    tmp.setVisibility( View.GONE );
                }
            }
            tmp = font_config.findViewById( R.id.font_color_title );
            if ( tmp != null ) {
                if (body) {
                    tmp.setOnClickListener(mOnBodyFontClrClicked);
                }
                else {
                    tmp.setVisibility( View.GONE );
                }
            }
            tmp = font_config.findViewById( R.id.font_boldness );
            if (tmp != null) {
                if (body) {
                    mBodyFontBldTV = (TextView) tmp;
                } else {
                    mHeaderFontBldTV = (TextView) tmp;
                }
                tmp.setOnClickListener(body ? mOnBodyFontBldClicked
                        : mOnHeaderFontBldClicked);
            }
            tmp = font_config.findViewById( R.id.font_boldness_title );
            if (tmp != null) {
                tmp.setOnClickListener(body ? mOnBodyFontBldClicked
                        : mOnHeaderFontBldClicked);
            }
        }
    }

    private void setupDialogButtonsClilckListeners() {
        View okBtn = findViewById(R.id.wgt_conf_btn_ok);
        if (okBtn != null) {
            okBtn.setOnClickListener(mOnOKBtnClicked);
        }

        View cancelBtn = findViewById(R.id.wgt_conf_btn_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(mOnCancelBtnClicked);
        }
    }

    /**
     * Opens a BORAWNumberPicker bounded by initialMin..initialMax and starting at initial; the
     * handler receives the picked value.
     */
    private void showFontSelector( BORAWNumberPicker.OnNumberPickedListener handler,
            int initialMin,
            int initialMax,
            int initial,
            String title ) {
        BORAWNumberPicker nmbPicker = new BORAWNumberPicker( BORAWConfigureActivity.this,
                handler,
                initialMin,
                initialMax,
                initial );
        nmbPicker.setTitle(title);
        nmbPicker.show();
    }

    /**
     * Compares the trimmed label text with the yes string. A label reading yes becomes no and
     * gives 0; any other text becomes yes and gives 1.
     */
    private int invertBoldness(TextView tv) {
        int res;
        if (0 == getString(R.string.yes).compareTo( tv.getText().toString().trim() )) {
            tv.setText( getString(R.string.no) );
            res = 0;
        }
        else {
            tv.setText( getString(R.string.yes) );
            res = 1;
        }

        return res;
    }

    /**
     * Called by ColorPickerDialog with the picked colour, which goes straight onto the live style.
     */
    @Override
    public void colorChanged(int color) {
        mDscr.mStyle.mFontColor = color;

        // updateUi shows the picked colour in the same format as at start.
        updateUi();

        updateWidgetPreview();
    }

    /**
     * The option adapter returns POSITION_NONE, so this notify makes the pager recreate its pages,
     * and each new page redraws the widget with the current mDscr.
     */
    private void updateWidgetPreview()
    {
        mThemesOptionsPreviewAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the theme pager from BORAWWidgetStyler.mStyles in the map's iteration order. With
     * three styles A, B and C the titles become "← A", "B" and "C  →"; a single style gets no
     * arrows. The style whose id matches the widget's own sets navTheme and navThemeOpt.
     */
    private void initThemesGui() {
        int themesAmount = BORAWWidgetStyler.mStyles.size();
        mThemesByIds = new String[themesAmount];
        String themesNames[] = new String[themesAmount];
        String widgetThemeId = mDscr.mStyle.getStyleId();
        int currId = 0;
        for (BORAWStyle style : BORAWWidgetStyler.mStyles.values()) {
            String currTitle = style.mStrDescription;
            if ((currId == 0) && (themesAmount > 1)) {
                currTitle = moveLeft + currTitle;
            }
            if ((currId == (mThemesByIds.length-1)) && (themesAmount > 1)) {
                currTitle += moveRight;
            }
            themesNames[currId] = currTitle;
            String currThemeId = style.getStyleId();
            mThemesByIds[currId] = currThemeId;
            if (0 == currThemeId.compareTo(widgetThemeId)) {
                navTheme = currId;
                navThemeOpt = mDscr.getSelectedThemeOption();
            }
            ++currId;
        }

        mThemesPreviewAdapter = new ThemesPreviewPagerAdapter( getSupportFragmentManager(),
                themesNames );
        mThemesPreviewPager.setAdapter(mThemesPreviewAdapter);
        mThemesPreviewAdapter.notifyDataSetChanged();
        // Opens the pager on the widget's stored theme found in the loop.
        mThemesPreviewPager.setCurrentItem( navTheme, false );
    }

    /**
     * Page of the option pager: draws the real widget into its frame through the shared host,
     * using the current description and this page's background option.
     */
    public static class ThemeOptionPreviewFragment extends Fragment {
        public static final String ARG_THEME_OPTION = "wgt_theme_option";

        public ThemeOptionPreviewFragment() {}

        /**
         * Preview size, computed on the first render and reused by later renders in the same
         * fragment.
         */
        int mPreviewWidth = 0;
        int mPreviewHeight = 0;
        int mAvailableWidth = 0;
        int mDimensions[] = null;

        @Override
        public View onCreateView( LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState )
        {
            View rootView = inflater.inflate( R.layout.wgt_config_theme_preview,
                    container,
                    false);
            if (rootView != null) {
                TextView titleTV = (TextView) rootView.findViewById( R.id.theme_preview_name );
                if (titleTV != null) {
                    titleTV.setVisibility( View.GONE );
                }
                View v = rootView.findViewById( R.id.preview_scroll );
                if (v != null) {
                    // A page created without the argument uses option 0.
                    int optId = getArguments().getInt( ARG_THEME_OPTION, 0 );

                    if (BORAWConfigureActivity.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        // Writes this page's option into the shared description so that the widget
                        // update below draws its background.
                        BORAWConfigureActivity.mDscr.setSelectedThemeOption(optId);
                        FrameLayout fl = (FrameLayout) rootView.findViewById(R.id.wgt_preview);
                        initWgt(fl);
                    }
                }
            }

            return rootView;
        }

        /**
         * Acts only when the system knows the widget id. It redraws the widget through
         * BORAWWidget.updateWidget with mDscr, then replaces the frame's contents with a fresh
         * host view of it, sized to the preview.
         */
        private void initWgt(FrameLayout mAppWidgetFrame)
        {
            AppWidgetManager appWgtMgr = AppWidgetManager.getInstance(getActivity());
            AppWidgetProviderInfo providerInfo = appWgtMgr.getAppWidgetInfo( mAppWidgetId );
            if (providerInfo != null) {
                new BORAWWidget().updateWidget(getActivity(), appWgtMgr, new int[] {mAppWidgetId}, mDscr);
                mAppWidgetFrame.removeAllViewsInLayout();
                AppWidgetHostView mAppWidgetView = mAppWidgetHost.createView( getActivity(),
                        mAppWidgetId,
                        providerInfo );

                if (mPreviewWidth == 0) {
                    int dimensions[] = getLauncherCellDimensions(providerInfo.minWidth, providerInfo.minHeight);
                    // The preview width is capped to the display width.
                    mPreviewWidth = Math.min( getAvailableWidth(), dimensions[0] );
                    mPreviewHeight = dimensions[1];
                }

                ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT );
                mAppWidgetView.setLayoutParams(p);
                mAppWidgetFrame.addView(mAppWidgetView, mPreviewWidth, mPreviewHeight);
            }
        }

        /**
         * Display width, read once and then cached.
         */
        int getAvailableWidth()
        {
            if (mAvailableWidth == 0) {
                mAvailableWidth = getActivity().getWindowManager()
                        .getDefaultDisplay()
                        .getWidth();
            }

            return mAvailableWidth;
        }

        /**
         * Turns the provider's minimum size into launcher cells and then into preview pixels.
         * (size + smaller) / smaller is size / smaller rounded down, plus one: with 80×100 cells
         * and minWidth 250, spanX = 330 / 80 = 4, and with a preview cell of 60 and a gap of 10
         * the width is 4*60 + 3*10 = 270. The first result is cached and returned for any later
         * arguments.
         */
        public int[] getLauncherCellDimensions(int width, int height) {
               if ( mDimensions == null )
               {
                   Resources res = getResources();
                   int cellWidth = res.getDimensionPixelSize(R.dimen.workspace_cell_width);
                   int cellHeight = res.getDimensionPixelSize(R.dimen.workspace_cell_height);
                   int widthGap = res.getDimensionPixelSize(R.dimen.workspace_width_gap);
                   int heightGap = res.getDimensionPixelSize(R.dimen.workspace_height_gap);
                   int previewCellSize = res.getDimensionPixelSize(R.dimen.preview_cell_size);

                   int smallerSize = Math.min(cellWidth, cellHeight);

                   // Always assume we're working with the smallest span to make sure we
                   // reserve enough space in both orientations.
                   int spanX = (width  + smallerSize) / smallerSize;
                   int spanY = (height  + smallerSize) / smallerSize;

                   mDimensions = new int[] {spanX * previewCellSize + (spanX - 1) * widthGap,
                           spanY * previewCellSize + (spanY - 1) * heightGap };
               }

                return mDimensions;
            }
    }

    /**
     * Feeds the option pager one page per title and passes each page index to its fragment as the
     * background option.
     */
    private static class ThemesOptionsPreviewPagerAdapter extends FragmentStatePagerAdapter {
        String[] mThemesNames = null;

        public void setTitles(String [] names) {
            mThemesNames = names;
        }

        public ThemesOptionsPreviewPagerAdapter(FragmentManager fm, String [] names) {
            super(fm);
            setTitles(names);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ThemeOptionPreviewFragment();
            Bundle args = new Bundle();
            if ( (mThemesNames != null) && (mThemesNames.length > position) ) {
                args.putInt( ThemeOptionPreviewFragment.ARG_THEME_OPTION, position );
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return (mThemesNames == null)  ?  0  :  mThemesNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (mThemesNames == null)  ?  ""  :  mThemesNames[position];
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which is how
         * updateWidgetPreview refreshes the previews.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Theme pager page: inflates the same layout as an option page but hides its title and preview
     * area, so it draws no widget.
     */
    public static class ThemePreviewFragment extends Fragment {
        public static final String ARG_TITLE = "title";

        public ThemePreviewFragment() {
        }

        @Override
        public View onCreateView( LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState )
        {
            View rootView = inflater.inflate( R.layout.wgt_config_theme_preview,
                    container,
                    false);
            if (rootView != null) {
                TextView titleTV = (TextView) rootView.findViewById( R.id.theme_preview_name );
                if (titleTV != null) {
                    titleTV.setVisibility( View.GONE);
                }
                View v = rootView.findViewById( R.id.preview_scroll );
                if (v != null) {
                    v.setVisibility( View.GONE);
                }
            }

            return rootView;
        }
    }

    /**
     * Feeds the theme pager one page per theme title. It keeps the default item position, so a
     * notify does not rebuild the existing pages.
     */
    private static class ThemesPreviewPagerAdapter extends FragmentStatePagerAdapter {
        String[] mThemesNames = null;

        public void setTitles(String [] names) {
            mThemesNames = names;
        }

        public ThemesPreviewPagerAdapter(FragmentManager fm, String [] names) {
            super(fm);
            setTitles(names);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ThemePreviewFragment();
            Bundle args = new Bundle();
            if ( (mThemesNames != null) && (mThemesNames.length > position) ) {
                args.putString( ThemePreviewFragment.ARG_TITLE, mThemesNames[position] );
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return (mThemesNames == null)  ?  0  :  mThemesNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (mThemesNames == null)  ?  ""  :  mThemesNames[position];
        }
    }

    /**
     * Rebuilds the option pager for a style. Titles read "description — option name", with arrows
     * on the first and last when there are several; before EqualsOrNewer_08 a single empty title
     * gives one page. The adapter is reused when it exists and is set on the pager again before
     * moving to selectedOption.
     */
    void fillThemeOptionsFlipper(BORAWStyle selectedStyle, int selectedOption) {

        String optionsNames[] = selectedStyle.getVisibilityOptionsNames();
        String optionsTitles[] = new String[optionsNames.length];
        int optionsCnt = optionsNames.length;
        if (BORAWUtils.OS.EqualsOrNewer_08)  {
            for (int i=0;  i < optionsCnt;  ++i) {
                String currTitle = selectedStyle.getCVisibilityOptionsDescription() + " \u2014 "  + optionsNames[i];
                if ( (i == 0) && (optionsCnt > 1) ) {
                    currTitle = moveLeft + currTitle;
                }
                if ( (i == optionsCnt-1) && (optionsCnt > 1) ) {
                    currTitle = currTitle + moveRight;
                }
                optionsTitles[i] = currTitle;
            }
        }
        else {
            optionsTitles = new String[] {""};
        }

        if ( mThemesOptionsPreviewAdapter == null ) {
            mThemesOptionsPreviewAdapter = new ThemesOptionsPreviewPagerAdapter(getSupportFragmentManager(),
                    optionsTitles );
        }
        else {
            mThemesOptionsPreviewAdapter.setTitles( optionsTitles );
        }
        mThemesOptionsPreviewPager.setAdapter(mThemesOptionsPreviewAdapter);
        mThemesOptionsPreviewAdapter.notifyDataSetChanged();
        mThemesOptionsPreviewPager.setCurrentItem(selectedOption, selectedOption == 0);
    }
}
