/*
 * Runs as an Android service that follows the GPS and shows a summary of the satellites in an
 * ongoing notification and on each placed GPSWidget home-screen widget. onCreate registers for
 * location updates and GPS status callbacks. Location callbacks only record the accuracy. Status
 * callbacks rebuild the summary and push it out only when its text changes. The static fields keep
 * the last texts across callbacks, and is_running tells other code whether the service is alive.
 */
package de.obvonor.android.becka.gpswidget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Iterator;

public class GPSService extends Service implements LocationListener, GpsStatus.Listener
{
    private static LocationManager lman;
    private NotificationManager nman; 
    /**
     * One fixed id, so each SetNotifier call replaces the same notification and cancel removes it.
     */
    private static final int notifyID = 4711;
    private static String WidgetText = ". . .";
    public static boolean is_running = false;
    static String lastSatData = "";
    private static String lastSatDataShort = "";
    private static double locAcc = 0;
    public static String getObvonorIntentName(String sub)
    {
        // For example, "TOGGLE" becomes "de.obvonor.android.becka.gpswidget.TOGGLE".
        return "de.obvonor.android.becka.gpswidget."+sub;
    }
    /**
     * Carries only an action, so it can be sent as a broadcast when the widget is tapped.
     */
    public static Intent getObvonorIntent(String sub)
    {
    	Intent intent = new Intent();
		intent.setAction(getObvonorIntentName(sub));
		return intent;
    }
    
	@Override
	public void onCreate()
	{
        lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        nman = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        try
        {
        	// Updates come at most every 10000 ms and only after moving at least 10 metres.
        	lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        	lman.addGpsStatusListener(this);
        }
        catch (SecurityException se)
        {
        	// is_running is still set below even when registration failed.
        	SetNotifier("Permission to GPS denied?!", false);
        }
		is_running = true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			lman.removeGpsStatusListener(this);
			lman.removeUpdates(this);
		}
		catch (SecurityException se)
		{}
		// A null text cancels the notification.
		SetNotifier(null, false);
		lman = null;
		nman = null;
		is_running = false;
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// Accuracy in metres, read by onGpsStatusChanged, which resets it to 0 when fewer than
		// three satellites are used in the fix.
		locAcc = loc.getAccuracy();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		SetNotifier("GPS turned off.", false);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		SetNotifier("GPS turned on.", false);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onGpsStatusChanged(int event)
	{
		GpsStatus gpsStatus;
		try
		{
			gpsStatus = lman.getGpsStatus(null);
		}
		catch (SecurityException se)
		{
			SetNotifier("No GPS permissions.", false);
			return;
		}
		if (gpsStatus==null)
		{
			SetNotifier("Could not get GPS status.", false);
			return;
		}
		Iterator<GpsSatellite> sats = gpsStatus.getSatellites().iterator();
		String SatData = "";
		int cnt, fix, alma, ephe, worst, best;
		cnt = fix = ephe = alma = 0;
		best = 0;
		worst = 999;
		while (sats.hasNext())
		{
			GpsSatellite sat = sats.next();
			// Satellites with an SNR below 1 are still counted but are left out of the
			// per-satellite list and the SNR range.
			if (sat.getSnr()>=1)
			{
				SatData += sat.getPrn();
				SatData += ": ";
				SatData += sat.getSnr();
				SatData += "\n";
				if (best<sat.getSnr())
					best = (int)sat.getSnr();
				if (worst>sat.getSnr())
					worst = (int)sat.getSnr();
			}
			++cnt;
			if (sat.hasAlmanac())   ++alma;
			if (sat.hasEphemeris()) ++ephe;
			if (sat.usedInFix())    ++fix;
		}
		// If no satellite reached SNR 1, worst is still 999 and best is 0, so this makes the range
		// show as "0-0".
		if (worst>best)
			worst = best;
		// An accuracy of 0 also picks the broken icon and grey widget text.
		if (fix<3)
			locAcc = 0;
		String SatDataShort = "Sat: "+fix+"/"+cnt+" in fix, A:"+alma+" E:"+ephe+" Acc:"+locAcc+"\n";
		SatData = SatDataShort+SatData;
		// Notifies only on a changed summary, such as "Sat: 4/9 in fix, A:9 E:6 Acc:12.0".
		if (SatDataShort.compareTo(lastSatDataShort)!=0)
		{
			SetNotifier(SatDataShort, locAcc>0);
			lastSatDataShort = SatDataShort;
		}
		if (SatData.compareTo(lastSatData)!=0)
		{
			lastSatData = SatData;
		}
		// For example, 4 of 9 satellites in fix, 9 with almanac, 6 with ephemeris and SNRs from 18
		// to 35 give the three lines "4/9", "9/6" and "18-35".
		String SDWidget = ""+fix+"/"+cnt+"\n"+alma+"/"+ephe+"\n"+worst+"-"+best;
		Log.d("", SDWidget);
		if (SDWidget.compareTo(WidgetText)!=0)
		{
			WidgetText = SDWidget;
	        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
	        ComponentName cname = new ComponentName(this, GPSWidget.class);
	        int[] ids = mgr.getAppWidgetIds(cname);
	        for (int i : ids)
	        {
	            RemoteViews views = new RemoteViews(getPackageName(), R.layout.gpswidget);
	            // Tapping the widget broadcasts the TOGGLE action.
	            views.setOnClickPendingIntent(R.id.Sats, PendingIntent.getBroadcast(this, 0, getObvonorIntent("TOGGLE"), 0));
	            views.setTextViewText(R.id.Sats, WidgetText);
	            // Green only when the accuracy is above 0 and below 100 metres, otherwise grey.
	            views.setTextColor(R.id.Sats, locAcc > 0 && locAcc < 100 ? 0xff44ff44 : 0xffcccccc);
	            mgr.updateAppWidget(i, views);
	        }
		}
	}
	private void SetNotifier(String Text, Boolean haveFix)
	{
		// Any message shown here replaces the satellite summary, so clearing this makes the next
		// status callback post the summary again even if it is unchanged.
		lastSatDataShort = "";
		if (Text==null)
		{
			nman.cancel(notifyID);
		}
		else
		{
			NotificationCompat.Builder nB = new NotificationCompat.Builder(this);
			nB.setContentTitle("GPS Widget");
			nB.setContentText(Text);
			nB.setTicker(Text);
			nB.setWhen(System.currentTimeMillis());
			nB.setSmallIcon(haveFix ? R.drawable.gps_small : R.drawable.gps_small_broken);
			nB.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.gps_preview));
			nB.setOngoing(true);
			nB.setSound(null);
			nB.setVibrate(null);
			nB.setDefaults(0);
			nB.setOnlyAlertOnce(true);
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			nB.setContentIntent(contentIntent);
			nman.notify(notifyID, nB.build());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SetNotifier("GPS enabled, please wait ...", false);
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
}
