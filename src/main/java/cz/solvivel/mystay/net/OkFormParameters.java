/*
 * Collects form parameters into a map, dropping null or empty strings and the int value -1, so
 * callers can pass unset fields without checking them first.
 */
package cz.solvivel.mystay.net;

import android.text.TextUtils;

import java.util.HashMap;

public class OkFormParameters {
	
	private HashMap<String, String> parameters = new HashMap<String, String>();
	
	public void clear() {
		parameters.clear();
	}
	
	public void add(String name, String value) {
		
		if(!TextUtils.isEmpty(value)) {
			parameters.put(name, value);
		}
		
	}
	
	public void add(String name, int value) {
		
		if(value != -1) {
			add(name, String.valueOf(value));
		}
		
	}
	
	public HashMap<String, String> getParameters() {
		return parameters;
	}

}
