/*
 * Receives ACTION_SEND broadcasts, copies non-empty EXTRA_TEXT to the clipboard through the text
 * ClipboardManager, and confirms with a long toast.
 */
package bash.org.ru.androidwidget.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Toast;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWQuoteToClipboardReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
        // getAction() is dereferenced directly, so the intent must carry an action; any other
        // action is ignored.
        if ( intent.getAction().equals(Intent.ACTION_SEND) ) {
            final String strMsg = intent.getStringExtra(Intent.EXTRA_TEXT);
            if ( strMsg != null && strMsg.length() != 0 )
            {
                final ClipboardManager clipBoardMgr = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, nothing is copied and no toast is
                // shown.
                if ( clipBoardMgr != null )
                {
                    clipBoardMgr.setText(strMsg);
                    BORAWUtils.showMessage(Toast.LENGTH_LONG, context.getString(R.string.TextIsCopiedMsg));
                }
            }
        }
	}
}
