/*
 * Holds the app-wide singletons as static fields that onCreate sets up. These are the default
 * shared preferences with one cached editor, the quotes database, the themes manager, the widget
 * styler, the sources manager and the quotes manager. reset() rebuilds them in dependency order
 * after running settings migrations. A static Handler drives the quote slide show:
 * scheduleNextQuoteAutoSlide posts mUpdateTimeTask after the interval read from preferences. A
 * package broadcast receiver reloads app themes or widget styles when theme packages are added or
 * removed, and ACRA reporting is skipped on emulators.
 */
package bash.org.ru.androidwidget.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.storage.BORAWDataBase;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.utils.BORAWInstanceCounter;
import bash.org.ru.androidwidget.utils.BORAWUtils;
import bash.org.ru.androidwidget.widget.BORAWWidgetStyler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA calls logcat with -t 150, which keeps only the most recent 150 lines, plus the BORAWReport
 * argument, so crash reports carry that slice of the log.
 */
@ReportsCrashes(
        formKey = "YOUR_ACRA_FORM_KEY",
        logcatArguments = { "-t", "150", "BORAWReport" }
)
public class BORAWApplication extends Application {
    // Preference key for the cache size. The value is stored as a string and parsed by
    // readCacheSizeInPages.
    public static final String SETTINGS_KEY_PAGES_CACHE_SIZE = "CacheSizePrefs";
    public static final String BACKUP_SUFFIX = ".borawdb";
    // Fallback used when the cache size preference is missing, and also passed to str2i as its
    // default.
    public static final int DEFAULT_CACHE_SIZE = 5;
    private static final String LOG_TAG = BORAWApplication.class.getSimpleName();
    // Range limits for the page cache size setting.
    public static final int MIN_CACHE_SIZE = 1;
    public static final int MAX_CACHE_SIZE = 100;
    // Smallest non-zero slide-show interval that setWidgetsRotationIntervalSec accepts; an
    // interval of 0 means the slide show is off.
    public static final long MIN_WIDGET_UPDATE_INTERVAL_SECONDS = 5;
    // Set in onCreate. Until then getContext returns null, so every lazy getter below depends on
    // onCreate having run first.
    private static Context me;
    private static BORAWSourcesManager mConfigurator = null;
    private static BORAWQuotesManager mQuotesMgr = null;
    private static BORAWDataBase mDB = null;
    private static SharedPreferences sPrefsMgr = null;
    // One editor is created lazily and shared by all save helpers; each helper commits right after
    // its put.
    private static Editor sPrefsEditor = null;
    public static BORAWThemesManager themesMgr = null;
    public static BORAWWidgetStyler sWidgetStyler = null;
    // Migration version read from preferences in actualizeVersions before the current version is
    // written back.
    public static int mActualizedVersion = 0;

    // Created during class initialisation, so it binds to the Looper of the thread that first
    // loads this class.
    private static Handler mHandler = new Handler();
    // The task reads the reload flag afresh on each run and does not repost itself. A further
    // slide needs scheduleNextQuoteAutoSlide to be called again.
    private static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            boolean bCanReload = preferencesReader().getBoolean("quotes_slide_show_can_reload_quotes", false);
            if ( canScheduleNextQuoteRequest() ) {
                getQuotesManager().goToNextQuote(bCanReload);
            }
        }
    };

	// Resolved once by reflection in the static block and stays null if the lookup throws. In that
	// case getOwnExternalDir builds the external path by hand.
	private static Method getExternalFilesDir;
    static {        
        try {
            Class<?>[] partypes = new Class[] { String.class };
            // The lookup takes a single String parameter, matching the one-element argument array
            // used in getOwnExternalDir.
            if ( BORAWUtils.OS.EqualsOrNewer_08 )
            {
                getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", partypes);
            }
            else
            {
                getExternalFilesDir = Context.class.getMethod("getExternalStorageDirectory", partypes);                
            }
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG,"getExternalFilesDir isn't available in this devices api");
        }
    }

    // Cached on first call. It needs getContext to be non-null, so onCreate must have run.
    public static SharedPreferences preferencesReader() {
        if ( sPrefsMgr == null ) {
            sPrefsMgr = PreferenceManager.getDefaultSharedPreferences(getContext());            
        }
        return sPrefsMgr;
    }
    public static Editor preferencesWriter() {
        if ( sPrefsEditor == null ) {
            sPrefsEditor = preferencesReader().edit();
        }
        return sPrefsEditor;
    }
    // Does nothing when the name is empty or the value is null or empty, so this helper can never
    // store an empty string or clear a key.
    public static void saveStringSetting(String sName, String sValue) {
        if ( sName != null && sName.length() > 0 ) {
            if ( sValue != null && sValue.length() > 0 ) {
                Editor settingsEditor = preferencesWriter();
                settingsEditor.putString(sName, sValue);
                settingsEditor.commit();                
            }
        }
    }
    // Ignores a null or empty name; otherwise it writes and commits at once.
    public static void saveBoolSetting(String sName, boolean bValue) {
        if ( sName != null && sName.length() > 0 ) {
            Editor settingsEditor = preferencesWriter();
            settingsEditor.putBoolean(sName, bValue);
            settingsEditor.commit();                
        }
    }
    // Same as saveBoolSetting; actualizeVersions uses it to record the migrated version.
    public static void saveIntSetting(String sName, int iValue) {
        if ( sName != null && sName.length() > 0 ) {
            Editor settingsEditor = preferencesWriter();
            settingsEditor.putInt(sName, iValue);
            settingsEditor.commit();                
        }
    }

    // Lazily created, though reset() normally replaces it eagerly on startup.
    public static BORAWDataBase quotesStorage() {
        if ( mDB == null ) {
            mDB = new BORAWDataBase(getContext());
        }
        return mDB;
    }
	@Override
	public void onCreate() {
		// ACRA is initialised before super.onCreate so that crashes in the rest of startup are
		// reported; emulators are excluded.
		if ( !BORAWUtils.OS.isEmulator() ) {
			ACRA.init(this);
		}
		super.onCreate();
        // Must be assigned before reset(), because every constructor and migration step there
        // reads getContext().
        me = this.getApplicationContext();
        registerPackagesInfoReceiver();
        BORAWApplication.reset();
	}
    // Order matters here. The database comes first because migrations call quotesStorage(). The
    // themes manager must exist before obtainExtensions, since clearThemes does nothing while it
    // is null. The sources and quotes managers are built last.
    public static void reset() {
        BORAWApplication.mDB = null;
        themesMgr = null;
        mConfigurator = null;
        mQuotesMgr = null;

        BORAWApplication.mDB = new BORAWDataBase(getContext());
        actualizeVersions();
        themesMgr = new BORAWThemesManager();
        sWidgetStyler = new BORAWWidgetStyler(getContext());
        BORAWApplication.obtainExtensions();
        BORAWApplication.mConfigurator = new BORAWSourcesManager();
        BORAWApplication.mQuotesMgr = new BORAWQuotesManager();
    }
    public static Context getContext() {
        return me;
    }
    public static BORAWSourcesManager getSourceConfigurator() {
        if ( mConfigurator == null ) {
            mConfigurator = new BORAWSourcesManager();
        }
        return mConfigurator;
    }
    public static BORAWQuotesManager getQuotesManager() {
        if ( mQuotesMgr == null ) {
            mQuotesMgr = new BORAWQuotesManager();
        }
        return mQuotesMgr;
    }
    // Example: with stored 0 (fresh install) and current 40, no migration step runs and 40 is
    // saved. With stored 30, the quotes table is dropped, plain files are kept, and 40 is saved. A
    // stored value above the current one skips both the migration and the save.
    private static void actualizeVersions() {
        final SharedPreferences prefs = preferencesReader();
        int iCurrV = BORAWUtils.getCurrentVersion(getContext());
        mActualizedVersion = prefs.getInt("boraw_migrated_to_version", 0);
        if ( mActualizedVersion <= iCurrV ) { // new or old version actualization
            actualizeVersion(mActualizedVersion, prefs);
            // update actual version number info:
            saveIntSetting("boraw_migrated_to_version", iCurrV);
        }
    }
    // Thresholds cascade from the stored version. Values 1 to 39 drop the quotes table; 33 or less
    // reaches the next block; below 30 also deletes the plain-text files; 16 or less also removes
    // per-widget preferences. A value of 0 skips everything.
    private static void actualizeVersion(int iLastActual, final SharedPreferences prefs) {
        // migration steps, based on last actual version number on current device:
        if (0 < iLastActual && iLastActual <= 39 )
        {
            BORAWApplication.quotesStorage().removeTableQuotes();

            if ( iLastActual <= 33 ) {
                BORAWApplication.quotesStorage().removeTableQuotes();
                // remove remnants of old plain text storage
                if ( iLastActual < 30) {
                    removePlainTextStorage();
                    if (iLastActual <= 16) {
                        // drop old per-widget settings
                        final Editor editor = prefs.edit();
                        // Collects keys from a snapshot of all preferences, queues removals on a
                        // separate editor and commits them once after the loop.
                        final Set<String> allSettingsKeys = prefs.getAll().keySet();
                        for(final String key : allSettingsKeys)
                        {
                            if(key.startsWith("PrefsWidget4x") || key.startsWith("StyleForWidget4x"))
                                editor.remove(key);
                        }
                        editor.commit();
                    }
                }
            }
        }
    }
    // Deletes the three private files by name from the app's internal storage.
    private static void removePlainTextStorage()
    {
        getContext().deleteFile("quotes");
        getContext().deleteFile("favouriteQuotes");
        getContext().deleteFile("sources");        
    }
    
    // The interval is stored as a string. A missing, empty or "0" value returns 0, meaning off;
    // otherwise the string goes to str2i with 0 as its default. Example: "15" gives 15.
    public static int getWidgetsRotationIntervalSec() {
        int iRes = 0;
        String strDefInterval = String.valueOf(iRes);
        String strRotationInterval = preferencesReader().getString("quotes_slide_show_interval", strDefInterval);
        if ( null != strRotationInterval && strRotationInterval.length() != 0 && !strDefInterval.equals(strRotationInterval) ) {
            iRes = BORAWUtils.str2i(strRotationInterval, iRes, "BORAWApplication.getWidgetsRotationIntervalSec");
        }
        return iRes;
    }
    // An unchanged value does nothing. Values 1 to 4 are dropped without saving. Example: 3 is
    // ignored, 0 is saved and cancels any pending slide, and 10 is saved and schedules one 10
    // seconds ahead.
    public static void setWidgetsRotationIntervalSec(final int iInterval) {
        if ( iInterval != getWidgetsRotationIntervalSec() ) {
            if ( iInterval == 0 || iInterval >= BORAWApplication.MIN_WIDGET_UPDATE_INTERVAL_SECONDS ) {
                saveStringSetting("quotes_slide_show_interval", String.valueOf(iInterval)); 
                scheduleNextQuoteAutoSlide();
            }
        }
    }
    // Removing callbacks first keeps at most one pending slide. The interval is in seconds and is
    // converted to milliseconds for postDelayed.
    public static void scheduleNextQuoteAutoSlide() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        final int iVal = getWidgetsRotationIntervalSec();
        if ( 0 != iVal ) {
            mHandler.postDelayed(mUpdateTimeTask, iVal * 1000);
        }
    }
    // A slide is allowed only when no download is running, and, if the autostop preference is on
    // (it defaults to true), only while the app is not shown.
    static boolean canScheduleNextQuoteRequest() {
        boolean bStopIfAppShown = preferencesReader().getBoolean("quotes_slide_show_autostop_in_app", true);
        return !BORAWQuotesManager.isDownloading() && !(bStopIfAppShown && BORAWQuotesManager.isAppShown());
    }
    // The stored string is trimmed before parsing, and DEFAULT_CACHE_SIZE is passed to str2i as
    // its fallback.
    public static int readCacheSizeInPages() {
        final String strCacheSize = BORAWApplication.preferencesReader().getString(BORAWApplication.SETTINGS_KEY_PAGES_CACHE_SIZE, String.valueOf(DEFAULT_CACHE_SIZE)).trim();
        return BORAWUtils.str2i(strCacheSize, DEFAULT_CACHE_SIZE, "BORAWApplication.readCacheSizeInPages");
    }
    public static String getBackupsPath() {
    	return getOwnExternalDir().getAbsolutePath();
    }
    // Requires at least one quote in the current source or at least one favourite, and also
    // writable external storage.
    public static boolean canExportBackup() {
        final boolean quotesExists = BORAWQuotesManager.getCurrentSourceQuotesCount() > 0;
        final boolean favsExists = BORAWQuotesManager.getFavsCount()>0; 
        return ( quotesExists || favsExists ) && BORAWUtils.isSdWritable();
    }

    // Prefers the reflected method. Reflection errors are sent as silent reports and leave the
    // result null. Without the method, it builds <external storage>/Android/data/<package>/files
    // by hand.
    public static File getOwnExternalDir()
    {
    	File res = null;
    	if ( null != getExternalFilesDir ) {
	    	// An explicit one-element array holding null makes invoke pass a single null argument,
	    	// rather than treating the call as having no arguments.
	    	Object[] arglist = new Object[1];
	    	arglist[0] = null;
	        try {
	        	res = (File) getExternalFilesDir.invoke(getContext(), arglist);
	        } catch (IllegalAccessException e) {
	            sendSilentReport(e);
	        } catch (InvocationTargetException e) {
	        	sendSilentReport(e);
	        }
    	} else {
    		final String packageName = getContext().getPackageName();
    		final File externalPath = Environment.getExternalStorageDirectory();
    		res = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
    	}
    	return res;
    }

    private static void obtainExtensions()
    {
        obtainApplicationThemes();
        obtainWidgetStyles();
    }

    // Empties the static theme list and puts the default themes back. It does nothing until
    // themesMgr exists.
    private static void clearThemes() {
        if ( themesMgr != null) {
            BORAWThemesManager.themes.clear();
            themesMgr.initDefaultThemes();
        }
    }
    // Scans every installed application. Each package whose name contains "boraw.themes.app" adds
    // its resources as a theme, and themesMgr is created on demand. A package whose resources
    // can't be loaded is logged and skipped.
    public static void obtainApplicationThemes()
    {
        clearThemes();
        PackageManager pm = getContext().getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications( PackageManager.GET_CONFIGURATIONS );
        if ( null != apps && apps.size() != 0) {
            for (ApplicationInfo app : apps) {
                if ( app.packageName.contains("boraw.themes.app") ) {
                    try {
                        Resources rsc = pm.getResourcesForApplication(app);
                        if ( rsc != null) {
                            if ( themesMgr == null ) {
                                themesMgr = new BORAWThemesManager();
                            }
                            themesMgr.addTheme(rsc, app.packageName);
                        }                    
                    } catch (NameNotFoundException e) {
                        // The log prefix is the current method name, taken from a freshly created
                        // stack trace.
                        Log.w(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " " + e.getMessage());
                    }
                }
            }
        }
    }

    // Kept in a field for the life of the application; it is never unregistered here.
    BroadcastReceiver themesListenerReceiver;

    // The "package" data scheme is required for package broadcasts to match this filter. The
    // package name is the URI's scheme-specific part, so "package:x.boraw.themes.app" yields
    // "x.boraw.themes.app". PACKAGE_CHANGED is delivered too but does not pass the action check.
    private void registerPackagesInfoReceiver() {
        themesListenerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String strAction = intent.getAction();
                if ( Intent.ACTION_PACKAGE_ADDED.equals(strAction) || Intent.ACTION_PACKAGE_REMOVED.equals(strAction) ) {
                    final String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                    if ( pkgName.contains("boraw.themes.app") ) {
                        obtainApplicationThemes();
                    } else if ( pkgName.contains("boraw.themes.widget") ) {
                        obtainWidgetStyles();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addDataScheme("package");
        registerReceiver(themesListenerReceiver, intentFilter);
    }

    // Delegates to BORAWWidgetStyler.update with the application context.
    public static void obtainWidgetStyles() {
        BORAWWidgetStyler.update(BORAWApplication.getContext());        
    }

    // Sends only when onNewVersion is true and not on an emulator. The report string is stored as
    // custom data and also used as the exception message.
    public static void sendWeeklyReport(final String report, final boolean onNewVersion) {
        if ( !BORAWUtils.OS.isEmulator() ) {
            if ( onNewVersion ) {
                ACRA.getErrorReporter().putCustomData("onNewVersion", report);
                sendSilentReport(new Exception(report));
            }
        }  
    }
    // Adds the instance id under "devid" and then hands the exception to ACRA without crashing the
    // app.
    public static void sendSilentReport(final Exception e) {
        if ( !BORAWUtils.OS.isEmulator() ) {
            ACRA.getErrorReporter().putCustomData("devid", BORAWInstanceCounter.getUniqeId());
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    // Opens BORAWAboutDialog, passing the tab index as an int extra.
    public static void showAbout(final Context activity, final int tab) {
        final Intent settingsActivity = new Intent(activity, BORAWAboutDialog.class);
        final Bundle extras = new Bundle();
        extras.putInt("BORAWAboutDialog.tab_to_show", tab);
        settingsActivity.putExtras(extras);
        activity.startActivity(settingsActivity);        
    }
}
