/*
 * Keeps the set of available themes in a static map keyed by theme name, plus the static current
 * theme. The constructor creates the map and adds the two built-in themes, so the static
 * isValidName must not run before an instance exists. addTheme adds themes loaded from another
 * package, setTheme switches the current one, and fillSubMenu builds a menu of theme names.
 */
package bash.org.ru.androidwidget.app;

import android.content.res.Resources;
import android.text.TextUtils;

import bash.org.ru.androidwidget.R;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

public class BORAWThemesManager
{
	private static final String LOG_TAG = "BORAWThemesManager";
	public static final String THEMES_NAME = "boraw.themes.app";

	public static BORAWTheme sCurrentTheme = null;
	static Map<String, BORAWTheme> themes;

	/**
	 * Each new instance replaces the static map, dropping any themes added earlier.
	 */
	public BORAWThemesManager()
	{
		themes = new HashMap<String, BORAWTheme>();
		initDefaultThemes();
	}

	public void initDefaultThemes()
	{
		String dayThemeName;
		String nightThemeName;
		BORAWTheme day;
		BORAWTheme night;
		String pkgName = BORAWApplication.getContext().getPackageName();

		dayThemeName = BORAWApplication.getContext().getString(R.string.defaultThemeName);
		day = new BORAWTheme( dayThemeName, "Дефолтная светлая тема", R.drawable.quote_background,
				R.color.quote_font_color, pkgName );
		// Keyed by the localized name, so if both names were equal the night theme would replace
		// the day theme.
		themes.put(dayThemeName, day);

		nightThemeName = BORAWApplication.getContext().getString(R.string.defaultThemeNameNigth);
		night = new BORAWTheme( nightThemeName, "Дефолтная темная тема", R.drawable.quote_background_night,
				R.color.quote_font_color_night, pkgName );
		themes.put(nightThemeName, night);
	}

	public boolean addTheme( Resources rsc, String pkgName )
	{
		boolean res = false;
		if( rsc != null )
		{
			BORAWTheme theme = BORAWTheme.loadTheme(rsc, pkgName);
			if( theme != null )
			{
				// A loaded theme whose name is already registered replaces the existing entry.
				themes.put(theme.name, theme);
				res = true;
			}
		}
		return res;
	}

	public static boolean isValidName( String name )
	{
		return themes.containsKey( name );
	}

	public boolean setTheme( String themeName )
	{
		boolean res;
		BORAWTheme t = getTheme( themeName );

		// Returns false for an unknown name or when that theme object is already current.
		if( (t != null) && (sCurrentTheme != t) )
		{
			sCurrentTheme = t;
			res = true;
		}
		else
		{
			res = false;
		}

		return res;
	}

	public BORAWTheme getTheme( String themeName )
	{
		BORAWTheme t;
		if( (themeName != null) && !TextUtils.isEmpty(themeName) )
		{
			t = themes.get( themeName );
		}
		else
		{
			t = null;
		}

		return t;
	}



	/**
	 * Clears the menu and adds one item per theme, every one with id 3, in the map's iteration
	 * order. The item matching the current name, compared case-insensitively, is disabled. A null
	 * menu or empty name leaves the menu untouched.
	 */
	public void fillSubMenu( Menu menu, String currentName )
	{
		if( (menu != null) && (currentName != null) && !TextUtils.isEmpty(currentName) )
		{
			menu.clear();
			for( BORAWTheme theme : themes.values() )
			{
				MenuItem mi = menu.add(Menu.NONE, 3, Menu.NONE, theme.name);
				mi.setEnabled( !theme.name.equalsIgnoreCase(currentName) );
			}
		}
	}

}
