/*
 * A settings row that shows the log text held by SettingsActivity in a scrollable view, with a
 * button that asks the service to clear its log. The activity is held through a weak reference, so
 * each use checks for null. The text is copied in on each bind, and later log updates reach the
 * same view through the activity's message handler.
 */
package com.zenbenor.receiver;

import android.content.Context;
import android.os.Message;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import service.MessengerClient;

import java.lang.ref.WeakReference;

public class LogListPreference extends EditTextPreference {
  public final WeakReference<SettingsActivity> activityRef;
  
  @Override public final void onBindView(View view) {
    super.onBindView(view);
    TextView logText = view.findViewById(R.id.logText);
    SettingsActivity activity = activityRef.get();
    if (activity != null) {
      // If the activity is gone, the view keeps whatever text the layout gives it.
      logText.setText(activity.logText);
    }
    logText.setMovementMethod(new ScrollingMovementMethod());
    ((Button) view.findViewById(R.id.button_clearLog)).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        SettingsActivity settings = activityRef.get();
        if (settings != null) {
          // Ask the service to clear its log
          Message msg = Message.obtain(null, 6, 1, 0);
          try {
            MessengerClient serviceClient = settings.serviceClient;
            // A null client means nothing is bound, so the click does nothing; a RemoteException
            // is dropped the same way.
            if (serviceClient != null) { serviceClient.send(msg); }
          }
          catch (RemoteException ignored) {}
        }
      }
    });
  }

  public LogListPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LogListPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setLayoutResource(R.layout.preference_widget_loglist);
    // The cast requires this preference to be inflated inside a SettingsActivity; any other
    // context throws ClassCastException here.
    activityRef = new WeakReference<SettingsActivity>((SettingsActivity) context);
  }
}
