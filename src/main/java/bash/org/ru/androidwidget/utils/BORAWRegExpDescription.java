/*
 * Holds a regular-expression source, its flags, the compiled Pattern and the group indexes to
 * extract, and round-trips them through a JSONObject. Each change to the source or flags
 * recompiles at once, so mPattern stays in step with mStrPattern and mFlags. The default instance
 * captures group 0 of the whole text, case-insensitive with DOTALL, and isWholePage detects it by
 * its source string.
 */
package bash.org.ru.androidwidget.utils;

import android.util.Log;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BORAWRegExpDescription
{
	private final static String LOG_TAG = "BORAWRegExpDescription";

	public String   mStrPattern;
	public int      mFlags;
	public Pattern  mPattern;
	public int[]    mTargetGroupsIndexes;
	
	
	private final static String WHOLE_TEXT_PATTERN = "(.*)";
	private final static String TARGET_GROUP_INDEX_PREFIX = "TargetGroupNum_";
	
	public BORAWRegExpDescription()
	{
		mTargetGroupsIndexes = new int[]{0};
		this.init(WHOLE_TEXT_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL, mTargetGroupsIndexes);
	}
	
	public BORAWRegExpDescription(String strPattern, int iFlags, int[] iGroupsIndexes)
	{
		this.init(strPattern, iFlags, iGroupsIndexes);
	}
	
	private void init(String strPattern, int iFlags, int[] iGroupsIndexes)
	{
		// The first compile uses whatever mFlags holds at that moment, and setFlags then compiles
		// again with the real flags; a bad pattern throws PatternSyntaxException out of the
		// constructor.
		this.setPatternString(strPattern);
		this.setFlags(iFlags);
		// The caller's array is kept by reference, not copied.
		mTargetGroupsIndexes = iGroupsIndexes;
	}
	
	public void setPatternString(String strPattern)
	{
		mStrPattern = strPattern;
		this.updateRxPattern();
	}
	
	public void setFlags(int iFlags)
	{
		mFlags = iFlags;
		updateRxPattern();
	}
	
	private void updateRxPattern()
	{
		mPattern = Pattern.compile(mStrPattern, mFlags);
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject jObj = new JSONObject();
		try 
		{
			jObj.put("mPattern", mStrPattern);
			jObj.put("mFlags",   mFlags); 
			// The count tells fromJSONObject how many numbered keys to read; e.g. indexes {1,3}
			// give count 2, TargetGroupNum_0 = 1 and TargetGroupNum_1 = 3.
			jObj.put("mTargetGroupsCount", mTargetGroupsIndexes.length);
			final int iIndexesLength = mTargetGroupsIndexes.length;
			for(int i = 0; i < iIndexesLength; i ++)
			{
				jObj.put(TARGET_GROUP_INDEX_PREFIX + String.valueOf(i), mTargetGroupsIndexes[i]);	
			}
		} 
		catch (JSONException e) 
		{
			Log.w(LOG_TAG, "toJSONObject");
			Log.w(LOG_TAG, "JSONException: " +  e.getMessage());
			e.printStackTrace();
		}
		return jObj;
	}
	public boolean fromJSONObject(JSONObject jObj)
	{
		boolean result = false;
		try 
		{
			final String strPattern = jObj.getString("mPattern");
			final int iFlags = jObj.getInt("mFlags");
			final int iTargetGroupsCount = jObj.getInt("mTargetGroupsCount"); 
			final int[] targetGroupsIndexes = new int[iTargetGroupsCount];
			for(int i = 0; i < iTargetGroupsCount; i ++)
			{
				targetGroupsIndexes[i] = jObj.getInt(TARGET_GROUP_INDEX_PREFIX + String.valueOf(i));		
			}
			// Runs only after every key is read, so the pattern string, flags, compiled Pattern
			// and index array change only on success.
			this.init(strPattern, iFlags, targetGroupsIndexes);
			result = true;
		} 
		catch (JSONException e) 
		{
			Log.w(LOG_TAG, "fromJSONObject");
			Log.w(LOG_TAG, "JSONException: " +  e.getMessage());
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * 
	 * @return true - whole page
	 */
	public boolean isWholePage()
	{
		// Only the source text is compared, so any instance with pattern "(.*)" counts as whole
		// page whatever its flags or groups.
		return mStrPattern.equals(WHOLE_TEXT_PATTERN);
	}
}
