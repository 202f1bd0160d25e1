/*
 * Builds a grid of swatches on every onStart from a fixed palette of twelve colours. When the
 * initial colour is not in the palette, one more swatch of that colour is added. Rows of four
 * swatches go into a vertical LinearLayout made in onCreate. Each swatch's click reports its
 * colour and dismisses the dialog. setInitialColor can be called between shows, because each show
 * rebuilds the grid from mInitialColor.
 */
package bash.org.ru.androidwidget.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Offers a grid of colour swatches. The initial colour is among them and marked with a thick
 * frame; a tap reports the swatch's colour through OnColorChangedListener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	private static final String LOG_TAG = "ColorPickerDialog";

	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	private static final int[] PALETTE = {
		Color.WHITE, 0xFFC0C0C0, Color.GRAY, Color.BLACK,
		Color.RED, 0xFFFF8000, Color.YELLOW, 0xFF00C000,
		Color.CYAN, Color.BLUE, 0xFF8000FF, Color.MAGENTA
	};
	/**
	 * The twelve palette colours fill three rows; an extra initial colour starts a fourth.
	 */
	private static final int SWATCHES_IN_ROW = 4;
	private static final int SWATCH_SIZE_DP = 40;
	private static final int SWATCH_MARGIN_DP = 4;

	private final OnColorChangedListener mListener;
	private int mInitialColor;
	private LinearLayout mGrid;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor)
	{
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	public void setInitialColor(int color)
	{
		mInitialColor = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mGrid = new LinearLayout(getContext());
		mGrid.setOrientation(LinearLayout.VERTICAL);
		setContentView(mGrid);
	}

	/**
	 * The swatches are rebuilt on every show, because the initial colour may have changed since.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		mGrid.removeAllViews();

		boolean initialInPalette = false;
		for (int color : PALETTE)
			initialInPalette |= color == mInitialColor;
		// Example: an initial colour of 0xFF123456 is not in the palette, so count is 13 and
		// swatch 12 carries it.
		int count = PALETTE.length + (initialInPalette ? 0 : 1);

		float density = getContext().getResources().getDisplayMetrics().density;
		// dp are turned into pixels: at density 2.0, 40 dp is 80 px and 4 dp is 8 px. The margin
		// is also the width of the selected swatch's frame.
		int size = (int) (SWATCH_SIZE_DP * density);
		int margin = (int) (SWATCH_MARGIN_DP * density);

		LinearLayout row = null;
		for (int i = 0; i < count; i++)
		{
			// Since i starts at 0, row is always set here before its first use.
			if (i % SWATCHES_IN_ROW == 0)
			{
				row = new LinearLayout(getContext());
				mGrid.addView(row);
			}
			// Only the index past the palette uses mInitialColor.
			final int color = i < PALETTE.length ? PALETTE[i] : mInitialColor;
			// Colours are compared with their alpha, so a translucent white does not match
			// Color.WHITE.
			boolean selected = color == mInitialColor;

			// A frame that stands out against the swatch's own colour marks the initial one.
			GradientDrawable shape = new GradientDrawable();
			shape.setColor(color);
			if (selected)
				shape.setStroke(margin, isLight(color) ? Color.BLACK : Color.WHITE);
			else
				shape.setStroke(1, Color.GRAY);

			View swatch = new View(getContext());
			swatch.setBackgroundDrawable(shape);
			swatch.setTag(color);
			swatch.setSelected(selected);
			swatch.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					mListener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			row.addView(swatch, lp);
		}
	}

	private static boolean isLight(int color)
	{
		// Weighted sum of the channels against 128000, out of at most 255000. White gives 255000
		// and gets a black frame; pure blue gives 29070 and gets a white frame.
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
	}
}
