package com.brivelor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;
import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.brivelor.sync.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class KiiClient {
    private static final String TAG = "KiiClient";
    protected static final int SYNC_COMMIT_NO = 0;
    protected static final int SYNC_COMMIT = 1;
    protected static final int SYNC_COMMIT_PRIORITY = 2;
    /**
     * This flag in an intent indicates the receiver if the previous login user's db has been
     * cleaned.
     */
    public static final String EXTRAS_DB_CLEARED = "dbCleared";
    /**
     * The action broadcast on setup when the database has been cleared.
     */
    public static final String ACTION_INIT_COMPLETE = "com.brivelor.android.sync.INIT_COMPLETE";
    /**
     * The application id.
     */
    public static final String EXTRAS_APP_ID = "appId";
    protected static Context mContext;
    public static final String ACCOUNT_TYPE_PHONE = "PHONE";
    public static final String ACCOUNT_TYPE_EMAIL = "EMAIL";

    protected SyncManager sync;
    protected IdentityManager idManager;
    private static KiiClient INSTANCE;
    private SyncEventObserver syncObserver;

    ShareManager share;

    /**
     * Set by the app to receive the provider's database messages (for example a new file row).
     */
    public static Handler mDBCallBackHandler;

    /* Modes for setAutoUpdate(int). */
    public static final int AUTO_UPDATE_OFF = 0;
    public static final int AUTO_UPDATE_ON = 1;
    public static final int AUTO_UPDATE_ON_WIFI_ONLY = 2;

    /**
     * The method to retrieve the context.
     *
     * @return context
     */
    public static Context getContext() {
        // mContext is assigned only in setup, so any call before the first getInstance with a
        // context ends here.
        if (mContext == null) {
            throw new RuntimeException("KiiClient has not initialized.");
        }
        return mContext;
    }

    /**
     * Get an instance of KiiClient.
     * @param context should be the application context.
     * @return An instance of KiiClient.
     */
    synchronized public static KiiClient getInstance(Context context) {
        // Only the first call whose setup succeeds decides. With a null context the instance is
        // created without setup, and later calls with a context return it unchanged, so getContext
        // keeps throwing.
        if (INSTANCE == null) {
            KiiClient client = new KiiClient();
            if (context != null) {
                client.setup(context);
            }
            INSTANCE = client;
        }
        return INSTANCE;
    }

    private KiiClient() {
    }

    private void setup(Context context) {
        // mContext is static and lives as long as the process. Preferring the application context
        // keeps an Activity from being held through it.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            mContext = appContext;
        } else {
            mContext = context;
        }

        // getAuthority reads getContext(), so mContext must be assigned before this call.
        String authority = getAuthority();
        Log.v(TAG, "Kii client init authority :" + authority);
        // Without the provider declaration nothing can work. Setup therefore fails here instead of
        // leaving a half-built client.
        if (authority == null) {
            throw new RuntimeException(
                    "Can not find GenericSyncContentProvider declaration in the Manifest.");
        }

        GenericSyncProvider.initUris(authority);

        // Set the shared preference
        SyncPref.init(context);
        SyncPref.setAppName(getAppIdFromAuthority(authority));

        idManager = new IdentityManager(context);

        syncObserver = new SyncEventObserver();

        // Touch the provider with a query that matches no rows so it gets initialized.
        Cursor c = context.getContentResolver().query(DatabaseHelper.FileColumns.CONTENT_URI,
                new String[] { "_id" }, "_id= -1", null, null);
        if (c != null) {
            c.close();
        }
        // The flag stays set until resetByUpgradeVerified clears it. Until then the broadcast goes
        // out on every setup, which is once per process since the client is a singleton.
        if (SyncPref.getDbCleared()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_INIT_COMPLETE);
            intent.putExtra(EXTRAS_APP_ID, getAppIdFromAuthority(authority));
            intent.putExtra(EXTRAS_DB_CLEARED, true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reset the db cleared flag.
     */
    public void resetByUpgradeVerified() {
        SyncPref.setDbCleared(false);
    }

    /**
     * Create the sync and share managers if they do not exist yet.
     * @throws InterruptedException passed on from the SyncManager creation
     * @throws InstantiationException passed on from the SyncManager creation
     */
    synchronized public void initSync() throws InterruptedException, InstantiationException {
        // synchronized, so concurrent callers create at most one SyncManager and one ShareManager.
        if (sync == null) {
            sync = new SyncManager(mContext);
        }
        if (share == null) {
            share = new ShareManager(mContext);
        }
    }

    private int sync(String syncMode, Bundle map) {
        try {
            // Managers are created on first use. These codes are what every refresh and commit
            // returns when creation fails.
            initSync();
        } catch (InterruptedException e) {
            return SyncMsg.ERROR_INTERRUPTED;
        } catch (InstantiationException e) {
            return SyncMsg.ERROR_SETUP;
        }
        return sync.onPerformSync(syncMode, map).sync_result;
    }

    /**
     * Connect to the server with the logged-in account.
     *
     * @return the sync result code. see {@link SyncMsg}
     */
    public int connect() {
        String id = SyncPref.getKiiId();
        String password = SyncPref.getPassword();
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(password)) {
            return SyncMsg.ERROR_NO_ACCOUNT;
        } else if (!SyncPref.isLoggedIn()) {
            return connect(id, password);
        } else {
            return 0;
        }
    }

    /**
     * Connect to the server with the specified userID and password.
     *
     * @param userID The account ID.
     * @param password The password of the account.
     * @return the sync result code. see {@link SyncMsg}
     */
    public int connect(String userID, String password) {
        Log.d(TAG, "connect: " + userID);
        if (TextUtils.isEmpty(password)) {
            return SyncMsg.ERROR_INVALID_INPUT;
        } else if (TextUtils.isEmpty(userID)) {
            // An empty userID falls back to the stored username. If none is stored, the call fails
            // with -5, as for an empty password.
            userID = SyncPref.getUsername();
            if (TextUtils.isEmpty(userID)) {
                return SyncMsg.ERROR_INVALID_INPUT;
            }
        } else {
            String userName = SyncPref.getUsername();
            String kiiId = SyncPref.getKiiId();
            // A different user gets -3 only when both the stored username and the kii id are set
            // and the given ID matches neither. The username comparison ignores case; the kii id
            // comparison does not.
            if (!TextUtils.isEmpty(userName) && !userID.equalsIgnoreCase(userName)
                    && !TextUtils.isEmpty(kiiId) && !userID.contentEquals(kiiId)) {
                return SyncMsg.ERROR_DIFFERENT_USERNAME;
            }
        }

        try {
            return idManager.verifyAccount(userID, password);
        } catch (ClientProtocolException e) {
            return SyncMsg.ERROR_PROTOCOL;
        } catch (IOException e) {
            Log.d(TAG, "connect", e);
            return SyncMsg.ERROR_IO;
        } catch (JSONException e) {
            return SyncMsg.ERROR_JSON;
        }
    }

    /**
     * Delete a local Kii file together with its body. The record is only marked as deleted and
     * the following sync operation shall delete it.
     *
     * @see #purgeDirty(boolean)
     * @param file the Kii file to be deleted.
     * @return the result code of marking the file as deleted. see {@link SyncMsg}
     */
    public int delete(KiiFile file) {
        checkValidDeleteOperation(file);
        // The body is removed before the record is marked. The record itself waits for the next
        // sync or purgeDirty.
        file.deleteBody();
        return file.markAsDelete();
    }

    /**
     * Delete a KiiFile from local database and leave the original file.
     *
     * @see #purgeDirty(boolean)
     * @param file the Kii file to be deleted from local db.
     * @return the result code of marking the file as deleted. see {@link SyncMsg}
     */
    public int deleteRemainOrginalFile(KiiFile file) {
        checkValidDeleteOperation(file);
        // Only the thumbnail is removed; the content at the local path stays.
        file.deleteThumbnail();
        return file.markAsDelete();
    }

    /**
     * Delete multiple Kii files from local database. Same limitation of {@link #delete(KiiFile)}
     * also applies here.
     *
     * @param files
     * @return a list of the results. see {@link #delete(KiiFile)}
     */
    public List<Integer> deleteFiles(KiiFile[] files) {
        List<Integer> ret = new ArrayList<Integer>();
        for (KiiFile kf : files) {
            // checkValidDeleteOperation throws for a directory. Files earlier in the array then
            // stay deleted and marked, and the result list is lost.
            checkValidDeleteOperation(kf);
            kf.deleteBody();
            ret.add(kf.markAsDelete());
        }
        return ret;
    }

    /**
     * Delete multiple KiiFiles from local database. By call this method,
     * no files will be deleted physically in the device's flash.
     *
     * @param files the Kii files to delete.
     * @return A list of result code for each file. see {@link SyncMsg}
     */
    public List<Integer> deleteFilesRemainOriginalFile(KiiFile[] files) {
        List<Integer> ret = new ArrayList<Integer>();
        for (KiiFile kf : files) {
            // As in deleteFiles, a directory throws mid-loop after earlier files were already
            // marked.
            checkValidDeleteOperation(kf);
            kf.deleteThumbnail();
            ret.add(kf.markAsDelete());
        }
        return ret;
    }

    /**
     * Register a KII account on server.
     *
     * @param userName the user's email address.
     * @param password the password of this account.
     * @param country the country of this user.
     * @param nickName the nickname of this account.
     * @param mobile the mobile number of this user.
     *
     * @return A result code. see {@link SyncMsg}
     */
    public int register(String userName, String password, String country,
            String nickName, String mobile) {
        return register(userName, password, country, nickName, mobile, null, null);
    }

    /**
     * Register account on server with invitation code and site id.
     *
     * @param email the user's email address.
     * @param password the password of this account.
     * @param country the country of this user.
     * @param nickName the nickname of this account.
     * @param mobile the mobile number of this user.
     * @param invCode the invitation code.
     * @param siteID the siteID.
     * @return same as {@link #register(String, String, String, String, String)}
     */
    public int register(String email, String password, String country,
            String nickName, String mobile, String invCode, String siteID) {
        try {
            return idManager.createUser(email, password, nickName, country, mobile, invCode,
                    siteID);
        } catch (ClientProtocolException e) {
            return SyncMsg.ERROR_PROTOCOL;
        } catch (IOException e) {
            Log.d(TAG, "register", e);
            return SyncMsg.ERROR_IO;
        } catch (JSONException e) {
            return SyncMsg.ERROR_JSON;
        }
    }

    /**
     * The actual 'manualsync' method to communicate with PFS.
     *
     * @param sync_mode - 0 for a full sync, otherwise header only
     * @return sync result code
     */
    private int refresh(int sync_mode) {
        Log.d(TAG, "Refresh mode:" + sync_mode);
        // Not logged in returns -1 without creating the sync manager.
        if (SyncPref.isLoggedIn()) {
            // Mode 0 is the full two-way sync; any other value only re-fetches headers.
            if (sync_mode == 0) {
                return sync("syncmode_generic_twoway_sync", null);
            } else {
                return sync("syncmode_generic_twoway_rechdr", null);
            }
        } else {
            /* should login first */
            return SyncMsg.ERROR_AUTHENTICAION_ERROR;
        }
    }

    /**
     * Run a full two-way sync.
     */
    public int refresh() {
        return refresh(0);
    }

    /**
     * Re-sync the header data (profile) of KII cloud from the PFS.
     */
    public int refreshQuick() {
        return refresh(1);
    }

    /**
     * return the progress(in percent) of the sync task. When no sync manager has been
     * created yet, it returns 0.
     *
     */
    public int getProgress() {
        if (sync == null) {
            return 0;
        }
        return sync.getProgress();
    }

    /**
     * Try to stop the ongoing sync operation gracefully.
     *
     * @return the result of stop operation. see {@link SyncMsg}
     */
    public int suspend() {
        if (sync == null) {
            // Suspending before any sync has created the manager returns -103, the same code as a
            // failed manager creation.
            return SyncMsg.ERROR_SETUP;
        }
        return sync.suspend();
    }

    /**
     * Update a list of KiiFiles in one transaction and sync afterwards.
     *
     * @param files A List of Kii files.
     * @return the result of update. see {@link SyncMsg}
     *
     */
    public int updateKiiFiles(KiiFile[] files) {
        int result = 0;

        // Opens a provider-side transaction through an insert with method=begin. A method=end
        // insert below closes it, and its commit flag follows hasSucceeded.
        Uri trUri = DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon().appendQueryParameter("method", "begin").build();
        Log.v(TAG, "Transection start begin uri :" + trUri);
        getContext().getContentResolver().insert(trUri, null);

        boolean hasSucceeded = true;
        try {
            SyncManager.getChangeLogger().beginTransaction();
        } catch (RemoteException e) {
            Log.w(TAG, "Exception while update changelogger");
            getContext().getContentResolver().insert(GenericSyncProvider.getEndTransactionUri(false), null);
            return SyncMsg.ERROR_REMOTE_INVOCATION;
        }

        fileLoop:
        for (KiiFile file : files) {
            // Up to three tries to get a unique key before saving
            for (int i = 1; i <= 3; i++) {
                if (file.isUniqueKeyExists()) {
                    file.setUpdateTime(file.getUpdateTime() + i);
                    file.setUniqueKey(file.createUniqueKey());
                } else {
                    if (file.saveToDb() != 0) {
                        result = SyncMsg.ERROR_DB_RECORD_UPDATE;
                        hasSucceeded = false;
                        // A failed save leaves both loops with -8. Control still reaches
                        // endTransaction and the "end" insert below, which then carry
                        // commit=false.
                        break fileLoop;
                    }
                    break;
                }
            }

            int pfsResult = file.updatePFSRecord();
            if (pfsResult != 0) {
                hasSucceeded = false;
                result = convertPfsErrorToSyncMsg(pfsResult);
                // The first PFS failure stops the batch, so later files are not touched. The
                // mapped code becomes the result.
                break;
            }

        }

        // This also runs after a failed file, so a change-logger transaction begun above is always
        // ended. A RemoteException here also turns the provider commit to false.
        try {
            SyncManager.getChangeLogger().endTransaction(hasSucceeded);
        } catch (RemoteException e) {
            Log.w(TAG, "Exception while update changelogger");
            hasSucceeded = false;
            result = SyncMsg.ERROR_REMOTE_INVOCATION;
        }

        trUri = DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon().appendQueryParameter("method", "end").appendQueryParameter("commit", String.valueOf(hasSucceeded)).build();
        getContext().getContentResolver().insert(trUri, null);

        // The full sync runs only when every file was saved and recorded and both transactions
        // ended cleanly.
        if (result == 0) {
            result = refresh(0);
        }
        return result;
    }

    /**
     * Update a Kii file and commit the sync.
     *
     * @param file The Kii file to be updated
     * @return the result of update. See {@link #update(KiiFile, boolean)}
     */
    public int update(KiiFile file) {
        return uploadFile(file, SYNC_COMMIT);
    }

    /**
     * Update a Kii file with commit flag. Set commit flag to false if the file is in large (i.e
     * multiple MB).
     *
     * @param file The Kii file to be updated.
     * @param commit The flag of if auto sync would be invoked after this file is uploaded.
     * @return the result of update. see {@link SyncMsg}
     */
    public int update(KiiFile file, boolean commit) {
        if (commit) {
            return uploadFile(file, SYNC_COMMIT);
        } else {
            return uploadFile(file, SYNC_COMMIT_NO);
        }
    }

    /**
     * Upload a KiiFile then commit sync immediately to make the update probagated.
     *
     * @see #upload(KiiFile, boolean)
     * @param file the target file to upload
     * @return the result of upload operation. See {@link SyncMsg}
     */
    public int upload(KiiFile file) {
        return uploadFile(file, SYNC_COMMIT);
    }

    /**
     * Upload a KiiFile and do the commit as specified.
     *
     * @param file the file to upload.
     * @param commit a flag indicates if sync should be done after the upload. If true do the
     *            commit and sync as well. Set to false when for batch upload. And put a sync call
     *            as the last upload.
     * @return the result of upload operation. see {@link SyncMsg}
     */
    public int upload(KiiFile file, boolean commit) {
        if (commit) {
            return uploadFile(file, SYNC_COMMIT);
        } else {
            return uploadFile(file, SYNC_COMMIT_NO);
        }
    }

    /**
     * Perform a a batch update of files.
     *
     * @see #upload(KiiFile, boolean)
     * @param files the array of files to be updated
     * @return the result of upload operation. See {@link SyncMsg}
     */
    public int upload(KiiFile[] files) {
        int ret = 0;
        // Files are saved without syncing. The first nonzero code stops the loop and leaves
        // earlier files saved but unsynced. An empty array runs only the closing sync.
        for (KiiFile file : files) {
            ret = uploadFile(file, SYNC_COMMIT_NO);
            if (ret != 0) {
                return ret;
            }
        }

        return uploadFile(null, SYNC_COMMIT);
    }

    private int uploadFile(KiiFile kiiFile, int commit) {
        int resCode = 0;
        // A null file is the closing call of a batch. Only SYNC_COMMIT starts the two-way sync;
        // any other mode returns -54 without syncing.
        if (kiiFile == null) {
            // most common case to run here is batch upload calls as the last call.
            return (commit == SYNC_COMMIT) ? sync("syncmode_generic_twoway_sync", null)
                    : SyncMsg.ERROR_FILE_NULL;
        }

        // do not allow to upload directory
        if (kiiFile.isDirectory()) {
            throw new UnsupportedOperationException(
                    "KiiClient does not support directory upload");
        }

        String path = kiiFile.getLocalPath();
        File f = null;
        if (!TextUtils.isEmpty(path)) {
            f = new File(path);
        }

        // A blank local path counts as a missing file rather than an error.
        boolean fileExists = (f != null) ? f.exists() : false;
        if (fileExists && f.isDirectory()) {
            throw new UnsupportedOperationException(
                    "KiiClient does not support directory upload");
        }

        // A new record needs the local file to exist. An existing record may be updated without it
        // if the server has a copy or the file is trashed.
        if (!kiiFile.isInsertedToPfs()) {
            // for insert action
            if (!fileExists) {
                return SyncMsg.ERROR_FILE_NOT_FOUND;
            }

            // In batch mode the record is only saved locally. The closing null call's sync uploads
            // it.
            if (commit == SYNC_COMMIT_NO) {
                // for batch upload, only save to db
                resCode = kiiFile.saveToDb(true, KiiFile.STATUS_PREPARE_TO_SYNC);
                Log.v(TAG, "SaveToDb returns:" + resCode);
                resCode = (resCode == 0) ? 0 : SyncMsg.ERROR_DB_RECORD_UPDATE;
            } else {
                // for single upload call
                // insert a new record and do the commit
                resCode = insertRecord(kiiFile);
                Log.v(TAG, "Insert Record returns:" + resCode);
                if (resCode == 0) {
                    resCode = syncInternal(commit, kiiFile);
                }
            }
            return resCode;
        } else {
            // for update action
            boolean hasRemoteFile = kiiFile.hasServerRecord();
            if (!fileExists && !hasRemoteFile && !kiiFile.isTrashed()) {
                return SyncMsg.ERROR_FILE_NOT_FOUND;
            }

            // update the record in pfs and commit the update
            resCode = updateRecord(kiiFile);

            Log.v(TAG, "Update Record returns:" + resCode);
            // Every committing mode, SYNC_COMMIT_PRIORITY included, runs a full two-way sync for
            // updates. The single-record put is used only for inserts.
            if ((commit != SYNC_COMMIT_NO) && resCode == 0) {
                resCode = sync("syncmode_generic_twoway_sync", null);
            }
            return resCode;
        }
    }

    /**
     * Move the Kii File to the trash folder, sync it and delete the local file.
     *
     * @param file the Kii file to be moved to trash
     * @param moveToTmp passed to {@link KiiFile#moveToTrash(boolean)}.
     * @return the result of move operation.
     */
    public int moveToTrash(KiiFile file, boolean moveToTmp) {
        int result = file.moveToTrash(moveToTmp);
        if (result != 0) {
            return result;
        }

        // The local file is removed only after the trash upload succeeded.
        result = uploadFile(file, SYNC_COMMIT);
        if (result != 0) {
            return result;
        }

        // The path is read after moveToTrash, so it is the path that call left on the file.
        File newFile = new File(file.getLocalPath());
        if (newFile.exists()) {
            newFile.delete();
        }
        return result;
    }

    /**
     * Restore a file from trash to a new location.
     *
     * @param file the Kii file object (should be in trash)
     * @param path the path to restore the file; the file's local path is used if empty
     * @param overwrite whether an existing file at the target may be overwritten
     * @return the result of restoring operation. see {@link SyncMsg}
     */
    public int restore(KiiFile file, String path, boolean overwrite) {
        // Check file status
        if (!file.isTrashed()) {
            return -118;
        }

        // Check file target path
        File target = null;
        // An explicit path wins over the file's local path. Either target must not already exist
        // unless overwrite is true.
        if (!TextUtils.isEmpty(path)) {
            target = new File(path);
            if (!overwrite) {
                if (target.exists()) {
                    return SyncMsg.ERROR_FILE_EXISTS;
                }
            }
        } else {
            String localPath = file.getLocalPath();
            if (TextUtils.isEmpty(localPath)) {
                return SyncMsg.ERROR_FILE_NULL;
            }
            target = new File(localPath);

            if (!overwrite) {
                if (target.exists()) {
                    return SyncMsg.ERROR_FILE_EXISTS;
                }
            }
        }

        // Process content file
        if (file.hasServerRecord()) {
            int res = DownloadManager.downloadFile(file, target.getAbsolutePath());
            if (res != 0) {
                return res;
            }
        } else {
            // if doesn't have remote file, get content from the temporary path
            String localPath = file.getTmpPath();
            if (TextUtils.isEmpty(localPath)) {
                return SyncMsg.ERROR_FILE_NOT_FOUND;
            }

            File localFile = new File(localPath);
            if (!localFile.exists()) {
                return SyncMsg.ERROR_FILE_NOT_FOUND;
            }

            // Without a server copy, the content is moved from the temporary path, not copied. A
            // failed rename returns -13.
            if (!localFile.renameTo(target)) {
                return SyncMsg.ERROR_IO;
            }
        }
        // Once the content is in place, the file leaves the trash category, points at the new
        // location and is synced through update.
        file.setCategory("none");
        file.changeFile(target);
        return update(file);
    }

    /**
     * Download the file content form the remote server.
     *
     * @param file the target file to download.
     * @return the operation result code. see {@link SyncMsg}
     */
    public int download(KiiFile file, String filePath, boolean overwrite) {
        String remotePath = file.getRemotePath();
        Log.v(TAG, "Remotepath:" + remotePath);
        // A file without a remote path has nothing to download.
        if (TextUtils.isEmpty(remotePath)) {
            return -117;
        }

        File target = new File(filePath);
        if (!overwrite) {
            if (target.exists()) {
                return SyncMsg.ERROR_FILE_EXISTS;
            }
        }

        return DownloadManager.downloadFile(file, filePath);
    }

    /**
     * Upload the file with "Upload Express" feature.
     *
     * @param file The file to be updated, which should have a ID of -1.
     * @return the result of upload operation. see {@link SyncMsg}
     */
    public int uploadFileExpress(KiiFile file) {
        long id = file.getId();
        // Only a file with id -1 takes the priority path. Any other id returns -56 without
        // uploading.
        if (id == -1) {
            return uploadFile(file, SYNC_COMMIT_PRIORITY);
        } else {
            Log.d(TAG, "uploadFileExpress: file id is " + id);
            return -56;
        }
    }

    private int updateRecord(KiiFile rec) {
        ContentValues cv = new ContentValues();
        int resCode = 0;

        boolean isContentUpdated = rec.bodyUpdated();

        if (rec.isInsertedToPfs()) {
            resCode = rec.createRecordHeaderForUpdate(cv);
        } else {
            resCode = rec.createRecordHeaderForInsert(cv);
        }

        if (resCode != 0) {
            return resCode;
        }

        // The local save happens before PFS is contacted, so it stays in place if the PFS call
        // fails.
        if (rec.saveToDb(true, KiiFile.STATUS_PREPARE_TO_SYNC) != 0) {
            return SyncMsg.ERROR_DB_RECORD_UPDATE;
        }

        int res = rec.updatePFSRecord(cv, isContentUpdated);
        // Result 4 keeps status 7 here, while insertRecord records 12 for the same result. In both
        // methods 4 maps to -104 and 11 to -114.
        if (res == 0) {
            rec.updateStatusOnDB(KiiFile.STATUS_SYNC_IN_QUEUE);
        } else if (res == 4) {
            rec.updateStatusOnDB(KiiFile.STATUS_SYNC_IN_QUEUE);
            return SyncMsg.ERROR_PFS_DETECT_COLLISION;
        } else if (res == 11) {
            rec.updateStatusOnDB(KiiFile.STATUS_BODY_OUTDATED);
            return SyncMsg.ERROR_ACCESS_FILE;
        }

        return 0;
    }

    private int insertRecord(KiiFile rec) {
        int resCode = rec.saveToDb(true, KiiFile.STATUS_PREPARE_TO_SYNC);
        if (resCode != 0) {
            return SyncMsg.ERROR_DB_RECORD_UPDATE;
        }

        resCode = rec.insertPFSRecord();
        if (resCode == 0) {
            rec.updateStatusOnDB(KiiFile.STATUS_SYNC_IN_QUEUE);
        } else if (resCode == 4) {
            rec.updateStatusOnDB(KiiFile.STATUS_COLLISION);
            return SyncMsg.ERROR_PFS_DETECT_COLLISION;
        } else if (resCode == 11) {
            rec.updateStatusOnDB(KiiFile.STATUS_BODY_OUTDATED);
            return SyncMsg.ERROR_ACCESS_FILE;
        }

        return 0;
    }

    /**
     * Wipe out the data stored in database and purge them from server side.
     *
     * @return the result code of the wipeout operation.
     */
    public int wipeOut() {
        try {
            Bundle extras = new Bundle();
            /* Step 1: Reset Record status on PFS side */
            int result = 0;
            // If the change logger throws, -1003 is returned before preferences, database and
            // files are cleared, so local data stays intact.
            result = SyncManager.getChangeLogger().resetAllRecordsSyncStatus(DatabaseHelper.FileColumns.FILE_CONTENT_URI, extras);
            // A failed PFS reset is only logged. Local cleanup still runs, and the PFS code is
            // returned.
            if (result == 0) {
                Log.d(TAG, "wipeOut success on PFS side");
            } else {
                Log.e(TAG, "wipeOut has failed error code:" + result);
            }

            /* Step 2: Clear all preference */
            SyncPref.clearAllWithoutAppId();
            /* Step 3: clean up local DB */
            cleanDb();
            /* Step 4: clean up local directories */
            cleanFile();
            return result;
        } catch (RemoteException e) {
            Log.e(TAG, "wipeOut RemoteException:" + e.getMessage());
            return SyncMsg.PFS_SYNCRESULT_REMOTEEXCEPTION;
        }
    }

    private void cleanDb() {
        mContext.getContentResolver().delete(DatabaseHelper.FileColumns.FILE_CONTENT_URI, null,
                null);
        mContext.getContentResolver().delete(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                null, null);
        mContext.getContentResolver().delete(
                DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, null, null);
        mContext.getContentResolver().delete(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                null, null);
        mContext.getContentResolver().delete(DatabaseHelper.ProgressColumns.PROGRESS_CONTENT_URI,
                null, null);
    }

    private void cleanFile() {
        File d = FileUtils.getExternalFilesDir("cache", mContext);
        // Each directory is flat: its files are deleted, then the directory. A failure is only
        // logged, and the next directory is still tried.
        if (d.exists()) {
            if (!deleteFolder(d))
                Log.i(TAG, "Failed to delete file: " + d);
        }

        d = FileUtils.getExternalFilesDir("pictures", mContext);
        if (d.exists()) {
            if (!deleteFolder(d)) {
                Log.i(TAG, "Failed to delete file: " + d);
            }
        }
        d = FileUtils.getExternalFilesDir(".log", mContext);
        if (d.exists()) {
            if (!deleteFolder(d)) {
                Log.i(TAG, "Failed to delete file: " + d);
            }
        }

        d = FileUtils.getExternalFilesDir(".thumbnail", mContext);
        if (d.exists()) {
            if (!deleteFolder(d)) {
                Log.i(TAG, "Failed to delete file: " + d);
            }
        }
        d = FileUtils.getExternalFilesDir("kiisync_tmp", mContext);
        if (d.exists()) {
            if (!deleteFolder(d)) {
                Log.i(TAG, "Failed to delete file: " + d);
            }
        }
    }

    private static boolean deleteFolder(File d) {
        File[] files = d.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        return d.delete();
    }

    /**
     * Set the nickname of current logged 'KII' user
     *
     * @param dispName - The nickname of the user will be set to
     * @return Operation result code {@link SyncMsg}
     */
    public int setDisplayName(String dispName) {
        return idManager.setDisplayName(dispName);
    }

    /**
     * Set the profile picture of current logged in KII user
     *
     * @param pic - Byte array of picture file.
     * @return Operation result code {@link SyncMsg}
     */
    public int setProfilePic(byte[] pic) {
        // The picture and update flag are stored before the server call, so they stay set whatever
        // it returns.
        SyncPref.setProfilePic(pic);
        SyncPref.setUpdateProfile(true);
        return idManager.updateMyProfilePicture();
    }

    /**
     * Check candidate to verify if they are kii user
     *
     * @param candidates
     * @param countryCode
     * @return the list returned by the identity manager, or null on error
     */
    public static List<String> checkIsKiiUser(List<String> candidates, String countryCode) {
        List<String> result = null;
        try {
            // Any exception is printed and turns into a null result.
            result = IdentityManager.checkIsKiiUser(candidates, countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set the NewEventListener object which can be retrieved after new incoming msg/file/member
     * event received from PFS
     * <p>
     * Note: here the listener is managed in a list, so we force that if you desire to reset new
     * event listener, you must call @see unregisterNewEventListener with the key to unregister the
     * event
     *
     * @param newListener - The instance of @see KiiNewEventListener
     */
    public boolean registerNewEventListener(Long key, KiiNewEventListener newListener) {
        return getSyncObserver().register(key, newListener);
    }
    /**
     * Remove a registered NewEventListener
     *
     * @param key the key the registered listener
     */
    public void unregisterNewEventListener(Long key) {
        getSyncObserver().unregister(key);
    }

    /**
     * Changes user's current password and saves new password
     *
     * @param newPassword new password to set
     * @return operation result code {@link SyncMsg}
     */
    public int changePassword(String oldPassword, String newPassword) {
        return idManager.changePassword(oldPassword, newPassword);
    }

    /**
     * Get count of files with the given sync status
     *
     * @return file count
     */
    public int getCountKiiFile(final int syncStatus) {

        int retCount = 0;
        Cursor cursor = null;
        try {
            // Any exception yields 0, because retCount is set only after the query succeeds. The
            // finally block closes the cursor on every path.
            cursor = mContext.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    new String[] { "_id" }, "status=?",
                    new String[] { Integer.toString(syncStatus) }, null);

            if (cursor != null) {
                retCount = cursor.getCount();
            }
        } catch (Exception ex) {
            // return the count found so far
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return retCount;
    }

    private int syncInternal(int commit, KiiFile kiiFile) {
        if (kiiFile == null && commit == SYNC_COMMIT) {
            return sync("syncmode_generic_twoway_sync", null);
        }

        Bundle map = new Bundle();
        if (commit == SYNC_COMMIT_PRIORITY) {
            // Upload the priority record only
            Log.d(TAG, "file.id is " + kiiFile.mId);
            // Limits the put to this record by its local id. The only caller passing
            // SYNC_COMMIT_PRIORITY is uploadFileExpress, which passes a non-null file.
            map.putString("arrangement_generic_put_name_ref/generic_luid", Long.toString(kiiFile.mId));
            return sync("syncmode_generic_put", map);
        } else {
            // Upload all new files
            return (commit == SYNC_COMMIT) ? sync("syncmode_generic_twoway_sync", map)
                    : -99;
        }
    }

    /**
     * Add account to a KII (Sub) user.
     *
     * @param account the accountID to add.
     * @param type the account type, e.g. {@link #ACCOUNT_TYPE_EMAIL} or {@link #ACCOUNT_TYPE_PHONE}.
     * @return the result code. see {@link SyncMsg}
     */
    public int addAccount(String account, String type) {
        return idManager.addAccount(account, type);
    }

    /**
     * Remove an account from current KII (Sub) user.
     *
     * @param account the account ID.
     * @param type the account type, e.g. {@link #ACCOUNT_TYPE_EMAIL} or
     * {@link #ACCOUNT_TYPE_PHONE}.
     * @return the result code. see {@link SyncMsg}
     */
    public int removeAccount(String account, String type) {
        return idManager.removeAccount(account, type);
    }

    /**
     * Invoke the method to remind the password to the given account.
     *
     * @param account the accountID to send the password remainder.
     * @return the remind result (0 for successful).
     */
    public int remindPassword(String account) {
        return idManager.remindPassword(account);
    }

    /**
     * Get the used disk space of the file which set to the server
     *
     * @return the used disk space stored in the preferences
     */
    public long getServerUsedDiskSpace() {
        return SyncPref.getServerUsedDiskSpace();
    }

    /**
     * Map pfs error codes to sync msgs.
     * @param pfsRes PFS response code
     * @return sync message of the KiiClient
     */
    private static int convertPfsErrorToSyncMsg(int pfsRes) {
        int res;
        // Codes 2 to 10 map to -(100 + code), for example 4 becomes -104. Every other code becomes
        // -101.
        switch (pfsRes) {
        case 2:
            res = SyncMsg.ERROR_PFS_INVARGS;
            break;
        case 3:
            res = SyncMsg.ERROR_PFS_DETECT_DUPLICATION;
            break;
        case 4:
            res = SyncMsg.ERROR_PFS_DETECT_COLLISION;
            break;
        case 5:
            res = SyncMsg.ERROR_PFS_NOTFOUND;
            break;
        case 6:
            res = SyncMsg.ERROR_PFS_BUSY;
            break;
        case 7:
            res = SyncMsg.ERROR_PFS_PAUSED;
            break;
        case 8:
            res = SyncMsg.ERROR_PFS_RUNNING;
            break;
        case 9:
            res = SyncMsg.ERROR_PFS_FORBIDDEN;
            break;
        case 10:
            res = SyncMsg.ERROR_PFS_LUID_ALREADY_INUSE;
            break;
        default:
            res = SyncMsg.ERROR_PFS_NG;
            break;
        }

        return res;
    }

    /**
     * Util function to get the authority declared in the GenericSyncProvider
     *
     * @return the authority of GenericSyncProvider
     */
    private static String getAuthority() {
        String providerNameString = GenericSyncProvider.class.getName();
        String authority = null;
        // The provider is matched by its exact class name among those of this package and uid. A
        // provider declared under another class name is not found.
        List<ProviderInfo> providerInfos = getContext().getPackageManager()
                .queryContentProviders(getContext().getPackageName(), android.os.Process.myUid(), 0);
        if (providerInfos == null) {
            return authority;
        }

        for (ProviderInfo providerInfo : providerInfos) {
            if (providerInfo.name.equals(providerNameString)) {
                authority = providerInfo.authority;
                break;
            }
        }
        return authority;
    }

    /**
     * Get appName from the authority.
     *
     * @param authority the provider authority
     * @return the part after the base authority, or null if it does not match
     */
    private static String getAppIdFromAuthority(String authority) {
        String appName = null;
        // Returns null unless the authority starts with the base and is strictly longer than it.
        // The null check in setup runs before this, so authority is non-null here.
        if (authority.startsWith("com.brivelor.sync.generic")
                && authority.length() > "com.brivelor.sync.generic".length()) {
            // Skips the base plus one separator character. "com.brivelor.sync.generic.photo" (31 chars,
            // base 25) gives subSequence(26, 31) = "photo". The character right after the base is
            // dropped whatever it is.
            appName = (String) authority.subSequence("com.brivelor.sync.generic".length() + 1,
                    authority.length());
            Log.v(TAG, "appName: " + appName);
        }
        return appName;
    }

    /**
     * Delete the local records of the files whose status is dirty.
     * @param all passed to {@link KiiFile#deleteLocalRecord(boolean)}.
     * @return the number of files processed.
     */
    public static int purgeDirty(boolean all) {
        // Clean up the entry
        KiiFile[] files = KiiFileUtil.listBySelection(mContext, "status=9");
        if (files == null) {
            return 0;
        }
        for (KiiFile file : files) {
            file.deleteLocalRecord(all);
        }
        // Counts the files listed, not confirmed deletions. A null list counts as zero.
        return files.length;
    }

    /**
     * Get SyncEventObserver
     *
     * @return syncObserver
     */
    public SyncEventObserver getSyncObserver() {
        return syncObserver;
    }

    /**
     * Refresh the header data of the KiiFile from PFS.
     *
     * @param kiiFile the KiiFile to be refreshed
     * @param interrupt passed to the sync manager
     * @return the result of sync operation.
     */
    public int refreshHeader(KiiFile kiiFile, boolean interrupt) {
        try {
            initSync();
        } catch (InterruptedException e) {
            return SyncMsg.ERROR_INTERRUPTED;
        } catch (InstantiationException e) {
            return SyncMsg.ERROR_SETUP;
        }
        // Uses the same lazy creation and error codes as sync(): -19 when interrupted, -103 when
        // the manager cannot be created.
        return sync.refreshHeader(kiiFile, interrupt);
    }

    /** Identity service url */
    public void setIdentityUrl(String url) {
        SyncPref.setIdentityUrl(url);
    }

    /**
     * Set the auto update flag.
     *
     * @param mode - one of {@link #AUTO_UPDATE_OFF}, {@link #AUTO_UPDATE_ON} and
     *            {@link #AUTO_UPDATE_ON_WIFI_ONLY}
     */
    public void setAutoUpdate(int mode) {
        SyncPref.setAutoUpdate(mode);
    }

    /**
     * Set the flag to generate thumbnails.
     *
     * @param flag set to true to generate the thumbnail automatically.
     */
    public void setGenerateThumbnail(boolean flag) {
        SyncPref.setGenerateThumbnail(flag);
    }

    /**
     * Set if the server should obfuscate the URL of media files.
     *
     * @param flag true to obfuscate the query string.
     */
    public void setUrlQueryStringObfuscate(boolean flag) {
        SyncPref.setUrlQueryStringObfuscate(flag);
    }

    /**
     * Verify if the file is supported by KiiSDK
     * @throws UnsupportedOperationException if the file is a directory or its local path
     * is a directory. KiiClient does not support any directory operations.
     */
    private void checkValidDeleteOperation(KiiFile kiiFile) {
        // do not allow to delete folder
        if (kiiFile.isDirectory()) {
            throw new UnsupportedOperationException(
                    "KiiClient does not support directory delete");
        }

        String path = kiiFile.getLocalPath();
        // A blank path skips the filesystem check, and a nonexistent path is not a directory
        // either.
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.isDirectory()) {
                throw new UnsupportedOperationException(
                        "KiiClient does not support directory delete");
            }
        }
    }

    /**
     * Set KiiUMInfo which represents virtual user info.
     * @param kiiUMInfo the user info to set
     */
    public void setKiiUMInfo(KiiUMInfo kiiUMInfo) {
        String emptyField = null;
        // Fields are checked in this order, and the first empty one is named in the exception.
        if (TextUtils.isEmpty(kiiUMInfo.getUserId())) {
            emptyField = "User id";
        } else if (TextUtils.isEmpty(kiiUMInfo.getPassword())) {
            emptyField = "Password";
        } else if (TextUtils.isEmpty(kiiUMInfo.getAccountType())) {
            emptyField = "Account type";
        } else if (TextUtils.isEmpty(kiiUMInfo.getAppId())) {
            emptyField = "App id";
        } else if (TextUtils.isEmpty(kiiUMInfo.getAppKey())) {
            emptyField = "App key";
        }

        if (!TextUtils.isEmpty(emptyField)) {
            throw new RuntimeException(emptyField + " null is not accepted");
        }

        String accountName = kiiUMInfo.getAccountName();
        if (TextUtils.isEmpty(accountName)) {
            // The account name defaults to the user id. The passed object is changed in place
            // before it is stored.
            kiiUMInfo.setAccountName(kiiUMInfo.getUserId());
        }

        SyncPref.addKiiUMInfo(kiiUMInfo);
    }

    /**
     * Get KiiUMInfo being set
     * @return re-built KiiUMInfo if exist, otherwise null
     */
    public KiiUMInfo getKiiUMInfo() {
        String userId = SyncPref.getKiiId();
        String password = SyncPref.getPassword();
        String accountType = SyncPref.getAccountType();
        String accountName = SyncPref.getAccountName();
        String appId = SyncPref.getAppId();
        String appKey = SyncPref.getAppKey();

        KiiUMInfo kiiUMInfo = null;
        // The account name may be null. appId and appKey must be stored but are not passed to the
        // constructor.
        if (userId != null && password != null && accountType != null
                && appId != null && appKey != null) {
            kiiUMInfo = new KiiUMInfo(getContext(), userId, password,
                    accountType, accountName);
        }
        return kiiUMInfo;
    }

    /**
     * Get last successful sync/upload 's finished time.
     *
     * @return the time stored in the preferences.
     */
    public long getLastSuccessfulSyncTime() {
        return SyncPref.getLastSuccessfulSyncTime();
    }

    /**
     * Sets the server base url.
     *
     * @param baseUrl Server base url
     */
    public void setServerBaseUrl(String baseUrl) {
        SyncPref.addServerUrls(baseUrl);
    }

    /**
     * Set the flag to purge content that was deleted on the server automatically.
     *
     * @param autoDelete true to enable automatic purging.
     */
    public void setAutoDelete(boolean autoDelete) {
        SyncPref.setAutoPurgeServerDeleteContent(autoDelete);
    }
}
