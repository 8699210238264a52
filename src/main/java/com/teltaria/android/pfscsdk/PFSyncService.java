/*
 * A bound Android service that sets up the sync SDK once and then hands out a session-manager
 * binder or a change-logger binder, depending on the bind action. The first bind of any other
 * action, or a call through the separate initializer binder, loads the log config and settings
 * from the service's manifest meta-data and opens the anchor and file-path databases. It then
 * starts the native engine with wrapped I/O, transport and listener providers, and clears stored
 * data when the engine database or any local schema version changes. Finally it broadcasts a
 * DATARESET intent and then an INITIALIZED intent. The created components stay in fields so that
 * other SDK classes can reach them through the getters.
 */
package com.teltaria.android.pfscsdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.util.Log;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.ChangeLogger;
import com.teltaria.android.pfscsdk.impl.DrivePFSEngineManager;
import com.teltaria.android.pfscsdk.impl.FileIntegrityDatabase;
import com.teltaria.android.pfscsdk.impl.FilePathDatabase;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.MapDatabase;
import com.teltaria.android.pfscsdk.impl.PFSEngineException;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;
import com.teltaria.android.pfscsdk.impl.Pair;
import com.teltaria.android.pfscsdk.impl.ProgressResolver;
import com.teltaria.android.pfscsdk.impl.Receiver;
import com.teltaria.android.pfscsdk.impl.RechdrRecbodyResolver;
import com.teltaria.android.pfscsdk.impl.RecordIOProviderImpl;
import com.teltaria.android.pfscsdk.impl.SessionListenerImpl;
import com.teltaria.android.pfscsdk.impl.SessionManager;
import com.teltaria.android.pfscsdk.impl.StartSyncListener;
import com.teltaria.android.pfscsdk.impl.SyncAnchorDatabase;
import com.teltaria.android.pfscsdk.impl.SyncInitializer;
import com.teltaria.android.pfscsdk.impl.SyncSettingConverter;
import com.teltaria.android.pfscsdk.impl.SyncSettingGenerator;
import com.teltaria.android.pfscsdk.impl.SyncSettingValidator;
import com.teltaria.android.pfscsdk.impl.TransportProviderImpl;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.measure.RecordIOProviderWrapper;
import com.teltaria.android.pfscsdk.impl.measure.SessionListenerWrapper;
import com.teltaria.android.pfscsdk.impl.measure.TransportProviderWrapper;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Main service class of PFSCSDK.<br>
 * <br>
 * Bind this {@link Service} to get {@link ISessionManager} interface object:<br>
 * <br>
 * <div STYLE="margin-left: 2em;"> - Action: The action of this Intent should
 * be {@link ISessionManager#class.getName}.</div><br>
 * <br>
 * Bind this {@link Service} to get {@link IChangeLogger} interface object:<br>
 * <br>
 * <div STYLE="margin-left: 2em;"> - Action: The action of this Intent should
 * be {@link IChangeLogger#class.getName}.</div>
 */
public class PFSyncService extends Service {

    /**
     * Tag represent SDK in the log message
     */
    public static final String TAG = "PFSCSDK";

    /**
     * Maximum length of the device ID
     */
    private static final int DEVICE_ID_MAX_LENGTH = 36;

    /**
     * use for database version management
     */
    private static final Map<String, String> DBVERSION_MAP;

    static {
        // The native library is loaded in the static initializer, so it is present before any
        // instance exists and before getVersionString asks the engine for its version.
        System.loadLibrary("pfsengine");

        // Each local database class name maps to the schema version this code expects.
        // requireDatabaseReset compares these with the stored values, and updateDatabaseVersion
        // writes them back after a successful start.
        Map<String, String> map = new HashMap<String, String>();
        map.put(FileIntegrityDatabase.class.getName(), Integer.toString(1));
        map.put(FilePathDatabase.class.getName(), Integer.toString(2));
        map.put(PendedPropertyDatabase.class.getName(), Integer.toString(1));
        map.put(PendedRecordDatabase.class.getName(), Integer.toString(1));
        map.put(SyncAnchorDatabase.class.getName(), Integer.toString(2));
        // Wrapped as unmodifiable, so the same fixed set of five entries is used both for the
        // reset check and for the version write.
        DBVERSION_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Version of PFSCSDK
     */
    public static final String VERSION_STRING = "1.0";

    /**
     * Revision of PFSCSDK
     */
    public static final String REVISION_STRING = "r14709";

    /**
     * Bind actions are the fully qualified names of the public interfaces, and onBind compares
     * them with Intent.getAction.
     */
    private static final String ACTION_ISESSIONMANAGER = ISessionManager.class.getName();
    private static final String ACTION_ICHANGELOGGER = IChangeLogger.class.getName();

    private SessionManager sessionManager;
    private SessionListenerImpl sessionListener;
    private ChangeLogger changeLogger;
    private RechdrRecbodyResolver resolver;
    private Setting setting;
    private TransportProviderImpl transportProvider;
    private RecordIOProviderImpl recordIOProvider;
    /**
     * Holds the compression name that other components read and write through the getter and
     * setter; it is never changed inside this class.
     */
    private String currentCompression = "none";
    /**
     * Set to true only by a successful initiateOnce and read only under its lock, so the setup
     * runs at most once per service instance while failures can be retried.
     */
    private boolean initiated = false;
    private ProgressResolver progressResolver;
    private FilePathDatabase filePathDatabase;
    private SyncInitializer syncInitializer;
    private String appId;

    /**
     * Guarded by the lock on getSessionManagerIfSucceedBinding; it becomes true only after a bind
     * has returned a non-null session manager.
     */
    private boolean isAlreadySessionManagerBound;

    /**
     * The result of resetting data
     */
    private enum ResetResult {
        /**
         * An error occurs in resetting data
         */
        NG,

        /**
         * Do not use reset
         */
        NOTRESET,

        /**
         * Use reset
         */
        RESET,
    };

    /**
     * Creates the service and logs the version.
     */
    public PFSyncService() {

        // getVersionString is static and calls into the engine, which works here because the
        // static initializer has already loaded the native library.
        Log.v(TAG, "VERSION: " + getVersionString());
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.v(TAG, "PFSyncService.onCreate");
    }

    /**
     * Initializes through {@link ISyncInitializer}.
     * 
     * @param initIntent
     * @param outInitializedIntent
     * @param outDataResetIntent
     * @return 0: success or already initialized; 1: failure
     */
    public int initiateByISyncInitializer(Intent initIntent, Receiver<Intent> outInitializedIntent,
            Receiver<Intent> outDataResetIntent) {

        // Unlike initiateIfNeeded, this passes the caller's receivers through, so the initializer
        // path gets back both the INITIALIZED and the DATARESET intents.
        return initiateOnce(initIntent, outInitializedIntent, outDataResetIntent);
    }

    /**
     * Initializes the service if it is not initialized yet
     * 
     * @param initIntent
     *            Intent to use for initialization
     */
    private void initiateIfNeeded(Intent initIntent) {

        // Fresh receivers are needed only because initiateOnce writes into them; the bind path
        // discards the intents and relies on the broadcasts.
        Receiver<Intent> outInitializedIntent = new Receiver<Intent>();
        Receiver<Intent> outDataResetIntent = new Receiver<Intent>();

        initiateOnce(initIntent, outInitializedIntent, outDataResetIntent);
    }

    /**
     * initiate
     * 
     * @param initIntent
     * @param outInitializedIntent
     * @param outDataResetIntent
     * @return 0: success or already initialized; 1: failure
     */
    private synchronized int initiateOnce(Intent initIntent, Receiver<Intent> outInitializedIntent,
            Receiver<Intent> outDataResetIntent) {

        // The default of 1 remains when initiate returns null or a non-zero code, so a failed
        // start reports failure and leaves initiated false for a later retry.
        int retval = 1;

        if (initiated == false) {
            Pair<Integer, Integer> result = initiate(initIntent, outDataResetIntent);
            if (result != null) {
                // A missing result code is turned into -1, so the INITIALIZED broadcast always
                // carries an integer initResult.
                if (result.first == null) {
                    result.first = new Integer(-1);
                }

                // The failureReason extra is added only when the pair's second value is set;
                // initiateComponents itself fills only the first value.
                Intent intent = new Intent("com.teltaria.android.pfscsdk.INITIALIZED");
                intent.putExtra("initResult", result.first.intValue());
                if (result.second != null) {
                    intent.putExtra("failureReason", result.second.intValue());
                }

                if (result.first.intValue() != 0) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, String.format("fail to create PFSyncService: reason=%d", result.first));
                    }
                }

                // The broadcast below is sent on failure as well; only code 0 marks the service as
                // initiated.
                if (result.first.intValue() == 0) {
                    initiated = true;
                    retval = 0;
                }

                // The receiver gets a copy, so the caller's intent and the broadcast intent are
                // separate objects.
                outInitializedIntent.value = new Intent(intent);

                // This INITIALIZED broadcast comes after the DATARESET broadcast, which initiate
                // already sent on success.
                sendBroadcast(intent);
            } else {

                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "initiate return null");
                }

            }
        } else {

            // An already started service reports isReset false in the returned intent but
            // broadcasts nothing, because the reset decision was made and announced at the first
            // start.
            retval = 0;
            outDataResetIntent.value = generateDataResetIntent(false);
        }

        return retval;
    }

    private Pair<Integer, Integer> initiate(Intent intent, Receiver<Intent> outDataResetIntent) {
        // Passed to both LogUtility.enter and LogUtility.leave so the trace entries pair up.
        final int ID = 0x1a0001;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(ID);
        }

        Receiver<Boolean> isDBReset = new Receiver<Boolean>();
        Pair<Integer, Integer> retval = initiateComponents(intent, isDBReset);

        // A DATARESET intent is built and broadcast only when setup returned code 0. On that path
        // initiateComponents has already set isDBReset to the final reset decision.
        if (checkInitiateResult(retval)) {
            boolean isReset = isDBReset.value.booleanValue();
            if (retval.first.intValue() == 0) {
                outDataResetIntent.value = generateDataResetIntent(isReset);
                sendDataResetIntent(isReset);
            }
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(ID, 0);
        }
        return retval;
    }

    /**
     * Check whether the initialization was successful
     * 
     * @param result
     *            result of initialization
     * @return the result of the inspection <br/>
     *         true: initialization successfully<br/>
     *         false: initialization fail
     */
    private boolean checkInitiateResult(Pair<Integer, Integer> result) {

        boolean retval;

        if (result == null) {
            // Check the result parameter
            retval = false;
        } else if (result.first == null) {
            // Check that the initialization result is set
            retval = false;
        } else if (result.first.intValue() != 0) {
            // Check whether the initialization was successful
            retval = false;
        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * Loads the settings and initializes the databases, the PF SyncEngine and
     * the session manager.
     * 
     * @param intent
     *            Intent used for bind(Activity).
     * @param isDBReset
     *            receives whether the PF SyncEngine database was reset
     * @return initialization result code (0: success)
     */
    private Pair<Integer, Integer> initiateComponents(Intent intent, Receiver<Boolean> isDBReset) {

        final int ID = 0x1a0003;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(ID);
        }

        // Only the first value is set by the steps below: 2 for a log config or settings failure,
        // 1 for a database, reset or version-write failure, 3 for an engine failure, 0 for
        // success.
        Pair<Integer, Integer> result = new Pair<Integer, Integer>();

        // Only the exception matters here; a false return, when no service info is found, does not
        // stop initialization.
        try {
            loadLogConfig();
        } catch (PFSEngineException e) {

            result.first = new Integer(2);
            return result;
        }

        Setting setting = null;

        try {
            setting = loadPreference(intent);
        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                Log.e(TAG, "load 6E xml error", e);
            }
        }

        // loadPreference returns null for missing service info or a failed validation; when it
        // throws, the exception is logged and control also ends up here.
        if (setting == null) {
            if (LogUtility.isLoggable()) {

                // The LogUtility exit codes (0 settings, 1 anchor DB, 4 file path DB, 2 engine, 3
                // success) are separate from the codes returned in result.
                final int initiateFailed = 0;
                LogUtility.leave(ID, initiateFailed);
            }

            result.first = new Integer(2);
            return result;
        }

        // The field is assigned before the databases and the engine start, because
        // deletePFSEngineData reads the datastore count from it during the reset step.
        this.setting = setting;

        // The anchor database must be initiated before getInstance is called below, and before the
        // session listener and session manager that receive it are built.
        boolean success = SyncAnchorDatabase.initiate(this);
        if (success == false) {
            if (LogUtility.isLoggable()) {
                final int initiateFailed = 1;
                LogUtility.leave(ID, initiateFailed);
            }

            result.first = new Integer(1);
            return result;
        }

        SyncAnchorDatabase db = SyncAnchorDatabase.getInstance();

        // When this fails, the anchor database opened just above is disposed before returning.
        success = FilePathDatabase.initiate(this);
        if (success == false) {
            SyncAnchorDatabase.dispose();

            if (LogUtility.isLoggable()) {
                final int initiateFailed = 4;
                LogUtility.leave(ID, initiateFailed);
            }

            result.first = new Integer(1);
            return result;
        }

        filePathDatabase = FilePathDatabase.getInstance();

        // The build order follows the dependencies: the listener needs the anchor database, the
        // resolver needs the settings and the listener, and the record I/O provider needs the
        // resolver.
        this.sessionListener = new SessionListenerImpl(this, db);
        this.resolver = new RechdrRecbodyResolver(setting, this.getContentResolver(), this.sessionListener, this);
        this.recordIOProvider = new RecordIOProviderImpl(this, setting, this.resolver);
        this.transportProvider = new TransportProviderImpl(this);
        this.progressResolver = new ProgressResolver(this);

        DrivePFSEngineManager drivePFSEngineManager = new DrivePFSEngineManager();

        // The engine receives these wrappers around the implementations, while the fields and
        // getters keep the unwrapped objects.
        ISessionListener slw = new SessionListenerWrapper(this.sessionListener);
        IRecordIOProvider rpw = new RecordIOProviderWrapper(this.recordIOProvider);
        ITransportProvider tpw = new TransportProviderWrapper(this.transportProvider);

        // PFSEngine
        try {
            // The engine call receives isDBReset as well, and the reset decision below unboxes its
            // value.
            success = PFSEngineThreadExecutor.initiate(setting, rpw, slw, tpw, drivePFSEngineManager, isDBReset);
        } catch (PFSEngineException e) {

            if (LogUtility.isLoggable()) {
                Log.e(TAG, "initiate pfs engine error", e);
            }

            success = false;
        }

        // An exception and a false return are handled alike: the anchor database is disposed and
        // code 3 is returned.
        if (success == false) {
            SyncAnchorDatabase.dispose();

            if (LogUtility.isLoggable()) {
                final int initiateFailed = 2;
                LogUtility.leave(ID, initiateFailed);
            }

            result.first = new Integer(3);
            return result;
        }

        // A new engine database or a changed SDK database version resets the data; DATARESET's
        // isReset tells whether it did.
        ResetResult reset = resetDataIfNeed(isDBReset.value.booleanValue());
        // After this line isDBReset means that data was cleared during this start, whatever the
        // cause, and not only that the engine database was new.
        isDBReset.value = reset == ResetResult.RESET;
        // Short-circuit order matters: if the reset fails, no versions are written, so the next
        // start still sees a mismatch and tries the reset again.
        if (reset == ResetResult.NG || updateDatabaseVersion() == false) {
            result.first = new Integer(1);
            return result;
        }

        // The change logger and the session manager are built only after the reset and the version
        // write succeed, so on any earlier failure they stay null and the binds for them return
        // null.
        this.changeLogger = new ChangeLogger(setting, this);

        List<StartSyncListener> listeners = new ArrayList<StartSyncListener>();
        listeners.add(this.sessionListener);
        listeners.add(this.recordIOProvider);

        // The session listener and the record I/O provider are registered as start-sync listeners,
        // in that order.
        this.sessionManager = new SessionManager(this, setting, db, listeners);

        result.first = new Integer(0);

        if (LogUtility.isLoggable()) {
            final int initiateSuccess = 3;
            LogUtility.leave(ID, initiateSuccess);
        }

        return result;
    }

    /**
     * Read Preference file
     * 
     * @param intent
     *            Intent specified in the first argument of the bind(Activity)
     * @return Setting that associated with the information of PFSCSDK<br/>
     *         null: parse error
     * @throws PFSEngineException
     */
    private Setting loadPreference(Intent intent) throws PFSEngineException {

        final int ID = 0x1a0002;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(ID);
        }

        // The meta-data is read from this service's own manifest entry, looked up by a
        // ComponentName built from this class.
        PackageManager manager = this.getPackageManager();
        PackageItemInfo itemInfo = null;

        try {
            itemInfo = manager.getServiceInfo(new ComponentName(this, this.getClass()), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PFSEngineException(e);
        }

        if (itemInfo == null) {
            if (LogUtility.isLoggable()) {
                final int parseError = -1;
                LogUtility.leave(ID, parseError);
            }

            // SyncConfig parsing error
            return null;

        }

        // The caller may name a different meta-data resource through the preference extra;
        // otherwise the fixed default name is used.
        String xmlName = intent.getStringExtra("preference");

        if (xmlName == null) {
            xmlName = "com.teltaria.android.pfscsdk.PFSyncService.preferences";
        }

        // The Android API returns null when the service has no meta-data with that name; the
        // parser is passed to the generator either way.
        XmlResourceParser parser = itemInfo.loadXmlMetaData(manager, xmlName);

        // Kept in a field because every DATARESET intent built later carries this value, including
        // those sent from later binds.
        appId = intent.getStringExtra("appId");
        SyncSetting syncSetting = generateSyncSetting(parser, appId);

        SyncSettingValidator validator = new SyncSettingValidator();
        Receiver<String> errMsg = new Receiver<String>();
        validator.setContext(this);

        // On failure, the validator's message is logged and null is returned, which
        // initiateComponents maps to code 2.
        if (validator.isValidSyncSetting(syncSetting, errMsg) == false) {
            if (LogUtility.isLoggable()) {
                final int parseError = -2;
                LogUtility.leave(ID, parseError, errMsg.value);
            }

            return null;
        }

        // The validated intermediate setting is converted into the runtime Setting that the engine
        // and the components use.
        Setting retval = SyncSettingConverter.convert(syncSetting, this);

        if (LogUtility.isLoggable()) {
            final int parseSuccess = 0;
            LogUtility.leave(ID, parseSuccess);
        }

        return retval;
    }

    private SyncSetting generateSyncSetting(XmlResourceParser parser, String appId) throws PFSEngineException {

        // The appId is applied after the XML is parsed, so the same resource can serve several app
        // IDs.
        SyncSettingGenerator generator = new SyncSettingGenerator();
        SyncSetting syncSetting = generator.generate(parser);

        if (appId != null) {

            // A failure to append the appId is only logged at debug level, and the unchanged
            // setting is still returned and validated.
            if (Utility.updateContentUris(syncSetting.dataStores, appId) == false) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Fail to append appId to datastore contentUris.");
                }
            }
        }

        return syncSetting;
    }

    /**
     * Read the log configuration file
     * 
     * @return true: succeeded in reading<br/>
     *         false: Read is failed
     * 
     * @throws PFSEngineException
     */
    private boolean loadLogConfig() throws PFSEngineException {

        PackageManager manager = this.getPackageManager();

        PackageItemInfo itemInfo = null;

        try {
            itemInfo = manager.getServiceInfo(new ComponentName(this, this.getClass()), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PFSEngineException(e);
        }

        if (itemInfo == null) {
            return false;
        }

        // Uses the same service-info lookup as loadPreference but with a fixed meta-data name that
        // the caller cannot override.
        XmlResourceParser parser = itemInfo.loadXmlMetaData(manager, "com.teltaria.android.pfscsdk.PFSyncService.logconfig");
        LogUtility.loadConfig(this, parser);

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        String action = intent.getAction();

        // The initializer binder is returned without starting the service, so a client can start
        // it later through initiateByISyncInitializer with its own intent and receive the result
        // intents.
        if (Utility.stringEqueals("com.teltaria.android.pfscsdk.ISyncInitializer", action)) {

            if (syncInitializer == null) {
                syncInitializer = new SyncInitializer(this);
            }

            return syncInitializer;
        } else {
            // Any other binding initializes the service first
            initiateIfNeeded(intent);
        }

        // This check runs after initiateIfNeeded, so even a bind with an unknown action starts the
        // service before null is returned.
        if (ACTION_ISESSIONMANAGER.equals(action)) {
            Log.v(TAG, "onBind: " + ACTION_ISESSIONMANAGER);

            return getSessionManagerIfSucceedBinding(intent);

        } else if (ACTION_ICHANGELOGGER.equals(action)) {
            Log.v(TAG, "onBind: " + ACTION_ICHANGELOGGER);

            // This is null if initialization failed, and the binding then gets no interface.
            return this.changeLogger;
        } else {
            Log.v(TAG, "onBind: no bind: " + action);
            return null;
        }
    }

    private synchronized IBinder getSessionManagerIfSucceedBinding(Intent intent) {

        // SessionManager is invoked only once
        IBinder retval;

        // Later binds get the manager from the first successful bind, and their deviceId extra is
        // neither checked nor applied.
        if (isAlreadySessionManagerBound == true) {
            retval = this.sessionManager;
        } else {
            retval = getSessionManagerWithDeviceId(intent);
            // If this returns null, the flag stays false, so the next bind repeats the device ID
            // check and the overwrite.
            isAlreadySessionManagerBound = retval != null;
        }

        return retval;
    }

    private IBinder getSessionManagerWithDeviceId(Intent intent) {
        // The check happens before the null check on the manager, so a missing or overlong ID
        // throws even when initialization failed. For example, a 37-character ID throws, while a
        // 36-character one passes.
        String deviceId = intent.getStringExtra("deviceId");
        if (deviceId == null) {
            throw new IllegalArgumentException("Can not find ISessionManagerKey.DEVICEID");
        } else if (deviceId.length() > DEVICE_ID_MAX_LENGTH) {
            throw new IllegalArgumentException("Device ID length is over, maximum length is "
                    + DEVICE_ID_MAX_LENGTH + " characters");
        }

        IBinder retval;

        if (this.sessionManager == null) {

            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Fail to start SessionManager. Fail to initiate.");
            }
            retval = null;
        } else {
            // The manager is returned only when it accepts the new device ID; otherwise this bind
            // gets null.
            boolean success = this.sessionManager.overwriteDeviceId(deviceId);
            if (success == true) {
                retval = this.sessionManager;
            } else {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Fail to start SessionManager. Fail to overwrite device id.");
                }
                retval = null;
            }
        }

        return retval;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.v(TAG, "onStartCommand: flags=" + flags + " startId=" + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The engine is disposed first and any exception is only logged, so the databases below
        // are still disposed.
        try {
            PFSEngineThreadExecutor.dispose();
        } catch (PFSEngineException e) {
            Log.e(TAG, Utility.getStackTraceAsString(e));
        }
        // These static disposes run even if initialization never got this far.
        SyncAnchorDatabase.dispose();
        FilePathDatabase.dispose();

        // The null check covers a service that was never initialized or failed before the listener
        // was created.
        if (this.sessionListener != null) {
            this.sessionListener.killCallbackList();
        }

        Log.v(TAG, "PFSyncService.onDestroy");
        super.onDestroy();
    }

    /**
     * Get the instance of {@link SessionManager}
     * 
     * @return instance of {@link SessionManager}
     */
    public SessionManager getSessionManager() {

        return sessionManager;
    }

    public SessionListenerImpl getSessionListener() {

        return this.sessionListener;
    }

    public ChangeLogger getChangeLogger() {

        return this.changeLogger;
    }

    public RechdrRecbodyResolver getRechdrRecbodyResolver() {

        return this.resolver;
    }

    public Setting getSetting() {

        return this.setting;

    }

    /**
     * Gets a string that represents the version and still the revision of
     * PFSCSDK.
     * 
     * @return Version and revision of PFSCSDK
     */
    public static String getVersionString() {

        // Joins the SDK version and revision constants with the native engine's version and
        // revision into one string, in the form "PFSyncService/1.0-r14709
        // (PFSEngine/<version>-<revision>)".
        return "PFSyncService/" + VERSION_STRING + "-" + REVISION_STRING + " " + "(PFSEngine/"
                + WrenchManager.getVersionString() + "-" + WrenchManager.getRevisionString() + ")";
    }

    /**
     * Get the instance of {@link TransportProviderImpl}
     * 
     * @return instance of {@link TransportProviderImpl}
     */
    public TransportProviderImpl getTransportProvider() {

        return this.transportProvider;
    }

    public RecordIOProviderImpl getRecordIOProvider() {

        return this.recordIOProvider;
    }

    public ProgressResolver getProgressResolver() {

        return this.progressResolver;
    }

    public String getCurrentCompression() {

        return currentCompression;
    }

    public void setCurrentCompression(String compression) {

        this.currentCompression = compression;
    }

    public FilePathDatabase getFilePathDatabase() {
        return this.filePathDatabase;
    }

    public boolean isSuspendRequiredByTestMode() {

        // Requires setting to be loaded. It throws NullPointerException before initiateComponents assigns
        // it.
        return setting.setting.forceSuspendMode != null;
    }

    public void sendTestContinueIntent() {

        sendBroadcast(new Intent("com.teltaria.android.pfscsdk.SUSPENDED"));
    }

    private ResetResult resetDataIfNeed(boolean isPFSEngineDBReset) {

        // PFSCSDKDB
        boolean requireDBReset = requireDatabaseReset();

        ResetResult retval;

        // There are three outcomes: nothing to clear gives NOTRESET; a new engine database clears
        // only the local databases; a local version change without an engine reset also clears the
        // engine's change logs, because the engine kept its data.
        if (isPFSEngineDBReset == false && requireDBReset == false) {

            retval = ResetResult.NOTRESET;

        } else {

            boolean success = false;

            if (requireDBReset == true || isPFSEngineDBReset == true) {
                success = deletePFSCSDKData();
            }

            // Engine change logs are cleared only when the local clear succeeded; otherwise the
            // result is NG.
            if (success == true && requireDBReset == true && isPFSEngineDBReset == false) {
                success = deletePFSEngineData();
            }

            // NG makes initiateComponents return code 1 without writing the versions, so the reset
            // is tried again at the next start.
            retval = (success == true) ? ResetResult.RESET : ResetResult.NG;
        }

        return retval;

    }

    private boolean requireDatabaseReset() {

        // The reset is needed as soon as one stored version differs from the expected one; the
        // loop stops at the first mismatch. For example, a stored "1" for FilePathDatabase against
        // the expected "2" returns true.
        MapDatabase mapDatabase = MapDatabase.getInstance(this);

        Iterator<Map.Entry<String, String>> iterator = DBVERSION_MAP.entrySet().iterator();

        boolean retval = false;

        while (iterator.hasNext() == true) {

            Map.Entry<String, String> entry = iterator.next();

            String value = mapDatabase.getValue(entry.getKey());

            if (Utility.stringEqueals(value, entry.getValue()) == false) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    private boolean deletePFSCSDKData() {

        // FileIntegrityDataBase
        FileIntegrityDatabase fileIntegrityDatabase = FileIntegrityDatabase.getInstance(this);
        // Databases are cleared in a fixed order, stopping at the first failure, so the databases
        // already cleared stay cleared.
        boolean success = fileIntegrityDatabase.resetData();
        if (success == false) {
            return false;
        }

        // FilePathDataBase
        FilePathDatabase filePathDatabase = FilePathDatabase.getInstance();
        // The file-path and anchor databases use the no-argument getInstance, which relies on them
        // having been initiated earlier in initiateComponents.
        success = filePathDatabase.resetData();
        if (success == false) {
            return false;
        }

        // PendedPropertyDatabase
        PendedPropertyDatabase pendedPropertyDatabase = PendedPropertyDatabase.getInstance(this);
        success = pendedPropertyDatabase.resetData();
        if (success == false) {
            return false;
        }

        // PendedRecordDatabase
        PendedRecordDatabase pendedRecordDatabase = PendedRecordDatabase.getInstance(this);
        success = pendedRecordDatabase.resetData();
        if (success == false) {
            return false;
        }

        // SyncAnchorDatabase
        SyncAnchorDatabase syncAnchorDatabase = SyncAnchorDatabase.getInstance();
        success = syncAnchorDatabase.resetData();
        if (success == false) {
            return false;
        }

        return true;
    }

    private boolean deletePFSEngineData() {

        // An empty condition filter is used with the CHANGE_LOG reset type for every datastore.
        PropertyConditionVec filter = new PropertyConditionVec();
        ResetType type = new ResetType(ResetType.CHANGE_LOG);

        boolean retval = true;

        // The loop runs over datastore indices 0 to n-1 from the loaded settings. Zero datastores
        // return true, and the first non-OK result stops the loop and returns false.
        int num = this.setting.setting.dataStores.size();

        for (int i = 0; i < num; i++) {

            Result result = Utility.doResetDatastoreTask(i, filter, type);

            if (Utility.isResultOK(result) == false) {

                retval = false;
                break;
            }
        }

        return retval;
    }

    private boolean updateDatabaseVersion() {

        MapDatabase mapDatabase = MapDatabase.getInstance(this);

        Iterator<Map.Entry<String, String>> iterator = DBVERSION_MAP.entrySet().iterator();

        boolean retval = true;

        while (iterator.hasNext() == true) {

            Map.Entry<String, String> entry = iterator.next();

            // Every expected version is stored, but a failed put stops the loop, so some entries
            // may keep their old values and force another reset at the next start.
            boolean success = mapDatabase.put(entry.getKey(), entry.getValue());

            if (success == false) {
                retval = false;
                break;
            }
        }

        return retval;
    }

    private void sendDataResetIntent(boolean isReset) {

        // The broadcast uses the same builder as the intent handed to the initializer, so both
        // carry the same appId and isReset extras.
        sendBroadcast(generateDataResetIntent(isReset));
    }

    private Intent generateDataResetIntent(boolean isReset) {

        // appId is whatever loadPreference stored, which may be null if the bind intent had no
        // appId extra.
        Intent intent = new Intent("com.teltaria.android.pfscsdk.DATARESET");
        intent.putExtra("appId", appId);
        intent.putExtra("isReset", isReset);

        return intent;
    }
}
