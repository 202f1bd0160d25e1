/*
 * Gives the widget host a BORAWViewFactory built from the application context and the intent that
 * bound the service.
 */
package bash.org.ru.androidwidget.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class BORAWService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new BORAWViewFactory(this.getApplicationContext(), intent));
	}

}
