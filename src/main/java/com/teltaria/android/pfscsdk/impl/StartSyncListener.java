/*
 * Callback that SessionManager invokes for each start that took the session slot, before the
 * session is posted.
 */
package com.teltaria.android.pfscsdk.impl;

import android.os.Bundle;

import com.teltaria.android.pfscsdk.ISyncListener;

/**
 * Told by {@link SessionManager} when a session is about to start.
 */
public interface StartSyncListener {

    void onStartSync(String syncMode, Bundle extras, ISyncListener listener);
}
