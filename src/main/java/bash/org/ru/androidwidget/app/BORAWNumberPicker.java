/*
 * A dialog wrapping a NumberPicker. The constructor stores the bounds, the current value and an
 * optional listener, and onCreate builds the picker from them. OK reports the picker's value to
 * the listener and then dismisses, while Cancel only dismisses. The shown value is saved under its
 * own key and read back both in onCreate and in onRestoreInstanceState.
 */
package bash.org.ru.androidwidget.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import bash.org.ru.androidwidget.R;

import net.simonvt.numberpicker.NumberPicker;

public class BORAWNumberPicker extends Dialog {
    private final static String LOG_TAG = BORAWNumberPicker.class.getSimpleName();
    public final static String EXTRA_TITLE = "BORAWNumberPicker.Title";
    public final static String EXTRA_MIN_VALUE = "BORAWNumberPicker.MinValue";
    public final static String EXTRA_MAX_VALUE = "BORAWNumberPicker.MaxValue";
    public final static String EXTRA_CURRENT_VALUE = "BORAWNumberPicker.CurrentValue";
    OnNumberPickedListener mOnNumberPickedListener = null;
    int mMin;
    int mMax;
    int mCurr;
    NumberPicker mPicker;
    public BORAWNumberPicker(Context ctx, OnNumberPickedListener onNumberPickedListener, int min, int max, int current) {
        super(ctx, R.style.NumberPickerTheme);
        setOnNumberPickedListener(onNumberPickedListener);
        mMin = min;
        mMax = max;
        mCurr = current;
    }
    /**
     * Receives the value selected when OK is pressed.
     */
    public interface OnNumberPickedListener {
        void OnNumberPicked(int iNumber); 
    }
    public void setOnNumberPickedListener(OnNumberPickedListener onNumberPickedListener) {
        // A null listener is ignored and the previous one is kept, so a listener can't be cleared
        // through this method.
        if ( onNumberPickedListener != null ) {
            mOnNumberPickedListener = onNumberPickedListener;
        }        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_picker_dlg);

        // Saved bounds override the constructor values, with those values as fallbacks. The saved
        // picker value then overrides mCurr unless it equals the -1 sentinel, so a genuine value
        // of -1 is not restored here.
        if ( savedInstanceState != null ) {
            mMin = savedInstanceState.getInt(EXTRA_MIN_VALUE, mMin);
            mMax = savedInstanceState.getInt(EXTRA_MAX_VALUE, mMax);
            mCurr = savedInstanceState.getInt(EXTRA_CURRENT_VALUE, mCurr);
        }
        if ( null != savedInstanceState ) {
            int restoredVal = savedInstanceState.getInt("BORAWNumberPicker.currentNumber", -1);
            if ( -1 != restoredVal ) {
                mCurr = restoredVal;
            }
        }
        mPicker = (NumberPicker) findViewById(R.id.numberPicker);
        // Reversed bounds are tolerated. Example: min 10 and max 1 give a range of 1 to 10. A
        // current value of 15 is clamped to 10 and -3 becomes 1.
        mPicker.setMaxValue(Math.max(mMin, mMax));
        mPicker.setMinValue(Math.min(mMin, mMax));
        mPicker.setValue(Math.max(mPicker.getMinValue(), Math.min(mPicker.getMaxValue(), mCurr)));

        mPicker.setFocusable(true);
        mPicker.setFocusableInTouchMode(true);

        final View okBtn = findViewById(R.id.numPickerOk);
        if (okBtn != null) {
            okBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if ( mOnNumberPickedListener != null ) {
                            mOnNumberPickedListener.OnNumberPicked(mPicker.getValue());
                        }
                        BORAWNumberPicker.this.dismiss();
                    }
                });
        }
        final View cancelBtn = findViewById(R.id.numPickerCancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        BORAWNumberPicker.this.dismiss();
                    }
                });
        }
    }
    @Override
    public Bundle onSaveInstanceState() {
        Bundle res = super.onSaveInstanceState();
        // The value is saved only after onCreate has built the picker, and a new bundle is created
        // if super returned null.
        if ( null != mPicker ) {
            if ( null == res ) {
                res = new Bundle();
            }
            res.putInt("BORAWNumberPicker.currentNumber", mPicker.getValue());
        }
        return res;
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if ( null != savedInstanceState ) {
            // Uses the picker's current value when the key is absent. mPicker must already be set
            // by onCreate.
            int val = savedInstanceState.getInt("BORAWNumberPicker.currentNumber", mPicker.getValue());
            mPicker.setValue(val);
        }
    }
}
