/*
 * Shows the connection URI and user from the "st" preferences file and keeps the service in step
 * with them. While resumed it listens for preference changes; each change refreshes the matching
 * field and calls the activity's sendConfig. Resuming replays both keys once, so the fields and
 * the service start out current. When the activity reports the config as disabled, both fields are
 * greyed out and nothing is sent.
 */
package com.zenbenor.receiver.settings_fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenbenor.receiver.R;
import com.zenbenor.receiver.SettingsActivity;

public class ConfigPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  public EditTextPreference uriPref;
  public EditTextPreference userPref;
  
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before addPreferencesFromResource so the inflated preferences read and write the
    // same file as SettingsActivity.
    getPreferenceManager().setSharedPreferencesName("st");
    addPreferencesFromResource(R.xml.pref_config);
    setHasOptionsMenu(true);
    uriPref = (EditTextPreference) findPreference("config_uri");
    userPref = (EditTextPreference) findPreference("config_user");
  }
  
  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      startActivity(new Intent(getActivity(), SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override public final void onPause() {
    super.onPause();
    SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
    sharedPref.unregisterOnSharedPreferenceChangeListener(this);
  }
  
  @Override public final void onResume() {
    super.onResume();
    SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
    // Each replay ends in sendConfig, so resuming sends the config twice.
    onSharedPreferenceChanged(sharedPref, "config_uri");
    onSharedPreferenceChanged(sharedPref, "config_user");
    sharedPref.registerOnSharedPreferenceChangeListener(this);
  }
  
  @SuppressWarnings("deprecation")
  @Override public final void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
    boolean configEnabled = ((SettingsActivity) getActivity()).isConfigEnabled();
    if (!configEnabled) {
      uriPref.setEnabled(false);
      userPref.setEnabled(false);
    }
    if (!configEnabled) { return; }
    
    String value = sharedPref.getString(key, "");
    if ("config_uri".equals(key)) {
      // The edit text has its spaces removed, while the summary shows the value as read.
      uriPref.setText(value.replace(" ", ""));
      uriPref.setSummary(value);
    }
    else if ("config_user".equals(key)) { userPref.setText(value); }
    
    ((SettingsActivity) getActivity()).sendConfig();
  }
}
