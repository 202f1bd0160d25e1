/*
 * Describes one display theme: name, description, owning package, a background drawable id and a
 * font colour resource id. loadTheme builds a theme from four named resources in a package's
 * Resources. getBackground and getFontColor resolve the stored ids against that package's
 * resources on every call.
 */
package bash.org.ru.androidwidget.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class BORAWTheme
{
	private static final String LOG_TAG = "BORAWTheme";
	
	/**
	 * Resource names looked up in the theme's package; all four must exist for loadTheme to
	 * produce a theme.
	 */
	private static final String THEME_NAME_ID = "theme_name";
	private static final String THEME_DESCRIPTION_ID = "theme_description";
	private static final String THEME_BACKGROUND_ID = "quote_background";
	private static final String THEME_FONTCOLOR_ID = "quote_font_color";

	public String name;
	public String description;
	String pkgName;
	
	int backgroundId;
	/**
	 * Holds a colour resource id, not a colour value; getFontColor resolves it.
	 */
	int fontColor;
	
	/**
	 * Returns null for null resources or an empty package name, or as soon as any lookup
	 * (background, name, description, colour, in that order) returns 0, meaning not found. Name
	 * and description are read as strings now; the two other ids are kept for later lookup.
	 */
	public static BORAWTheme loadTheme( Resources rsc, String appName )
	{
		BORAWTheme theme = null;

		if( (rsc != null) && (appName != null) && !TextUtils.isEmpty(appName) )
		{
			int bgrId;
			int nameId;
			int descId;
			int fontClrId;

			bgrId = rsc.getIdentifier( THEME_BACKGROUND_ID, "drawable", appName );
			if( bgrId != 0 )
			{
				nameId = rsc.getIdentifier( THEME_NAME_ID, "string", appName );
				if( nameId != 0 )
				{
					descId = rsc.getIdentifier( THEME_DESCRIPTION_ID, "string", appName );
					if( descId != 0 )
					{
						fontClrId = rsc.getIdentifier( THEME_FONTCOLOR_ID, "color", appName );
						if( fontClrId != 0 )
						{
							theme = new BORAWTheme( rsc.getString(nameId), rsc.getString(descId), bgrId, fontClrId, appName );
						}
					}
				}
			}
		}

		return theme;
	}


	public BORAWTheme( String name, String description, int id, int fontClr, String pkgName )
	{
		this.pkgName = pkgName;
		this.name = name;
		this.description = description;
		backgroundId = id;
		fontColor = fontClr;
	}

	/**
	 * Does not check the font colour id.
	 */
	boolean isValid()
	{
		boolean res = ( (pkgName != null) && !TextUtils.isEmpty(pkgName) )
					&& ( (name != null) && !TextUtils.isEmpty(name) )
					&& ( (description != null) && !TextUtils.isEmpty(description) )
					&& ( backgroundId != 0 );
		return res;
	}

	/**
	 * Returns null when the package name or id is empty, or the package is not installed.
	 */
	public Drawable getBackground()
	{
		Drawable bgr = null;
		if( (pkgName != null) && !TextUtils.isEmpty(pkgName) && (backgroundId != 0) )
		{
			Context c = BORAWApplication.getContext();

			PackageManager pm = c.getPackageManager();
			try
			{
				Resources rsc = pm.getResourcesForApplication(pkgName);
				if( rsc != null )
				{
					bgr = rsc.getDrawable(backgroundId);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				bgr = null;
			}
		}
		return bgr;
	}

	/**
	 * Returns 0 when the package is missing or the colour id is unset.
	 */
	public int getFontColor()
	{
		int res = 0;
		if( (pkgName != null) && !TextUtils.isEmpty(pkgName) && (fontColor != 0) )
		{
			Context c = BORAWApplication.getContext();

			PackageManager pm = c.getPackageManager();
			try
			{
				Resources rsc = pm.getResourcesForApplication(pkgName);
				if( rsc != null )
				{
					res = rsc.getColor(fontColor);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return res;
	}
}
