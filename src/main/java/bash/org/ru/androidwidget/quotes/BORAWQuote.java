/*
 * Holds one quote as four strings (ID, rate, date, body) and builds it in one of three ways. It
 * can run a source description's regular expressions over the quote's raw text, take explicit
 * values, or read a JSON object written by toJSONObject. When parsing, date, ID and body are each
 * taken from group 1 of the first match, with a dummy string when nothing is found, and the body's
 * links are then rewritten against the source URL. Equality and hashing use only the four strings.
 */
package bash.org.ru.androidwidget.quotes;

import android.util.Log;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes Bash.org.ru quote
 *
 */

public class BORAWQuote
{
	/**
	 * Supplies the patterns and base URL used during parsing; when it is null, the parse methods
	 * leave the fields as they are.
	 */
	public BORAWSourceDescription mSrcDescription;
	
	private final static String LOG_TAG = "BORAWQuote";
	
	@Override
	public boolean equals(Object other)
	{
		boolean result = true;
		if (this == other)
		    return true;
		if (!(other instanceof BORAWQuote))
			result = false;
		else
		{
			BORAWQuote castedOther = (BORAWQuote)other;
			// Compares the same four fields that hashCode mixes, so equal quotes hash equally; the
			// source description plays no part.
			if (!castedOther.mID.equals(this.mID) || 
					!castedOther.mRate.equals(this.mRate) || 
					!castedOther.mDate.equals(this.mDate) ||
					!castedOther.mBody.equals(this.mBody))
			{
				result = false;
			}
		}

		return result;
	}

	private final static int HASH_MAGIC_1 = 17;
	private final static int HASH_MAGIC_2 = 31;
	
    @Override public int hashCode() 
    {
        int result = HASH_MAGIC_1;
        // Each step multiplies by 31 and adds one field's hash, giving
        // ((17·31+id)·31+rate)·31+date, then ·31+body, with int overflow wrapping around.
        result = HASH_MAGIC_2 * result + mID.hashCode();
        result = HASH_MAGIC_2 * result + mRate.hashCode();
        result = HASH_MAGIC_2 * result + mDate.hashCode();
        result = HASH_MAGIC_2 * result + mBody.hashCode();
        return result;
    }    
	
    @Override public String toString()
    {
    	return this.getClass().getName() + "[mID=" + mID + ", mRate=" + mRate + ", mDate=" + mDate + ", mBody=" + mBody + "]";
    }
	
	public JSONObject toJSONObject()
	{
		JSONObject jObj = new JSONObject();
		try
		{
			// The keys are the field names fromJSONObject reads back; the source description is
			// not stored, so a restored quote has none.
			jObj.put("mID", mID);
			jObj.put("mRate", mRate);
			jObj.put("mDate", mDate);
			jObj.put("mBody", mBody);
		}
		catch(JSONException e)
		{
            Log.w(LOG_TAG, "toJSONObject");
            Log.w(LOG_TAG, "JSONException: " + e.getMessage());
        	e.printStackTrace();
		}
		return jObj;	
	}

	public static BORAWQuote fromJSONObject(JSONObject jObj)
	{
		// A missing key makes getString throw, so that field and all later ones stay empty strings
		// from this constructor while earlier fields keep what was read.
		BORAWQuote quote = new BORAWQuote(null);
		try
		{
			quote.mID = jObj.getString("mID");
			quote.mRate = jObj.getString("mRate");
			quote.mDate = jObj.getString("mDate");
			quote.mBody = jObj.getString("mBody");
		}
		catch(JSONException e)
		{
            Log.w(LOG_TAG, "toJSONObject");
            Log.w(LOG_TAG, "JSONException: " + e.getMessage());
        	e.printStackTrace();
		}
		return quote;
	}
	    
	/**
	 * Sequentially applies the source description's regular expressions
	 * to extract Date, ID and the Body of the quote from quote source.
	 * 
	 */
	protected void initFromSrc(String srcTxt)
	{
		parseQuoteDate(srcTxt);
		parseQuoteId(srcTxt);
		parseQuoteBody(srcTxt);
	}
	
	/**
	 * Extracts quote ID, falls back to dummy ID if nothing found
	 */
	private void parseQuoteId(String quote)
	{
    	if (mSrcDescription != null)
    	{
    		mID = runRX(mSrcDescription.mRXQuoteId.mPattern, quote);
    		if (mID.length() == 0)
    			mID = BORAWApplication.getContext().getString(R.string.DummyQuoteId); 
    	}

	}
	
	/**
	 * Extracts quote date, falls back to dummy date if nothing found
	 */
	private void parseQuoteDate(String quote)
	{
    	if (mSrcDescription != null)
    	{
    		mDate = runRX(mSrcDescription.mRXQuoteDate.mPattern, quote);
    		if (mDate.length() == 0)
    		{
    			mDate = BORAWApplication.getContext().getString(R.string.DummyQuoteDate); 
    		}
    	}
	}
	
	
    /*
     * Parses quote body, replaces parsing result
     * with dummy quote body if it is empty
     */
	private void parseQuoteBody(String quote)
	{
    	if (mSrcDescription != null)
    	{
    		mBody = runRX(mSrcDescription.mRXQuoteBody.mPattern, quote);
    		if (mBody.length() == 0)
    		{
    			mBody = BORAWUtils.getDummyQuoteBody(); 
    		}
    	}
	}
	
	/**
	 * Returns group 1 of the first match, or an empty string when nothing matches or the pattern
	 * has no capturing group; for example, id=(\d+) on "id=7" yields "7".
	 */
	private static String runRX(Pattern pattern, String target)
	{
		String strRes = "";
    	Matcher matcher = pattern.matcher(target);
    	if (matcher.find()) 
    	{
    		if (matcher.groupCount() >= 1)
    			strRes = matcher.group(1);
    	}
		return strRes;
		
	}
	
	
	public String mBody;
	public String mDate;
	public String mID;
	public String mRate;
	
	/**
	 * Creates quote with empty fields
	 */
	public BORAWQuote(BORAWSourceDescription sourceDescription)
	{
		mSrcDescription = sourceDescription;
		mBody = "";
		mDate = "";
		mRate = "";
		mID = "";
	}
	
    
    /** Constructor. 
     * 
     */
    public BORAWQuote(String strSrc,BORAWSourceDescription sourceDescription)
    {
    	// A non-null source description is required here, because correctRelativeUrls reads its
    	// mStrUrl.
    	mSrcDescription = sourceDescription;
    	// The sources have no rate pattern, so the rate starts empty as in the empty quote.
    	mRate = "";

    	initFromSrc(strSrc);

    	// Runs after parsing so the rewrite sees the final body, including a dummy body when
    	// nothing was extracted.
    	correctRelativeUrls();
    }
	/**
	 * This method can be used when we need to set all inner storage fields and dont want to parse source
	 * 
	 * @param id
	 * @param rate
	 * @param date
	 * @param body
	 */
	public BORAWQuote(String id, String rate, String date, String body, BORAWSourceDescription sourceDescription)
	{
		mSrcDescription = sourceDescription;
		// Each empty argument is replaced by its dummy value; a null argument throws on length(),
		// unlike the rate in the four-argument constructor.
		mID = id.length() == 0 ? BORAWApplication.getContext().getString(R.string.DummyQuoteId) : id;
		mRate = rate.length() == 0 ? BORAWApplication.getContext().getString(R.string.DummyQuoteRate) : rate;
		mDate = date.length() == 0 ? BORAWApplication.getContext().getString(R.string.DummyQuoteDate) : date;
		mBody = body.length() == 0 ? BORAWUtils.getDummyQuoteBody() : body;
	}
	public BORAWQuote(String id, String rate, String date, String body)
	{
		mSrcDescription = null;
		mID = id.length() == 0 ? BORAWApplication.getContext().getString(R.string.DummyQuoteId) : id;
		mRate = rate == null || rate.length() == 0 ? BORAWApplication.getContext().getString(R.string.DummyQuoteRate) : rate;
		mDate = date.length() == 0 ? BORAWApplication.getContext().getString(R.string.DummyQuoteDate) : date;
		mBody = body.length() == 0 ? BORAWUtils.getDummyQuoteBody() : body;
	}

	
    public int getRateInt()
    {    
        int iRes = 42;
    	try
    	{
    		// Yields 42 when the rate is empty or the conversion throws; 42 is also passed to
    		// str2i as its default.
    		if (mRate.length() != 0)
    			iRes = BORAWUtils.str2i(mRate, 42, "BORAWQuote.getRateInt");
    	}
    	catch(Exception e)
    	{
    	}
    	
        return iRes;
    }

    
    private void correctRelativeUrls()
    {
    	
    	mBody = BORAWQuotesLinkHelper.makeLinksAbsolute(mBody, mSrcDescription.mStrUrl);
    }
    
}
