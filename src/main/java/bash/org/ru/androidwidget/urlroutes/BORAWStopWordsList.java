/*
 * Holds a list of stop words and the compiled patterns used to test text against them. Words come
 * either from an array or from a string of brace-wrapped entries, and both paths recompile the
 * patterns. needStop then reports whether any word occurs in a given text.
 */
package bash.org.ru.androidwidget.urlroutes;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BORAWStopWordsList {

	private static final String LOG_TAG = "BORAWStopWordsList";

	public static final String[] sDefaultStopWords = new String[]{"путин","медведев","единая россия","единой россии","единоросы","едро","выборы","сори за уг","доведите","пропустите",
		"плюсаните","всем плюсанувшим","УГ","ыыыы","занавес","амбула"};
	
	public String[] mStopWordsArray = new String[]{};;
	
	private Pattern[] mStopWordsPatterns = new Pattern[]{};

	public void initDefault () {
		initStopWordsFromArray(sDefaultStopWords);
	}


	/**
	 * Takes the text inside each {...} pair, using the shortest match and crossing line breaks;
	 * text outside braces is dropped. E.g. "{a}\n{b c}" gives ["a", "b c"].
	 */
	public static String[] parseStopWordsArrayFromString(String str) {
		Pattern pattern = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL);
		Matcher m = pattern.matcher(str);

		ArrayList<String> words = new ArrayList<String>();

		while (m.find()) {
			if (m.groupCount() >= 1) {
				words.add(m.group(1));
			}
		}

		String[] res = new String[words.size()];
		res=  words.toArray(res);
		return res;
	}

	/**
	 * Produces the format the parser reads back: each word becomes "{word}" followed by a newline.
	 */
	public static String parseStopWordsArrayToString(String[] fromArray) {
		String strRes="";
		for(String stopWord: fromArray) {
			strRes += String.format("{%s}\n",stopWord);
		}

		return strRes;
	}

	public boolean isEmpty() {
		return mStopWordsArray.length==0;
	}

	public String getAsString() {
		return parseStopWordsArrayToString(mStopWordsArray);
	}



	
	public void initStopWordsFromString(String str) {
		mStopWordsArray = parseStopWordsArrayFromString(str);
		updateStopWordsPatterns();
	}

	public void initStopWordsFromArray(String[] list) {
		// Keeps the given array reference itself, not a copy.
		mStopWordsArray = list;
		updateStopWordsPatterns();
	}

	/**
	 * A null array is replaced by the defaults. Null and empty entries get no pattern but stay in
	 * mStopWordsArray, so isEmpty still counts them. Each word is matched literally between word
	 * boundaries, ignoring case.
	 */
	private void updateStopWordsPatterns() {
		
		if (mStopWordsArray == null)
		{
			mStopWordsArray = sDefaultStopWords;
			Log.w(LOG_TAG, "updateStopWordsPatterns - used default stop words set");
		}
		
		
		ArrayList<Pattern> patterns = new ArrayList<Pattern>();
		
		for (String stopWord : mStopWordsArray) {
			if (stopWord!= null) {
				if (stopWord.length()==0)
					Log.w(LOG_TAG, "Attempt to add empty stop word, ignored!");
				else {			
					Pattern pattern =  Pattern.compile(String.format("(\\b%s\\b)", Pattern.quote(stopWord)),Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
					
					if (pattern != null)
						patterns.add(pattern);
				}
			}
		}
		
		mStopWordsPatterns = new Pattern[patterns.size()];
		mStopWordsPatterns = patterns.toArray(mStopWordsPatterns);
		
	}

	/**
	 * Returns true at the first pattern found anywhere in the text. Null or empty text, or an
	 * empty pattern list, gives false.
	 */
	public boolean needStop(String str) {
		boolean bRes=false;
		
		if (str == null || str.length()==0 || mStopWordsPatterns.length==0)
			return bRes;
		
		for (Pattern stopWordPattern : mStopWordsPatterns) {
			if (stopWordPattern != null && stopWordPattern.matcher(str).find())
				return true;
			
		}
		

		return bRes;

	}
	
}
