/*
 * Runs sync sessions against a bound remote sync service and records their outcome in a local file
 * table. The constructor binds an initializer service, waits until it reports success, and then
 * waits until the session manager and change logger stubs connect. onPerformSync starts a session
 * with mSyncListener as the callback. It then waits on mLock while the shared static msg still
 * reads WAIT or REQUEST_FORCE_STOP, retries timeouts, and restarts for further batches in two-way
 * modes. The handle callbacks write raw service results into msg, map end codes to SyncMsg
 * results, and update file row statuses through the content resolver.
 */
package com.brivelor.sync;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.brivelor.sync.push.PushNotificationService;
import com.brivelor.sync.utils.HttpClientUtils;
import com.teltaria.android.pfscsdk.IChangeLogger;
import com.teltaria.android.pfscsdk.ISessionManager;
import com.teltaria.android.pfscsdk.ISyncInitializer;
import com.teltaria.android.pfscsdk.data.EndSessionParam;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the handler behind mSyncListener, so the service's pause, end, rejected, skipped and
 * message callbacks come back here and write into the same static msg that onPerformSync polls.
 */
public class SyncManager implements SyncListener.ISyncHandler {

	public static final String TAG = "SyncManager";

	// Tuning Parameters
	public int SYNC_TIMEOUT_RETRY_MAX = 5;
	/**
	 * Caps how many startSyncWithCallback calls one onPerformSync makes, counting the first; with
	 * 50, a MORE result after the 50th start ends the loop and is left as MORE.
	 */
	public int SYNC_BATCH_COUNT_MAX = 50;
	/**
	 * Rows that prepareForNextBatch queues per restart; with 1, each restart sends at most one
	 * newly prepared file.
	 */
	public int SYNC_BATCH_COUNT_PER_SYNC_SESSION = 1;
	/**
	 * Milliseconds an interrupting caller waits for a running session to release sync_in_progress
	 * before it gives up with BUSY.
	 */
	public long WAIT_THREAD_TIMEOUT = 5000;

	/**
	 * Static, so the static connection callbacks and helpers can use it; each constructor replaces
	 * it and disconnect clears it for every instance.
	 */
	private static Context mContext;
	/**
	 * Paired with waitSessionManagerInit: init() waits on this monitor, and both the session
	 * manager connection and a failed initiation notify it.
	 */
	public static Object mSessionManagerInitLock = new Object();
	public static Object mChangeLoggerInitLock = new Object();
	/**
	 * onPerformSync waits on this monitor for a session result; handleOnPauseSession and the
	 * interrupted-batch path notify it.
	 */
	public static Object mLock = new Object();

	/**
	 * True from the start of init() until the matching connection callback or an initiation
	 * failure clears it under its lock.
	 */
	private static AtomicBoolean waitSessionManagerInit = new AtomicBoolean(false);
	private static AtomicBoolean waitChangeLoggerInit = new AtomicBoolean(false);

	/**
	 * Set by the connection callbacks and reset to null on disconnect; the static helpers that
	 * check it throw while it is null.
	 */
	private static IChangeLogger changeLogger = null;
	private static ISessionManager sessionManager = null;
	/**
	 * Built in init() around this instance and passed to every start call as the session callback.
	 */
	private static SyncListener mSyncListener = null;

	public static boolean enableTrafficLog = false;

	/**
	 * Extras key that only this class reads; onPerformSync removes it from the caller's data
	 * before the data reaches the service.
	 */
	static final String KEY_INTERRUPT = "Interrupt";

	/**
	 * Several modes share a string value, so a comparison against one also matches the others; for
	 * example, SYNCMODE_REFRESH_SHARE, SYNCMODE_UPDATE and SYNCMODE_DELETE are equal.
	 */
	public static final String SYNCMODE_WIPEOUT = "syncmode_generic_twoway_sync";
	public static final String SYNCMODE_REFRESH = "syncmode_generic_twoway_sync";
	public static final String SYNCMODE_REFRESH_SHARE = "syncmode_generic_twoway_rechdr";
	public static final String SYNCMODE_UPLOAD = "syncmode_generic_twoway_sync";
	public static final String SYNCMODE_UPDATE = "syncmode_generic_twoway_rechdr";
	public static final String SYNCMODE_DELETE = "syncmode_generic_twoway_rechdr";
	public static final String SYNCMODE_GENERIC_PRIORITY_UPLOAD = "syncmode_generic_put";
	public static final String SYNCMODE_GENERIC_GET = "syncmode_generic_get";
	public static final String SYNCMODE_GENERIC_GET_HEADER = "syncmode_generic_get_header";

	/**
	 * One static result object is shared by all sessions and callbacks. Callers get a copy made by
	 * the SyncMsg copy constructor when a session ends.
	 */
	private static SyncMsg msg = new SyncMsg();
	/**
	 * Set when a record is rejected with reason 5 and consumed by the first later end callback
	 * with code 4 in a priority-upload or wipeout-valued mode.
	 */
	private static boolean quotaExceeded = false;

	/**
	 * Mode of the most recent session that got past the busy check; handleOnEndSession reads it
	 * for the quota decision.
	 */
	private static String currentSyncMode = null;

	/**
	 * Also used as the monitor on which an interrupting onPerformSync waits for the running one to
	 * finish.
	 */
	public AtomicBoolean sync_in_progress = new AtomicBoolean(false);

	/**
	 * Assigned in onPerformSync; callbacks and updateSyncFinishStatus use its observer, so they
	 * rely on a session having been started through this instance.
	 */
	KiiClient client = null;

	/**
	 * Returns the live shared object, not a copy, so its fields change as later sessions and
	 * callbacks run.
	 */
	public SyncMsg getSyncMessage() {
		return msg;
	}

	public static IChangeLogger getChangeLogger() {
		if (changeLogger == null) {
			throw new RuntimeException("Sync is not initialized");
		}
		return changeLogger;
	}

	/**
	 * Turns a local row id into its content URI, asks the change logger for the matching server
	 * URI and keeps the text after the last slash; a RemoteException or an empty answer gives
	 * null.
	 */
	public static String getGuid(long luid) {
		if (changeLogger == null) {
			throw new RuntimeException("Sync is not initialized");
		}
		try {
			String[] guids = changeLogger
					.getServerRecordUris(new Uri[] { ContentUris.withAppendedId(
							DatabaseHelper.FileColumns.FILE_CONTENT_URI, luid) });
			if (guids != null && guids.length > 0 && guids[0] != null) {
				// For a server URI ending in "/abc", lastIndexOf finds that slash and "abc" is
				// returned; with no slash, -1 + 1 = 0 returns the whole string.
				return guids[0].substring(guids[0].lastIndexOf("/") + 1);
			} else {
				return null;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Starts a change logger transaction; pair it with endTransaction. A RemoteException is
	 * printed and not rethrown, so callers cannot tell that the transaction did not open.
	 */
	public static void beginTransaction() {
		if (changeLogger == null) {
			throw new RuntimeException(
					"Need to initialize KiiClient before call this method.");
		}
		try {
			changeLogger.beginTransaction();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * commit is passed straight to the change logger; RemoteException is only printed.
	 */
	public static void endTransaction(boolean commit) {
		if (changeLogger == null) {
			throw new RuntimeException(
					"Need to initialize KiiClient before call this method.");
		}
		try {
			changeLogger.endTransaction(commit);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when DownloadHelper has no GUID for the row; otherwise SyncPref builds the
	 * download URL from that GUID.
	 */
	public String getHttpBodyFetcherUrl(int fileID) {
		String guid = DownloadHelper.getFileGUID(mContext, fileID);
		if (guid == null) {
			Log.e(TAG, "getHttpBodyFetcherUrl: guid is null for id - " + fileID);
			return null;
		}
		return SyncPref.getDownloadHttpGetUrl(guid);
	}


	/**
	 * Blocks until init() finishes. Service connection callbacks arrive on the main thread, so the
	 * waits inside init() can only end if this runs on another thread.
	 */
	public SyncManager(Context context) throws InterruptedException,
			InstantiationException {
		mContext = context;
		init();
	}


	/**
	 * Unbinds all three connections, then clears the static context and listener, which also
	 * affects any other instance; nothing here may be used afterwards.
	 */
	public void disconnect() {
		mContext.unbindService(initializerConn);
		mContext.unbindService(changeLoggerConn);
		mContext.unbindService(sessionManagerConn);
		mContext = null;
		mSyncListener = null;
	}



	/**
	 * Builds the bind intent, binds the initializer, starts the push service when enabled, then
	 * waits first for the session manager (or a failure) and then for the change logger.
	 */
	private void init() throws InterruptedException, InstantiationException {
		Intent service = new Intent();
		service.setClassName(mContext, "com.teltaria.android.pfscsdk.PFSyncService");

		// A device id is generated once and stored, so later runs send the same value.
		String deviceId = SyncPref.getUUIDDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = getUuid();
			SyncPref.setUUIDDeviceId(deviceId);
		}
		service.putExtra("deviceId", deviceId);

		// The app name must come from preferences; without it construction stops with a
		// RuntimeException before any bind.
		String appId = SyncPref.getAppName();
		if (appId != null) {
			Log.v(TAG, "App Id is :" + appId);
		} else {
			throw new RuntimeException(
					"Add appId with authority in manifest file.");
		}
		service.putExtra("appId", appId);
		SyncPref.setAppName(appId);

		// Set before binding so that a session manager or change logger connecting early clears
		// its flag, and init() then skips that wait.
		waitSessionManagerInit.set(true);
		waitChangeLoggerInit.set(true);
		service.setAction("com.teltaria.android.pfscsdk.ISyncInitializer");
		// The same intent supplies the extras to initiate() and, through connect(), to the session
		// manager and change logger binds.
		initializerConn.setBaseIntent(service);
		// When bindService returns false, the connection is unbound before the
		// InstantiationException, so no half-made binding is left.
		if (!mContext.bindService(service, initializerConn,
				Context.BIND_AUTO_CREATE)) {
			mContext.unbindService(initializerConn);
			throw new InstantiationException(
					"Failed to bind Sync Initializer");
		}
		// Created before the waits, so the listener exists before any session can start.
		mSyncListener = new SyncListener(this, null);

		// Start the PushServer to get push notification
		if (SyncPref.getAutoUpdate() != SyncPref.AUTO_UPDATE_OFF) {
			Intent pushService = new Intent();
			pushService.setClass(mContext, PushNotificationService.class);
			ComponentName ret = mContext.startService(pushService);
			Log.d(TAG, "PushService starts ret: " + (ret != null ? ret.toString() : "null"));
		}

		// Each wait happens only if its flag has not already been cleared under the same lock. A
		// failed initiation clears the session manager flag and ends init() here.
		synchronized (mSessionManagerInitLock) {
			if (waitSessionManagerInit.get()) {
				mSessionManagerInitLock.wait();
			}
		}
		// initFailure is only set by the initializer thread for a non-zero initiate result, and it
		// is written under mSessionManagerInitLock before the notify, so it is visible here.
		if (initFailure != null) {
			mContext.unbindService(initializerConn);
			throw new InstantiationException(initFailure);
		}
		synchronized (mChangeLoggerInitLock) {
			if (waitChangeLoggerInit.get()) {
				mChangeLoggerInitLock.wait();
			}
		}
	}

	/**
	 * Clears its wait flag even when asInterface yields null, so init() always returns once
	 * connected; onPerformSync then reports NOT_SETUP because the stub is null.
	 */
	private static ServiceConnection sessionManagerConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "sessionManagerConn.onServiceConnected");
			sessionManager = ISessionManager.Stub.asInterface(service);
			if (sessionManager == null) {
				Log.e(TAG,
						"sessionManagerConn.onServiceConnected has failed to connect.");
			}
			synchronized (mSessionManagerInitLock) {
				waitSessionManagerInit.set(false);
				mSessionManagerInitLock.notifyAll();
			}

			Log.d(TAG, "sessionManagerConn.onServiceConnected completed");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After this, onPerformSync returns NOT_SETUP, while suspend and getProgress still
			// call the stub if a session is marked in progress.
			sessionManager = null;
			Log.d(TAG, "sessionManagerConn.onServiceDisconnected disconnected");
		}
	};

	/**
	 * Same handshake as the session manager connection, but on mChangeLoggerInitLock; a null stub
	 * makes the static helpers throw "Sync is not initialized".
	 */
	private static ServiceConnection changeLoggerConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			changeLogger = IChangeLogger.Stub.asInterface(service);
			if (changeLogger == null) {
				Log.e(TAG,
						"changeLoggerConn.changeLoggerConn has failed to connect.");
			}
			synchronized (mChangeLoggerInitLock) {
				waitChangeLoggerInit.set(false);
				mChangeLoggerInitLock.notifyAll();
			}
			Log.d(TAG,
					"changeLoggerConn.changeLoggerConn.onServiceConnected completed");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			changeLogger = null;
			Log.d(TAG, "changeLoggerConn.onServiceDisconnected disconnected");
		}
	};


	/**
	 * Called only from the initializer thread after initiate() returns 0. It binds the session
	 * manager and change logger with the base intent's extras; the bindService results are not
	 * checked.
	 */
	private void connect(Intent base) {
		// Create the SessionManager
		Intent service = new Intent();
		service.setClassName(mContext, "com.teltaria.android.pfscsdk.PFSyncService");
		service.setAction("com.teltaria.android.pfscsdk.ISessionManager");
		if (base != null)
			service.putExtras(base);
		mContext.bindService(service, sessionManagerConn,
				Context.BIND_AUTO_CREATE);

		// Create the ChangeLogger
		Intent changeLoggerIntent = new Intent();
		changeLoggerIntent.setClassName(mContext, "com.teltaria.android.pfscsdk.PFSyncService");
		changeLoggerIntent.setAction("com.teltaria.android.pfscsdk.IChangeLogger");
		if (base != null)
			changeLoggerIntent.putExtras(base);
		mContext.bindService(changeLoggerIntent, changeLoggerConn,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Runs initiate() and, depending on its result, either binds the other two services or wakes
	 * init() with a failure.
	 */
	private class InitializerConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Call the remote method
			ISyncInitializer initializer = ISyncInitializer.Stub
					.asInterface(service);
			Log.v(TAG, "Initialization Service connected");
			// initiate() is a blocking remote call, so it runs on a new thread instead of the
			// connection callback thread.
			Thread t = new Thread() {
				public void run() {
					// Uses the extras of the Intent given to setBaseIntent; an empty Bundle is
					// used when either is null.
					Bundle extras = null;
					if (base != null) {
						extras = base.getExtras();
					} else {
						extras = new Bundle();
					}
					if (extras == null)
						extras = new Bundle();
					// Starting at 1 makes a RemoteException take the failure branch, because
					// retval is never set to 0.
					int retval = 1;
					try {
						retval = initializer.initiate(extras);
						Log.v(TAG, "PFS Initialization result:"
								+ retval);
					} catch (RemoteException e) {
						Log.e(TAG, "fail to initiate", e);
					}

					// Only 0 counts as success; the waits in init() then end through the two
					// connection callbacks.
					if (retval == 0) {
						connect(base);

					} else {
						// connect() is not called; init() is woken to throw the failure.
						synchronized (mSessionManagerInitLock) {
							initFailure = "PFS fail to initiate, return code :" + retval;
							waitSessionManagerInit.set(false);
							mSessionManagerInitLock.notifyAll();
						}
					}
				};
			};
			t.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		/**
		 * Set by init() before bindService, so it is in place when onServiceConnected runs.
		 */
		private Intent base;

		public void setBaseIntent(Intent base) {
			this.base = base;
		}
	};

	private final InitializerConnection initializerConn = new InitializerConnection();
	private String initFailure;

	/**
	 * Logs "header/count" and then each entry with its index; a null array logs nothing.
	 */
	private static void logStringArray(String header, String[] records) {
		if (records != null) {
			Log.d(TAG, header + "/" + records.length);
			for (int ct = 0; ct < records.length; ct++) {
				Log.d(TAG, "   " + ct + ":" + records[ct]);
			}
		}
	}

	/**
	 * Uses the trigger value "Share" or "Backup", adds the user agent, and leaves out any app or
	 * account value that is null or empty, before nesting the headers under "HTTP_HEADERS".
	 */
	private void addHTTPHeaderToSyncExtras(Bundle syncExtra, boolean isShare) {
		Bundle header = new Bundle();
		if (isShare) {
			header.putString("X-Kii-Sync-Trigger", "Share");
		} else {
			header.putString("X-Kii-Sync-Trigger", "Backup");
		}

		header.putString("User-Agent", HttpClientUtils.getUserAgent());

		String appId = SyncPref.getAppId();
		String appKey = SyncPref.getAppKey();
		String accType = SyncPref.getAccountType();
		String accName = SyncPref.getAccountName();

		if (!TextUtils.isEmpty(appId)) {
			header.putString("X-Kii-AppID", appId);
		}
		if (!TextUtils.isEmpty(appKey)) {
			header.putString("X-Kii-AppKey", appKey);
		}
		if (!TextUtils.isEmpty(accType)) {
			header.putString("X-Kii-AccountType", accType);
		}
		if (!TextUtils.isEmpty(accName)) {
			header.putString("X-Kii-Address", accName);
		}

		syncExtra.putParcelable("HTTP_HEADERS", header);
	}

	/**
	 * Supplies URL, credentials and headers; onPerformSync passes isShare true only for the
	 * priority-upload mode.
	 */
	private Bundle getSyncExtras(boolean isShare) {
		Bundle b = new Bundle();
		b.putString("url", SyncPref.getSyncUrl());
		b.putString("authUsername", SyncPref.getKiiId());
		b.putString("authPassword", SyncPref.getPassword());
		addHTTPHeaderToSyncExtras(b, isShare);
		// Key and value dumping happens only when DEBUG logging is enabled for the tag.
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "getSyncExtras:");
			for (String key : b.keySet()) {
				// never write the password to the log
				String value = "authPassword".equals(key) ? "****" : b.getString(key);
				Log.d(TAG, "key: " + key + ", value: " + value);
			}
		}

		return b;
	}

	/**
	 * Writes REQUEST_FORCE_STOP into the shared msg before stopping, so a waiting onPerformSync
	 * loop and prepareForNextBatch see the stop. Returns the stopSync code, or 0 when no session
	 * is marked in progress.
	 */
	public int suspend() {
		if (sync_in_progress.get()) {
			try {
				// Same marker that prepareForNextBatch checks before each row.
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP;
				msg.sync_resultMsg = "Interrupted by System";
				Bundle bundle = new Bundle();
				bundle.putBoolean("force", true);
				return sessionManager.stopSync(DatabaseHelper.FileColumns.FILE_CONTENT_URI, bundle);
			} catch (RemoteException e) {
				Log.e(TAG,
						"suspend: Failed to force stop PFS:" + e.getMessage());

				return SyncMsg.PFS_SYNCRESULT_REMOTEEXCEPTION;
			}
		} else {
			return 0;
		}
	}


	/**
	 * Returns 0 when no session is marked in progress or when the remote call fails.
	 */
	public int getProgress() {
		int ret = 0;
		if (sync_in_progress.get()) {
			try {
				ret = sessionManager.getSyncSessionStatus(DatabaseHelper.FileColumns.FILE_CONTENT_URI);
			} catch (RemoteException e) {
				Log.e(TAG,
						"getProgress: failed to get progress:" + e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Returns a copy of msg on the normal path. Early exits return either the shared msg itself
	 * (not logged in, not set up) or a fresh SyncMsg (busy, stop failures), so only the copy is
	 * safe to keep.
	 */
	public SyncMsg onPerformSync(String syncMode, Bundle data) {
		Log.d(TAG, "onPerformSync, enter!");
		boolean interrupt = false;

		// Removing the key means the interrupt flag is not forwarded to the service with the other
		// extras.
		if (data != null && data.containsKey(KEY_INTERRUPT)) {
			interrupt = data.getBoolean(KEY_INTERRUPT);
			data.remove(KEY_INTERRUPT);
		}

		// Writes the auth error into the shared msg and returns that object without marking a
		// session in progress.
		if (!SyncPref.isLoggedIn()) {
			msg.sync_result = SyncMsg.ERROR_AUTHENTICAION_ERROR;
			return msg;
		}

		// syncStop starts true, so the wait loop runs only if a start call returns 0.
		int startResult = 1;
		int syncCount = 0;
		boolean syncStop = true;

		if (sessionManager == null) {
			Log.e(TAG, "Sessionmanager not init yet");
			msg.sync_result = SyncMsg.PFS_SYNCRESULT_NOT_SETUP;
			msg.sync_resultMsg = "Not yet setup";
			return msg;
		}
		// Stored in the field because the callbacks and updateSyncFinishStatus use its observer
		// later.
		client = KiiClient.getInstance(mContext);

		Uri syncUri = DatabaseHelper.FileColumns.FILE_CONTENT_URI;

		// Only one session at a time.
		if (sync_in_progress.getAndSet(true)) {
			// Priority upload, share-refresh-valued modes (including update and delete, which
			// share its string) or an explicit interrupt may stop the running session; other modes
			// get BUSY.
			if (syncMode
					.compareTo(SyncManager.SYNCMODE_GENERIC_PRIORITY_UPLOAD) == 0
					|| syncMode
							.compareTo(SyncManager.SYNCMODE_REFRESH_SHARE) == 0
					|| interrupt) {
				try {
					// Same monitor the running session notifies when it clears sync_in_progress,
					// so the wait below can be woken by it.
					synchronized (sync_in_progress) {
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP;
						msg.sync_resultMsg = "Interrupted by System";
						Bundle bundle = new Bundle();
						bundle.putBoolean("force", true);
						int res = sessionManager.stopSync(syncUri, bundle);
						// Any stopSync code other than 0 or 5 gives up and leaves the running
						// session alone.
						if (res != 0
								&& res != 5) {
							Log.e(TAG, "Fail to stopSync, error code:" + res);
							SyncMsg msgLocal = new SyncMsg();
							msgLocal.sync_result = SyncMsg.PFS_SYNCRESULT_OTHERERROR;
							msgLocal.sync_resultMsg = "Existing Sync Session in pogress";
							return msgLocal;
						}
						if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_WAIT
								|| msg.sync_result == SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP) {
							Log.d(TAG, "wait until sync end!");
							try {
								// The timed wait releases the monitor, which lets the running
								// session clear the flag and notify.
								sync_in_progress.wait(WAIT_THREAD_TIMEOUT);

								// getAndSet both tests and claims: still true means the old
								// session did not end within WAIT_THREAD_TIMEOUT, and false means
								// this call now owns the session.
								if (sync_in_progress.getAndSet(true)) {
									Log.d(TAG,
											"TIMEOUT while trying to stop existing sync.");
									SyncMsg msgLocal = new SyncMsg();
									msgLocal.sync_result = SyncMsg.PFS_SYNCRESULT_BUSY;
									msgLocal.sync_resultMsg = "Existing Sync Session in pogress";
									return msgLocal;
								}
							} catch (InterruptedException e) {
								SyncMsg msgLocal = new SyncMsg();
								msgLocal.sync_result = SyncMsg.ERROR_INTERRUPTED;
								msgLocal.sync_resultMsg = "Interrupted by System";
								return msgLocal;
							}
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG,
							"Failed to force stop PFS:" + e.getMessage());
					SyncMsg msgLocal = new SyncMsg();
					msgLocal.sync_result = SyncMsg.PFS_SYNCRESULT_REMOTEEXCEPTION;
					msgLocal.sync_resultMsg = "Interrupted by System";
					return msgLocal;
				}

			} else {
				// The busy reply is a fresh object, so the running session's shared msg is
				// untouched.
				Log.e(TAG, "Session is busy");
				SyncMsg msgLocal = new SyncMsg();
				msgLocal.sync_result = SyncMsg.PFS_SYNCRESULT_BUSY;
				msgLocal.sync_resultMsg = "Existing Sync Session in pogress";
				return msgLocal;
			}
		}

		// Counts consecutive timeouts; any other result resets it to 0.
		int syncRetryCount = 0;
		currentSyncMode = syncMode;

		Bundle syncExtras;

		if (syncMode
				.compareTo(SyncManager.SYNCMODE_GENERIC_PRIORITY_UPLOAD) == 0) {
			syncExtras = getSyncExtras(true);
		} else {
			syncExtras = getSyncExtras(false);
		}

		// putAll lets caller keys replace the defaults; for example, a caller's "url" replaces the
		// one from SyncPref.
		if (data != null) {
			syncExtras.putAll(data);
		} else {
			msg.sync_result = SyncMsg.PFS_SYNCRESULT_NO_EXTRAS;
			msg.sync_resultMsg = "Sync is called without extra parameter";
		}

		try {
			try {
				// syncCount includes the first start and is compared with SYNC_BATCH_COUNT_MAX
				// before each restart.
				syncCount++;
				client.getSyncObserver().notifySyncStart(syncMode);

				// Set before the start, as for the restarts below: the session may end, and its
				// callback set the result, before the start call returns.
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_WAIT;
				msg.sync_resultMsg = "Waiting for PFS";
				startResult = sessionManager.startSyncWithCallback(syncMode, syncExtras,
						mSyncListener);
				Log.d(TAG, "startSyncWithCallback " + syncMode + " return: "
						+ startResult);

				// 0 means a session is running and the loop must wait for its result; 6 and 8 map
				// to BUSY and RUNNING and the loop is skipped.
				if (startResult == 0) {
					syncStop = false;
				} else if (startResult == 6) {
					msg.sync_result = SyncMsg.PFS_SYNCRESULT_BUSY;
				} else if (startResult == 8) {
					msg.sync_result = SyncMsg.PFS_SYNCRESULT_RUNNING;
				} else {
					// An unknown start code becomes -2000 + startResult; for example, 3 gives -1997.
					msg.sync_result = -2000 + startResult;
				}
			} catch (RemoteException e) {
				Log.e(TAG,
						"sessionManager.startSync RemoteException:"
								+ e.getMessage());
				SyncMsg.numIoExceptions++;
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_REMOTEEXCEPTION;
				msg.sync_resultMsg = e.getMessage();
			}
			// Each pass waits for the session result, turns a timeout into a retry, prepares the
			// next batch after a success, and restarts while the result is MORE.
			while (!syncStop) {
				try {
					synchronized (mLock) {
						// The check runs under mLock, which handleOnPauseSession takes to notify
						// after setting the result, so a pause that arrives before the wait is
						// seen here and not missed.
						if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_WAIT
								|| msg.sync_result == SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP) {
							Log.d(TAG, "wait until sync end!");
							// There is no timeout: the wait ends only on a notify of mLock, a
							// thread interrupt or a spurious wakeup.
							mLock.wait();
						}
						syncStop = true;
					}
				} catch (InterruptedException e) {
					Log.i(TAG,
							"Sync is forced to stop by InterruptedException.");
					try {
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP;
						msg.sync_resultMsg = "Interrupted by System";
						Bundle bundle = new Bundle();
						bundle.putBoolean("force", true);
						sessionManager.stopSync(syncUri, bundle);
						syncStop = false;
					} catch (RemoteException e1) {
						Log.e(TAG,
								"Failed to force stop PFS:" + e1.getMessage());
						SyncMsg.numIoExceptions++;
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_REMOTEEXCEPTION;
						msg.sync_resultMsg = e1.getMessage();
						syncStop = true;
					}
				}
				// A timeout becomes MORE, so the restart below runs; with a maximum of 5, the
				// sixth consecutive timeout finds the count at 5, stays TIMEOUT and ends the loop.
				if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_TIMEOUT) {
					if (syncRetryCount < SYNC_TIMEOUT_RETRY_MAX) {
						syncRetryCount++;
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_MORE;
						Log.i(TAG, "PFS Timeout("
								+ msg.sync_resultMsg
								+ "): Try again, current attempt is "
								+ syncRetryCount);
					} else {
						Log.i(TAG, "PFS Timeout: No Retry");
					}
				} else {
					syncRetryCount = 0;
				}

				// Only two-way modes batch; prepareForNextBatch's return briefly occupies
				// msg.sync_result before it is turned into MORE or FORCE_STOP.
				if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_SUCCESSFULLY
						&& requireBatchOperation(syncMode)) {
					msg.sync_result = prepareForNextBatch();

					// A positive count means rows were queued, so a restart is needed; for
					// example, a return of 1 becomes MORE.
					if (msg.sync_result > 0) {
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_MORE;
					} else if (msg.sync_result == SyncMsg.ERROR_INTERRUPTED) {
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_FORCE_STOP;
						msg.sync_resultMsg = "Interrupted by System";
						syncStop = true;
						synchronized (mLock) {
							mLock.notifyAll();
						}
					}
				}

				// syncStop is set to true before the start call, so any start that does not return
				// 0 ends the loop with its mapped code.
				if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_MORE
						&& syncCount < SYNC_BATCH_COUNT_MAX) {
					try {
						syncCount++;
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_WAIT;
						startResult = sessionManager.startSyncWithCallback(syncMode,
								syncExtras, mSyncListener);
						syncStop = true;
						if (startResult == 0) {
							syncStop = false;
						} else if (startResult == 6) {
							msg.sync_result = SyncMsg.PFS_SYNCRESULT_BUSY;
						} else if (startResult == 8) {
							msg.sync_result = SyncMsg.PFS_SYNCRESULT_RUNNING;
						} else {
							msg.sync_result = -2000 + startResult;
						}
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException:" + e.getMessage());
						SyncMsg.numIoExceptions++;
						msg.sync_result = SyncMsg.PFS_SYNCRESULT_REMOTEEXCEPTION;
						msg.sync_resultMsg = e.getMessage();
					}
				}
			}
			// The final result drives bookkeeping: success timestamps, error counters, and
			// fullSyncRequested for stop, busy, running and unfinished-batch outcomes.
			switch (msg.sync_result) {
			case SyncMsg.PFS_SYNCRESULT_SUCCESSFULLY:
				// The wipeout value equals the refresh and upload values, so a success in any of
				// those modes also records the backup time.
				if (syncMode.startsWith(SYNCMODE_WIPEOUT)) {
					SyncPref.setLastSuccessfulBackupTime(System
							.currentTimeMillis());
					SyncPref.setLastSuccessfulSyncTime(System
							.currentTimeMillis());
				} else
					SyncPref.setLastSuccessfulSyncTime(System
							.currentTimeMillis());
				break;
			case SyncMsg.PFS_SYNCRESULT_NO_EXTRAS:
			case SyncMsg.ERROR_AUTHENTICAION_ERROR:
				SyncMsg.numAuthExceptions++;
				break;
			case SyncMsg.PFS_SYNCRESULT_USER_EXPIRED:
				SyncMsg.numUserException++;
				break;
			case SyncMsg.PFS_SYNCRESULT_FORCE_STOP:
			case SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP:
				msg.fullSyncRequested = true;
				break;
			case SyncMsg.PFS_SYNCRESULT_TIMEOUT:
				SyncMsg.numIoExceptions++;
				break;
			case SyncMsg.PFS_SYNCRESULT_MORE:
				msg.fullSyncRequested = true;
				break;
			case SyncMsg.PFS_SYNCRESULT_BUSY:
			case SyncMsg.PFS_SYNCRESULT_RUNNING:
				msg.fullSyncRequested = true;
				break;
			default:
				SyncMsg.numParseExceptions++;
				break;
			}
			SyncMsg localMsg = null;
			// Clearing the flag, notifying and copying under one monitor means an interrupting
			// caller waiting on sync_in_progress cannot overwrite msg before the copy is taken.
			synchronized (sync_in_progress) {
				sync_in_progress.set(false);
				sync_in_progress.notifyAll();
				localMsg = new SyncMsg(msg);
			}
			Log.i(TAG, "Normal Sync End: " + localMsg.sync_result);
			// The observer receives the same copy that is returned.
			client.getSyncObserver().notifySyncComplete(localMsg);
			return localMsg;
		} finally {
			Log.i(TAG, "Complete sync session for batch count:" + syncCount);
		}
	}


	/**
	 * Matches the two-way sync and rechdr mode values, but not the put, get or get-header modes.
	 */
	private boolean requireBatchOperation(String syncMode) {
		return syncMode.startsWith("syncmode_generic_twoway");
	}

	/**
	 * Logs the raw pause reason, then replaces it with FORCE_STOP so the waiting loop ends and the
	 * session counts as stopped.
	 */
	@Override
	public void handleOnPauseSession(Bundle extras) {
		msg.sync_result = extras.getInt("endReason");
		msg.sync_resultMsg = extras
				.getString("endReasonDetail");
		Log.i(TAG, "Sync paused:" + msg.sync_result + " Detail:"
				+ msg.sync_resultMsg);

		msg.sync_result = SyncMsg.PFS_SYNCRESULT_FORCE_STOP;
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	/**
	 * Reads the raw end code, logs session statistics, stores the first data store's size, maps
	 * the code to a SyncMsg result, then updates queued rows and clears deleted rows, in that
	 * order.
	 */
	@Override
	public void handleOnEndSession(Bundle extras) {
		msg.sync_result = extras.getInt("endReason");
		msg.sync_resultMsg = extras
				.getString("endReasonDetail");
		Log.i(TAG, "Sync end:" + msg.sync_result + " Detail:"
				+ msg.sync_resultMsg);

		Log.d(TAG, "time: " + System.currentTimeMillis());
		for (String key : extras.keySet()) {
			Log.d(TAG, "key is " + key);
		}

		EndSessionParam param = extras
				.getParcelable("endSessionParam");

		StringBuilder sb = new StringBuilder();
		sb.append("End Reason: " + msg.sync_result + " \n");
		sb.append("totalReqmsgSize: " + param.sessionStat.totalReqmsgSize
				+ " \n");
		sb.append("totalRespmsgSize: " + param.sessionStat.totalRespmsgSize
				+ "\n");
		sb.append("roundTripCount: " + param.sessionStat.roundTripCount + " \n");
		sb.append("startSyncTime: " + param.sessionStat.startSyncTime + " \n");
		sb.append("totalSyncTime: " + param.sessionStat.totalSyncTime + " \n");

		Log.d(TAG, sb.toString());

		// Only the first data store's total object size is saved as server disk usage.
		if (param.sessionStat.dataStores != null
				&& param.sessionStat.dataStores.length > 0) {
			for (int i = 0; i < param.sessionStat.dataStores.length; i++) {
				Log.d(TAG,
						"DataStore: "
								+ param.sessionStat.dataStores[i].dataStoreId
								+ " size: "
								+ param.sessionStat.dataStores[i].totalObjSize);
			}

			SyncPref.setServerUsedDiskSpace(
				param.sessionStat.dataStores[0].totalObjSize);

		}

		// Code 2 is split by detail text, for example "TIMEOUT" becomes PFS_SYNCRESULT_TIMEOUT and
		// starts the retry path. Code 3 becomes HTTP_ERROR for details starting with "ERRORCODE",
		// for example "ERRORCODE:503", and otherwise no-connection unless it is a transport
		// timeout.
		switch (msg.sync_result) {
		case 0:
			if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP) {
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_FORCE_STOP;
			} else {
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_SUCCESSFULLY;
			}
			break;
		case 1:
			msg.sync_result = SyncMsg.PFS_SYNCRESULT_FORCE_STOP;
			break;
		case 2:
			if ("AUTHFAILED".equals(msg.sync_resultMsg)) {
				msg.sync_result = SyncMsg.ERROR_AUTHENTICAION_ERROR;
			} else if ("TIMEOUT".equals(msg.sync_resultMsg)) {
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_TIMEOUT;
			} else if ("USEREXPIRED".equals(msg.sync_resultMsg)) {
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_USER_EXPIRED;
			} else {
				msg.sync_result = -11;
			}
			break;
		case 3:
			if ("TRANSPORTTIMEOUT".equals(msg.sync_resultMsg)) {
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_TIMEOUT;
			} else if (msg.sync_resultMsg != null
					&& msg.sync_resultMsg.startsWith("ERRORCODE")) {
				Log.w(TAG, " Syn end reason detail:" + msg.sync_resultMsg);
				msg.sync_result = SyncMsg.ERROR_HTTP_ERROR;
			} else {
				msg.sync_result = SyncMsg.ERROR_NO_CONNECTION;
			}
			break;
		case 4:
			// The quota flag is cleared when used, so a later code 4 maps to OTHERERROR unless
			// another reason-5 rejection arrives first.
			if (quotaExceeded
					&& (SyncManager.SYNCMODE_GENERIC_PRIORITY_UPLOAD
							.equals(currentSyncMode) || SyncManager.SYNCMODE_WIPEOUT
							.equals(currentSyncMode))) {
				quotaExceeded = false;
				msg.sync_result = SyncMsg.ERROR_SERVER_QUOTA_EXCEEDED;
			} else {
				msg.sync_result = SyncMsg.PFS_SYNCRESULT_OTHERERROR;
			}
			break;
		default:
			msg.sync_result = SyncMsg.PFS_SYNCRESULT_OTHERERROR;
			break;
		}
		// Runs for every end code, so any queued row the change logger reports as synced is
		// finalized even after an error result.
		updateSyncFinishStatus();

		clearDeletedRecords();
	}

	/**
	 * Walks rows selected by the delete-request status and removes local records only for files
	 * never inserted into the sync service.
	 */
	private void clearDeletedRecords() {
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(
					DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					KiiFile.PROJECTION,
					"status=? or status=?",
					new String[] {
							Integer.toString(KiiFile.STATUS_DELETE_REQUEST),
					}, null);
			if (c == null) {
				return;
			}
			if (!c.moveToFirst())
				return;

			do {
				KiiFile kiiFile = KiiFile.createFromCursor(c);
				// Rows already inserted are kept, and only those not in the service are deleted
				// locally.
				if (!kiiFile.isInsertedToPfs()) {
					kiiFile.deleteLocalRecord(false);
				}
			} while (c.moveToNext());
		} finally {
			if (c != null) {
				c.close();
			}

		}
	}

	/**
	 * Only logs the keys and the synced, rejected and purged record lists; no state changes.
	 */
	@Override
	public void handleOnMessageCompleted(Bundle extras) {
		if (extras != null) {
			for (String key : extras.keySet()) {
				Log.d(TAG, "handleOnMessageComplete, key is " + key);
			}

			String[] syncedRecords = extras
					.getStringArray("syncedRecords");
			logStringArray("syncedRecords", syncedRecords);

			String[] rejectedRecords = extras
					.getStringArray("rejectedRecords");
			logStringArray("rejectedRecords", rejectedRecords);

			String[] purgedRecords = extras
					.getStringArray("purgedRecords");
			logStringArray("purgedRecords", purgedRecords);

		} else {
			Log.d(TAG, "  extras: null ");
		}
	}

	/**
	 * For each row in SYNC_IN_QUEUE, it asks the change logger for the record status and, when
	 * synced, stores the GUID, drops the temp file and sets SYNCED or NO_BODY. It then notifies
	 * the observer and may purge.
	 */
	private void updateSyncFinishStatus() {
		Cursor c = null;
		ArrayList<Uri> syncedUris = new ArrayList<Uri>();
		try {
			c = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					KiiFile.PROJECTION,
					"status=?",
					new String[] {
						Integer.toString(KiiFile.STATUS_SYNC_IN_QUEUE),
					}, null);

			if (c != null && c.moveToFirst()) {
				do {
					long id = c.getLong(c.getColumnIndexOrThrow("_id"));
					Uri uri = ContentUris.withAppendedId(DatabaseHelper.FileColumns.FILE_CONTENT_URI, id);
					Log.d(TAG, "syncImage: uris: " + uri);

					// Returns 0 when the remote call fails, which leaves the row queued.
					int status = SyncManager.getRecordSyncStatus(uri);

					String guid = SyncManager.getGuid(id);

					Log.d(TAG, "sync status: " + status + ", guid: " + guid);

					// Only status codes 2 and 22 count as synced; any other value leaves the row
					// in SYNC_IN_QUEUE for a later end callback.
					if (status == 2
							|| status == 22) {
						syncedUris.add(uri);

						Log.d(TAG, "luid: " + id + " sync success: " + status);

						ContentValues cv = new ContentValues();
						cv.put("guid", guid);
						KiiFile f = KiiFile.createFromCursor(c);
						String tmpFilePath = f.getTmpPath();
						Log.v(TAG, "Get Tmp Path:" + tmpFilePath);
						if (!TextUtils.isEmpty(tmpFilePath)) {
							// The temp path column is cleared even when the file delete fails; the
							// failure is only logged.
							cv.putNull("TmpFilePath");
							File tmpFile = new File(tmpFilePath);
							if (tmpFile.exists()) {
								if (!tmpFile.delete())
									Log.i(TAG, "Failed to delete file: " + tmpFile);
							}
						}
						// The final status depends on whether the local body still exists: present
						// gives SYNCED, absent gives NO_BODY.
						if (f.isLocalFileExists()) {
							cv.put("status", KiiFile.STATUS_SYNCED);
						} else {
							cv.put("status", KiiFile.STATUS_NO_BODY);
						}
						Log.d(TAG, "update: " + uri);
						mContext.getContentResolver().update(uri, cv,
								"_id=?",
								new String[] { Long.toString(id) });
					}

				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}

		}

		// The observer is called only when at least one row changed to synced.
		if (syncedUris.size() > 0) {
			client.getSyncObserver().notifyLocalChangeSynced(syncedUris.toArray(new Uri[0]));
		}

		if (SyncPref.getAutoPurgeServerDeleteContent()) {
			mContext.getContentResolver().delete(GenericSyncProvider.PURGE_DIRTY_CONTENT_URI, null,
					null);
		}
	}

	/**
	 * Unlike getGuid, there is no null check on changeLogger here; a RemoteException gives 0.
	 */
	public static int getRecordSyncStatus(Uri uri) {
		int result;
		try {
			result = changeLogger.getRecordSyncStatus(uri);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed to get record sync status : " + e.getMessage());
			return 0;
		}
		return result;
	}

	/**
	 * Prepares rows in PREPARE_TO_SYNC, newest UpdateTime first, up to
	 * SYNC_BATCH_COUNT_PER_SYNC_SESSION, and returns how many it handled. It returns
	 * ERROR_INTERRUPTED when a force stop is pending, and exceptions are printed with the partial
	 * count returned.
	 */
	private int prepareForNextBatch() {
		int i = 0;
		Cursor c = mContext.getContentResolver().query(
				DatabaseHelper.FileColumns.FILE_CONTENT_URI, KiiFile.PROJECTION,
				"status=?",
				new String[] { Integer.toString(KiiFile.STATUS_PREPARE_TO_SYNC) },
				"UpdateTime DESC");
		try {
			if (c != null && c.moveToFirst()) {
				do {

					// Checked before each row, so a suspend or interrupting caller stops
					// preparation before the next file is touched.
					if (msg.sync_result == SyncMsg.PFS_SYNCRESULT_REQUEST_FORCE_STOP) {
						return SyncMsg.ERROR_INTERRUPTED;
					}

					i++;
					KiiFile f = KiiFile.createFromCursor(c);

					prepareForSync(f);

				} while (c.moveToNext()
						&& i < SYNC_BATCH_COUNT_PER_SYNC_SESSION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return i;
	}

	/**
	 * Stores the fingerprint first, then inserts or updates the record in the sync service and
	 * maps the return code to a row status.
	 */
	private void prepareForSync(KiiFile f) {
		prepareSyncData(f);
		Uri uri = ContentUris.withAppendedId(
				DatabaseHelper.FileColumns.FILE_CONTENT_URI, f.mId);

		int ret = -1; // Unknown
		ContentValues cv = new ContentValues();
		if (!f.isInsertedToPfs()) {
			ret = f.insertPFSRecord();
			Log.d(TAG, "prepareForSync insert(): " + ret
					+ " for record: " + uri);
			if (ret == 0) {
				cv.put("status", KiiFile.STATUS_SYNC_IN_QUEUE);
				cv.put(
						"filetimestamp_last_synced",
						f.getFileTimeStamp());
			} else if (ret == 4) {
				cv.put("status", KiiFile.STATUS_COLLISION);
			} else if (ret == 11) {
				cv.put("status", KiiFile.STATUS_BODY_OUTDATED);
			} else {
				Log.e(TAG, "PFS insertion failed code = " + ret);
			}
		} else {
			ret = f.updatePFSRecord();
			Log.d(TAG, "prepareForSync update(): " + ret
					+ " for record: " + uri);
			if (ret == 0) {
				cv.put("status", KiiFile.STATUS_SYNC_IN_QUEUE);
			} else if (ret == 4) {
				cv.put("status", KiiFile.STATUS_COLLISION);
				Log.w(TAG, "PFS update failed code = " + ret);
			} else {
				Log.e(TAG, "PFS update failed code = " + ret);
			}
		}
		// With no status written, the row stays in PREPARE_TO_SYNC, so the next batch query picks
		// it up again.
		if (cv.size() > 0) {
			mContext.getContentResolver().update(
					DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv,
					"_id=?",
					new String[] { Long.toString(f.mId) });
		}
	}

	/**
	 * Writes the fingerprint only for rows with a non-empty local path to an existing file whose
	 * cursor status is PREPARE_TO_SYNC.
	 */
	private static void prepareSyncData(KiiFile f) {
		String localFilePath = f.getLocalPath();
		if (TextUtils.isEmpty(localFilePath))
			return;
		File file = new File(localFilePath);
		if (!file.exists())
			return;
		// mStatus comes from the cursor row read in prepareForNextBatch, not from a fresh query.
		if (f.mStatus == KiiFile.STATUS_PREPARE_TO_SYNC) {
			ContentValues cv = new ContentValues();
			{
				cv.put("X_KiiBox_FingerPrint", f.getFingerprint());
				mContext.getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv,
						"_id=?", new String[] { Long.toString(f.mId) });
			}
		}
	}

	/**
	 * Only reject reason 5 has an effect: it raises the quota flag, notifies the observer and
	 * marks the row as rejected by quota. When rejectReason is absent, reason stays -1 and nothing
	 * happens.
	 */
	@Override
	public void handleOnRejectedRecord(Bundle extras) {
		Uri uri = extras
				.getParcelable("recordUri");
		int reason = -1;
		if (extras.containsKey("rejectReason")) {
			reason = extras
					.getInt("rejectReason", -1);
		}

		Log.d(TAG, "handleOnRejectedRecord, uri is " + uri + ", reason is "
				+ reason);

		if (reason == 5) {
			quotaExceeded = true;
			client.getSyncObserver().notifyQuotaExceeded(uri);

			// The row id is the URI's last segment and is repeated as the _id selection argument.
			long id = ContentUris.parseId(uri);
			ContentValues values = new ContentValues();
			values.put("status", KiiFile.STATUS_ERROR_REJECTEDBY_QUOTA);
			mContext.getContentResolver().update(uri, values,
					"_id=?",
					new String[] { String.valueOf(id) });
		}
	}

	private static String getUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Maps skip reasons 0 and 2 to body-not-found and 1 to body-outdated; any other reason, or a
	 * null URI, leaves the row unchanged.
	 */
	@Override
	public void handleOnSkippedRecord(Bundle extras) {
		Uri uri = extras
				.getParcelable("skippedRecordUri");
		String filePath = extras
				.getString("skippedFilePath");
		// Bundle.getInt returns 0 when the key is missing, so a missing reason is treated as
		// body-not-found.
		int reason = extras
				.getInt("skipReason");

		int status = -1;
		switch (reason) {
		case 0:
		case 2:
			status = KiiFile.STATUS_ERROR_BODY_NOT_FOUND;
			break;
		case 1:
			status = KiiFile.STATUS_BODY_OUTDATED;
			break;
		default:
			Log.v(TAG, "Skipped reason not found");
			break;
		}

		if (uri != null && status != -1) {
			Log.d(TAG, "handleOnSkippedRecord, uri :" + uri + "filepath: "
					+ filePath + ", reason :" + reason);
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			mContext.getContentResolver().update(uri, cv, "_id=?",
					new String[] { String.valueOf(ContentUris.parseId(uri)) });
		}
	}

	/**
	 * Needs a server GUID; it passes the local id under the header-arrangement key and the
	 * interrupt flag to onPerformSync, which merges this map over fresh defaults and returns only
	 * the result code.
	 */
	public int refreshHeader(KiiFile kiiFile, boolean interrupt) {
		if (kiiFile.getGuid() == null) {
			return SyncMsg.ERROR_FILE_NOT_SYNC;
		}
		Bundle map = getSyncExtras(false);
		map.putString(
				"arrangement_generic_get_header_name_ref/generic_luid",
				Long.toString(kiiFile.getId()));
		// True lets this header refresh stop a running session instead of returning BUSY.
		map.putBoolean(KEY_INTERRUPT, interrupt);
		return onPerformSync(SYNCMODE_GENERIC_GET_HEADER, map).sync_result;
	}
}
