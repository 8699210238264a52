/*
 * Exposes a SQLite store of synced files, people, accounts, share records and progress rows
 * through a ContentProvider, routing every call by matching its URI against a static matcher that
 * initUris must build before any request arrives. Inserts, updates and deletes on file rows post
 * numbered messages to a handler held by the client class and fire sync-observer callbacks, so
 * other components learn of local changes. Updating one file row drives the sync flow: a header
 * update maps server fields into columns, stores a thumbnail and records senders and recipients,
 * while a body update copies a downloaded temp file into app storage. openFile can block until
 * that body arrives, coordinating with saveBody through the static wait list and filename table. A
 * transaction URI sent to insert lets callers begin and end a database transaction around a group
 * of writes.
 */
package com.brivelor.sync.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.IdentityManager;
import com.brivelor.sync.KiiClient;
import com.brivelor.sync.KiiFile;
import com.brivelor.sync.KUser;
import com.brivelor.sync.ShareManager;
import com.brivelor.sync.SyncManager;
import com.brivelor.sync.SyncPref;
import com.brivelor.sync.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericSyncProvider extends ContentProvider {
	/**
	 * Set only by initUris; until it runs, URI_MATCHER is null and every CRUD method would throw
	 * on its first match call.
	 */
	public static String AUTHORITY;
	public static Uri CONTENT_URI;
	public static Uri PURGE_DIRTY_CONTENT_URI;

	public static final String BASE_AUTHORITY = "com.brivelor.sync.generic";

	public static final String TAG = "GenericSyncContentProvider";

	/**
	 * Query parameter that insertDownloadedFile appends to the returned URI when the UniqueKey
	 * already exists, carrying DUPLICATE_RECORD_ERROR_CODE; updateDownloadedFile returns the same
	 * code directly in place of a row count.
	 */
	public static final String INSERT_DUPLICATE_ERROR_KEY = "errorcode";
	public static final int DUPLICATE_RECORD_ERROR_CODE = -1001;

	protected DatabaseHelper mHelper;

	// User relative define
	private static final int FILES = 0;
	/**
	 * Match codes returned by URI_MATCHER; URIs matching no pattern yield UriMatcher.NO_MATCH and
	 * fall to each switch's default case.
	 */
	private static final int FILE = 1;
	private static final int SHARE_PEOPLE = 2;
	private static final int LOCAL_DELETE_FILE = 3;
	private static final int PURGE_DIRTY = 5;
	private static final int LOCAL_DELETE_FILES = 6;
	private static final int TRANSACTION = 7;
	private static final int PROGRESS = 8;

	// default define
	private static final int SETTING = 100;
	private static final int PEOPLE = 200;
	private static final int SHARETO_KII_PEOPLE = 300;

	private static final int RECIPIENTS = 400;
	private static final int ACCOUNTS = 500;
	private static final int SHARE_FILES = 600;

	private static UriMatcher URI_MATCHER;
	/**
	 * Maps a record id to the body path that saveBody stored while an openFile call was waiting
	 * for it; openFile removes the entry when it reads it.
	 */
	private static Hashtable<Integer, String> mBodyFilenames = new Hashtable<Integer, String>();
	/**
	 * Captured in onCreate so that the static broadcast helpers, called from the static handler,
	 * have a context to send intents with.
	 */
	private static Context mContext = null;

	/**
	 * Ids of records whose openFile call is blocked waiting for a body; saveBody removes an id to
	 * release its waiter and clearLock empties the list. Vector's synchronized methods let
	 * openFile and saveBody add, test and remove ids from different threads.
	 */
	public static Vector<Integer> mWaitList = new Vector<Integer>();

	public static final int MESSAGE_NEW_FILE = 0;
	public static final int MESSAGE_SHOW_NOTIFICATION = 1;
	public static final int MESSAGE_NEW_REFRESH = 2;
	public static final int MESSAGE_NOTIFY_REFRESH = 3;

	/**
	 * Debounce delay in milliseconds used by mHandler.
	 */
	public static final int DELAY_TIME = 3000;

	private static void matchUris() {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		URI_MATCHER.addURI(AUTHORITY, "files", FILES);
		URI_MATCHER.addURI(AUTHORITY, "files/#", FILE);

		URI_MATCHER.addURI(AUTHORITY, "local_file", LOCAL_DELETE_FILES);
		URI_MATCHER.addURI(AUTHORITY, "local_file/#", LOCAL_DELETE_FILE);

		URI_MATCHER.addURI(AUTHORITY, "purge_dirty", PURGE_DIRTY);

		URI_MATCHER.addURI(AUTHORITY, "setting", SETTING);

		URI_MATCHER.addURI(AUTHORITY, "shareto", SHARETO_KII_PEOPLE);
		URI_MATCHER.addURI(AUTHORITY, "people", PEOPLE);
		URI_MATCHER.addURI(AUTHORITY, "recipients", RECIPIENTS);
		URI_MATCHER.addURI(AUTHORITY, "accounts", ACCOUNTS);
		URI_MATCHER.addURI(AUTHORITY, "share_files", SHARE_FILES);
		URI_MATCHER.addURI(AUTHORITY, "transaction", TRANSACTION);
		URI_MATCHER.addURI(AUTHORITY, "progress", PROGRESS);
	}

	public static void initUris(String authority) {
		AUTHORITY = authority;
		CONTENT_URI = Uri.parse("content://" + AUTHORITY);
		PURGE_DIRTY_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "purge_dirty");
		matchUris();
	}

	public boolean onCreate() {
		Log.d(TAG, "onCreate provider======================");
		mHelper = new DatabaseHelper(getContext());

		mHelper.getWritableDatabase();
		mContext = getContext();

		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		Log.d(TAG, "delete match result: " + match);
		int ret = 0;
		SQLiteDatabase db = null;

		switch (match) {
		case FILES:
			// deleteImage with selection & selectionArgs
			ret = clientDeleteFiles(selection, selectionArgs);
			sendNotification(1003, uri, -1);
			break;
			
		case FILE:
			// delete from server
			ret = serverDeleteFile(uri, selection, selectionArgs);
			sendNotification(1003, uri, -1);
			break;
		
		case LOCAL_DELETE_FILE:
			// delete from local
			ret = clientDeleteFile(uri, selection, selectionArgs);
			sendNotification(1003, uri, -1);
			break;
		
		case LOCAL_DELETE_FILES:
			db = mHelper.getWritableDatabase();
			ret = db.delete("files", selection, selectionArgs);
			sendNotification(1003, uri, -1);
			break;
			
		case PROGRESS:
			db = mHelper.getWritableDatabase();
			ret = db.delete("progress", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;

		case PURGE_DIRTY:
			ret = purgeDirty();
			break;

		case SHARETO_KII_PEOPLE:
			db = mHelper.getWritableDatabase();
			ret = db.delete("shareto_kii", selection, selectionArgs);
			break;

		case PEOPLE:
			db = mHelper.getWritableDatabase();
			ret = db.delete("people", selection, selectionArgs);
			break;

		case ACCOUNTS:
			db = mHelper.getWritableDatabase();
			ret = db.delete("accounts", selection, selectionArgs);
			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * Deletes file rows with status 9, then people who are neither share recipients (people_id in
	 * shareto_kii) nor the sender of any remaining file (ShareFrom in files). The people cleanup
	 * must follow the file delete so that senders whose only files were just purged are removed
	 * too. Returns only the file row count and broadcasts a full refresh.
	 */
	private int purgeDirty() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int rows = db.delete("files", "status=9", null);
		Log.d(TAG, "purge delete file rows: " + rows);
		db.execSQL("delete from people where (people._id not in (select people_id from shareto_kii)) and (kii_id not in (select ShareFrom from files))");
		notifyRefresh();
		return rows;
	}

	private int clientDeleteFiles(String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		return db.delete("files", selection, selectionArgs);
	}

	private int clientDeleteFile(Uri uri, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);

		SQLiteDatabase db = mHelper.getWritableDatabase();
		return db.delete("files", "_id=" + id, null);
	}

	/**
	 * Flags one file row with the server-delete-request status, tells the sync observer about it
	 * and deletes its thumbnail from disk, leaving the row in place. Returns the updated row
	 * count, or 0 when selectionArgs is missing or its first element is not an integer.
	 */
	private int serverDeleteFile(Uri uri, String selection, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length < 1) {
			return 0;
		}

		Cursor c = null;
		try {
			// Parsed before anything else, so a value such as "abc" throws NumberFormatException
			// and nothing is notified, deleted or updated.
			int id = Integer.parseInt(selectionArgs[0]);
			//sync delete
			KiiClient.getInstance(getContext())
					.getSyncObserver().notifySyncDelete(new Uri[] {Uri.withAppendedPath(DatabaseHelper.FileColumns.FILE_CONTENT_URI, selectionArgs[0])});
			
			ContentValues cv = new ContentValues();
			cv.put("status", KiiFile.STATUS_SERVER_DELETE_REQUEST);

			SQLiteDatabase db = mHelper.getReadableDatabase();

			c = db.query("files",
					new String[] { "Thumbnail" }, "_id=?",
					new String[] { selectionArgs[0] }, null, null, null);
			// The thumbnail file is removed now even though the row survives with its Thumbnail
			// column still set.
			if (c != null && c.moveToFirst()) {
				String thumbnail = c.getString(0);
				if (!TextUtils.isEmpty(thumbnail)) {
					FileUtils.deleteThumbnail(getContext(), thumbnail);
				}
			}

			int rows = db.update("files", cv, "_id = " + id, null);
			Log.d(TAG, "serverDeleteImage with rowID(" + selectionArgs[0] + ") and status(" + rows + ")");
			return rows;
		} catch (NumberFormatException nfe) {
			Log.d(TAG, "serverDeleteImage Exception:" + nfe.getMessage());
		} finally {
			if (c != null) c.close();
		}

		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "uri is " + uri + ", values are: " + values);

		SQLiteDatabase db = mHelper.getWritableDatabase();

		String tables = null;
		long rowId = -1;
		int match = URI_MATCHER.match(uri);
		Log.d(TAG, "match result: " + match);
		switch (URI_MATCHER.match(uri)) {
		case FILES:
			// Rows carrying LocalPath come from local files: if their UniqueKey already exists,
			// the existing row's URI comes back and nothing is written. Rows without LocalPath are
			// downloaded records and go to insertDownloadedFile, which instead marks duplicates in
			// the returned URI.
			if (values.containsKey("LocalPath")) {
				long dupId = getIdByUniqueKey(values.getAsString("UniqueKey"));
				if (dupId != -1) {
					Log.v(TAG, "Detect duplication on insert id:" + dupId);
					return ContentUris.withAppendedId(uri, dupId);
				}
				rowId = db.insert("files", null, values);
				// Posts message 1001 with the new row's URI; sendNotification appends rowId
				// because it is not -1.
				sendNotification(1001, uri, rowId);
				return ContentUris.withAppendedId(uri, rowId);
			} else {
				return insertDownloadedFile(uri, values);
			}
			
		case PROGRESS:
			tables = "progress";
			rowId = db.insert(tables, null, values);
			Uri insertedUri = ContentUris.withAppendedId(uri, rowId);
			// Observers are notified of the new row's URI, not of the table URI the caller passed.
			getContext().getContentResolver().notifyChange(insertedUri, null);
			return insertedUri;
			
		case PEOPLE:
			tables = "people";
			rowId = db.insert(tables, null, values);
			return ContentUris.withAppendedId(uri, rowId);
			
		case TRANSACTION: {
			// method=begin starts a transaction on the shared writable database; method=end marks
			// it successful only when commit parses as true and always ends it, so without
			// commit=true the work is rolled back. Any other or missing method changes nothing.
			// SQLiteDatabase ties a transaction to the thread that began it, so begin, the grouped
			// writes and end must reach the provider on that same thread.
			String method = uri.getQueryParameter("method");
			Log.v(TAG, "Query param value , Method :" + method );
			db = mHelper.getWritableDatabase();
			if ("begin".equalsIgnoreCase(method)) {
				db.beginTransaction();
			} else if ("end".equalsIgnoreCase(method)) {
				// parseBoolean ignores case and returns false for anything but "true", so a
				// missing commit parameter means roll back.
				boolean commit = Boolean.parseBoolean(uri.getQueryParameter("commit"));
				try {
					if (commit) {
						db.setTransactionSuccessful();
					}
				}
				finally {
					db.endTransaction();
				}
			}
			return uri;
		}

		case SHARETO_KII_PEOPLE:
			tables = "shareto_kii";
			rowId = db.insert(tables, null, values);
			return ContentUris.withAppendedId(uri, rowId);
			
		case ACCOUNTS:
			tables = "accounts";
			rowId = db.insert(tables, null, values);
			return ContentUris.withAppendedId(uri, rowId);
			
		default:
			break;
		}

		return null;
	}
	
	/**
	 * Does nothing when the client's handler is null; otherwise the message holds the URI with
	 * rowId appended, or the URI as given when rowId is -1, so (1001, files, 42) sends files/42.
	 */
	private void sendNotification(int what, Uri uri, long rowId) {
		if (KiiClient.mDBCallBackHandler != null) {
			Message msg = new Message();
			msg.what = what;
			if (rowId != -1) {
				msg.obj = ContentUris.withAppendedId(uri, rowId);
			} else {
				msg.obj = uri;
			}
			
			KiiClient.mDBCallBackHandler.sendMessage(msg);
		}
	}

	/**
	 * Copies the values minus the _data_type and _estimate_size keys, which are not stored as
	 * columns. An existing UniqueKey returns files/<id>?errorcode=-1001 without inserting; only
	 * ids above 0 count as duplicates here.
	 */
	private Uri insertDownloadedFile(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues cv = new ContentValues(values);
		cv.remove("_data_type");
		cv.remove("_estimate_size");

		if (values.containsKey("UniqueKey")) {
			String uniqueKey = values.getAsString("UniqueKey");
			long id = getIdByUniqueKey(uniqueKey);
			if (id > 0) {
				Log.d(TAG, "got same unique key, id is " + id);
				return uri.buildUpon().appendPath(String.valueOf(id)).appendQueryParameter(
						INSERT_DUPLICATE_ERROR_KEY, String.valueOf(DUPLICATE_RECORD_ERROR_CODE)).build();
			}
		}

		if (cv.size() <= 0) { // nothing left to insert, so only create an entry with an update time
			cv.put("UpdateTime", System.currentTimeMillis());
		}
		long id = db.insert("files", null, cv);
		Log.d(TAG, "insertImage: id is " + id);

		return ContentUris.withAppendedId(uri, id);
	}
	
	/**
	 * Returns the _id of the first row with this key, or -1 when the key is null or absent; when
	 * several rows share a key, SQLite decides which comes first.
	 */
	private long getIdByUniqueKey(String uniqueKey) {
		long id = -1;
		if (uniqueKey == null) return id; // no key, no duplicate
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("files",
					new String[] { "_id" }, "UniqueKey=?",
					new String[] { uniqueKey }, null, null, null);
			if (c != null && c.moveToFirst()) {
				id = c.getLong(0);
			}

		} finally {
			if (c != null) c.close();
		}

		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String tables = null;
		String groupBy = null;
		Uri notifyUri = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case FILES:
			tables = "files";
			notifyUri = DatabaseHelper.FileColumns.FILE_CONTENT_URI;
			break;
		case FILE:
			tables = "files";
			// appendWhere is ANDed with the caller's selection, so files/42 with selection
			// status=1 returns row 42 only if it also has status 1.
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
			break;
		case PEOPLE:
			tables = "people";
			break;
		case ACCOUNTS:
			tables = "accounts";
			break;
		case SHARE_PEOPLE:
			tables = "people";
			notifyUri = DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI;
			break;
		case RECIPIENTS:
			tables = "share_recipients";
			break;
		case SHARE_FILES:
			tables = "share_files";
			break;
		case SHARETO_KII_PEOPLE:
			tables = "shareto_kii";
			break;
			
		case PROGRESS:
			tables = "progress";
			break;
		default:
			break;
		}

		if (TextUtils.isEmpty(tables)) {
			return null;
		}

		qb.setTables(tables);
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
		if (null != notifyUri) {
			cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.d(TAG, "update, uri is: " + uri + ", values: " + values + ", selection: " + selection);

		String table = null;
		int match = URI_MATCHER.match(uri);
		Log.d(TAG, "update: i is " + match);
		switch (match) {
		case FILE:
			int ret = updateDownloadedFile(uri, values, selection, selectionArgs);
			sendNotification(1002, uri, -1);
			return ret;
			
		case PROGRESS:
			table = "progress";
			int retVal = mHelper.getWritableDatabase()
					.update(table, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return retVal;
			
		case PEOPLE:
			table = "people";
			break;
			
		case FILES:
			table = "files";
			break;

		case SHARETO_KII_PEOPLE:
			table = "shareto_kii";
			break;

		case SHARE_PEOPLE:
			table = "people";
			break;

		default:
			break;
		}

		if (table == null) {
			return 0;
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();
		int rows = db.update(table, values, selection, selectionArgs);
		if (match == FILES && rows > 0) sendNotification(1002, uri, -1);
		
		return rows;
	}
	
	/**
	 * Chooses one of three modes by the keys present: _recordFilepath means a downloaded body to
	 * store, _data_type means a server header to map into columns, and anything else is written to
	 * the row as given. The row id always comes from the URI path, and a UniqueKey owned by
	 * another row aborts before any write, e.g. a key on row 7 while updating row 9 returns -1001.
	 */
	private int updateDownloadedFile(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long luid = ContentUris.parseId(uri);

		if (values.containsKey("UniqueKey")) {
			String uniqueKey = values.getAsString("UniqueKey");
			long id = getIdByUniqueKey(uniqueKey);
			if (id != -1 && id != luid) {
				return DUPLICATE_RECORD_ERROR_CODE;
			}
		}

		int rows = -1;

		if (values.containsKey("_recordFilepath")) {
			Log.d(TAG, "download file body");	
			// saveBody copies the temp file to <id>.jpg in the external pictures directory and
			// releases any openFile waiting on this id, even when the copy fails.
			String filename = saveBody(luid, values.getAsString("_recordFilepath"));
			if (filename == null) return 0; // the body is not stored: keep the temporary file, store no path
			// Deleted only after a successful copy, so LocalPath always points at the stored copy,
			// never at the temp file.
			removeTmpFile(values.getAsString("_recordFilepath"));
			ContentValues newValues = new ContentValues();
			newValues.put("LocalPath", filename);
			rows = db.update("files", newValues, "_id=" + luid,
					null);
		} else if (values.containsKey("_data_type")) {
			Log.d(TAG, "update record header, values: " + values);
			ContentValues newValues = new ContentValues();

			// Maps header keys to column names; keys absent from values leave their columns
			// unchanged. The fingerprint's header key differs from its column name.
			putNewStringValues(newValues, "Title", values, "Title");
			putNewStringValues(newValues, "ResourceURL", values, "ResourceURL");
			putNewStringValues(newValues, "Type", values, "Type");
			putNewStringValues(newValues, "MimeType", values, "MimeType");
			putNewStringValues(newValues, "Keywords", values, "Keywords");
			putNewStringValues(newValues, "Longitude", values, "Longitude");
			putNewStringValues(newValues, "Latitude", values, "Latitude");
			putNewStringValues(newValues, "Description", values, "Description");
			putNewStringValues(newValues, "UniqueKey", values, "UniqueKey");
			putNewStringValues(newValues, "X_KiiBox_FingerPrint", values, "X-KiiFile-FingerPrint");
			putNewLongValues(newValues, "Size", values, "Size");
			putNewLongValues(newValues, "CreationTime", values, "CreationTime");
			putNewLongValues(newValues, "UpdateTime", values, "UpdateTime");
			putNewLongValues(newValues, "ShareTimestamp", values, "ShareTimestamp");
			putNewStringValues(newValues, "VirtualRoot", values,
					"VirtualRoot");
			putNewStringValues(newValues, "VirtualPath", values,
					"VirtualPath");


			// saveThumbnail returns null when no bytes arrive, and then the Thumbnail column keeps
			// its previous value.
			String thumbnailFileName = saveThumbnail(luid, values.getAsByteArray("Thumbnail"));
			JSONObject jsonObj;
			if (!TextUtils.isEmpty(thumbnailFileName)) {
				newValues.put("Thumbnail", thumbnailFileName);
			}

			// The album header is a JSON object; if it is malformed or lacks a field, the error is
			// logged and the rest of the header is still written. Because the puts run in order, a
			// missing bucket_name still leaves bucket_id set.
			String bucket = values.getAsString("X-KiiFile-Album");
			if (!TextUtils.isEmpty(bucket)) {
				try {
					jsonObj = new JSONObject(bucket);
					newValues.put("bucket_id", jsonObj.getString("bucket_id"));
					newValues.put("bucket_name", jsonObj.getString("bucket_name"));
				} catch (JSONException e) {
					Log.w(TAG, bucket, e);
				}
			}

			// The same guid keys the share history that processShareFrom and processShareToInfo
			// write below.
			String guid = SyncManager.getGuid(luid);
			newValues.put("guid", guid);
			String shareFrom = values.getAsString("ShareFrom");
			
			// A file with no sender, or sender "0", is the user's own and defaults to read; a
			// shared file defaults to unread and its sender is recorded in people and share
			// history. An X-KiiFile-Read header overrides either default.
			String read = "0";
			if (TextUtils.isEmpty(shareFrom) || shareFrom.contentEquals("0")) {
				newValues.put("ShareFrom", "0");
				read = "1";
			} else {
				newValues.put("ShareFrom", shareFrom);
				Long shareTime = values.getAsLong("ShareTimestamp");
				processShareFrom(db, shareFrom, guid, shareTime != null ? shareTime : System.currentTimeMillis());
			}
			if (values.containsKey("X-KiiFile-Read")) {
				read = values.getAsString("X-KiiFile-Read");
			}

			// Each unread file restarts the debounced new-file broadcast in mHandler.
			if ("0".equals(read)) {
				mHandler.sendEmptyMessage(MESSAGE_NEW_FILE);
			}

			newValues.put("read", read);
			putNewStringValues(newValues, "ShareTo", values, "ShareTo");
			String shareTo = values.getAsString("ShareTo");			
			
			processShareToInfo(db, shareTo, guid);

			// The header leaves the row in the no-body status until a later body update stores its
			// file.
			newValues.put("status", KiiFile.STATUS_NO_BODY);
			newValues.put("LocalUpdateTime", System.currentTimeMillis());

			if (values.containsKey("X-APP-Data")) {
				String appData = values.getAsString("X-APP-Data");
				newValues.put("X_App_Data", appData);
			}
			
			if (values.containsKey("SeemsLike")) {
				String category = values.getAsString("SeemsLike");
				newValues.put("SeemsLike", category);
			}

			// Looks for a row already holding this guid before the update writes it: a hit selects
			// an update callback to the sync observer, otherwise an insert callback. The check
			// must come first, since after the update this row itself would match.
			boolean isUpdate = false;
			Cursor c = null;
			try {
				c = db.query("files",
						new String[] {"_id"},							 
						"guid=?",
						new String[] {guid}, null, null, null);
				if (c != null && c.getCount() > 0) {
					isUpdate = true;
				}
			} finally {
				if (c != null) c.close();
			}
			
			// Callbacks fire only when the row exists, so a header for a missing id changes
			// nothing and notifies no one.
			rows = db.update("files", newValues, "_id=?", new String[] { String.valueOf(luid) });
			if (rows > 0) {
				KiiClient kiiClient = KiiClient.getInstance(getContext());
				if(kiiClient != null){
					if (isUpdate) {
						//sync update
						kiiClient.getSyncObserver().notifySyncUpdate(new Uri[] {uri});
					} else {
						//sync insert
						kiiClient.getSyncObserver().notifySyncInsert(new Uri[] {uri});
					}
				}
			}

		} else {
			// Plain updates skip the duplicate-free column mapping and notify both file URIs,
			// including the one query registers on file-list cursors, so those cursors refresh.
			rows = db.update("files", values, "_id=?", new String[] { String.valueOf(luid) });
			Log.d(TAG, "before notifyChange");
			getContext().getContentResolver().notifyChange(DatabaseHelper.FileColumns.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(DatabaseHelper.FileColumns.FILE_CONTENT_URI, null);
			Log.d(TAG, "after notifyChange");
		}

		return rows;
	}
	
	/**
	 * Static so that mHandler can call it; relies on mContext set in onCreate. Reached only
	 * through MESSAGE_SHOW_NOTIFICATION.
	 */
	private static void notifyNewPicture(){
		Intent intent = new Intent();
		intent.setAction("com.brivelor.android.sync.NEW_SHARE_PICTURE");
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast by purgeDirty directly and by mHandler on MESSAGE_NOTIFY_REFRESH; uses mContext
	 * from onCreate.
	 */
	private static void notifyRefresh() {
		Intent intent = new Intent();
		intent.setAction("com.kiibox.action.SYNC_DATA_REFRESH_ALL");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Looks the sender up with account type KII_ID and saves its share history with the flag
	 * false, where processShareToInfo passes true for recipients.
	 */
	private void processShareFrom(SQLiteDatabase db, String shareFrom, String guid,
			long shareTime) {
		if (TextUtils.isEmpty(shareFrom)) {
			return;
		}

		KUser user = updatePeople(db, shareFrom, "KII_ID");
		ShareManager.saveShareHistory(guid, user, shareTime, false);
	}

	/**
	 * Finds the LocalPath of a row with this fingerprint that has no guid yet; returns null for an
	 * empty fingerprint or no match.
	 */
	private String getLocalFilename(SQLiteDatabase db, String fingerprint) {
		if (TextUtils.isEmpty(fingerprint)) {
			return null;
		}

		Cursor c = db.query("files",
				new String[] { "LocalPath" },
				"X_KiiBox_FingerPrint=? AND guid IS NULL ",
				new String[] { fingerprint }, null, null, null);

		try {
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			if (c != null) c.close();
		}

		return null;
	}

	/**
	 * Copies only when the key exists, so a key present with a null value writes NULL to the
	 * column while an absent key leaves it unchanged.
	 */
	private void putNewStringValues(ContentValues newValues, String tableField, ContentValues values,
			String recField) {
		if (values.containsKey(recField)) {
			newValues.put(tableField, values.getAsString(recField));
		}
	}

	private void putNewLongValues(ContentValues newValues, String tableField, ContentValues values,
			String recField) {
		if (values.containsKey(recField)) {
			newValues.put(tableField, values.getAsLong(recField));
		}
	}

	/**
	 * A person already in people with this address and type is passed by the id in column 1 of
	 * KUser.PROJECTION to KUser.updateUser, falling back to a user built from the cached row when
	 * that returns null. Otherwise IdentityManager is asked with the stored credentials and the
	 * first user returned is saved. Returns null when neither finds anyone, and callers pass that
	 * null on to ShareManager.
	 */
	private KUser updatePeople(SQLiteDatabase db, String address, String type) {
		Cursor cursor = null;
		try {
			String where = "kii_id=? and account_type=?";
			cursor = db.query("people", KUser.PROJECTION, where, new String[] {
					address, type }, null, null, null);
			KUser user = null;
			if (cursor != null && cursor.moveToNext()) {
				String kiiId = cursor.getString(1);
				user = KUser.updateUser(kiiId, false);
				if (user == null) {
					user = KUser.createFromCursor(cursor);
				}
			} else {
				List<String> accounts = new ArrayList<String>();
				accounts.add(address);
				List<KUser> kiiUsers = IdentityManager.getKiiUsers(accounts, type,
						SyncPref.getKiiId(), SyncPref.getPassword());
				if (kiiUsers != null && kiiUsers.size() > 0) {
					user = kiiUsers.get(0);
					user.saveToDb();
				}
			}
			return user;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Expects a JSON array of objects with type and address and an optional shareTime in
	 * milliseconds, defaulting to now. Text that is not an array skips everything; an element
	 * missing type or address is logged and skipped while the others are still processed.
	 */
	private void processShareToInfo(SQLiteDatabase db, String shareTo, String guid) {
		Log.d(TAG, "processShareInfo: " + shareTo);

		if (TextUtils.isEmpty(shareTo)) {
			return;
		}

		JSONArray jsonArray = null;

		try {
			jsonArray = new JSONArray(shareTo);
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			return;
		}

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				String type = jsonObj.getString("type");
				String address = jsonObj.getString("address");
				long shareTime = 0;
				if (jsonObj.has("shareTime")) {
					shareTime = jsonObj.getLong("shareTime");
				} else {
					shareTime = System.currentTimeMillis();
				}

				KUser user = updatePeople(db, address, type);
				ShareManager.saveShareHistory(guid, user, shareTime, true);
			} catch (JSONException e) {
				Log.e(TAG, "", e);
				continue;
			}
		}
	}

	/**
	 * The result of delete is ignored, so a temp file that cannot be removed stays on disk
	 * silently.
	 */
	private void removeTmpFile(String fileName) {
		File f = new File(fileName);

		f.delete();

		return;
	}

	/**
	 * Copies the downloaded temp file to <id>.jpg in the external pictures directory, creating it
	 * with a .nomedia marker on first use, and returns the absolute path or null on any failure;
	 * id 42 gives 42.jpg. The finally block runs on success and failure alike: it hands the path
	 * to a waiting openFile only when one is registered, then removes the id so the waiter wakes
	 * even if the copy failed.
	 */
	private String saveBody(long id, String fileName) {
		File dir = FileUtils.getExternalFilesDir("pictures", getContext());

		if (!dir.exists()) {
			dir.mkdirs();

			// create a .nomedia file at the dir
			File nomedia = new File(dir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String newName = id + ".jpg";
		File new_file = new File(dir, newName);

		FileOutputStream out = null;
		FileInputStream in = null;
		String saved = null;

		try {
			in = new FileInputStream(fileName);
			out = new FileOutputStream(new_file);
			byte[] buf = new byte[8192];
			int bytes = 0;

			while ((bytes = in.read(buf)) > 0) {
				out.write(buf, 0, bytes);
			}

			// Closed here before saved is set, so a failure while flushing on close leaves saved
			// null and no path is reported.
			in.close();
			out.close();
			saved = new_file.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
			// The path is stored before the id is removed, so a waiter that sees its id gone
			// always finds the path already in place. The long id is narrowed to int to match the
			// int keys openFile registers.
			if (saved != null && mWaitList.contains(Integer.valueOf((int) id))) mBodyFilenames.put((int) id, saved);
			// release the waiting openFile call for this record
			mWaitList.remove(Integer.valueOf((int) id));
			mWaitList.trimToSize();
		}

		Log.d(TAG, "saveBody, return: " + saved);
		return saved;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.d("PFSDataSource", "openFile uri:" + uri);
		String id = uri.getLastPathSegment();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query("files", new String[]{"_id", "LocalPath", "Thumbnail"}, "_id=?",
					new String[]{id}, null, null, null);
			if (c != null && c.moveToFirst()) {
				String fileName = c.getString(1);
				String thumbnail = c.getString(2);
				c.close();
	
				if (!TextUtils.isEmpty(fileName)) {
					Log.d("PFSDataSource", "openFile local filename:" + fileName);
					return ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
				}
	
				int rowId = Integer.parseInt(id);
				mWaitList.add(rowId);
	
				// wait until saveBody has stored the downloaded body
				while (mWaitList.contains(rowId)) {
					try {
						Log.d(TAG, "openFile: " + rowId);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						;
					}
				}
	
				// Removed rather than read, so a path is handed to one waiter and does not linger
				// in the table.
				String bodyFilename = mBodyFilenames.remove(rowId);
				Log.d("PFSDataSource", "openFile remote filename:" + bodyFilename);
				if (!TextUtils.isEmpty(bodyFilename)) {
					return ParcelFileDescriptor.open(new File(bodyFilename), ParcelFileDescriptor.MODE_READ_ONLY);
				} else { // fall back to the thumbnail
					Log.d(TAG, "workaround of openFile: " + thumbnail);
					if (thumbnail == null) throw new FileNotFoundException("no body for " + uri);
					return ParcelFileDescriptor.open(new File(thumbnail), ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
		} finally {
			if (c != null) c.close();
		}
		
		return super.openFile(uri, mode);
	}

	/**
	 * Writes the bytes to a file named by the current time in milliseconds in the internal
	 * .thumbnail directory, creating it with a .nomedia marker on first use. Returns the absolute
	 * path, or null for null data, an id below 1 or a write failure.
	 */
	private String saveThumbnail(long luid, byte[] data) {
		if (data == null || luid < 1) return null;

		File dir = FileUtils.getInternalFilesDir(".thumbnail", getContext());
		if (!dir.exists()) {
			dir.mkdirs();
			// create a .nomedia file at the dir
			File nomedia = new File(dir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String newName = System.currentTimeMillis() + ".jpg";

		File new_file = new File(dir, newName);

		Log.d(TAG, "after decode, data is " + data.length);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new_file);
			out.write(data, 0, data.length);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}
		}

		Log.d(TAG, "after saveThumbnail, file is " + new_file.getAbsolutePath() + ", size is "
				+ new_file.length());
		return new_file.getAbsolutePath();
	}

	/**
	 * Emptying the list wakes every blocked openFile; waiters with no stored path then fall back
	 * to their thumbnail or throw.
	 */
	public static void clearLock() {
		mWaitList.clear();
	}
	
	/**
	 * True only when MimeType starts with "image", e.g. image/jpeg; a missing MimeType counts as
	 * not an image.
	 */
	public static boolean isImageContent(ContentValues cv) {
		String mimeType = cv.getAsString("MimeType");
		if (mimeType != null && mimeType.startsWith("image")) {
			return true;
		}
    	
		Log.d(TAG, "updateDownloadedImages, not image type, ignore this record");
        return false;
	}

	/**
	 * Built without an explicit Looper, so it uses the Looper of the thread that loads the class.
	 * MESSAGE_NEW_FILE debounces: each one cancels the pending MESSAGE_SHOW_NOTIFICATION and
	 * schedules another DELAY_TIME later, so three new files one second apart produce a single
	 * broadcast three seconds after the third.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {		
			switch (msg.what) {
			case MESSAGE_NEW_FILE:
				mHandler.removeMessages(MESSAGE_SHOW_NOTIFICATION);
				mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NOTIFICATION, DELAY_TIME);
				break;
				
			case MESSAGE_SHOW_NOTIFICATION:
				GenericSyncProvider.notifyNewPicture();
				break;
				
			case MESSAGE_NEW_REFRESH:
				GenericSyncProvider.mHandler.removeMessages(MESSAGE_NEW_REFRESH);
				GenericSyncProvider.mHandler.sendEmptyMessageDelayed(MESSAGE_NEW_REFRESH, DELAY_TIME);
				break;
			case MESSAGE_NOTIFY_REFRESH:
				GenericSyncProvider.notifyRefresh();
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Builds the begin URI read by the TRANSACTION case of insert; pair it with
	 * getEndTransactionUri, whose true argument yields method=end&commit=true and commits the
	 * work.
	 */
	public static Uri getBeginTransactionUri() {
		return DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon().appendQueryParameter("method", "begin").build();
	}

	public static Uri getEndTransactionUri(final boolean commit) {
		return DatabaseHelper.FileColumns.TRANSACTION_CONTENT_URI.buildUpon().appendQueryParameter("method", "end")
				.appendQueryParameter("commit", String.valueOf(commit)).build();
	}
}
