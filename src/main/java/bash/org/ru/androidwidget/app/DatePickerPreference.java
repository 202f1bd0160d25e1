/*
 * A dialog preference that shows a 24-hour TimePicker and keeps the picked hour and minute in a
 * Time object. On a confirmed close the change listener may accept the value, which is then saved
 * as milliseconds.
 */
package bash.org.ru.androidwidget.app;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class DatePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener
{
	Time mTime;

	public static final int DATE_LONG = 1;
	public static final int DATE_MEDIUM = 2;
	public static final int DATE_SHORT = 3;
	public static final int DATE_FULL = 0;
	public static final int DATE_DEFAULT = DATE_MEDIUM;

	@Override
	protected View onCreateDialogView()
	{
		TimePicker picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		picker.setOnTimeChangedListener(this);
		// A new Time is made each time the dialog opens, so values from an earlier opening are not
		// carried over.
		mTime = new Time();

		return picker;
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		// Arguments are second, minute, hour, day, month, year, so only hour and minute carry
		// data. Example: 14:30 calls set(0, 30, 14, 0, 0, 0).
		mTime.set(0, minute, hourOfDay, 0, 0, 0);
	}

	@Override
	public void setDefaultValue(Object defaultValue)
	{
		// The default value must be in a form Time.parse accepts; it is stored as its millisecond
		// string.
		Time time = new Time();
		time.parse(String.valueOf(defaultValue));
		super.setDefaultValue(String.valueOf( time.toMillis(true) ));
	}

	@Override
	protected void onDialogClosed( boolean positiveResult )
	{
		super.onDialogClosed(positiveResult);
		// The change listener receives the Time's string form and may reject the value.
		if( positiveResult && callChangeListener(String.valueOf(mTime)) )
		{
			if( isPersistent() )
			{
				// Saved as a long only when persistent.
				persistLong(mTime.toMillis(true));
			}
		}
	}

	public DatePickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DatePickerPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called from both constructors so the value is always persisted unless changed later.
	 */
	public void init()
	{
		setPersistent(true);
	}

}
