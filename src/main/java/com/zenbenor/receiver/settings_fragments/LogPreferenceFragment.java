package com.zenbenor.receiver.settings_fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenbenor.receiver.R;
import com.zenbenor.receiver.SettingsActivity;

public class LogPreferenceFragment extends PreferenceFragment {
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_log);
    // Without this, onOptionsItemSelected is not called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The up button starts SettingsActivity anew instead of popping the back stack.
      startActivity(new Intent(getActivity(), SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
