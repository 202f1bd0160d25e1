/*
 * Returns a random UUID string that is made on the first call and saved under "borawInstanceId".
 * Later calls return the same value for as long as the preferences keep it.
 */
package bash.org.ru.androidwidget.utils;

import bash.org.ru.androidwidget.app.BORAWApplication;

import java.util.UUID;

/**
 * Gives this install an id, made on first use and kept in the app's preferences; it tags the
 * debug reports.
 */
public class BORAWInstanceCounter {

	private static final String LOG_TAG = "BORAWInstanceCounter";
	private static final String KEY_INSTANCE_ID = "borawInstanceId";

	public static String getUniqeId() {
		String strId = BORAWApplication.preferencesReader().getString(KEY_INSTANCE_ID, null);
		// An empty saved value counts as missing and is replaced.
		if (strId == null || strId.length() == 0) {
			strId = UUID.randomUUID().toString();
			BORAWApplication.saveStringSetting(KEY_INSTANCE_ID, strId);
		}
		return strId;
	}
}
