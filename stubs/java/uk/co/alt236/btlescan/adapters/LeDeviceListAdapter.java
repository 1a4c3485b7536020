// Plain stand-in for the LeDeviceListAdapter class of the outside "btlescan" library, which cannot
// be had. Written from the app's callers: lists the scanned devices, and on each swapCursor fills
// minorperson with the minors of the iBeacons in the cursor, nearest last (the callers take the
// last entry as the beacon the visitor stands at).
package uk.co.alt236.btlescan.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

public class LeDeviceListAdapter extends CursorAdapter {
	/** Null until the first swapCursor; then the iBeacon minors, farthest first, nearest last. */
	public List<String> minorperson;

	public LeDeviceListAdapter(Activity activity, EasyObjectCursor<BluetoothLeDevice> cursor) {
		super(activity, cursor, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		List<BluetoothLeDevice> beacons = new ArrayList<BluetoothLeDevice>();
		if (newCursor != null) {
			EasyObjectCursor<BluetoothLeDevice> c = (EasyObjectCursor<BluetoothLeDevice>) newCursor;
			for (int i = 0; i < c.getCount(); i++) {
				if (c.getItem(i).isIBeacon())
					beacons.add(c.getItem(i));
			}
		}
		// Farthest first: a larger distance, or with equal distances a weaker rssi, sorts earlier.
		// An unknown distance (-1) counts as the farthest.
		Collections.sort(beacons, new Comparator<BluetoothLeDevice>() {
			@Override
			public int compare(BluetoothLeDevice a, BluetoothLeDevice b) {
				int d = Double.compare(distance(b), distance(a));
				return d != 0 ? d : a.getRssi() - b.getRssi();
			}
		});
		List<String> minors = new ArrayList<String>();
		for (BluetoothLeDevice d : beacons)
			minors.add(String.valueOf(d.getMinor()));
		minorperson = minors;
		// The adapter owns its cursors (snapshots in memory), so the one replaced is closed.
		Cursor old = super.swapCursor(newCursor);
		if (old != null && old != newCursor)
			old.close();
		return old;
	}

	private static double distance(BluetoothLeDevice d) {
		double a = d.getAccuracy();
		return a < 0 ? Double.MAX_VALUE : a;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		BluetoothLeDevice d = ((EasyObjectCursor<BluetoothLeDevice>) cursor).getItem(cursor.getPosition());
		String text = d.getAddress() + "  rssi " + d.getRssi();
		if (d.isIBeacon())
			text += "  minor " + d.getMinor();
		((TextView) view).setText(text);
	}
}
