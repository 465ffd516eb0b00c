/*
 * Developer preference screen whose four entries export the database, send a test push, reload all
 * languages and update the current language. onCreate inflates the developer_settings XML and
 * attaches a click listener to each entry by key, so each key must exist in that XML. Every
 * listener returns true to mark the click handled. Data reloads go through UpdateService2 with a
 * request-type extra. The push test posts JSON to the GCM send service on a background thread.
 * onCreateView inflates a template layout for fragment_settings.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.db.ImportExport;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.GCMAux;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer settings screen
 * 
 */
public class FragmentDevSettings extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // Held as final so the anonymous listeners below can use it.
        final Context context = this.getActivity();

	    addPreferencesFromResource(R.xml.developer_settings);

    	Preference expDataSetting = findPreference("export_data");
		expDataSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ImportExport export = new ImportExport(context);

				try {
					File tmpFile = export.exportDatabase(DatabaseManager.getDatabase(), DataSource.getHotel());
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + DataSource.getProviderAuthority(context) + "/" + tmpFile.getName()));
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.setType("*/*");
					// Shown through a chooser so the user picks the target app.
					startActivity(Intent.createChooser(shareIntent, getString(R.string.dev_save_export)));
				} catch (IOException e) {
					// On IOException the message is shown as a long toast and nothing is shared.
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				return true;
			}
		});

		Preference pushSetting = findPreference("send_push");
		pushSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String regId = GCMAux.getRegistrationId(context);
				// Without a registration id nothing is sent and no toast appears.
				if(!TextUtils.isEmpty(regId)) {
					try {
						final HashMap<String, String> headers = new HashMap<String, String>();
						headers.put("Authorization", "key=" + DataSource.getGoogleApiKey());
						headers.put("Content-Type", "application/json");

						// The body holds a registration_ids array with this device's id and a data
						// object with title and message.
						final JSONObject jsonContent = new JSONObject();
						final JSONObject jsonData = new JSONObject();
						jsonData.put("title", "Test notification");
						jsonData.put("message", "This is GCM test message");
						final JSONArray regIds = new JSONArray();
						regIds.put(GCMAux.getRegistrationId(context));
						jsonContent.put("registration_ids", regIds);
						jsonContent.put("data", jsonData);
						final String jsonString = jsonContent.toString();

						// The POST runs on a new thread because Android forbids network calls on
						// the main thread; its result is only logged.
						Thread thread = new Thread() {
							@Override
							public void run() {
								OkHttpDownload web = OkHttpDownload.getInstance();
								try {
									String result = web.postJson(new URL("https://android.googleapis.com/gcm/send"), jsonString, headers);
									Log.d("FragmentDevSettings", "push request result: " + result);
								} catch(IOException e) {
									e.printStackTrace();
								}
							}
						};

						thread.start();

						// Shown as soon as the thread starts, before any reply, so it does not
						// mean the push was delivered.
						Toast.makeText(context, R.string.dev_push_request_sent, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						// A JSONException while building the body is logged and nothing is sent.
						Log.e("FragmentDevSettings", "Can't send GCM request", e);
					}
				}
				return true;
			}
		});

    	Preference downDataSetting = findPreference("download_data");
	    downDataSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	      @Override
	      public boolean onPreferenceClick(Preference preference) {
			  Toast.makeText(context, R.string.data_reloading, Toast.LENGTH_SHORT).show();

			  Intent intent = new Intent(context, UpdateService2.class);
			  // Unlike the update entry, this always requests RELOAD_ALL_LANG, whatever
			  // force_update holds.
			  intent.putExtra("cz.solvivel.mystay.request_type", UpdateService2.RequestType.RELOAD_ALL_LANG);
			  context.startService(intent);

	        return true;
	      }
	    });

	    Preference updateSetting = findPreference("update");
	    updateSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	      @Override
	      public boolean onPreferenceClick(Preference preference) {
	    	  // force_update, false by default, chooses a full reload of the current language over
	    	  // an update.
	    	  final boolean clear = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_update", false);

			  Toast.makeText(context, R.string.data_reloading, Toast.LENGTH_SHORT).show();

			  Intent intent = new Intent(context, UpdateService2.class);
			  // Example: force_update true sends RELOAD_CURRENT_LANG; unset or false sends
			  // UPDATE_CURRENT_LANG.
			  intent.putExtra("cz.solvivel.mystay.request_type", clear ? UpdateService2.RequestType.RELOAD_CURRENT_LANG : UpdateService2.RequestType.UPDATE_CURRENT_LANG);
			  context.startService(intent);

	        return true;
	      }
	    });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(this.getActivity(), "fragment_settings", R.layout.fragment_settings);
		return inflater.inflate(layoutID, container, false);
	}

}
