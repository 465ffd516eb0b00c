/*
 * Keeps a page's parameters as string pairs in a Bundle and converts them to and from a
 * "key:value;" text form; toString produces the text that fromString reads back.
 */
package cz.solvivel.mystay.models;

import android.os.Bundle;

public class MenuPageParams {

	private Bundle mBundle = new Bundle();
	
	public MenuPageParams() {
	}
	
	public MenuPageParams(String params) {
		fromString(params);
	}
	
	public boolean addParam(String name, String value) {
		mBundle.putString(name, value);
		return true;
	}
	
	public String getParam(String name) {
		if (mBundle.containsKey(name)) {
			return mBundle.getString(name);
		}
		return null;
	}
	
	public Bundle getBundle() {
		return mBundle;
	}
	
	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (!mBundle.isEmpty()) {
			for (String key: mBundle.keySet()) {
				String value = mBundle.getString(key);
				sb.append(key+":"+value+";");
			}
		}
		
		return sb.toString();
	}

	/**
	 * Clears all existing pairs first, then keeps only segments that split into exactly two parts
	 * on ":". E.g. "icon:a;bad;x:1:2" yields only icon=a, so keys or values containing ":" or ";"
	 * do not survive.
	 */
	public void fromString(String params) {
		String[] parms = params.split(";");
		if (mBundle == null) {
			mBundle = new Bundle();
		}
		mBundle.clear();
		for (String s : parms) {
			String[] casti = s.split(":");
			if (casti != null && casti.length == 2) {
				mBundle.putString(casti[0], casti[1]);
			}
		}
	}
}
