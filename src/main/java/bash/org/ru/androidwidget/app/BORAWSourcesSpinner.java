/*
 * A Spinner for choosing sources that ignores focus changes and otherwise behaves as a plain
 * Spinner.
 */
package bash.org.ru.androidwidget.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Spinner;

public class BORAWSourcesSpinner extends Spinner {

	static final String LOG_TAG = "BORAWSourcesSpinner";
	
	public BORAWSourcesSpinner(Context context) {
		super(context);
	}
	
	public BORAWSourcesSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BORAWSourcesSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * super is not called, so the base view's own response to focus changes never runs.
	 */
	@Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
		// focus changes are deliberately ignored
	}

	/**
	 * Forwards to Spinner's own dialog click handling unchanged.
	 */
	@Override /*from dialogInterface*/
	public void onClick(DialogInterface dlg, int btn)
	{
		super.onClick(dlg, btn);
	}
}
