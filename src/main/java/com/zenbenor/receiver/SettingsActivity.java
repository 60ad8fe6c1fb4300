/*
 * Hosts the receiver's settings screens and keeps the connection settings (URI and user) in the
 * private preferences file "st". It talks to a background service through a messenger client.
 * onCreate takes those settings from the launching intent or from resource defaults; when headers
 * were built, it then checks permissions and starts the service. Binding happens in onStart once
 * permissions are granted, or after the permission result arrives. Service messages update the
 * shared clock, disable the config or replace the log text, and sendConfig pushes the settings
 * back.
 */
package com.zenbenor.receiver;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbenor.receiver.settings_fragments.ConfigPreferenceFragment;
import com.zenbenor.receiver.settings_fragments.GeneralPreferenceFragment;
import com.zenbenor.receiver.settings_fragments.LogPreferenceFragment;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import service.MessengerClient;
import app.schedule.ScheduleRefresher;

import app.time.TimeSource;

import app.auth.ReceiverHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SettingsActivity extends PreferenceActivity {
  /**
   * Returns true when the context or the array is null, or when every listed permission is granted
   * to this process; a null entry throws.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (permission == null) {
          throw new IllegalArgumentException("permission is null");
        }
        if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
          // Below API 33 a missing notification permission is ignored
          if (Build.VERSION.SDK_INT >= 33 || !permission.equals("android.permission.POST_NOTIFICATIONS")) { return false; }
        }
      }
    }
    return true;
  }

  /**
   * Returns whether the storage and phone-state permissions, plus notifications from API 33, are
   * all granted. If some are missing and commands can run, it schedules a pm grant for each and
   * checks again. If any are still missing and request is true, it asks the user with request code
   * 1, whose answer arrives in onRequestPermissionsResult.
   */
  public final boolean ensurePermissions(boolean request) {
    ArrayList<String> permissionsList = new ArrayList<String>();
    permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    permissionsList.add(Manifest.permission.READ_PHONE_STATE);
    if (Build.VERSION.SDK_INT >= 33) { permissionsList.add("android.permission.POST_NOTIFICATIONS"); }
    String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);

    boolean hasPermissions = hasPermissions(this, permissions);
    // On rooted devices try to grant the missing permissions through the package manager
    if (!hasPermissions && ScheduleRefresher.canRunCommands()) {
      try {
        for (String s : permissions) {
          ScheduleRefresher.schedule(1, "pm grant " + getPackageName() + " " + s);
        }
      } catch (Exception ignored) {}
      // Any exception stops the remaining grants, but this recheck still runs.
      hasPermissions = hasPermissions(this, permissions);
    }
    if (!hasPermissions && request) {
      if (this instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
        ((ActivityCompat.RequestPermissionsRequestCodeValidator) this).validateRequestPermissionsRequestCode(1);
      }
      requestPermissions(permissions, 1);
    }
    return hasPermissions;
  }

  /**
   * Null until bindReceiverService creates it, and set back to null if binding throws; every
   * sender checks it before use.
   */
  public ReceiverConnection serviceClient = null;
  /**
   * Set by onBuildHeaders, which the base class runs inside super.onCreate, so onCreate can test
   * it afterwards.
   */
  public boolean hasHeaders = false;
  public SharedPreferences prefs;
  
  public static final int noValue = 0;
  /**
   * Gates binding in onStart; set from ensurePermissions in onCreate and again on a granted
   * permission result.
   */
  public boolean permissionsGranted = false;
  /**
   * Bound to the looper of the constructing thread, the main thread; GeneralPreferenceFragment
   * also posts its clock ticks here.
   */
  public final Handler mainHandler = new Handler();
  /**
   * The latest log from the service, copied into LogListPreference whenever its view binds.
   */
  public String logText = "";
  
  /**
   * Runs on the main thread and dispatches on the message code; each handled obj is read as a
   * Bundle.
   */
  public final class ServiceMessageHandler extends Handler {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        // Clock parameters from the service
        case 2:
        case 16:
        {
          // Key o goes to baseServerTime, b to baseLocalTime, k to rate, and t is an optional zone
          // id.
          Bundle time = (Bundle) msg.obj;
          long offset = time.getLong("o");
          long base = time.getLong("b");
          double rate = time.getDouble("k");
          String zoneId = time.getString("t");
          // Takes the class lock before the instance lock; code that locks in the reverse order
          // could deadlock with this.
          synchronized (TimeSource.class) {
            TimeSource source = TimeSource.instance;
            synchronized (source) {
              boolean changed = !(source.baseServerTime == offset && source.baseLocalTime == base && source.rate == rate);
              if (changed) {
                source.baseServerTime = offset;
                source.rate = rate;
                source.baseLocalTime = base;
              }
              // A new zone notifies with true, which also covers any clock change made just above.
              // Otherwise a clock-only change notifies with false, and identical values notify
              // nothing. For example, the same clock with a new zone gives exactly one
              // notifyChanged(true).
              if (zoneId != null && !source.zoneName.equals(zoneId)) {
                source.zoneName = zoneId;
                source.timeZone = TimeZone.getTimeZone(zoneId);
                source.notifyChanged(true);
              }
              else { if (changed) { source.notifyChanged(false); } }
            }
          }
        }
        break;
        // Disable the stored configuration
        case 1:
        {
          // Acts only while the config is enabled, so repeated disable messages write nothing.
          // commit writes synchronously, so the refresh sees the removal.
          if (isConfigEnabled()) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("config_enabled", false);
            e.remove("config_user");
            e.remove("config_uri");
            e.commit();
            ScheduleRefresher.refresh();
          }
        }
        break;
        // Log text from the service
        case 6: {
          // Stored so a log view bound later shows it; the view on screen is updated only if the
          // log screen is currently showing.
          logText = ((Bundle) msg.obj).getString("L");
          TextView logTextView = SettingsActivity.this.findViewById(R.id.logText);
          if (logTextView != null) { logTextView.setText(logText); }
          super.handleMessage(msg);
        }
        break;
        default: super.handleMessage(msg);
      }
    }
  }
  
  /**
   * Returns at once while a client exists. Otherwise it starts the service (as a foreground
   * service from API 26), binds with BIND_AUTO_CREATE and records whether bindService succeeded.
   * If anything throws, the client is dropped, so a later onStart can try again.
   */
  public final void bindReceiverService() {
    if (this.serviceClient != null) { return; }
    ReceiverConnection serviceClient = new ReceiverConnection(this, this, new ServiceMessageHandler());
    this.serviceClient = serviceClient;
    if (!serviceClient.bound) {
      try {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zenbenor.receiver", "com.zenbenor.kvconnect.KvReceiverService"));
        if (android.os.Build.VERSION.SDK_INT < 26) {
          startService(intent);
        } else {
          ContextCompat.startForegroundService(this, intent);
        }
        serviceClient.bound = bindService(intent, serviceClient.connection, Context.BIND_AUTO_CREATE);
      } catch (Exception e) {
        this.serviceClient = null;
      }
    }
  }

  @SuppressWarnings("deprecation")
  public final boolean isConfigEnabled() { return prefs.getBoolean("config_enabled", true); }
  /**
   * Only these four fragment classes may be launched into this activity by name; any other name is
   * refused.
   */
  @Override public final boolean isValidFragment(String fragmentName) {
    return((PreferenceFragment.class.getName().equals(fragmentName)) ||
           (GeneralPreferenceFragment.class.getName().equals(fragmentName)) ||
           (LogPreferenceFragment.class.getName().equals(fragmentName)) ||
           (ConfigPreferenceFragment.class.getName().equals(fragmentName)));
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public final void onBuildHeaders(List<Header> target) {
    hasHeaders = true;
    loadHeadersFromResource(R.xml.pref_headers, target);
  }
  
  /**
   * When enabled, sends the stored URI and user with message code 4, using empty strings for
   * missing keys; it does nothing without a client.
   */
  public final void sendConfig() {
    if (isConfigEnabled()) {

      String confUser = prefs.getString("config_user", "");
      String confUri = prefs.getString("config_uri", "");

      Bundle bundle = new Bundle();
      bundle.putString("uri", confUri);
      bundle.putString("user", confUser);
      Message msg = Message.obtain(null, 4, bundle);

      try {
        MessengerClient serviceClient = this.serviceClient;
        if (serviceClient != null) { serviceClient.send(msg); }
      }
      catch (RemoteException ignored) {}
    }
  }
  
  @SuppressWarnings("deprecation")
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    prefs = getSharedPreferences("st", Context.MODE_PRIVATE);
    
    String confUri = prefs.getString("config_uri", "");
    String confUser = prefs.getString("config_user", "");
    Intent intent = getIntent();
    // Extras override the stored values and re-enable the config; each write is committed before
    // the schedule refresh.
    if (intent.hasExtra("uri")) {
      confUri = intent.getStringExtra("uri");
      confUser = intent.getStringExtra("user");
      SharedPreferences.Editor e = prefs.edit();
      e.remove("config_enabled");
      e.putString("config_user", confUser);
      e.putString("config_uri", confUri);
      e.commit();
      ScheduleRefresher.refresh();
    }
    
    if (isConfigEnabled()) {
      // Re-read so that values written just above are seen.
      confUser = prefs.getString("config_user", "");
      confUri = prefs.getString("config_uri", "");
      
      SharedPreferences.Editor e = prefs.edit();
      // Defaults are written only when both values are empty, so a user stored without a URI is
      // kept as it is.
      if (confUser.isEmpty() && confUri.isEmpty()) {
        e.putString("config_user", getString(R.string.pref_default_config_user));
        e.putString("config_uri", getString(R.string.pref_default_config_uri));
        e.commit();
        ScheduleRefresher.refresh();
      }
    }
    
    // permissionsGranted then decides whether onStart binds the service.
    if (hasHeaders) {
      permissionsGranted = ensurePermissions(true);
      ReceiverHandler.startReceiverService(this);
    }
  }
  
  /**
   * Ignores the reported results and checks again, posted to the main handler so it runs after
   * this callback returns. On failure it shows a toast and closes the whole task two seconds
   * later.
   */
  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    mainHandler.post(new Runnable() { @Override public void run() {
      if (ensurePermissions(false)) {
        permissionsGranted = true;
        bindReceiverService();
      }
      else {
        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
        mainHandler.postDelayed(new Runnable() { @Override public void run() {
          finishAffinity();
        }}, 2000);
      }
    }});
  }
  
  @Override public final void onDestroy() {
    MessengerClient serviceClient = this.serviceClient;
    // serviceClient itself is not cleared here.
    if (serviceClient != null) { serviceClient.disconnect(); }
    super.onDestroy();
  }

  @Override public final boolean onIsMultiPane() {
    // Gives two panes only on xlarge screens; the masked size class is compared as a number, so
    // large or smaller gives one pane.
    return((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
  }
  
  @Override public final void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
  
  @Override public final void onStart() {
    super.onStart();
    // Runs on every start; bindReceiverService returns early when a client already exists.
    if (permissionsGranted) { bindReceiverService(); }
  }
  /**
   * The home item goes to the declared parent when the base class did not handle it, and always
   * counts as handled; a missing parent declaration throws.
   */
  @Override public final boolean onMenuItemSelected(int featureId, MenuItem item) {
    int id = item.getItemId();
    boolean result = super.onMenuItemSelected(featureId, item);
    if (id == android.R.id.home) {
      if (!result) {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent == null) {
          throw new IllegalArgumentException("Activity "
              + getClass().getSimpleName() + " does not have a parent activity name specified." +
              " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data> " + " element in your manifest?)");
        }
        navigateUpTo(upIntent);
      }
      result = true;
    }
    return result;
  }
}
