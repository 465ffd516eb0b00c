/*
 * Reads the travel mode from the default shared preferences, where it is stored as a string under
 * "travel_mode", and falls back to the DataSource default.
 */
package cz.solvivel.mystay.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.solvivel.mystay.models.DataSource;

public class MapUtils {
    public static int getTravelMode(Context context){
        int travelMode = DataSource.getDefaultTravelMode();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null){
            String strTravelMode = sharedPref.getString("travel_mode", String.valueOf(travelMode));
            // Integer.valueOf throws NumberFormatException if the stored string is not a number.
            travelMode = Integer.valueOf(strTravelMode);
        }
        return travelMode;
    }
}
