/*
 * Pairs a MessengerClient, built from a context and a SettingsActivity message handler, with the
 * activity that owns it.
 */
package com.zenbenor.receiver;

import android.content.Context;

import service.MessengerClient;

public final class ReceiverConnection extends MessengerClient {
  public final SettingsActivity activity;
  
  public ReceiverConnection(SettingsActivity activity, Context context, SettingsActivity.ServiceMessageHandler handler) {
    super(context, handler);
    this.activity = activity;
  }

}
