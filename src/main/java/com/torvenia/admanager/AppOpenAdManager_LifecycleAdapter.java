/*
 * Relays lifecycle events to an AppOpenAdManager; only ON_RESUME is handled, by calling the
 * manager's onStart.
 */
package com.torvenia.admanager;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenAdManager_LifecycleAdapter implements GeneratedAdapter {
  public final AppOpenAdManager mReceiver;

  public AppOpenAdManager_LifecycleAdapter(AppOpenAdManager mReceiver) {
    this.mReceiver = mReceiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // The ON_ANY pass is ignored, because no method here listens to every event.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      // Without a logger the call always runs; otherwise it runs only if the logger approves it.
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        mReceiver.onStart();
      }
    }
  }
}
