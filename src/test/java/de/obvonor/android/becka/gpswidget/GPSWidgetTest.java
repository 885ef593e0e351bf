/*
 * Robolectric tests for the widget, GPSService and MainActivity, run through shadowed system
 * services. startService creates the service and delivers one start command. satellites pushes a
 * GnssStatus through ShadowGpsReceiver to the registered GPS status listeners. Assertions read
 * notification 4711 and the widget's Sats text. Location and provider changes are delivered
 * through the main looper, so the tests idle it before asserting.
 */
package de.obvonor.android.becka.gpswidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GPSWidgetTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nman = app.getSystemService(NotificationManager.class);
	private final LocationManager lman = app.getSystemService(LocationManager.class);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private int widget;

	@Before
	public void setUp()
	{
		// is_running is static and outlives each test. Without this reset, a service started by an
		// earlier test would turn the first tap into a stop.
		GPSService.is_running = false;
		widget = widgets.createWidget(GPSWidget.class, R.layout.gpswidget);
	}

	private TextView widgetView()
	{
		return widgets.getViewFor(widget).findViewById(R.id.Sats);
	}

	private Notification notification()
	{
		// Returns null when nothing is posted under this id, which the stop test checks.
		return shadowOf(nman).getNotification(4711);
	}

	private String notificationText()
	{
		// Throws NullPointerException if no notification is posted.
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	// The first `fix` are in the fix, all have almanac, every other one ephemeris; none gives a null status.
	private void satellites(int fix, float... snr)
	{
		GnssStatus.Builder status = new GnssStatus.Builder();
		// The arguments after the SNR give the elevation, azimuth, ephemeris, almanac and in-fix
		// flags. For example, satellites(3, 30, 20, 25, 0.5f) gives four satellites: three in fix,
		// four with almanac, and two with ephemeris (at i = 0 and 2).
		for (int i = 0; i < snr.length; i++)
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, snr[i], 45, 90, i % 2 == 0, true, i < fix, false, 0, false, 0);
		((ShadowGpsReceiver)Shadow.extract(lman)).simulateGpsStatus(snr.length == 0 ? null : status.build());
	}

	private ServiceController<GPSService> startService()
	{
		// Flags 0 and start id 1. The main looper is not idled here.
		return Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
	}

	@Test
	public void widgetTapStartsAndStopsService()
	{
		// This is the layout's own text, because onUpdate only attaches the click intent.
		assertEquals(". . .", widgetView().getText().toString());
		widgetView().performClick();
		// The click's broadcast is delivered only once the looper runs.
		idleMainLooper();
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Set by hand because the recorded start does not run the service.
		GPSService.is_running = true;
		widgetView().performClick();
		idleMainLooper();
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void serviceStartShowsWaitingNotification()
	{
		startService();
		assertTrue(GPSService.is_running);
		assertEquals("GPS enabled, please wait ...", notificationText());
		assertEquals(R.drawable.gps_small_broken, notification().icon);
		assertEquals(0, notification().defaults);
		assertNotEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void satelliteStatusUpdatesNotificationAndWidget()
	{
		startService();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setAccuracy(12);
		shadowOf(lman).simulateLocation(loc);
		// The accuracy of 12 then appears in the report as Acc:12.0.
		idleMainLooper();
		satellites(3, 30, 20, 25, 0.5f);
		assertEquals("Sat: 3/4 in fix, A:4 E:2 Acc:12.0\n", notificationText());
		assertEquals(R.drawable.gps_small, notification().icon);
		// The lines are in fix/total, almanac/ephemeris, and the SNR range. The 0.5 satellite is
		// left out of the range, which is why it reads 20-30.
		assertEquals("3/4\n4/2\n20-30", widgetView().getText().toString());
		assertEquals(0xff44ff44, widgetView().getCurrentTextColor());

		satellites(2, 30, 20, 25, 0.5f);
		// With only two satellites in fix, the report shows Acc:0.0 and the broken icon, although
		// no new location was sent.
		assertEquals("Sat: 2/4 in fix, A:4 E:2 Acc:0.0\n", notificationText());
		assertEquals(R.drawable.gps_small_broken, notification().icon);
		assertEquals(0xffcccccc, widgetView().getCurrentTextColor());

		satellites(0, 0.5f, 0.2f);
		// When only weak signals are present, the range reads 0-0.
		assertEquals("0/2\n2/1\n0-0", widgetView().getText().toString());
	}

	@Test
	public void missingGpsStatusIsReported()
	{
		startService();
		// Passing no SNR values feeds a null status.
		satellites(0);
		assertEquals("Could not get GPS status.", notificationText());
	}

	@Test
	public void providerOffAndOnAreReported()
	{
		startService();
		shadowOf(lman).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idleMainLooper();
		assertEquals("GPS turned off.", notificationText());
		shadowOf(lman).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idleMainLooper();
		assertEquals("GPS turned on.", notificationText());
	}

	@Test
	public void serviceStopCancelsNotificationAndListeners()
	{
		// Destroying the service must clear the flag, the notification and the status listener.
		startService().destroy();
		assertFalse(GPSService.is_running);
		assertNull(notification());
		// A listener left behind would throw here.
		satellites(3, 31, 32, 33);
	}

	@Test
	public void notificationOpensReport()
	{
		startService();
		satellites(3, 40, 35, 33);
		Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		String report = ((TextView)shadowOf(activity).getContentView()).getText().toString();
		// Acc is matched loosely because this test sends no location. Each satellite's SNR is
		// listed by its number.
		assertTrue(report, report.matches("Sat: 3/3 in fix, A:3 E:2 Acc:.*\n1: 40.0\n2: 35.0\n3: 33.0\n"));
	}
}
