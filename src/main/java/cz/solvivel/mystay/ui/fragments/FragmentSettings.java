/*
 * Sets up the settings screen from R.xml.settings. onCreate fills the "app_language" list with the
 * codes DataSource allows that also have a "lang_<code>" string resource, selects the current
 * language, and disables the list when one language or none is available. It also wires "reload"
 * to start UpdateService2. A language change goes through onPreferenceChange, which stores MS_LANG
 * in the database, switches the locale, schedules an update and restarts the main activity;
 * updateSummary then shows the chosen language's name.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cz.solvivel.mystay.MyStayApplication;
import cz.solvivel.mystay.MyStayMainOldActivity;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getActivity();

        addPreferencesFromResource(R.xml.settings);

        // priprav pole jazyku, ktere aplikace podporuje a ktery jsou dostupne ve vybranem datovem zdroji
        ListPreference langPreference = (ListPreference) findPreference("app_language");
        String[] allowed = DataSource.getAllowedLanguages();
        if(allowed != null) {
            List<String> langNames = new ArrayList<>();
            List<String> langCodes = new ArrayList<>();
            for(String lngCode : allowed) {
                // getIdentifier returns 0 when no such resource exists, so codes without a
                // translated name are skipped. The names and codes lists grow together, keeping
                // the entries and entry values index-aligned as ListPreference needs.
                int resourceId = getResources().getIdentifier("lang_" + lngCode, "string", MyStayApplication.PACKAGE_NAME);
                if(resourceId > 0) {
                    // prelozene jmeno jazyka
                    String lngName = getResources().getString(resourceId);
                    langNames.add(lngName);
                    langCodes.add(lngCode);
                }
            }
            // zobrazovana jmena jazyku
            langPreference.setEntries(langNames.toArray(new String[1]));
            // kody jazyku
            if(langNames.size() > 0) {
                // Entry values are set only when at least one language resolved; updateSummary
                // checks that entry values exist before it looks up a name.
                langPreference.setEntryValues(langCodes.toArray(new String[1]));
            }
            // vychozi jazyk datoveho zdroje
            langPreference.setDefaultValue(DataSource.getDefaultLang());
            // ziskat vybrany jazyk
            int prefIndex = langPreference.findIndexOfValue(DataSource.getLng());
            // nastavit summary
            if(prefIndex >= 0) {
                // Reached only when the current DataSource language is among the resolved codes;
                // otherwise findIndexOfValue gives -1 and the summary is left unchanged.
                langPreference.setSummary(langPreference.getEntries()[prefIndex]);
            }
            // hodnota, ktera je prave vybrana
            langPreference.setValue(DataSource.getLng());

            // For example, if "cs" and "en" are allowed but only lang_cs exists, one name remains
            // and the list is disabled.
            if(langNames.size() <= 1) {
                // zakazat tlacitko, kdyz je dostupny jen jeden jazyk
                langPreference.setEnabled(false);
                langPreference.setShouldDisableView(true);
            }
        } else {
            // zakazat tlacitko, kdyz nejsou vubec dostupne jazyky v aktualnim datovem zdroji
            langPreference.setEnabled(false);
            langPreference.setShouldDisableView(true);
        }

        // Only the language preference gets the change listener; "reload" uses a click listener
        // instead.
        bindPreferenceSummaryToValue(findPreference("app_language"));

        final Preference update = findPreference("reload");
        update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The toast is shown before the service starts; returning true marks the click as
                // handled.
                Toast.makeText(context, R.string.data_reloading, Toast.LENGTH_SHORT).show();

                Intent serviceIntent = new Intent(context, UpdateService2.class);
                serviceIntent.putExtra("cz.solvivel.mystay.request_type", UpdateService2.RequestType.RELOAD_CURRENT_LANG);
                context.startService(serviceIntent);
                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the same template lookup as the other fragments, with fallback_settings as the
        // default layout.
        int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_settings", R.layout.fragment_settings);
        return inflater.inflate(layoutID, container, false);
    }

    /**
     * Registers this fragment as the change listener of the preference, so
     * that its summary is updated when its value changes.
     *
     * @see #onPreferenceChange
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {


        // Android calls this before it saves the new value; the returned boolean decides whether
        // the value is kept. The locale work below runs before that decision.
        String key = preference.getKey();
        final String stringValue = newValue.toString();
        DatabaseHelper dbCtx = DatabaseManager.getHelper();

        switch(key) {
            case "app_language":
                // The chosen code is written to the database before the locale changes and the
                // activity restarts.
                dbCtx.setConfigValueS("MS_LANG", stringValue, null);
                // nastavit jazyk
                Locale locale = new Locale(stringValue);
                Resources resources = getActivity().getBaseContext().getResources();
                Configuration config = resources.getConfiguration();
                // Both the JVM default locale and the base context's resource configuration are
                // set, so later string lookups use the new language.
                Locale.setDefault(locale);
                config.locale = locale;
                resources.updateConfiguration(config, resources.getDisplayMetrics());
                // update aplikace
                ((MyStayFragmentActivity) getActivity()).scheduleUpdate(UpdateService2.RequestType.UPDATE_CURRENT_LANG);
                Log.i("FragmentSettings", "Language changed to " + stringValue);
                // The restart target is the class of the instance that
                // MyStayMainOldActivity.getInstance() returns; NEW_TASK together with CLEAR_TOP
                // brings it to the front with a fresh start.
                Intent intent = new Intent(getActivity(), MyStayMainOldActivity.getInstance().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }

        // Keys other than "app_language" skip the switch and only get their summary updated.
        Log.i("FragmentSettings", "Preference " + key + " changed");
        return updateSummary(preference, stringValue);
    }

    /**
     * For a ListPreference, the summary becomes the entry name at the index of the value, and true
     * is returned only if the value is found. For example, "en" at index 1 of the entry values
     * shows entries[1]. Any other preference type shows the raw string and always returns true.
     */
    private boolean updateSummary(Preference preference, String stringValue) {
        boolean result = false;
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            if(listPreference.getEntryValues() != null && listPreference.getEntryValues().length > 0) {
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                    result = true;
                }
            }
        } else {
            preference.setSummary(stringValue);
            result = true;
        }
        return result;
    }
}
