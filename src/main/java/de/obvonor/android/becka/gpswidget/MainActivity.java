/*
 * Shows GPSService's last satellite report as the activity's only view.
 */
package de.obvonor.android.becka.gpswidget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView report = new TextView(this);
		// The report is read once here, so the view does not refresh while the activity stays
		// open.
		report.setText(GPSService.lastSatData);
		setContentView(report);
	}
}
