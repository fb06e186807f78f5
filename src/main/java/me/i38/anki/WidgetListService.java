/*
 * Supplies the widget's list with a WidgetListFactory built from the application context and the
 * binding intent.
 */
package me.i38.anki;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListFactory(this.getApplicationContext(), intent);
	}
}
