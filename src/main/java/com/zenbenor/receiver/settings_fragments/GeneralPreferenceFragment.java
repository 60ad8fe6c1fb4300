/*
 * Shows the app's clock and build information on the general settings screen. onCreate fills the
 * info row once with the version, the build time formatted in the app's time zone, and the build
 * type. onStart takes the activity's main handler, sets both prefixes and starts a ticker that
 * rewrites the clock row every second with TimeSource's current time and zone. onStop removes the
 * ticker.
 */
package com.zenbenor.receiver.settings_fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.zenbenor.receiver.R;
import com.zenbenor.receiver.SettingsActivity;

import app.auth.DisplayUtil;

import app.time.TimeSource;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragment {
  
  public String timePrefix;
  public Preference appTimePref;
  public String timeZonePrefix;
  
  // Refreshes the displayed clock once per second
  public final Runnable clockTicker = new Runnable() {
    @Override public final void run() {
      // A new formatter on each tick picks up zone changes made through TimeSource.
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
      String timezone = TimeSource.zoneId();
      sdf.setTimeZone(TimeZone.getTimeZone(timezone));
      appTimePref.setSummary(timePrefix + sdf.format(TimeSource.now()) + "\n" + timeZonePrefix + timezone);
      // Reposts itself, so only the removeCallbacks in onStop ends the loop.
      handler.postDelayed(clockTicker, 1000);
    }
  };
  public Handler handler;
  
  @SuppressWarnings("deprecation")
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_general);
    setHasOptionsMenu(true);
    appTimePref = findPreference("app_time");
    Preference appInfoPref = findPreference("app_info");
    Context context = this.getContext();
    String appInfo;
    synchronized (DisplayUtil.class) {
      // The resource holds seconds and is multiplied by 1000 for the formatter, so 1700000000
      // becomes 1700000000000 ms; text that is not a number throws NumberFormatException.
      long buildTime = Long.parseLong(context.getResources().getString(R.string.BUILD_TIME));
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone(TimeSource.zoneId()));
      String versionInfo = context.getResources().getString(R.string.pref_general_version) + "2.6.6\n"
          + context.getResources().getString(R.string.pref_general_build_date)
          + sdf.format(buildTime * 1000L);
      appInfo = versionInfo + "\n" + context.getResources().getString(R.string.BUILD_TYPE);
    }
    appInfoPref.setSummary(appInfo);
  }
  @Override public final void onStart() {
    super.onStart();
    Context context = this.getContext();
    // The activity's main handler runs the ticks on the UI thread; the cast requires a
    // SettingsActivity host.
    handler = ((SettingsActivity) this.getActivity()).mainHandler;
    timePrefix = context.getResources().getString(R.string.pref_general_time);
    timeZonePrefix = context.getResources().getString(R.string.pref_general_timeZone);
    // Posting only after both prefixes are set keeps the first tick from printing null.
    handler.post(clockTicker);
  }
  @Override public final void onStop() { super.onStop(); handler.removeCallbacks(clockTicker); }
  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    // Up restarts SettingsActivity instead of popping the fragment.
    if (item.getItemId() == android.R.id.home) {
      startActivity(new Intent(getActivity(), SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
