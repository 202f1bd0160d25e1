/*
 * A CheckedTextView used for navigation list items. On each window visibility change it sets
 * BORAWMainWndActivity.sCanGoFullscreen to true only while its window is not visible.
 */
package bash.org.ru.androidwidget.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

public class BORAWNavListItemView extends CheckedTextView {
    private static String LOG_TAG = BORAWNavListItemView.class.getSimpleName();

    public BORAWNavListItemView(Context context) {
        super(context);
    }

    public BORAWNavListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BORAWNavListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onWindowVisibilityChanged(int vis) {
        // This writes a shared static flag, so whichever item's window changes visibility last
        // decides its value.
        BORAWMainWndActivity.sCanGoFullscreen = vis != View.VISIBLE;
        super.onWindowVisibilityChanged(vis);
    }
}
