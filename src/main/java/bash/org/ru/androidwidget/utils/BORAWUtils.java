package bash.org.ru.androidwidget.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.quotes.BORAWQuote;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BORAWUtils 
{
	private static final String LOG_TAG = "BORAWUtils";

	/** No network allowed  */
	public static final int NETWORK_NONE   = -1;
	/** Any network type (Wi-Fi or Mobile) allowed  */
	public static final int NETWORK_ANY    =  0;
	/** Wi-Fi type only allowed */
	public static final int NETWORK_WIFI   =  1; 
	/** Mobile type only allowed */
	public static final int NETWORK_MOBILE =  2; 

	/** do not allow work in roaming */
	public static final String KEY_DO_NOT_USE_MOBILE_IN_ROAMING = "dontWorkInRouming";

	/**
	 * Built when BORAWUtils loads, so its version flags are fixed for the process.
	 */
	public static BORAWOSVersionDetector OS = new BORAWOSVersionDetector();

	public final static SimpleDateFormat sDateTimeFormatMinutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static boolean sdReadable = false;
	private static boolean sdWritable = false;
	
	/**
	 * Shows toastsCount long toasts back to back, each with its own inflated view, so the text
	 * stays up longer. A count of zero or less shows nothing.
	 */
	public static void showMessage(int toastsCount, Spanned strTxt) 
	{
		if(toastsCount <= 0)
		{
			return;
		}
		else
		{
			for(int i = 0; i < toastsCount; i++)
			{
				 // Uses the application context, so this can be called without an activity.
				 LayoutInflater inflater = (LayoutInflater)BORAWApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		         View layout = inflater.inflate(R.layout.boraw_toast_layout,null);
		         LinearLayout topLayout = (LinearLayout) layout.findViewById(R.id.llToast);
		         TextView text = (TextView) topLayout.findViewById(R.id.tvTextToast);
		         text.setText(strTxt);
		         Toast toast = new Toast(BORAWApplication.getContext());
		         toast.setDuration(Toast.LENGTH_LONG);
		         toast.setView(topLayout);
		         toast.show();
			}
		}   
	}
	
	/**
	 * The text is HTML, e.g. from getErrorStringForUI with its "<br>".
	 */
	public static void showMessage(int toastsCount, String strTxt) 
	{
		BORAWUtils.showMessage(toastsCount, Html.fromHtml(strTxt));   
	}
	
	/**
	 * Specify allowed network type: any, Wi-Fi only, Mobile only
	 * 
	 * @param iNetworkType
	 */
	public static void setAllowedNetwork(int iNetworkType)
	{
		if(iNetworkType >= NETWORK_ANY && iNetworkType <= NETWORK_MOBILE)
		{
			// Stored as a string, e.g. "1", because getAllowedNetwork reads it back with
			// getString.
			BORAWApplication.saveStringSetting("prefNetType", String.valueOf(iNetworkType));
		}
	}
	
	/**
	 * Get current allowed network type
	 * 
	 * @return allowed network type: any, Wi-Fi only, Mobile only
	 */
	public static int getAllowedNetwork()
	{
		// A missing or unparsable setting falls back to NETWORK_ANY.
		return BORAWUtils.str2i(
				  BORAWApplication.preferencesReader().getString("prefNetType", String.valueOf(NETWORK_ANY))
				 ,NETWORK_ANY, "getAllowedNetwork");
	}
	
	/**
	 * Check current network connection type for conforming with allowed type(set in preferences or NETWORK_ANY) 
	 * @return true if current network type is allowed, otherwise false
	 */
	public static boolean isAllowedNetworkType()
	{
		boolean allowed = false;
		final int iCurrNetwork = BORAWUtils.getCurrentOnlineNetworkType();
		// With no usable connection the answer is false, whatever is allowed.
		if(NETWORK_NONE != iCurrNetwork)
		{
			//any network allowed or current selected network type equal current network type
			final int iAllowedNetwork = BORAWUtils.getAllowedNetwork();
			// This works because getCurrentOnlineNetworkType returns the same NETWORK_* constants
			// that are stored as the allowed type.
			allowed = (iAllowedNetwork == NETWORK_ANY) || (iCurrNetwork == iAllowedNetwork);
		}
		
		return allowed; 
	}
	
	/**
	 * analog for isAllowedNetworkType()
	 * @return true if current network type is allowed.
	 */
	public static boolean isOnline()
	{
		return isAllowedNetworkType();
	}
	
	/**
	 * get current connected network type: one of Wi-Fi, Mobile and NONE
	 * 
	 * @return (int)current connection type, NETWORK_NONE(-1) if disconnected/not allowed 
	 */
	public static int getCurrentOnlineNetworkType() 
	{
		int iRes = NETWORK_NONE;
        ConnectivityManager mConnectivity = (ConnectivityManager) BORAWApplication.getContext().getSystemService(
        		                                Context.CONNECTIVITY_SERVICE);
		// Null means there is no active network, which stays NETWORK_NONE.
		final NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info != null) 
        {
        	// Connection types other than mobile and Wi-Fi stay NETWORK_NONE.
        	switch(info.getType())
        	{
		        	case ConnectivityManager.TYPE_MOBILE: 
                    {
		                    if(!info.isConnected())
		                    {
		                    	iRes = NETWORK_NONE;
		                    }
		                    else
		                    {
				                    final TelephonyManager mTelephony = (TelephonyManager) BORAWApplication.getContext().getSystemService(
			                                Context.TELEPHONY_SERVICE);
				                    if (mTelephony.isNetworkRoaming())
				                    {
				                    	// When the setting was never saved, the default true means
				                    	// roaming is refused.
				                    	final boolean bDontWorkInRoaming = BORAWApplication.preferencesReader().getBoolean(KEY_DO_NOT_USE_MOBILE_IN_ROAMING, true);
				                    	//while roaming work only in case when bDontWorkInRoaming == false 
				                    	if(bDontWorkInRoaming)
				                    	{
				                    		iRes = NETWORK_NONE;
				                    	}
				                    	else// bDontWorkInRoaming == false: 
				                    	{
					                        iRes = NETWORK_MOBILE;
				                    	}
				                    }
				                    else//in HomeNetwork   
				                    {
				                        iRes = NETWORK_MOBILE;
				                    }
		                    }
                    }
	                break;
                    
                    case ConnectivityManager.TYPE_WIFI:
                    {
                            iRes = (info.isConnected()) ? NETWORK_WIFI : NETWORK_NONE;
                    }
                    break;
           	}
        }
        
        return iRes;
    }
	
    /**
     * get 'dummy' quote body depends on current source type(favourites or other source)
     * 
	 * @param ctx - current context (activity)
	 * @param forFav - quote source is favourites(true), or other quotes source(false)
	 * 
     * @return 'dummy' body
     */
	public static String getDummyBody(Context ctx, boolean forFav)
	{
		final String strBody = 
				forFav ? ctx.getString(R.string.DummyQuoteInFavs, ctx.getString(R.string.AddQuoteToFavs))
						: ctx.getString(R.string.DummyQuoteBody);
		return strBody;
	}
	
	public static String todayWithMinutes()
	{
		return sDateTimeFormatMinutes.format(new Date());
	}
	
	public static BORAWQuote getDummyQuote()
	{
		final String strBody = getDummyQuoteBody();
        final String strToday = todayWithMinutes();
		return new BORAWQuote(
                               BORAWApplication.getContext().getString(R.string.DummyQuoteId)
			                  ,BORAWApplication.getContext().getString(R.string.DummyQuoteRateTmpl, 0, 0)
              				  ,strToday
              				  ,strBody
              				  ,BORAWApplication.getSourceConfigurator().mCurrentSource
		                       );
	}
	
	/**
	 * Get the so-called "dummy" quote body for the current quotes source
	 * 
	 * @return  dummy-quote body text
	 */
	public static String getDummyQuoteBody()
	{
		return getDummyBody(BORAWApplication.getContext(), 
				                  BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource());
	}
	
	/**
	 * check is an "intent" is callable: for example, opera browser
	 * can't be found in system and error will occur, so we check this
	 * 
	 * @param intent - input intent for search
	 * 
	 * @return true - may call, false - may not call and look for!
	 */
    public static boolean isCallableIntent(Intent intent) 
    {
        // MATCH_DEFAULT_ONLY matches how startActivity resolves an implicit intent. An empty
        // result means starting it would fail.
        final PackageManager packageManager = BORAWApplication.getContext().getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,  PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
	/**
	 * Get the application version code
	 * 
	 * @param context - context for package info reading
	 * 
	 * @return version code, 0 if not found
	 */
	public static int getCurrentVersion(Context context) 
	{
			int version = 0;
		      try 
		      {
	 	            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			        version = packageInfo.versionCode;
	 	      } 
	 	      catch (PackageManager.NameNotFoundException e) 
	 	      {
	 	    	  Log.w(LOG_TAG, "getCurrentVersion");
	 	    	  e.printStackTrace();
	 	    	  Log.w(LOG_TAG, "NameNotFoundException: " + e.getMessage());
	 	      }   
	         return version;
	}
	
	/**
	 * Null or empty input returns iDefault without logging. Parse failures are logged with the
	 * caller name and also return iDefault, e.g. ("abc", 0, "x") gives 0.
	 */
	public static int str2i(String src, int iDefault, String caller)
	{
		int iRes = iDefault;
		if(   null != src
		   && 0 != src.length()
		   )
		{
			try
			{
				iRes = Integer.parseInt(src);
			}
			catch(NumberFormatException nfe)
			{
				Log.w(LOG_TAG, "str2i." + caller);
				Log.w(LOG_TAG, "NumberFormatException: " + nfe.getMessage());
				nfe.printStackTrace();
			}
			catch(ClassCastException cce)
			{
				Log.w(LOG_TAG, "str2i." + caller);
				Log.w(LOG_TAG, "ClassCastException: " + cce.getMessage());
				cce.printStackTrace();
			}
		}
		
		return iRes;
	}
	
	/**
	 * set input type to 'phone' and set dialog button texts
	 *  
	 * @param preference -
	 */
	public static void switchInputTypeToPhone(EditTextPreference preference)
	{
		// A null preference is ignored. The button texts are set even when there is no EditText.
		if(null != preference)
		{
			EditText txtEditor = preference.getEditText();
			if(null != txtEditor)
			{
				txtEditor.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			
			preference.setPositiveButtonText(R.string.Nav2QuoteDlgOkBtnTxt);
			preference.setNegativeButtonText(R.string.Nav2QuoteDlgCancelBtnTxt);
		}
	}
	
	/**
	 * copy file using nio channels.
	 * the channels are closed in finally block
	 * 
	 * @param fromFile - from this file
	 * @param toFile   - to this one
	 * 
	 */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException 
    {
          FileChannel fromChannel = null;
          FileChannel toChannel = null;
          try 
          {
              fromChannel = fromFile.getChannel();
              toChannel = toFile.getChannel();
              // Copies from position 0 of the source file, whatever the stream's current position.
              fromChannel.transferTo(0, fromChannel.size(), toChannel);
          } 
          finally 
          {
              // The nested finally closes toChannel even if closing fromChannel throws. Closing a
              // stream's channel also closes the stream, so the caller's streams end up closed.
              try 
              {
                  if (fromChannel != null) 
                  {
                       fromChannel.close();
                  }
              } 
              finally 
              {
                   if (toChannel != null) 
                   {
                       toChannel.close();
                   }
              }
          }
    }
    
    /**
     *  Method to check whether external media available and writable.
     */
    private static void validateSDCardState() 
    {
    	final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
               sdWritable = true;
               sdReadable = true;
        } 
        else 
        {
        	if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
        	{ 
        		//We can only read the media
        		sdReadable = true;
        		sdWritable = false;
        	} 
        	else  
        	{
                // we can neither read nor write
                sdReadable = false;
                sdWritable = false;
        	}
        }
        
        return;
     }
    
     /**
      * The state is queried again on every call because media can be mounted or removed at any
      * time.
      */
     public static boolean isSdReadable()
     {
          BORAWUtils.validateSDCardState(); 
          return sdReadable;
     }
     
     public static boolean isSdWritable()
     {
          BORAWUtils.validateSDCardState();
          return sdWritable;
     }
     
     private final static String[] errorSmiles = new String[]
    		 {
 				"o_O", "O_o", "x_0", "x_X", "x_O", "(>_<)"
 				,"(・_・)", "(゜_゜)", "(ー_ー)", "(-_-)", "(；一_一)"
 				};
     
     /**
      * Picks a random face on each call and joins it to the message with "<br>", e.g.
      * "x_X!<br>Timeout". The result is meant for HTML display through showMessage(String).
      */
     public static String getErrorStringForUI(Exception e)
     {
    	 String res = "";
    	 if(null != e)
    	 {
    		 res = e.getMessage();
    			 if(null == res || TextUtils.isEmpty(res))
    			 {
    				 res = e.toString();
    			 }
    	 }
    	 
    	 return errorSmiles[ (new Random()).nextInt(errorSmiles.length) ] + "!<br>" + res;
    	 
     }
     
     /**
      * Hashes the bytes of the string in the platform default charset. Returns "" if MD5 is
      * unavailable.
      */
     public static String getMD5(String from)
     {
         MessageDigest m;
         String s = "";
		try 
		{
			m = MessageDigest.getInstance("MD5");
			m.update(from.getBytes());
            byte[] digest = m.digest();
            BigInteger bi = new BigInteger(1, digest);
            s = bi.toString(16);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			Log.e(LOG_TAG,new Exception().getStackTrace()[0].getMethodName() + e.getMessage());
		}
		
		return s;
     }
     
     /**
      * get hex representation of existed android.graphics.Color
      *  
      * @param c - color int value
      * 
      * @return hex-string value RRGGBB
      */
     public static String color(int c)
     {
    	 String clr = "#" + 
        		      String.format("%02x", Color.red(c)) 
        		    + String.format("%02x", Color.green(c)) 
        		    + String.format("%02x", Color.blue(c));
    	 return clr;
     }
     
     public static void showNoCarrierMessage()
     {
    	 BORAWUtils.showMessage(1
    			               ,Html.fromHtml(BORAWApplication.getContext().getString(R.string.NoCareerMessage))
    			               );
     }
}
