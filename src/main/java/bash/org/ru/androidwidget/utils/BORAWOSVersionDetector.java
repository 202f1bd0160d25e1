/*
 * Turns the running Android release into an integer API level and offers "at least level N" flags
 * plus an emulator check. The level is computed once into a static when the class loads. Each
 * instance's constructor derives its flags from that static, and isEmulator caches its result in a
 * static on first call.
 */
package bash.org.ru.androidwidget.utils;

import android.os.Build;

public class BORAWOSVersionDetector
{
	   public static int getCurrentVersionOs()
	   {
           // Releases starting "1.0", "1.1" or "1.5" give 1, 2 and 3; any other release falls
           // through to SDK_INT.
           return (
      		          (Build.VERSION.RELEASE.startsWith("1.0")) ? 
      		            1 : ((Build.VERSION.RELEASE.startsWith("1.1")) ? 
      		        	          2 : ((Build.VERSION.RELEASE.startsWith("1.5")) ? 
      		        	        		      3 : Build.VERSION.SDK_INT)));
	   }
			  
	   public static int sCurrVer = getCurrentVersionOs();

	   static final String EMULATOR_SDK_STR        = "sdk";
	   static final String EMULATOR_GOOGLE_SDK_STR = "google_sdk";

	   static Boolean sIsNotEmulator  = null;
	   
	   public boolean EqualsOrNewer_07 = true;
	   public boolean EqualsOrNewer_08 = false;
	   public boolean EqualsOrNewer_09 = false;
	   public boolean EqualsOrNewer_10 = false;
	   public boolean EqualsOrNewer_11 = false;
	   public boolean EqualsOrNewer_12 = false;
	   public boolean EqualsOrNewer_13 = false;
	   public boolean EqualsOrNewer_14 = false;
	   public boolean EqualsOrNewer_15 = false;
	   public boolean EqualsOrNewer_16 = false;
	   public boolean EqualsOrNewer_17 = false;
	   
    public BORAWOSVersionDetector() 
    {
    	// Each flag is true when the level is at or above its suffix; e.g. a level of 10 sets 07
    	// to 10 true and 11 to 17 false.
    	EqualsOrNewer_07 = (sCurrVer >= 7);
    	EqualsOrNewer_08 = (sCurrVer >= 8);
    	EqualsOrNewer_09 = (sCurrVer >= 9);
    	EqualsOrNewer_10 = (sCurrVer >= 10);
    	EqualsOrNewer_11 = (sCurrVer >= 11);
    	EqualsOrNewer_12 = (sCurrVer >= 12);
    	EqualsOrNewer_13 = (sCurrVer >= 13);
    	EqualsOrNewer_14 = (sCurrVer >= 14);
    	EqualsOrNewer_15 = (sCurrVer >= 15);
    	EqualsOrNewer_16 = (sCurrVer >= 16);
    	EqualsOrNewer_17 = (sCurrVer >= 17);
    }

    public boolean isEmulator() 
    {
          // Null means not checked yet, so the product name is read only on the first call and
          // reused after that.
          if(sIsNotEmulator == null)
          {
        	  // Either product name, compared ignoring case, marks an emulator.
        	  sIsNotEmulator  = !Build.PRODUCT.equalsIgnoreCase(EMULATOR_GOOGLE_SDK_STR) && 
                                !Build.PRODUCT.equalsIgnoreCase(EMULATOR_SDK_STR);
          }
          
          return !sIsNotEmulator.booleanValue();
    }
}
