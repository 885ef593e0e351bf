/*
 * Lets a home-screen widget start and stop GPSService. Each widget's Sats view broadcasts a TOGGLE
 * intent when tapped. The provider catches that broadcast and starts or stops the service,
 * depending on the service's static is_running flag.
 */
package de.obvonor.android.becka.gpswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class GPSWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int[] ids)
	{
		for (int i : ids)
		{
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gpswidget);
			// Request code 0 and flags 0 give every widget instance the same broadcast, so any tap
			// does the same toggle.
			views.setOnClickPendingIntent(R.id.Sats, PendingIntent.getBroadcast(context, 0, GPSService.getObvonorIntent("TOGGLE"), 0));
			mgr.updateAppWidget(i, views);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (GPSService.getObvonorIntentName("TOGGLE").equals(intent.getAction()))
		{
			Intent service = new Intent(context, GPSService.class);
			// The toggle depends only on this static flag. If the flag is stale, a tap repeats the
			// start or the stop instead of switching.
			if (GPSService.is_running)
				context.stopService(service);
			else
				context.startService(service);
		}
		else
		{
			// Every other broadcast goes to AppWidgetProvider, which dispatches widget updates to
			// onUpdate.
			super.onReceive(context, intent);
		}
	}
}
