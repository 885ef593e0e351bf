// Stand-in for the device's GPS receiver, for the tests only: Robolectric refuses GpsStatus above
// Android 11 and cannot feed one. Locations and provider on/off stay Robolectric's.
package de.obvonor.android.becka.gpswidget;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsReceiver extends ShadowLocationManager
{
	private final Set<GpsStatus.Listener> listeners = new HashSet<>();
	private GnssStatus status;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus unused)
	{
		return status == null ? null : GpsStatus.create(status, 0);
	}

	public void simulateGpsStatus(GnssStatus status)
	{
		this.status = status;
		for (GpsStatus.Listener listener : listeners)
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
