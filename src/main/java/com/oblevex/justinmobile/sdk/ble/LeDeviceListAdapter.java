/*
 * Keeps the list of scanned locks that a list view shows, one entry per device address with its
 * latest path loss. The scan adds or updates entries and may sort them, and the list view reads
 * them by position through getCount, getItem and getView.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblevex.commons.model.tuple.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Locks found by the scan, each with its path loss (x) and device (y).
 */
class LeDeviceListAdapter extends BaseAdapter {

	/**
	 * x is the path loss and y the device, in the order the last sort or the inserts left them.
	 */
	private final List<Tuple<Integer, BluetoothDevice>> mLeDevices = new ArrayList<Tuple<Integer, BluetoothDevice>>();

	/**
	 * A device already listed keeps one entry, with the newest path loss.
	 */
	public void addDevice(int pathLoss, BluetoothDevice device) {
		// Devices are matched by their address, because a new scan result may bring a different
		// BluetoothDevice object for the same lock.
		for (int i = 0; i < mLeDevices.size(); i++) {
			if (mLeDevices.get(i).y.getAddress().equals(device.getAddress())) {
				// The entry keeps its position, so the list is out of order until sort runs again.
				mLeDevices.set(i, new Tuple<Integer, BluetoothDevice>(pathLoss, device));
				return;
			}
		}
		mLeDevices.add(new Tuple<Integer, BluetoothDevice>(pathLoss, device));
	}

	public void sort(Comparator<Tuple<Integer, BluetoothDevice>> comparator) {
		Collections.sort(mLeDevices, comparator);
	}

	public BluetoothDevice getDevice(int position) {
		return mLeDevices.get(position).y;
	}

	public int getDevicePathLoss(int position) {
		return mLeDevices.get(position).x;
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is sorted or cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; otherwise a new one is made.
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: new TextView(parent.getContext());
		// Shows the address, a space and the path loss.
		view.setText(getDevice(position).getAddress() + " " + getDevicePathLoss(position));
		return view;
	}
}
