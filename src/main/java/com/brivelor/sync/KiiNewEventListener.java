package com.brivelor.sync;

import android.net.Uri;

/**
 * Told of sync events once registered with {@link KiiClient#registerNewEventListener}. Called
 * on the thread that runs the sync or writes the provider, not on the main thread.
 */
public interface KiiNewEventListener {
    /** A sync session of the given mode starts. */
    void onSyncStart(String syncMode);

    /** A sync ended with this result. */
    void onSyncComplete(SyncMsg msg);

    /** These local files reached the server. */
    void onLocalChangeSynced(Uri[] uris);

    /** These files came new from the server. */
    void onSyncInsert(Uri[] uris);

    /** These files were changed from the server. */
    void onSyncUpdate(Uri[] uris);

    /** These files were deleted on the server. */
    void onSyncDelete(Uri[] uris);

    /** The server rejected this file for lack of space. */
    void onQuotaExceeded(Uri uri);
}
