/*
 * Models one synced file, or one album (folder), as an object that mirrors a row of the local file
 * table, reached through the content resolver, along with its status, sharing, thumbnail and path
 * data. Instances are built from a db cursor, from a path on disk, or from a bucket row; most
 * getters reload the row first when mDirty is set, and setters stage values in the *Updated fields
 * until saveToDb() writes them. saveToDb() and pushToQueue() build local column values, while
 * insertPFSRecord() and updatePFSRecord() build a separate header and register it with the change
 * logger from SyncManager, then record the synced file timestamp and size. Deleting, trashing and
 * status changes act on the same row and the same change logger.
 */
package com.brivelor.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;
import com.brivelor.sync.utils.FileUtils;
import com.brivelor.sync.utils.ImageUtils;
import com.teltaria.android.pfscsdk.IChangeLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of file and meta data on KiiSync.
 *
 */
public class KiiFile  {

	/**
	 * Represents the status that this kii file is already synchronized to kii
	 * server.
	 */
	public static final int STATUS_SYNCED = 1;
	/**
	 * Represents the status If this file is requested to delete from kii
	 * server.
	 */
	public static final int STATUS_DELETE_REQUEST = 2;

	/**
	 * Represents the status that this kii file does not have body.
	 */
	public static final int STATUS_NO_BODY = 3;
	/** Represents the status that body is requested. **/
	public static final int STATUS_REQUEST_BODY = 4;
	/** This file is now downloading on background thread. **/
	public static final int STATUS_DOWNLOADING_BODY = 5;
	/** This file is now uploading on background thread. **/
	public static final int STATUS_UPLOADING_BODY = 6;
	/**
	 * This file is now waiting for synchronization.
	 */
	public static final int STATUS_SYNC_IN_QUEUE = 7;

	public static final int STATUS_SERVER_DELETE_REQUEST = 9;

	/**
	 * This file is now waiting for starting the sync.
	 */
	public static final int STATUS_PREPARE_TO_SYNC = 10;
	
	/**
	 * saveToDb() keeps this status as it is instead of replacing it with STATUS_PREPARE_TO_SYNC.
	 */
	public static final int  STATUS_BODY_OUTDATED = 11;
	
	/**
	 * Set by markAsDelete() when deletePFSRecord() returns 4, and, like STATUS_BODY_OUTDATED, kept
	 * unchanged by saveToDb().
	 */
	public static final int  STATUS_COLLISION = 12;

	/**
	 * When the change logger answers 5, markAsDelete() treats a row in this status the same as one
	 * in STATUS_DELETE_REQUEST and reports it as already deleted.
	 */
	public static final int STATUS_DELETE_REQUEST_INCLUDEBODY = 13;

	/**
	 * Represents the status that is unknown.
	 */
	public static final int STATUS_UNKNOWN = -1;
	/**
	 * Represents the status that body of this kii file cannot be found even
	 * though the user believes it exists.
	 */
	public static final int STATUS_ERROR_BODY_NOT_FOUND = -2;

	public static final int STATUS_ERROR = -5;

	/**
	 * Represents that the file is not managed by KiiSync.
	 */
	public static final int STATUS_UNMANAGED = -6;

	/**
	 * Represents that the file was rejected by the server because of the quota.
	 */
	public static final int STATUS_ERROR_REJECTEDBY_QUOTA = -7;

	
	/**
	 * Sort order passed to the query in getAlbum(), so the first row read for a bucket is its
	 * newest by creation time.
	 */
	static final String  DEFAULT_ORDER ="CreationTime DESC";
	/**
	 * Bundle key read by createFromFile(); when present, its value replaces the MIME type guessed
	 * from the file path.
	 */
	public static final String PROPERTY_MIME_TYPE = "mime_type";
	/**
	 * isImage() and isVideo() test the MIME type with startsWith, so "image/png" counts as an
	 * image; that choice decides how thumbnails and upload headers are built.
	 */
	static final String MIMETYPE_PREFIX_IMAGE = "image";
	static final String MIMETYPE_PREFIX_VIDEO = "video";

	/**
	 * The Keywords column holds all keywords in one string joined by this separator;
	 * createFromCursor() splits it, so "a,b" becomes {"a", "b"} and a keyword that itself contains
	 * a comma comes back as two.
	 */
	private static final String SPLITTER = ",";
	/**
	 * Subdirectory of the app's external files dir where moveToTrash() places a copy of the body
	 * before the original is deleted.
	 */
	static final String TMP_DIR = "kiisync_tmp";

	/**
	 * The read flag is stored and sent as the strings "1" and "0", not as a boolean; setRead(),
	 * getRead() and listFiles(boolean) all compare against these two values.
	 */
	public static final String READ = "1";
	public static final String UNREAD = "0";
	/**
	 * Columns read whenever a whole row is loaded; createFromCursor() and refreshProperties() look
	 * columns up by name, so order does not matter, but every column they read must be in this
	 * list or getColumnIndexOrThrow throws.
	 */
	static final String[] PROJECTION = new String[] {
		"_id", 
		"Title",
		"ResourceURL",
		"Size",
		"CreationTime",
		"UpdateTime",
		"Type",
		"MimeType",
		"Keywords",
		"Longitude",
		"Latitude",
		"Thumbnail",
		"Description", 
		"UniqueKey", 
		"ShareFrom",
		"ShareTo",
		"ShareTimestamp",
		"X_KiiBox_FingerPrint",
		"bucket_id", 
		"bucket_name",
		"guid",
		"status",
		"read",
		"LocalPath", 
		"LocalUpdateTime",
		"X_App_Data",
		"SeemsLike",
		"TmpFilePath",
		"VirtualRoot",
		"VirtualPath"
	};

	/**
	 * Instances are made only through the factory methods here; a bare instance starts with id,
	 * size and times at -1, status STATUS_UNKNOWN and read flag UNREAD.
	 */
	protected KiiFile() {

	}
	
	/**
	 * Strategy that derives a file's unique key; loaded once into the static mUkeyGenerator. Rows
	 * sharing a key are treated as the same file: createFromFile() returns the existing row and
	 * saveToDb() merges into it.
	 */
	public interface UniqueKeyGenerator {
		public String createUniqueKey(KiiFile file);
	}

	/**
	 * Strategy that supplies the Type column; createKiiType() falls back to the MIME-type mapping
	 * when no generator is configured or it returns an empty string.
	 */
	public interface KiiTypeGenerator {
		public String createKiiType(KiiFile file);
	}

	private static String TAG = "KiiFile";

	public static final String ANDROID_EXT = "ANDROID_EXT";

	public static final String ANDROID_ROOT = "ANDROID_ROOT";


	public static final int DIRECTION_IN = 1;
	public static final int DIRECTION_OUT = 2;

	/**
	 * Stored in the SeemsLike column; isTrashed() compares it ignoring case, and because
	 * LIST_FILE_SELECTION admits only rows with a null, 'none' or empty SeemsLike, trashed files
	 * drop out of album listings.
	 */
	public static final String CATEGORY_TRASH ="trash";
	/**
	 * Concatenated into LIST_FILE_SELECTION when the class is initialised, so that selection keeps
	 * the value this field held at that moment.
	 */
	static String NUM_STATUS_DELETE_REQUEST = String.valueOf(STATUS_DELETE_REQUEST);
	/**
	 * Keeps rows with no category (null, 'none' or ''), whose Type is not 'Folder' and whose
	 * status is not STATUS_DELETE_REQUEST; callers prepend "bucket_id=? AND" and further
	 * conditions.
	 */
	static final String LIST_FILE_SELECTION =
			"( (SeemsLike is null OR " + 
					"SeemsLike='none' OR " + 
					"SeemsLike='')" + " AND "+
					"Type NOT LIKE 'Folder'" + " AND " + 
					"status != " + KiiFile.NUM_STATUS_DELETE_REQUEST + ")";	
	/**
	 * Same filter without the status test; listFiles(int) uses it so that a caller can also ask
	 * for rows in STATUS_DELETE_REQUEST.
	 */
	static final String LIST_FILE_SELECTION_WO_STATUS =
			"( (SeemsLike is null OR " + 
					"SeemsLike='none' OR " + 
					"SeemsLike='')" + " AND "+
					"Type NOT LIKE 'Folder')";	
	String mTitle = null;
	String mResourceUrl =null;
	/**
	 * -1 means unknown; getSize() recomputes and overwrites this on each call.
	 */
	long mSize = -1;
	/**
	 * -1 means unknown; getCreationTime() and getUpdateTime() then fall back to the body's
	 * last-modified time and cache it here.
	 */
	long mCreationTime = -1;
	long mUpdateTime = -1;
	String mKiiType = null;  // Type column of Kii
	String mMimeType = null;
	/**
	 * Stays null when the Keywords column is empty, rather than holding a one-element array with
	 * an empty string.
	 */
	String[] mKeyWords; 
	String mLongitude = null;
	String mLatitude = null;
	/**
	 * Absolute path of a JPEG under the internal ".thumbnail" directory, or null; getThumbnail()
	 * may create it lazily.
	 */
	String mThumbnail = null;  // a cached thumbnail file
	String mDescription = null;

	String mUniqueKey = null; // if not null, this Unique key is help to recognize unique file

	/**
	 * Owner of the file; listMy() keeps only rows whose ShareFrom equals KUser.MYSELF.
	 */
	String mShareFrom = KUser.MYSELF;
	/**
	 * Replaced in createFromCursor() by the recipients read from the recipient table;
	 * getShareToString() turns it into the JSON sent in the ShareTo field.
	 */
	List<KUser> mShareTo = new ArrayList<KUser>();
	long mShareTime = -1;
	String mFingerprint = null;

	/**
	 * For files, the decimal hash string from createBucketId() of the parent directory, or "0"
	 * when there is no parent; folder instances parse it into mId.
	 */
	String mBucketId = null;
	String mBucketName = null;

	/**
	 * Server-side id; null until the file has a server record, and refreshed by getGuid() from
	 * SyncManager or the row.
	 */
	String mGuid = null;
	/**
	 * Cached status; getStatus(), isInsertedToPfs(), markAsDelete() and updateStatusOnDB() all
	 * overwrite it.
	 */
	int mStatus = STATUS_UNKNOWN;
	/**
	 * _id of the row in the file table; -1 means the instance has no row yet, and setDeleted()
	 * puts it back to -1.
	 */
	long mId = -1;

	String mRead = UNREAD;

	String mLocalPath = null; // where the file is located in SDCARDS;
	/**
	 * False only for album instances; the list methods return null whenever this is true.
	 */
	boolean mIsFile = true;
	
	long mOrigId = -1;
	long mLocalUpdateTime = -1;
	int mShareDirection = 0;// 0: not set, 1:in, 2:out
	
	// this flag is only internally used and not persistant. true to update all properties from db on next access.
	boolean mDirty = false;

	/**
	 * Values staged by the setters; the matching getters return them ahead of any dirty reload, so
	 * a staged value survives refreshProperties(), and resetUpdatedProperties() clears them after
	 * a save.
	 */
	private String mTitleUpdated = null;
	private String mAppDataUpdated = null;
	private String mCategoryUpdated = null;
	private String mMimeTypeUpdated =null;
	private String mKiiTypeUpdated = null;
	private String mThumbnailUpdated = null;
	
	/**
	 * X_App_Data column; when null, getAppData() reads the column from the db instead.
	 */
	String mAppData;
	String mCategory; 
	/**
	 * Filled from the absolute path by KiiFileUtil.setDefaultVirtualRootAndPath() when the
	 * instance is built from or rebound to a file.
	 */
	String mVirtualRoot = null;
	String mVirtualPath = null;
	private String mBody2Path = null; 	// if not null, this value is Body2 file path for image to be resized.
	String mTmpPath ;// if not null, this value is the path of the copy made in the tmp directory


	/**
	 * Shared by every instance and loaded lazily by the first create call; a null load leaves the
	 * field null, so the config is asked again on the next call.
	 */
	static UniqueKeyGenerator mUkeyGenerator = null;
	static KiiTypeGenerator mKiiTypeGenerator = null;

	/**
	 * Builds a file instance from the row the cursor currently points at; the caller owns the
	 * cursor, which is neither moved nor closed here. Share recipients come from a second query
	 * keyed by guid, and the new instance is registered with InstanceManager before it is
	 * returned.
	 */
	static KiiFile createFromCursor(Cursor c) {
		KiiFile f = new KiiFile();
		f.mId = c.getLong(c.getColumnIndexOrThrow("_id"));
		f.mTitle = c.getString(c.getColumnIndexOrThrow("Title"));
		f.mResourceUrl = c.getString(c.getColumnIndexOrThrow("ResourceURL"));
		f.mSize = c.getLong(c.getColumnIndexOrThrow("Size"));
		f.mCreationTime =  c.getLong(c.getColumnIndexOrThrow("CreationTime"));
		f.mUpdateTime = c.getLong(c.getColumnIndexOrThrow("UpdateTime"));
		f.mKiiType = c.getString(c.getColumnIndexOrThrow("Type"));
		f.mMimeType = c.getString(c.getColumnIndexOrThrow("MimeType"));
		String kw = c.getString(c.getColumnIndexOrThrow("Keywords"));
		// Without this check, "".split(",") would give a one-element array holding an empty
		// keyword.
		if (!TextUtils.isEmpty(kw)) {
			f.mKeyWords = kw.split(SPLITTER);
		}
		f.mLongitude = c.getString(c.getColumnIndexOrThrow("Longitude"));
		f.mLatitude = c.getString(c.getColumnIndexOrThrow("Latitude"));
		f.mThumbnail = c.getString(c.getColumnIndexOrThrow("Thumbnail"));
		f.mDescription = c.getString(c.getColumnIndexOrThrow("Description"));
		f.mUniqueKey = c.getString(c.getColumnIndexOrThrow("UniqueKey"));

		f.mShareFrom = c.getString(c.getColumnIndexOrThrow("ShareFrom"));
		f.mShareTime = c.getLong(c.getColumnIndexOrThrow("ShareTimestamp"));

		f.mFingerprint = c.getString(c.getColumnIndexOrThrow("X_KiiBox_FingerPrint"));

		f.mBucketId = c.getString(c.getColumnIndexOrThrow("bucket_id"));
		f.mBucketName = c.getString(c.getColumnIndexOrThrow("bucket_name"));

		f.mGuid = c.getString(c.getColumnIndexOrThrow("guid"));
		f.mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
		f.mRead = c.getString(c.getColumnIndexOrThrow("read"));
		f.mLocalPath = c.getString(c.getColumnIndexOrThrow("LocalPath"));
		
		// Every row read here becomes a file; album instances come only from
		// createFolderFromCursor() or from createFromFile() on a directory.
		f.mIsFile = true;

		// null (no context, no guid or no cursor) keeps the default empty list instead of clearing
		// it.
		List<KUser> users = getShareTo(f.mGuid);
		if (users != null) {
			f.mShareTo = users;
		}
		f.mLocalUpdateTime = c.getLong(c.getColumnIndexOrThrow("LocalUpdateTime"));
		f.mAppData = c.getString(c.getColumnIndexOrThrow("X_App_Data"));
		f.mCategory = c.getString(c.getColumnIndexOrThrow("SeemsLike")); 
		f.mTmpPath = c.getString(c.getColumnIndexOrThrow("TmpFilePath"));
		f.mVirtualRoot = c.getString(c.getColumnIndexOrThrow("VirtualRoot"));
		f.mVirtualPath = c.getString(c.getColumnIndexOrThrow("VirtualPath"));
		f.addToInstanceManager();
		return f;
	}
	
	/**
	 * Reads the recipients of the file with this guid from the recipient table, limited to rows
	 * whose is_share_to equals ShareManager.SHARE_TO. Returns an empty list when there are none,
	 * and null when there is no context, no guid or no cursor. Columns are read by index, so the
	 * projection order below must stay in step with the getters.
	 */
	private static List<KUser> getShareTo(String guid) {
		Context context = KiiClient.getContext();
		if (context == null) {
			return null;
		}

		if (TextUtils.isEmpty(guid)) {
			return null;
		}

		Cursor cursor = null;
		try {
			String where = "is_share_to=? AND guid=?";

			cursor = context.getContentResolver().query(
					DatabaseHelper.PeopleColumns.RECIPIENT_CONTENT_URI, new String[] {
							"_id", "kii_id",
							"account",
							"account_type",
							"display_name", 
							"share_time"},where,
							new String[]{String.valueOf(ShareManager.SHARE_TO),guid},null);
			if(cursor == null){
				return null;
			}

			ArrayList<KUser> users = new ArrayList<KUser>();

			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String kiiID = cursor.getString(1);
				String account = cursor.getString(2);
				String account_type = cursor.getString(3);
				String displayName = cursor.getString(4);
				long shareTime = cursor.getLong(5);

				KUser user = new KUser();
				user.mId = id;
				user.mKiiId = kiiID;
				user.mAccount = account;
				user.mAccount_type = account_type;
				user.mDisplayName = displayName;
				user.mShareToTime = shareTime;

				users.add(user);
			}
			return users;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Builds an album from a row's bucket_id and bucket_name; the parsed bucket id also serves as
	 * mId, e.g. "-1234" gives -1234, so an album id is a hash and not a row _id. A bucket_id that
	 * is not a number logs a warning and yields null.
	 */
	static KiiFile createFolderFromCursor(Cursor c) {
		try {
			String bucketId = CursorHelper.getString(c, "bucket_id");
			String bucketName = CursorHelper.getString(c, "bucket_name");
			long id = Long.parseLong(bucketId);
			KiiFile f = new KiiFile();
			f.mBucketId = bucketId;
			f.mBucketName = bucketName;
			f.mId = id;
			f.mIsFile = false;
			return f;
		} catch (NumberFormatException e) {
			Log.w(TAG ,"BucketId does not contain parsable number");
			return null;
		}
	}

	/**
	 * 
	 * @param filename
	 * @return null if filename is not found
	 */
	static KiiFile createFromFile(String filename, Bundle properties) {		
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}

		// A directory becomes an album whose bucket id hashes the directory's own path and whose
		// name is the full path, unlike files, whose bucket name is only the parent's last
		// segment.
		if (file.isDirectory()) {
			KiiFile f = new KiiFile();
			f.mBucketId = KiiFile.createBucketId(filename);
			f.mBucketName = filename;
			// Cannot throw, since createBucketId() returns Integer.toString of an int.
			f.mId = Long.parseLong(f.mBucketId);
			f.mIsFile = false;
			return f;
		}

		KiiFile f = new KiiFile();
		String absPath = file.getAbsolutePath();
		f.mLocalPath = absPath;
		f.mSize = file.length();
		f.mUpdateTime = file.lastModified();
		f.mResourceUrl = absPath;
		f.mTitle = file.getName();
		// A fresh instance has no row (mId stays -1) until saveToDb() or pushToQueue() inserts
		// one.
		f.mStatus = STATUS_UNMANAGED;

		KiiFileUtil.setDefaultVirtualRootAndPath(f, absPath);

		if (properties != null && properties.containsKey(KiiFile.PROPERTY_MIME_TYPE)) {
			f.mMimeType = properties.getString(KiiFile.PROPERTY_MIME_TYPE);
		} else {
			f.mMimeType = KiiFileUtil.getMimeTypeFromFilePath(filename);	
		}

		// Must follow the MIME type, because createKiiType() falls back to a mapping from
		// mMimeType.
		f.mKiiType = f.createKiiType();

		// Computed after path, size, title, update time and types are set, because the generator
		// receives this instance.
		String uniqueKey = f.createUniqueKey();
		Context context = KiiClient.getContext();
		if (!TextUtils.isEmpty(uniqueKey) && context != null) {
			// search file from db
			Cursor cursor =null;
			try{
				cursor = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, PROJECTION, 
						"UniqueKey=?", new String[] { uniqueKey }, null);
				// When a row already holds this key, that row's instance is returned and
				// everything below is skipped, including the bucket, fingerprint and the MIME type
				// from properties.
				if (cursor != null && cursor.moveToNext()) {

					return KiiFile.createFromCursor(cursor);
				}
			} finally{
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		f.mUniqueKey = uniqueKey;

		String fingerprint = FileUtils.createFingerPrint(filename);
		File parent = file.getParentFile();

		// E.g. for a file in "/sdcard/DCIM" the bucket id hashes "/sdcard/dcim" and the bucket
		// name is "DCIM".
		if (parent != null) {
			f.mBucketId = KiiFile.createBucketId(parent.getAbsolutePath());
			f.mBucketName = parent.getName();
		} else {
			f.mBucketId = "0";
			f.mBucketName = "Others";
		}

		// java.io.File offers no creation time, so the last-modified time stands in for it.
		f.mCreationTime = file.lastModified();
		f.mFingerprint = fingerprint;
		// Records when this instance was built from disk; written to the LocalUpdateTime column on
		// save.
		f.mLocalUpdateTime = System.currentTimeMillis();

		f.mShareFrom = KUser.MYSELF;

		return f;
	}
	
	/**
	 * True when any row, this one included, holds mUniqueKey; the retry loops in updatePFSRecord()
	 * and insertPFSRecord() call it until a fresh key is free. An empty key or a missing context
	 * gives false.
	 */
	boolean isUniqueKeyExists() {
		if (TextUtils.isEmpty(mUniqueKey)) {
			return false;
		}
		
		Context context = KiiClient.getContext();
		if (context != null) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, new String[]{"_id"},
					"UniqueKey=?", new String[]{mUniqueKey}, null);
				if (cursor != null && cursor.moveToNext()) {
					return true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return false;
	}

	/**
	 * Computed from mLocalPath on first use and cached; setFingerprint() replaces the cached
	 * value.
	 */
	String getFingerprint() {
		if(mFingerprint == null)
			mFingerprint = FileUtils.createFingerPrint(mLocalPath);

		return mFingerprint;
	}

	void setFingerprint(String fingerPrint) {
		mFingerprint = fingerPrint;
	}

	/**
	 * 
	 * @return UniqueKey of this instance. null if no generator is configured.
	 */
	public String getUniqueKey() {

		// A null result from createUniqueKey() is not cached, so the generator is asked again on
		// the next call.
		if (mUniqueKey == null) {
			mUniqueKey = createUniqueKey();
		}

		return mUniqueKey;
	}

	/**
	 * 
	 * @return true if body has modified and not yet uploaded.
	 */
	public boolean bodyUpdated() {		
		// Goes through getLocalPath(), so a dirty instance reloads its row first.
		String localPath = getLocalPath(); 
		
		if (TextUtils.isEmpty(localPath)) {
			return false;
		}
		
		File localFile = new File(localPath);
		if (!localFile.exists() || !localFile.isFile()) {
			return false;
		}
		
		// The baseline is what followBodyUpdates() stored after the last successful registration:
		// a differing timestamp alone means changed, and equal timestamps still count as changed
		// when the size differs, e.g. stored 100 bytes against 120 on disk.
		long fileUpdated = localFile.lastModified();
		Log.v(TAG, "fileUpdated: " + fileUpdated);
		long lastUpdated = getFileUpdatedTimeOnDB();
		if (lastUpdated == -1) {
			// uncertain
			return false;
		}
		
		if (fileUpdated != lastUpdated) {
			return true;
		}
		
		long size = localFile.length();
		Log.v(TAG, "size: " + size);
		if(size != getSizeOnDB()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns filetimestamp_last_synced for this row, or -1 when the row is missing or the column
	 * is NULL, which makes bodyUpdated() report no change for a file never passed through
	 * followBodyUpdates(). Throws when the client has no context.
	 */
	private long getFileUpdatedTimeOnDB() {		
		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized");
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					new String[] { "filetimestamp_last_synced" },
					"_id=?",
					new String[] { String.valueOf(mId) }, null);
			if (c != null && c.moveToFirst()) {
				if (!c.isNull(c.getColumnIndex("filetimestamp_last_synced"))) {
					long fileLastSynced = c.getLong(c.getColumnIndex("filetimestamp_last_synced"));
					Log.v(TAG, "file last sincyed: " + fileLastSynced);
					return fileLastSynced;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the Size column of this row, or -1 when no row matches; an unsaved instance queries
	 * _id=-1 and so gets -1. Throws when the client has no context.
	 */
	public long getSizeOnDB(){
		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized");
		}
		Cursor c = null;
		try{
			c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
						new String[] {"Size"}, 
						"_id=?",  
						new String[] {String.valueOf(mId)}, null);
			if (c != null && c.moveToFirst()) {
				long size = c.getLong(c.getColumnIndex("Size"));
				Log.v(TAG, "size: " + size);
				return size;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Returns the generator's key for this instance, or null when no generator is configured; the
	 * result is not stored here, getUniqueKey() does that.
	 */
	String createUniqueKey() {

		if (mUkeyGenerator == null) { // initialize
			mUkeyGenerator = KiiFileConfig.getUniqueKeyGenerator(KiiClient.getContext());
			if (mUkeyGenerator == null) {
				return null;
			}
		}

		return mUkeyGenerator.createUniqueKey(this);
	}

	/**
	 * Uses the configured generator when one exists; when there is none, or it returns an empty
	 * string, the type comes from KiiFileUtil.getKiiTypeFromMimeType(mMimeType).
	 */
	String createKiiType() {

		if (mKiiTypeGenerator == null) {// initialize
			mKiiTypeGenerator = KiiFileConfig.getKiiTypeGenerator(KiiClient.getContext());
			if (mKiiTypeGenerator == null) {
				return KiiFileUtil.getKiiTypeFromMimeType(mMimeType);
			}
		}

		String type = mKiiTypeGenerator.createKiiType(this);		
		if (TextUtils.isEmpty(type)) {
			type = KiiFileUtil.getKiiTypeFromMimeType(mMimeType);
		}

		return type;
	}

	/**
	 * Lowercasing first makes "/SDCARD/DCIM" and "/sdcard/dcim" share one bucket; the value is
	 * String.hashCode, so it may be negative and two different directories can hash to the same
	 * id.
	 */
	static String createBucketId(String path) {
		return Integer.toString(path.toLowerCase().hashCode());
	}

	/**
	 * Gets synchronization or update operation status. A running upload or
	 * download takes precedence over the status stored in the db.
	 * 
	 * @return status of this KiiFile. {@link #STATUS_UNMANAGED} if it is not
	 *         stored in the db.
	 */
	public int getStatus() {		
		Context context = KiiClient.getContext();
		if(context == null){
			throw new RuntimeException("KiiClient has not initialized.");
		}

		// An unsaved instance answers without any query.
		if (mId < 0) {
			return STATUS_UNMANAGED;
		}

		// A transfer between 1 and 99 percent in the progress table takes precedence over the
		// stored status.
		int upDownStatus = getUpDownStatus();
		if (upDownStatus != -1) {
			mStatus = upDownStatus;
			return mStatus;
		}

		Cursor c = null;
		try {
			c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					new String[] { "status" }, 
					"_id=?",
					new String[] {String.valueOf(mId)}, null);
			if(c == null || !c.moveToFirst()){
				return STATUS_UNMANAGED;
			}
			mStatus = c.getInt(c.getColumnIndexOrThrow("status"));

			// Only the cached value changes to STATUS_NO_BODY; the row keeps STATUS_SYNCED.
			if (mStatus == STATUS_SYNCED) {
				// check if the file still exist locally
				if (!isLocalFileExists()) {
					// Assume the file has been deleted by users.
					mStatus = STATUS_NO_BODY;
				}
			}

			return mStatus;			
		} finally { 
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Returns PERCENTAGE from the progress table row keyed by this record's URI string, or -1 when
	 * there is none; UPDOWN is not checked, so a download's progress is returned too. The context
	 * is used without a null check.
	 */
	public int getUploadProgress(){
		Cursor c = null;
		try{
			c = KiiClient.getContext().getContentResolver().query(DatabaseHelper.ProgressColumns.PROGRESS_CONTENT_URI, 
					new String[]{"PERCENTAGE",
					"UPDOWN"},
					"RECORD_URI=?", new String[]{getUri().toString()},
					null);
			if(c == null || !c.moveToFirst())
				return -1;		
			
			return c.getInt(c.getColumnIndex("PERCENTAGE"));
		} finally{
			if(c!= null){
				c.close();
				c =null;
			}
		}	
	}

	/**
	 * Checks if the local body of this KiiFile exists.
	 * 
	 * @return true if the local path refers to an existing file
	 */
	boolean isLocalFileExists() {
		String path = getLocalPath();
		Log.v(TAG, "mLocalPath: " + path);
		if (!TextUtils.isEmpty(path)) {
			return new File(path).exists();
		} else {
			return false;
		}
	}

	// 6:uploading, 5:downloading, -1:other
	private int getUpDownStatus() {
		Cursor c = null;
		try {
			c = KiiClient.getContext().getContentResolver().query(
					DatabaseHelper.ProgressColumns.PROGRESS_CONTENT_URI,
					new String[] {
							"PERCENTAGE",
							"UPDOWN" },
					"RECORD_URI=?",
					new String[] { getUri().toString() }, null);
			if (c == null || !c.moveToFirst()) {
				return -1;
			}

			// Only 1..99 counts as a running transfer; 0 and 100 both give -1, so a finished
			// transfer falls back to the stored status.
			int percentage = c.getInt(c
					.getColumnIndex("PERCENTAGE"));

			if (percentage > 0 && percentage < 100) {
				int upDown = c
						.getInt(c
								.getColumnIndex("UPDOWN"));
				// UPDOWN 0 means upload; any other value is read as a download.
				return upDown == 0 ? STATUS_UPLOADING_BODY
						: STATUS_DOWNLOADING_BODY;
			} else {
				return -1;
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}

	/**
	 * Gets a absolute path of file which KiiFile refers to.
	 * 
	 * @return the local path, may be null
	 */
	public String getLocalPath() {
		// Reloads the row first when mDirty is set; every caller that needs the current path goes
		// through here.
		if (mDirty) refreshProperties();
		
		return mLocalPath;
	}

	/**
	 * Sets the local path. Note that calling this method does not reflect to
	 * the record on Kii server.
	 * 
	 * @param path
	 */
	void setLocalPath(String path) {
		mLocalPath = path;
	}

	/**
	 * Assigns another file to this KiiFile. <p>Note that calling this method does not
	 * reflect to the record on Kii server.</p>
	 * 
	 * @param file file to assign to this class. <strong>Note that directory can not be assigned.</strong>
	 */
	public void changeFile(File file) {
				
		// Rebinding needs an existing file reference, so albums and rows without a local path are
		// refused.
		if (mLocalPath == null) {
			throw new RuntimeException("Can not use this method which does not have file reference.");
		}
		
		if (file == null || file.getAbsolutePath() == null || !file.exists()) {
			throw new RuntimeException("Invalid file.");
		} else if (file.isDirectory()) {
			throw new UnsupportedOperationException("Directory can not be assigned as file reference");
		}
		
		// Only the in-memory fields change; the title is left as it was, and nothing reaches the
		// db until the instance is saved.
		mLocalPath = file.getAbsolutePath();
		mResourceUrl = file.getAbsolutePath();
		mSize = file.length();
		mUpdateTime = file.lastModified();
		mMimeType = KiiFileUtil.getMimeTypeFromFilePath(mLocalPath);
		// Type is derived after the MIME type because its fallback reads mMimeType, and the unique
		// key after both so the generator sees the new values.
		mKiiType = createKiiType();
		mUniqueKey = createUniqueKey();
		mFingerprint = FileUtils.createFingerPrint(mLocalPath);
		KiiFileUtil.setDefaultVirtualRootAndPath(this, file.getAbsolutePath()); 
		File parent = file.getParentFile();
		if (parent != null) {
			mBucketId = KiiFile.createBucketId(parent.getAbsolutePath());
			mBucketName = parent.getName();
		} else {
			mBucketId = "0";
			mBucketName = "Others";
		}
		
		// A new thumbnail file is written and its path cached in mThumbnail when the preference is
		// on.
		if (SyncPref.getGenerateThumbnail()) {
			generateThumbnail();
		}
	}

	/**
	 * Gets a URL which refers to the content body. When {@link #getStatus()} returns
	 * {@link #STATUS_NO_BODY}, the download URL on the server is returned; otherwise
	 * the URL of the local file if it exists.
	 *
	 * @return a URL, or null if none is available
	 */
	public URL getAvailableURL() {

		URL url = null;
		Context context = KiiClient.getContext();

		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}

		// getStatus() may consult the progress table and the db; a synced row whose local file has
		// gone also reports STATUS_NO_BODY, so it gets the server download URL.
		if (getStatus() == STATUS_NO_BODY) {
			if (!TextUtils.isEmpty(getGuid())) {
				try {
					url = new URL(SyncPref.getDownloadHttpGetUrl(getGuid()));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		} else if (isLocalFileExists()) {
			File f = new File(getLocalPath());
			try {
				// A file: URL built from the local path.
				url = f.toURI().toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * 
	 * @return true if the file is Album, and false if the file is file.
	 */
	public boolean isDirectory() {
		return !mIsFile;
	}

	/**
	 * 
	 * @return true if the file is file, and false if the file is Album.
	 */
	public boolean isFile() {
		return mIsFile;
	}

	/**
	 * Files in this album that pass LIST_FILE_SELECTION; null when this instance is a file.
	 */
	private KiiFile[] list() {
		if (mIsFile) {
			return null;
		}
		String selection = "bucket_id=? AND " + LIST_FILE_SELECTION;
		String[] selectionArgs = { mBucketId };
		return KiiFileUtil.listFileByFilter(selection, selectionArgs);
	}

	/**
	 * Like list(), but also requires ShareFrom to be KUser.MYSELF, so files shared in by others
	 * are left out.
	 */
	public KiiFile[] listMy() {
		if (mIsFile) {
			return null;
		}

		String selection = "bucket_id=? AND " +
				"ShareFrom=? AND " +LIST_FILE_SELECTION;
		String[] selectionArgs = { mBucketId , KUser.MYSELF };

		return KiiFileUtil.listFileByFilter(selection, selectionArgs);
	}

	public KiiFile[] listFiles() {
		return list();
	}

	/**
	 * The status filter replaces the delete-request exclusion, so listFiles(STATUS_DELETE_REQUEST)
	 * returns exactly the rows that other listings hide.
	 */
	public KiiFile[] listFiles(int status) {
		if (mIsFile) {
			return null;
		}
		String selection = "bucket_id=?  AND status=? AND "+ LIST_FILE_SELECTION_WO_STATUS;
		String[] selectionArgs = { mBucketId, Integer.toString(status)};
		return KiiFileUtil.listFileByFilter(selection, selectionArgs);
	}

	/**
	 * true selects rows whose read column is "1", false those with "0".
	 */
	public KiiFile[] listFiles(boolean read) {
		if (mIsFile) {
			return null;
		}
		
		String selection = "bucket_id=? AND read=? AND " + LIST_FILE_SELECTION;
		String[] selectionArgs = { mBucketId, (read ? READ : UNREAD) };		
		return KiiFileUtil.listFileByFilter(selection, selectionArgs);
	}

	private boolean isImage() {
		return !TextUtils.isEmpty(mMimeType) && mMimeType.startsWith(MIMETYPE_PREFIX_IMAGE);
	}
	
	private boolean isVideo() {
		return !TextUtils.isEmpty(mMimeType) && mMimeType.startsWith(MIMETYPE_PREFIX_VIDEO);
	}
	
	/**
	 * If called setter after getter, then getter shall return the updated value.
	 */
	public String getMimeType() {
		if (mMimeTypeUpdated != null) {
			return mMimeTypeUpdated;
		}
		
		// The staged value is checked before the reload, so a setMimeType() call is not undone by
		// a dirty refresh.
		if (mDirty) {
			refreshProperties();
		}
		return mMimeType;
	}
	
	/**
	 * The type is recomputed from the new MIME type, but only mMimeTypeUpdated is staged; a type
	 * staged earlier with setType() is still what getType() returns.
	 */
	public void setMimeType(String mimetype) {
		mMimeType = mimetype;
		mKiiType = createKiiType(); // It should reflect mimetype
		
		mMimeTypeUpdated = mimetype;		
	}
	
	public void setType(String type) {
		mKiiType = type;
		
		mKiiTypeUpdated = type;
	}

	public String getType() {
		if (mKiiTypeUpdated != null) {
			return mKiiTypeUpdated;
		}
		
		if (mDirty) {
			refreshProperties();
		}
		return mKiiType;
	}

	/**
	 * Order: staged value, then dirty reload, then, when the preference is on and nothing is
	 * cached, a new thumbnail is generated and its path cached in memory only.
	 */
	public String getThumbnail() {
		if (mThumbnailUpdated != null) {
			return mThumbnailUpdated;
		}
		
		if (mDirty) {
			refreshProperties();
		}
		
		if(!SyncPref.getGenerateThumbnail()) {
			return mThumbnail;
		} else if (mThumbnail == null) { 

			return generateThumbnail();
		} else {
			return mThumbnail;
		}
	}

	/**
	 * Writes a thumbnail for an image or video body and returns its path, or null when there is no
	 * path, the file is missing, the MIME type is neither, or decoding fails. Throws when the
	 * client has no context.
	 */
	private String generateThumbnail() {

		final int fixedDensity = 1;

		Context context = KiiClient.getContext();

		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}

		if (TextUtils.isEmpty(mLocalPath)) {
			return null;
		}

		if (!new File(mLocalPath).exists()) {
			return null;
		}

		if (isImage()) {
			Bitmap b = ImageUtils.createImageThumbnail2(context, mLocalPath, fixedDensity);
			// The image branch sets mThumbnail to null when decoding fails; the video branch below
			// leaves the old value.
			return mThumbnail = b != null ? saveThumbnail(b) : null;
		} else if (isVideo()) {
			Bitmap b = null;
			b = ThumbnailUtils.createVideoThumbnail(mLocalPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			if (b != null) {
				return mThumbnail = saveThumbnail(b);
			}
		}

		return null;
	}

	/**
	 * Sets new thumbnail to this KiiFile. To persist this new thumbnail, the application needs to call {@link #saveToDb()} 
	 * method explicitly. 
	 * @param thumbnail
	 */
	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
		mThumbnailUpdated = thumbnail;
	}

	/**
	 * Saves the bitmap as a JPEG at quality 100 into the internal ".thumbnail" directory, named by
	 * the current time in milliseconds, and returns the absolute path, or null when compression or
	 * writing fails.
	 */
	private static String saveThumbnail(Bitmap thumbnail) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String newname = null;

		File dir = FileUtils.getInternalFilesDir(".thumbnail",KiiClient.getContext());

		// The ".nomedia" marker is created only when the directory is made here for the first
		// time.
		if (!dir.exists()) {
			boolean suc = dir.mkdirs();
			if (!suc) {
				Log.i(TAG, "failed to create dir: " + dir);
			}
			File nomedia = new File( dir , ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}  //Avoid media scan on this directory
		}

		newname = System.currentTimeMillis() + ".jpg";
		File newFile = new File(dir, newname);

		FileOutputStream fout = null;

		try {
			fout = new FileOutputStream(newFile);
			if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fout)) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				fout.close();
			} catch (Exception e) {
			}
		}
		return newFile.getAbsolutePath();
	}

	/**
	 * Gets guid assigned for this instance.
	 * @return null if it has not assigned yet.
	 */
	public String  getGuid() {

		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
		Cursor c = null;
		// For a saved instance each call asks SyncManager first and falls back to the row's guid
		// column, overwriting the cached value; an unsaved instance returns the cached mGuid
		// unchanged. Throws when the client has no context.
		if(mId > 0){
			mGuid = SyncManager.getGuid(mId);

			if(mGuid == null){
				try {
					c = context.getContentResolver()
							.query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
									new String[] { "guid" }, 
									"_id=?",
									new String[] { String.valueOf(mId) }, null);

					if (c != null && c.moveToFirst()) {
						mGuid = c.getString(c.getColumnIndexOrThrow("guid"));
					}					
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}

		Log.v(TAG, "getGuid() : " + mGuid);
		return mGuid;
	}

	public String getBucketName() {
		if (mDirty) {
			refreshProperties();
		}
		return  mBucketName;
	}

	void setBucketName(String bucketName) {
		mBucketName = bucketName;
	}

	/**
	 * For files this is the createBucketId() string; getImageBucketString() parses it as a long.
	 */
	public String  getBucketId() {
		if (mDirty) {
			refreshProperties();
		}
		return mBucketId;
	}

	void setBucketId(String bucketId) {
		mBucketId = bucketId;
	}

	/**
	 * Boxed from mId; -1 means the instance has no row.
	 */
	public Long getId() {
		return mId;
	}

	/**
	 * Returns the _id of the first row holding this instance's unique key, or -1 when the key is
	 * empty or no row has it; saveToDb() uses it to detect another row with the same key.
	 */
	long getIdByUniqueKey() {
		long inquiredId = -1;
		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
		Cursor c = null;

		String uniqueKey = getUniqueKey();

		if (!TextUtils.isEmpty(uniqueKey)) {
			try {
				c = context.getContentResolver()
						.query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
								PROJECTION, 
								"UniqueKey=?",
								new String[] { uniqueKey }, null);

				if (c != null && c.moveToFirst()) {
					inquiredId = c.getLong(c
							.getColumnIndexOrThrow("_id"));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return inquiredId;
	}

	/**
	 * Reads one column of this row as a string; null when the instance is unsaved, the row is
	 * missing or the value is NULL. Throws when the client has no context.
	 */
	String getColumnOnDB(String column) {
		String value = null;

		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
		if (mId != -1) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(
						DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
						new String[]{column}, "_id=?",
						new String[] { String.valueOf(mId) }, null);

				if (c != null && c.moveToFirst()) {
					value = c.getString(c.getColumnIndexOrThrow(column));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return value;
	}
	
	/**
	 * Reloads a subset of columns from the row: status, guid, read flag, fingerprint, share fields
	 * and tmp path are not touched. An unsaved instance does nothing and keeps mDirty set; a
	 * missing row keeps the old fields but still clears mDirty and re-registers the instance.
	 */
	private void refreshProperties() {
		Context context = KiiClient.getContext();        
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
		if (mId != -1) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(
						DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
						PROJECTION, 
						"_id=?",
						new String[] { String.valueOf(mId) }, null);

				if (c != null && c.moveToFirst()) {
					mTitle = CursorHelper.getString(c, "Title");
					mMimeType = CursorHelper.getString(c, "MimeType");
					mDescription = CursorHelper.getString(c, "Description");
					mCategory = CursorHelper.getString(c, "SeemsLike"); 
					mLocalPath = CursorHelper.getString(c, "LocalPath"); 
					mAppData = CursorHelper.getString(c, "X_App_Data");
					mKiiType = CursorHelper.getString(c, "Type");
					mThumbnail = CursorHelper.getString(c, "Thumbnail");
					mVirtualPath = CursorHelper.getString(c, "VirtualPath");
					mVirtualRoot = CursorHelper.getString(c, "VirtualRoot");
					mResourceUrl = CursorHelper.getString(c, "ResourceURL");
					mBucketName = CursorHelper.getString(c, "bucket_name");
					mBucketId = CursorHelper.getString(c, "bucket_id");

					mSize = CursorHelper.getLong(c, "Size");
					mUpdateTime = CursorHelper.getLong(c, "UpdateTime");
					mCreationTime = CursorHelper.getLong(c, "CreationTime");
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			if (mDirty) {// reset
				mDirty = false;
			}
			addToInstanceManager(); // reflect to instance pool.
		}
	}

	/**
	 * E.g. id 42 gives FILE_CONTENT_URI/42; this string keys the progress table and the change
	 * logger records, and an unsaved instance yields FILE_CONTENT_URI/-1.
	 */
	public Uri getUri() {
		return Uri.withAppendedPath(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
				Long.toString(getId()));
	}

	public void setRead() {
		// The db write and the PFS update are skipped when the flag is already READ.
		if (READ.equals(mRead)) { // no need to write to DB
			return;
		}
		
		// The flag is set before the context check, so without a context the instance reads as
		// read even though nothing was written.
		mRead = READ;
		
		Context context = KiiClient.getContext();
		if (context == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("read", mRead);
		context.getContentResolver().update(
				DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
				values, 
				"_id=?", 
				new String[] { Long.toString(mId) });
		
		// The header change is pushed only when the change logger already holds a pending record,
		// and with updateBody false so the body is not marked as changed.
		if (isInsertedToPfs()) {
			ContentValues cv = new ContentValues();
			cv.put("X-KiiFile-Read", mRead);			
			updatePFSRecord(cv, false);
		}
	}
	
	public String getRead() {
		// READ is returned without a query, since nothing here sets the flag back to UNREAD.
		if (READ.equals(mRead)) {
			return mRead; // non-persistant read status
		}

		if (mId > 0) {
			Context context = KiiClient.getContext();
			if (context == null) {
				throw new RuntimeException("KiiClient has not initialized");
			}

			Cursor c = null;

			try {
				c = context.getContentResolver().query(
						DatabaseHelper.FileColumns.FILE_CONTENT_URI, PROJECTION,
						"_id=?",
						new String[] { Long.toString(mId) }, null);

				// A NULL column keeps the cached value.
				if (c != null && c.moveToFirst()) {
					int index = c.getColumnIndexOrThrow("read");
					if (!c.isNull(index)) {
						mRead = c.getString(index);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return mRead;
	}

	public long getSize() {
		String localPath = getLocalPath();
		
		if (TextUtils.isEmpty(localPath)) {
			return -1;
		}
		
		if (isTrashed()) {
			// a trashed file is not read directly; use the size stored in the db.
			mSize = getSizeOnDB();
		} else {
			// A missing file gives -1; either way the result is cached in mSize.
			File f = new File(localPath);
			mSize = f.exists() ? f.length() : -1;
		}
		
		return mSize;
	}


	public String getTitle() {
		if (mTitleUpdated != null) {
			return mTitleUpdated;
		}


		if (mDirty) {
			refreshProperties();
		}

		return mTitle;
	}

	public void setTitle(String title){
		mTitle = title;
		mTitleUpdated = title;        
	}

	public long getCreationTime() {
		// A missing file leaves -1, so the lookup is repeated on the next call.
		if (mCreationTime == -1) {
			String localPath = getLocalPath();
			
			if (!TextUtils.isEmpty(localPath)) {
				File f = new File(localPath);
				if (f.exists()) {
					mCreationTime = f.lastModified();
				}
			}
		}
		return mCreationTime;
	}
	
	public long getUpdateTime() {
		// Same fallback as getCreationTime(): the body's last-modified time is cached on first
		// success.
		if (mUpdateTime == -1) {
			String localPath = getLocalPath();
			
			if (!TextUtils.isEmpty(localPath)) {
				File f = new File(localPath);
				if (f.exists()) {
					mUpdateTime = f.lastModified();
				}
			}
		}
		return mUpdateTime;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public String getDescription() {
		if (mDirty) {
			refreshProperties();
		}

		return mDescription;
	}

	/**
	 * With the preference on, the thumbnail is decoded freshly from the body and compressed at
	 * JPEG quality 80; otherwise the bytes of the cached thumbnail file are returned. Null for
	 * bodies that are neither image nor video.
	 */
	private byte[] getThumbnailBytes() {
		if(SyncPref.getGenerateThumbnail()) {
			// thumbnail is created freshly from the body
			Context context = KiiClient.getContext();
			Bitmap b = null;
			if (isImage()) {
				b = ImageUtils.createImageThumbnail2(context, mLocalPath, 1);
			} else  if (isVideo()) {
				b = ThumbnailUtils.createVideoThumbnail(mLocalPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			}

			if (b != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					b.compress(Bitmap.CompressFormat.JPEG, 80, os);
					return os.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FileUtils.closeSilently(os);
				}
			}
		} else {
			if (!TextUtils.isEmpty(mThumbnail))
				return FileUtils.getFileBytes(mThumbnail);
		}

		return null;
	}

	/**
	 * Returns the number of rows changed; callers treat less than 1 as a failed write.
	 */
	int update(ContentValues cv) {
		return KiiClient.getContext().getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
				cv, "_id=?", new String[]{Long.toString(getId())});
	}

	/**
	 * Targets another row's id; saveToDb() uses it to write this instance's values onto the row
	 * that already holds the same unique key.
	 */
	int update(ContentValues cv, long id) {
		return KiiClient.getContext().getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv, "_id=?", new String[]{Long.toString(id)});
	}
	
	@Override
	public String toString()  {
		return String.format("localFilename[%s], thumbnail[%s], guid[%s], bucketName[%s]", mLocalPath, mThumbnail, mGuid, mBucketName);					
	}



	Long getLocalUpdateTime() {
		return mLocalUpdateTime;
	}

	/**
	 * -1 when there is no path or the path is not a regular file.
	 */
	public Long getFileTimeStamp() {
		String filename = getLocalPath();
		if (TextUtils.isEmpty(filename)) {
			return -1L;
		}

		File f =new File(filename);
		if ( ! (f.isFile() && f.exists())) { 
			return -1L;
		}

		return f.lastModified();        
	}
	
	int getDirection() {
		return mShareDirection;
	}

	/**
	 * Builds the album for a bucket id from the newest row of that bucket through
	 * createFolderFromCursor(); null when the client has no context, the id is null or no row
	 * matches.
	 */
	public static KiiFile getAlbum(String bucketId) {

		Context context = KiiClient.getContext();
		if (context == null) {
			return null;
		}
		if (bucketId == null) {
			return null;
		}
		
		Cursor c = context
				.getContentResolver()
				.query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
						new String[] { "distinct bucket_id", "bucket_name" },
						"bucket_id=?",
						new String[] { bucketId }, DEFAULT_ORDER);

		try {
			if (c != null && c.moveToFirst()) {
				return KiiFile.createFolderFromCursor(c);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Calls getGuid(), which may query SyncManager and the row.
	 */
	public boolean hasServerRecord() {
		return !TextUtils.isEmpty(getGuid());
	}

	// write the local path of this file to the db
	void replaceRemotePathWithLocal() {

		if (TextUtils.isEmpty(mLocalPath)) {
			return;
		}

		ContentValues values = new ContentValues();

		values.put("LocalPath", mLocalPath);

		// The selection embeds mId directly; a row count other than 1 is only logged, not
		// returned.
		int rows = KiiClient.getContext().getContentResolver().update(
				DatabaseHelper.FileColumns.FILE_CONTENT_URI, values, "_id=" + mId, null);

		if (rows != 1) {
			Log.w(TAG, "Error in update localPath: " + mLocalPath);
		}
	}

	public boolean hasLocalRecord() {
		return getId() > 0;
	}

	/**
	 * Builds the header handed to the change logger for a new record and returns 0, or
	 * ERROR_FILE_NOT_FOUND when the body is missing. Header keys differ from the local column
	 * names, and _recordFilepath names the body to upload.
	 */
	int createRecordHeaderForInsert(ContentValues cv) {

		String localPath = getLocalPath();

		File file = null;
		if (!TextUtils.isEmpty(localPath)) {
			file = new File(localPath);
		}

		boolean hasLocal = file != null ? file.exists() : false;

		if (!hasLocal) {
			return SyncMsg.ERROR_FILE_NOT_FOUND;
		}

		cv.put("UniqueKey", getUniqueKey()); 
		cv.put("Size", getSize());
		cv.put("X-KiiFile-FingerPrint", getFingerprint());
		cv.put("_recordFilepath", getLocalPath());
		
		String tmpFilePath = getTmpPath();
		
		// moveToTrash() deletes the original after registration, so a tmp copy, when present, is
		// the body named in the header.
		if (!TextUtils.isEmpty(tmpFilePath)) {
			cv.put("_recordFilepath", tmpFilePath);
		}
		
		cv.put("ResourceURL", getResourceUrl());
		cv.put("Title", getTitle());
		cv.put("Latitude", getLatitude());
		cv.put("Longitude", getLongitude());
		cv.put("Description", getDescription());
		cv.put("UpdateTime", getUpdateTime());
		cv.put("CreationTime", getCreationTime());

		String appName = SyncPref.getAppName();
		// AppName is added only when SyncPref's app name equals the literal here, ignoring case.
		if ("Astro".equalsIgnoreCase(appName)) {
			cv.put("AppName", appName);
		} 

		String mimeType = getMimeType();
		String kiiType = getType();

		// With no MIME type, both MIME type and type are guessed from the path, overriding any
		// type set earlier.
		if (TextUtils.isEmpty(mimeType)) {
			mimeType =KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
			kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
		}

		cv.put("MimeType", mimeType);
		cv.put("Type", kiiType);

		// Media bodies add thumbnail bytes, and images may also swap the body for a resized copy;
		// the same ContentValues object comes back.
		if (isImage()) { // add image thumbnail
			cv = createImageHeaderForInsert(cv, true);
		} else if (isVideo()) { // add video thumbnail
			cv = createVideoHeaderForInsert(cv, true);
		}

		String shareTo = getShareToString();
		if (!TextUtils.isEmpty(shareTo)) {
			cv.put("ShareTo", shareTo);
		}
		cv.put("ShareFrom", mShareFrom);
		cv.put("X-KiiFile-Read", mRead);
		// The album entry is added only when the bucket id parses as a long.
		String bucket = getImageBucketString();
		if (bucket != null) {
			cv.put("X-KiiFile-Album", bucket);
		}

		cv.put("X-APP-Data", mAppData);

		if (mCategory != null) {
			cv.put("SeemsLike", mCategory);
		}
		
		cv.put("VirtualPath", mVirtualPath);
		cv.put("VirtualRoot", mVirtualRoot);
		return 0;
	}

	/**
	 * Builds the header for an update of a record and returns 0, or ERROR_FILE_NOT_FOUND. Unlike
	 * the insert header, it carries no thumbnail, AppName or CreationTime, and body fields are
	 * added only when the local file exists.
	 */
	int createRecordHeaderForUpdate(ContentValues cv) {

		boolean isUploaded = hasServerRecord();
		String localPath = getLocalPath();
		
		File file = null;
		if (!TextUtils.isEmpty(localPath)) {
			file = new File(localPath);
		}
		
		boolean hasLocal = file != null ? file.exists() : false;

		// a trashed file may have neither a server record nor a local body
		if (!isUploaded && !hasLocal && !isTrashed()) {
			// illegal state
			return SyncMsg.ERROR_FILE_NOT_FOUND;
		}

		if (hasLocal) {
			cv.put("UniqueKey", getUniqueKey());
			cv.put("Size", getSize());
			cv.put("X-KiiFile-FingerPrint", getFingerprint());
			cv.put("_recordFilepath", getLocalPath());
			cv.put("UpdateTime", getUpdateTime());

		}
		
		String tmpFilePath = getTmpPath();
		
		if (!TextUtils.isEmpty(tmpFilePath)) {
			if (isUploaded) {
				// A tmp copy is allowed only for a file without a server record; with both present
				// this throws.
				throw new RuntimeException("Update is not supported if kiifile is moved to a tmp location");
			}
			
			File tmpFile = new File(tmpFilePath);
			// The tmp copy must still exist, otherwise the body cannot be read.
			if (!tmpFile.exists()) {
				return SyncMsg.ERROR_FILE_NOT_FOUND;
			}
			
			cv.put("_recordFilepath", tmpFilePath);
		} 

		cv.put("ResourceURL", getResourceUrl());
		cv.put("Title", getTitle());

		cv.put("Latitude", getLatitude());
		cv.put("Longitude", getLongitude());
		cv.put("Description", getDescription());

		String mimeType = getMimeType();
		String kiiType = getType();
		
		// The MIME type is guessed only when a local body exists; otherwise an empty value is sent
		// as it is.
		if (TextUtils.isEmpty(mimeType) && hasLocal) {
			mimeType =KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
			kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
		}

		cv.put("MimeType", mimeType);
		cv.put("Type", kiiType);

		String shareTo = getShareToString();
		if (!TextUtils.isEmpty(shareTo)) {
			cv.put("ShareTo", shareTo);
		}
		cv.put("ShareFrom", mShareFrom);
		cv.put("X-KiiFile-Read", mRead);
		String bucket = getImageBucketString();
		if (bucket != null) {
			cv.put("X-KiiFile-Album", bucket);
		}

		cv.put("X-APP-Data", mAppData);
		if (mCategory != null) {
			cv.put("SeemsLike", mCategory);
		}

		cv.put("VirtualPath", mVirtualPath);
		cv.put("VirtualRoot", mVirtualRoot);

		return 0;
	}

	private ContentValues createVideoHeaderForInsert(ContentValues cv, boolean hasLocal) {

		if (hasLocal) {
			cv.put("Thumbnail", getThumbnailBytes());
		}

		return cv;
	}

	/**
	 * Serializes the recipients as a JSON array of {"type": account type, "address": kii id,
	 * "shareTime": time}; a recipient that fails to serialize is skipped. Null when the list is
	 * null or empty.
	 */
	String getShareToString() {

		if (mShareTo == null || mShareTo.isEmpty()) {
			return null;
		}

		JSONArray jsonArray = new JSONArray();

		for (KUser user : mShareTo) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("type", user.mAccount_type);
				jsonObj.put("address", user.mKiiId);
				jsonObj.put("shareTime", user.mShareToTime);
				jsonArray.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray.toString();
	}
	
	/**
	 * Joins the non-empty display names with ", ", e.g. "A", "" and "B" give "A, B"; the result is
	 * an empty string when no recipient has a name, and null when the list is empty.
	 */
	public String getDisplayShareToString() {
		if (mShareTo == null || mShareTo.isEmpty()) {
            return null;
        }

        StringBuilder userTo = new StringBuilder();

        for (KUser user : mShareTo) {
                String displayName = user.getDisplayName();
                if (!TextUtils.isEmpty(displayName)) {
                	if (userTo.length() != 0) {
                		userTo.append(", ");
                	}
                	userTo.append(displayName);
                }
        }

        return userTo.toString();
	}

	/**
	 * Adds thumbnail bytes; when SyncPref's app name equals the literal here, a resized image
	 * becomes the body and an existing Body2 file goes in _recordFilepath2, while a failed resize
	 * keeps the original path. Body2 is cleared afterwards so it is sent only once.
	 */
	private ContentValues createImageHeaderForInsert(ContentValues cv, boolean hasLocal) {

		if (hasLocal) {
			cv.put("Thumbnail", getThumbnailBytes());

			if ("KiiBox".equals(SyncPref.getAppName())) {
				String tmpFile = ImageUtils.resizeImage(KiiClient.getContext(), getLocalPath(),getUniqueKey());
				if (tmpFile == null) {
					cv.put("_recordFilepath", getLocalPath()); // filepath
				} else {
					cv.put("_recordFilepath", tmpFile);
					
					tmpFile = getBody2();
					if (tmpFile != null)
						cv.put("_recordFilepath2", tmpFile);
				}
				setBody2(null);
			}
		} 

		return cv;
	}

	/**
	 * E.g. {"bucket_id": -1234, "bucket_name": "DCIM"}; a non-numeric bucket id is caught and
	 * gives null, so callers leave the album field out.
	 */
	private String getImageBucketString() {
		try {
			long bucketId = Long.parseLong(getBucketId());
			String bucketName = getBucketName();

			JSONObject json = new JSONObject();
			json.put("bucket_id", bucketId);
			json.put("bucket_name", bucketName);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fills the columns of a new local row and returns 0, or ERROR_FILE_NOT_FOUND when the body is
	 * missing. getThumbnail() here may generate and write a thumbnail file.
	 */
	private int createLocalValuesForInsert(ContentValues cv, boolean isFastMode, int syncStatus) {
		String localPath = getLocalPath();
		File file = null;
		if (!TextUtils.isEmpty(localPath)) {
			file = new File(localPath);
		}

		boolean hasLocal = file != null ? file.exists() : false;

		if (!hasLocal) {

			return SyncMsg.ERROR_FILE_NOT_FOUND;
		}

		// save path
		cv.put("LocalPath", getLocalPath());
		cv.put("Thumbnail", getThumbnail());

		String mimeType = getMimeType();
		String kiiType = getType();
		if (TextUtils.isEmpty(mimeType)) {
			mimeType =KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
			kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
		}
		
		if (!TextUtils.isEmpty(mTmpPath)) {
			cv.put("TmpFilePath", mTmpPath);
		}
		cv.put("MimeType", mimeType);
		cv.put("Type", kiiType);

		// Fast mode skips computing the fingerprint.
		if (!isFastMode) {
			cv.put("X_KiiBox_FingerPrint", getFingerprint());
		}
		cv.put("UniqueKey", getUniqueKey());

		long size = getSize();
		// Size is written only when positive, so an empty file or a missing size leaves the column
		// unset.
		if (size > 0) {
			cv.put("Size", size);
		}

		// The raw fields are written, so -1 reaches the row when the times were never filled in.
		cv.put("CreationTime", mCreationTime);
		cv.put("UpdateTime", mUpdateTime);
		cv.put("ShareFrom", mShareFrom);
		cv.put("status", syncStatus);
		cv.put("bucket_id", mBucketId);
		cv.put("bucket_name", mBucketName);
		cv.put("ResourceURL", getResourceUrl());

		String shareTo = getShareToString();
		if (!TextUtils.isEmpty(shareTo)) {
			cv.put("ShareTo", shareTo);
		}
		cv.put("LocalUpdateTime", mLocalUpdateTime);
		cv.put("read", mRead);

		if (mAppData != null) {
			cv.put("X_App_Data", mAppData);
		}

		if (mCategory != null) {
			cv.put("SeemsLike", mCategory);	
		}

		cv.put("Title", getTitle());
		cv.put("VirtualPath", mVirtualPath);
		cv.put("VirtualRoot", mVirtualRoot);
		return 0;
	}
	
	/**
	 * Fills columns for an existing row; allowed when the file has a server record, a local body
	 * or is trashed. Path, thumbnail, fingerprint, key, size and update time are written only when
	 * the body exists, so a trashed file without a body keeps its stored values.
	 */
	private int createLocalValuesForUpdate(ContentValues cv, boolean isFastMode, int syncStatus) {
		String localPath = getLocalPath();

		File file = null;
		if (!TextUtils.isEmpty(localPath)) {
			file = new File(localPath);
		}

		boolean hasLocal = file != null ? file.exists() : false;
		boolean isUploaded = hasServerRecord();
		
		// a trashed file may have neither a server record nor a local body
		if (!isUploaded && !hasLocal && !isTrashed()) {
			return SyncMsg.ERROR_FILE_NOT_FOUND;
		}
		
		// save path		
		String mimeType = getMimeType();
		String kiiType = getType();
		if (hasLocal) {
			cv.put("LocalPath", getLocalPath());
			cv.put("Thumbnail", getThumbnail());
			
			if (TextUtils.isEmpty(mimeType)) {
				mimeType =KiiFileUtil.getMimeTypeFromFilePath(getLocalPath());
				kiiType = KiiFileUtil.getKiiTypeFromMimeType(mimeType);
			}

			if (!isFastMode) {
				cv.put("X_KiiBox_FingerPrint", getFingerprint());
			}
			cv.put("UniqueKey", getUniqueKey());
			long size = getSize();
			if (size > 0) { // for robustness
				cv.put("Size", size);
			}
			cv.put("UpdateTime", mUpdateTime);
		}
		
		if (!TextUtils.isEmpty(mTmpPath)) {
			if (isUploaded) {
				throw new RuntimeException("Update is not supported if kiifile is moved to a tmp location");
			}
			
			File tmpFile = new File(mTmpPath);
			if (!tmpFile.exists()) {
				return SyncMsg.ERROR_FILE_NOT_FOUND;
			}
			
			cv.put("TmpFilePath", mTmpPath);
		} 
		
		cv.put("MimeType", mimeType);
		cv.put("Type", kiiType);
		
		cv.put("CreationTime", mCreationTime);
		cv.put("ShareFrom", mShareFrom);
		cv.put("status", syncStatus);
		cv.put("bucket_id", mBucketId);
		cv.put("bucket_name", mBucketName);
		cv.put("ResourceURL", getResourceUrl());

		String shareTo = getShareToString();
		if (!TextUtils.isEmpty(shareTo)) {
			cv.put("ShareTo", shareTo);
		}
		cv.put("LocalUpdateTime", mLocalUpdateTime);
		cv.put("read", mRead);

		if (mAppData != null) {
			cv.put("X_App_Data", mAppData);
		}

		if (mCategory != null) {
			cv.put("SeemsLike", mCategory);	
		}

		cv.put("Title", getTitle());
		cv.put("VirtualPath", mVirtualPath);
		cv.put("VirtualRoot", mVirtualRoot);
		return 0;
	}

	/**
	 * Chooses by the change logger's status, not by whether a row exists: a row whose status there
	 * is STATUS_SYNCED or 0 uses the insert variant, which then requires the local body.
	 */
	private int createLocalValues(ContentValues cv, boolean isFastMode, int syncStatus) {
		if (isInsertedToPfs()) {
			return createLocalValuesForUpdate(cv, isFastMode, syncStatus);
		} else {
			return createLocalValuesForInsert(cv, isFastMode, syncStatus);
		}
	}	

	/**
	 * Deletes, in order, the share rows for the guid, the thumbnail file, the body (only when
	 * bodyUpdated() is false) and finally the row through LOCAL_FILE_CONTENT_URI. bodyUpdated()
	 * reads the row's sync timestamp, so the row must still exist when the body is checked.
	 * Returns 0, or ALREADY_DELETED when no row was removed; the change logger is not told.
	 */
	int deleteLocalRecord(boolean deleteOriginalFile) {

		int ret = 0;
		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}

		mGuid = getGuid();
		mId = getId();

		if (!TextUtils.isEmpty(mGuid)) {
			context.getContentResolver().delete(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, 
					"guid=?", new String[] { mGuid });
		}

		if (!TextUtils.isEmpty(mThumbnail)) {
			File thumbnailFile = new File(mThumbnail);

			if (thumbnailFile.exists()) {
				boolean suc = thumbnailFile.delete();
				if (!suc) {
					Log.i(TAG, "Failed to delete thumbnali: " + thumbnailFile);
				}
			}   
		}

		if (deleteOriginalFile && !TextUtils.isEmpty(mLocalPath)) {
			// verify there updates. If another file has been copied to the same path, it is necessary to
			// address user from possible data loss
			File localFile = new File(mLocalPath);

			if (!bodyUpdated()) {
				if (localFile.exists()) {
					boolean suc = localFile.delete();
					if (!suc) {
						Log.i(TAG, "Failed to delete file: " + localFile);
					}
				}           
			} else {
				Log.i(TAG, "Did not delete file since there are updates.");
			}
		}

		// Uses LOCAL_FILE_CONTENT_URI, not FILE_CONTENT_URI, to remove the row.
		int count = context.getContentResolver().delete(
				DatabaseHelper.FileColumns.LOCAL_FILE_CONTENT_URI,
				"_id=?",
				new String[] { Long.toString(mId) });
		if (count > 0) {
			ret = 0;
		} else {
			ret = SyncMsg.ALREADY_DELETED;			
		}

		return ret;
	}

	/**
	 * Deletes the body only except for the thumbnail.
	 * @return true if the operation is successful.
	 */
	boolean deleteBody() {
		if (TextUtils.isEmpty(mLocalPath)) {
			return false;
		}

		// verify there updates. If another file has been copied to the same path, it is necessary to
		// address user from possible data loss
		File localFile = new File(mLocalPath);

		if (!bodyUpdated()) {
			// Uses the same guard as deleteLocalRecord(): a body changed since the last sync is
			// kept and false is returned.
			return localFile.exists() ? localFile.delete() : false;
		} else {
			Log.i(TAG, "Did not delete file since there are updates.");
			return false;
		}
	}

	/**
	 * Deletes the thumbnail only of this KiiFile.
	 * @return true if the operation is successful.
	 */
	boolean deleteThumbnail() {
		// Removes only the thumbnail file; the row's Thumbnail column is left as it is.
		if (TextUtils.isEmpty(mThumbnail)) {
			return false;
		}

		File thumbFile = new File(mThumbnail);
		return thumbFile.exists() ? thumbFile.delete() : false;
	}
	
	public int saveToDb() {
		if (isDirectory()) {
			throw new UnsupportedOperationException("Database operation is not supported for KiiFile that is directory");
		}
		// Statuses other than the four kept here, STATUS_SYNCED included, are saved as
		// STATUS_PREPARE_TO_SYNC; e.g. STATUS_COLLISION stays, STATUS_SYNCED becomes 10. Albums
		// throw.
		int status = getStatus();
		if (status != KiiFile.STATUS_ERROR_REJECTEDBY_QUOTA && status != KiiFile.STATUS_BODY_OUTDATED && 
				status != KiiFile.STATUS_ERROR_BODY_NOT_FOUND && status != KiiFile.STATUS_COLLISION) {
			status = KiiFile.STATUS_PREPARE_TO_SYNC;
		}
		return saveToDb(false, status);
	}

	/**
	 * Writes the local columns by one of three paths: merging into another row with the same
	 * unique key, inserting a new row, or updating this row. Returns 0 or an error code; the
	 * staged setter values are cleared only on success.
	 */
	int saveToDb(boolean isFastMode, int syncStatus) {

		ContentValues cv = new ContentValues();

		int ret = createLocalValues(cv, isFastMode, syncStatus);

		Log.v(TAG, "SaveToDB, local Values:" + cv);

		if (ret != 0) {
			return ret;
		}

		Context context = KiiClient.getContext();

		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}

		long existingId = getIdByUniqueKey();
		Log.v(TAG, "inqId: " + existingId);
		Log.v(TAG, "mId: " + mId);
		// The unique key already belongs to another row. This row, if saved, is deleted, its PFS
		// record is dropped, and the values are written onto the other row, whose id this instance
		// then takes. Both the provider and SyncManager are inside the transaction.
		if (existingId != -1L && existingId != mId) { // Uniquekey is used by another record. Remove this record and update the other one.
			context.getContentResolver().insert(GenericSyncProvider.getBeginTransactionUri(),
					null);
			SyncManager.beginTransaction();

			boolean success = true;
			try {
				int count = context.getContentResolver().delete(DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
						"_id=?", new String[]{String.valueOf(mId)});

				// Deleting nothing is accepted only for an unsaved instance, which has no row to
				// remove.
				if (count < 1 && mId != -1) {
					success = false;
					return SyncMsg.ERROR_DB_RECORD_UPDATE;
				}

				if (isInsertedToPfs()) {
					int res = deletePFSRecord();

					// if it is failed to delete PFS record, job shall be canceled.
					if (res != 0 && res != 5) {
						success = false;
						return SyncMsg.ERROR_DB_RECORD_UPDATE;
					}
				}

				if (update(cv, existingId) < 1) {
					success = false;
					return SyncMsg.ERROR_DB_RECORD_UPDATE;
				} 

				// The instance takes over the other row's id, so later calls act on the merged
				// row.
				mId = existingId;
				resetUpdatedProperties();
				return 0;
			} finally {
				// This always runs, pairing the begin calls above, whether the merge
				// returned 0 or ERROR_DB_RECORD_UPDATE.
				context.getContentResolver().insert(GenericSyncProvider.getEndTransactionUri(success), null);
				SyncManager.endTransaction(success);
			}
		} else if (getId() < 0) {
			Uri uri = context.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv);
			if (uri == null) {
				return SyncMsg.ERROR_DB_RECORD_UPDATE;
			}

			// The new _id is the last path segment of the returned URI.
			mId = Long.parseLong(uri.getLastPathSegment());
			resetUpdatedProperties();
			return 0;
		} else { // move to update section
			if (update(cv) < 1) {
				return SyncMsg.ERROR_DB_RECORD_UPDATE;
			}
			resetUpdatedProperties();
			return 0;
		}
	}
	
	/**
	 * Clears the staged setter values and the dirty flag after a save, so getters return the saved
	 * fields, then refreshes the instance pool entry.
	 */
	private void resetUpdatedProperties() {
		mTitleUpdated = null;
		mAppDataUpdated = null;
		mCategoryUpdated =null;
		mMimeTypeUpdated = null;
		mKiiTypeUpdated = null;
		mThumbnailUpdated = null;
		mDirty = false;

		addToInstanceManager();
	}
	
	void addToInstanceManager() {
		InstanceManager.getInstance().add(this);
	}

	/**
	 * Writes this KiiFile to the local db with the status
	 * {@link #STATUS_PREPARE_TO_SYNC}.
	 * @return 0 on success, otherwise an error code
	 */
	public int pushToQueue() {
		Context context = KiiClient.getContext();
		
		ContentValues cv = new ContentValues();		
		// Unlike saveToDb(), there is no context check, no merge by unique key and staged values
		// are not cleared.
		int ret = createLocalValues(cv, false, STATUS_PREPARE_TO_SYNC);
		
		if (ret != 0) {
			return ret;
		}
		
		if (getId() < 0) {
			Uri uri = context.getContentResolver().insert(DatabaseHelper.FileColumns.FILE_CONTENT_URI, cv);
			if (uri == null) {
				return SyncMsg.ERROR_DB_RECORD_UPDATE;
			}
			
			mId = Long.parseLong(uri.getLastPathSegment());
			return 0;
		} else {
			if (update(cv) < 1) {
				return SyncMsg.ERROR_DB_RECORD_UPDATE;
			}
			return 0;
		}		
	}
	
	/**
	 * Asks SyncManager for this record's status in the change logger; STATUS_SYNCED or 0 means no
	 * pending record, so false. Overwrites mStatus as a side effect, and an unsaved instance
	 * always gives false.
	 */
	boolean isInsertedToPfs() {
		if (mId == -1) {
			return false;
		}
		
		mStatus =SyncManager.getRecordSyncStatus(
				Uri.withAppendedPath(DatabaseHelper.FileColumns.FILE_CONTENT_URI, Long.toString(mId)));
		
		if (mStatus == KiiFile.STATUS_SYNCED || mStatus == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Registers an update for this record and returns the change logger's code, or
	 * ERROR_REMOTE_INVOCATION on RemoteException. On success with updateBody, followBodyUpdates()
	 * stores the new baseline for bodyUpdated().
	 */
	int updatePFSRecord(ContentValues cv, boolean updateBody) {
		int ret;
		
    	try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isRemainderUpdated", updateBody);
            IChangeLogger changeLogger = SyncManager.getChangeLogger();
    		do {
                ret = changeLogger.registerUpdateRecord(
                		Uri.withAppendedPath(DatabaseHelper.FileColumns.FILE_CONTENT_URI, Long.toString(mId)), 
                		cv, bundle);
            
                // On 3, the update time is raised by 1 ms and a new key generated until no row
                // holds it, e.g. 1000 becomes 1001, then 1002 if that key is taken; the header is
                // rebuilt as an update header even when the caller passed an insert header, and
                // the call is retried.
                if (ret == 3) {
    				boolean isExist = false;
        			do {
        				// modify value to avoid collision
        				setUpdateTime(getUpdateTime() + 1L);
        				setUniqueKey(createUniqueKey());
        				
        				isExist = isUniqueKeyExists();
        			} while (isExist);
        			
        			cv = new ContentValues();
        			ret = createRecordHeaderForUpdate(cv);
        			if (ret != 0) {
        				break;
        			}
    			}
    		} while (ret == 3);
    	
    		Log.d(TAG, "updatePFSRecord: ret is " + ret + "updateBody: " + updateBody);
		} catch (RemoteException e) {
			e.printStackTrace();
			ret = SyncMsg.ERROR_REMOTE_INVOCATION;
		}
    	
    	if (ret == 0 && updateBody) {
    		followBodyUpdates();
    	} else if (ret != 0) {
    		Log.e(TAG,"PFS registerUpdateRecord fail. code = " + ret);
    	} 
    	
    	return ret;
	}
	
	int updatePFSRecord() {
		// Evaluated before the header is built and sent as isRemainderUpdated.
		boolean isRemainderUpdated = bodyUpdated();

		ContentValues cv = new ContentValues();
		
		int ret = 0;
		// The header type follows isInsertedToPfs(), but either header is sent through
		// registerUpdateRecord.
		if (isInsertedToPfs()) {
        	ret = createRecordHeaderForUpdate(cv);
        	
		} else {
			ret = createRecordHeaderForInsert(cv);
		}
		
		if (ret == 0) {
			ret = updatePFSRecord(cv, isRemainderUpdated);
		}
		
		return ret;
	}
	
	/**
	 * Registers a new record with the change logger, always flagging the body as changed, and
	 * returns its code or ERROR_REMOTE_INVOCATION. On 3 it raises the update time and regenerates
	 * the key until a free key is found, rebuilds the header and retries until the result is
	 * something else.
	 */
	int insertPFSRecord() {
				
    	Uri uri = ContentUris.withAppendedId(DatabaseHelper.FileColumns.FILE_CONTENT_URI, getId());
    	
        ContentValues header = new ContentValues();
        
        
        int ret = createRecordHeaderForInsert(header);
        if (ret != 0) {
            return ret;
        }     

        Log.v(TAG, "Before insert CV:" + header);
        
        IChangeLogger changeLogger = SyncManager.getChangeLogger();

        Bundle extras = new Bundle();
        extras.putBoolean("isRemainderUpdated", true); 
        try {
        	ret = changeLogger.registerInsertRecord(uri, header, extras);
    
        	if (ret == 3) {
				boolean isExist =true;
    			while (true) {
    				// modify value to avoid collision
    				setUpdateTime(getUpdateTime() + 1L);
    				setUniqueKey(createUniqueKey());
    				
    				isExist = isUniqueKeyExists();
    				if (!isExist) {
    					header = new ContentValues();
    					ret = createRecordHeaderForInsert(header);
    					if (ret != 0) {
    						break;
    					}

    					ret = changeLogger.registerInsertRecord(uri, header, extras);
    					if (ret != 3) {
    						break;
    					}
    				}
    			}
    		}
        	
        	// Only 0 stores the body baseline; 4 is logged as a collision and other codes as
        	// failures, and every code is returned to the caller.
        	switch (ret) {
                case 0:
        		    followBodyUpdates();
                	break;
                	
                case 4:
                	Log.w(TAG, "PFS insertion has failed by detect collision");
                	break;
                default:
                	Log.e(TAG,"PFS insertion has failed code: " + ret);
                	break;
            }
    
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = SyncMsg.ERROR_REMOTE_INVOCATION;
        }
        return ret;
	}	
	
    /**
     * Stores the body's last-modified time in filetimestamp_last_synced and its size in Size, e.g.
     * 5000 and 2048, so bodyUpdated() stays false until either changes. A missing or non-regular
     * file is skipped; a missing context throws.
     */
    private void followBodyUpdates() {

        String path = getLocalPath();

        if (TextUtils.isEmpty(path)) {
        	return;
        }

        File f = new File(path);

        if (!f.exists()) {
        	return;
        }

        if (!f.isFile()) {
        	return;
        }

        long time = f.lastModified();

        mSize = f.length();

        ContentValues cv = new ContentValues();
        cv.put("filetimestamp_last_synced", time);
        cv.put("Size", mSize);

        Context ctx = KiiClient.getContext();

        if (ctx != null) {
        	ctx.getContentResolver().update(DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
        			cv, 
        			"_id=?", 
        			new String[] {Long.toString(mId) } );
        } else {
        	throw new RuntimeException("KiiClient has not initialized");
        }
    }	
	
	/**
	 * Registers a non-forced delete for this record's URI and returns the change logger's code;
	 * any exception gives -1.
	 */
	int deletePFSRecord() {
        int ret = -1;

    	try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("force", false);
            ret = SyncManager.getChangeLogger().registerDeleteRecord(getUri(), bundle);
    	} catch( Exception e) {}
    	return ret;
	}

	boolean localRecordExists() {

		// Reads through getLocalPath(), so a dirty instance reloads first; true for an existing
		// file or directory at that path.
		mLocalPath = getLocalPath();
		if (TextUtils.isEmpty(mLocalPath)) {
			return false;
		} else {
			return new File(mLocalPath).exists();
		}
	}

	/**
	 * Gets a application data of this KiiFile
	 * 
	 * @return an application data. null if it has never set.
	 */
	public String getAppData() {
		if (mAppDataUpdated != null) {
			return mAppDataUpdated;
		}
		
		if (mDirty) {
			refreshProperties();
		}
		
		// A null cached value is read from the db on every call and not cached.
		return mAppData == null ? getAppDataOnDB() : mAppData;
	}

	String getAppDataOnDB() {
		return getColumnOnDB("X_App_Data");
	}
	
	public String getResourceUrl() {
	    if (mDirty) {
	        refreshProperties();
	    }
		return mResourceUrl;
	}
	
	void setResourceUrl(String resUrl) {
		mResourceUrl = resUrl;
	}
	
	
	void setUniqueKey(String key) {
		mUniqueKey = key;
	}

	void setUpdateTime(long time) {
		mUpdateTime = time;
	}
	
	void setSize(long size) {
		mSize = size;
	}
	
	/**
	 * Sets a application data to this KiiFile. 
	 * 
	 * @param appData a application data to set. null is ignored.
	 */
	public void setAppData(String appData) {
		if (appData == null) {
			return;
		}
		mAppData = appData;
		
		mAppDataUpdated = appData;
	}

	/**
	 * Gets the download URL of this object on the server.
	 * 
	 * @return Path of downloadable. Null will be returned if guid is null
	 */

	public String getRemotePath() {
		// getGuid() refreshes mGuid before it is used below.
		if (getGuid() == null) {
			return null;
		}
		return SyncPref.getDownloadHttpGetUrl(mGuid);
	}

	/**
	 * A path to a missing file clears Body2, as does null.
	 */
	public void setBody2(String filename) {
		if (filename != null) {
			File file = new File(filename);
			if (!file.exists()) {
				mBody2Path = null;
				return;
			}
		}
		mBody2Path = filename;
	}
	
	/**
	 * Returns the path only while the file exists; a vanished file is logged and null returned.
	 */
	String getBody2() {
		String filename = mBody2Path;
		if (filename != null) {
			File file = new File(filename);
			if (file.exists()) { return filename; }
			Log.e(TAG, "Body2(" + filename + ") not found");
		}
		
		return null;
	}

	public String getCategory() {
		if (mCategoryUpdated != null) {
			return mCategoryUpdated;
		}
		
		if (mDirty) {
			refreshProperties();
		}
		// As with getAppData(), a null cached category is read from the db on every call.
		return mCategory == null ? getCategoryOnDB() : mCategory;
	}

	String getCategoryOnDB() {
		return getColumnOnDB("SeemsLike");
	}

	
	/**
	 * null is ignored, so this setter cannot clear a category; moveToTrash() writes mCategory
	 * directly instead.
	 */
	void setCategory(String category) {
		if (category == null) {
			return;
		}
		mCategory = category;
		mCategoryUpdated = category;
	}
	

	/**
	 * Registers a delete with the change logger and records the outcome: 0 marks the row
	 * STATUS_DELETE_REQUEST; 4 marks it STATUS_COLLISION; 5 marks it only when the row exists and
	 * is not already a delete request, otherwise ALREADY_DELETED; any other code gives
	 * ERROR_PFS_NG.
	 */
	int markAsDelete() {
		int ret = deletePFSRecord();
		switch (ret) {
			case 0:
				break;
			case 4:
			    mStatus = STATUS_COLLISION;
				updateStatusOnDB(mStatus);
				return SyncMsg.ERROR_PFS_DETECT_COLLISION;
			case 5:
				if (getId() > 0) {
					if (!isExistInDB()) {
						return SyncMsg.ALREADY_DELETED;
					}
					
					// getStatus() can also report a running upload or download here, which is then
					// treated as not yet deleted.
					int status = getStatus();				

					Log.v(TAG, "status: " + status);

					if (status != KiiFile.STATUS_DELETE_REQUEST_INCLUDEBODY && status != KiiFile.STATUS_DELETE_REQUEST) {
						break;
					  }
				}
				return SyncMsg.ALREADY_DELETED;
			default:
				Log.e(TAG,"fail to register delete. code = " + ret);
				return SyncMsg.ERROR_PFS_NG;
		}

		mStatus = STATUS_DELETE_REQUEST; // set delete request
		updateStatusOnDB(mStatus);
		return 0;
	}
	
	boolean isExistInDB() {
		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
		
		Cursor c = null;
		
		try {
			c = context.getContentResolver().query(
					DatabaseHelper.FileColumns.FILE_CONTENT_URI, 
					new String[]{ "_id"}, "_id=?",
					new String[] { String.valueOf(mId) }, null);

			if (c != null && c.moveToNext()) {
				return true;
			} else {
				return false;
			}		
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}
	
    /**
     * The URI already carries the id and the selection repeats it; the cached status is set
     * whether or not a row changed.
     */
    void updateStatusOnDB(int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);

		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}

		context.getContentResolver().update(getUri(),
				cv, "_id=?", new String[]{Long.toString(mId)});    	
		mStatus = status;
    }

    /**
     * Writes only the row; mTmpPath is not changed.
     */
    void updateTmpPathOnDB(String path) {
		ContentValues cv = new ContentValues();
		cv.put("TmpFilePath", path);

		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
		context.getContentResolver().update(getUri(),
				cv, "_id=?", new String[]{Long.toString(mId)});   
    }
	
	/**
	 * An unsaved instance returns the cached path. A saved one clears the cache when the row's
	 * TmpFilePath is empty or the row is missing; otherwise it returns the cached mTmpPath, not
	 * the db value, so a row holding a path with a null cache still yields null.
	 */
	String getTmpPath() {
    	
    	if (getId() <= 0) {
    		return mTmpPath;
    	}

    	String tmpPath = null;
		Context context = KiiClient.getContext();
		if (context == null) {
			throw new RuntimeException("KiiClient has not initialized.");
		}
    	
		Cursor c = null;
		
		try {
			c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
					new String[] { "TmpFilePath" }, 
					"_id=?",
					new String[] {Long.toString(getId())}, null);

			if(c != null && c.moveToFirst()){
				tmpPath = c.getString(c.getColumnIndexOrThrow("TmpFilePath"));
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
    	
    	Log.v(TAG, "DB Tmp Path:" + tmpPath);
    	if (TextUtils.isEmpty(tmpPath)) {
    		mTmpPath = null; // make sure use the correct value
    	}
    	
    	return mTmpPath;
    }
    
    void setTmpPath(String tmpPath) {
    	mTmpPath = tmpPath;
    }
    
	int moveToTrash(boolean moveToTmp) {
		// Copy the body to the tmp directory and store the copy's path in mTmpPath
		if (moveToTmp && !hasServerRecord()) { // Tempral file does not be created if it has a server record
			if (TextUtils.isEmpty(mLocalPath)) {
				return SyncMsg.ERROR_FILE_NULL;
			}

			File destDir = FileUtils.getExternalFilesDir(KiiFile.TMP_DIR,KiiClient.getContext());
			if (destDir == null) {
				return SyncMsg.ERROR_FILE_IO;
			}
			destDir.mkdirs();

			StringBuilder sb = new StringBuilder();
			// copyFile appends the destination path to sb; a non-zero result is returned
			// unchanged.
			int ret = KiiFileUtil.copyFile(mLocalPath, destDir.getAbsolutePath(), sb);
		    if (ret != 0) {
		    	return ret;
		    }
		    mTmpPath = sb.toString(); 
		}
		
		String tmpCategory = mCategory;
		mCategory = CATEGORY_TRASH;
		
		// Failing here restores the category and removes the copy; the row was not written, so no
		// db rollback is needed.
		int ret = saveToDb();
		if (ret != 0) {
			mCategory = tmpCategory;
			if (mTmpPath != null) {
				File tmpFile = new File(mTmpPath);
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				mTmpPath = null;
			}
			return SyncMsg.ERROR_DB_RECORD_UPDATE;
		}

		// The record already written above is registered as an update or an insert depending on
		// the change logger's status.
		ret = isInsertedToPfs() ? updatePFSRecord() : insertPFSRecord();	
		
		// On failure the tmp copy is deleted and the category restored, in the db row written
		// above as well.
		if (ret != 0 ) {
			if (mTmpPath != null) {
				File tmpFile = new File(mTmpPath);
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				mTmpPath = null;
			}
			mCategory = tmpCategory;
			ContentValues cv = new ContentValues();
			cv.put("SeemsLike", mCategory);
			cv.put("TmpFilePath", mTmpPath);
			// Writes the restored category and a null TmpFilePath back onto the row saved above.
			update(cv);
			
			return SyncMsg.ERROR_DB_RECORD_UPDATE;
		}
		
		// Checked again after registration; the original body is deleted only when a copy was
		// requested and still no guid is known.
		if (moveToTmp && !hasServerRecord()) {
			File local = new File(mLocalPath);
			if (local.exists()) {
				local.delete();
			}
		}
		
		return 0;
	}
	
	public String getVirtualRoot() {
	    if (mDirty) {
	        refreshProperties();
	    }
	    
		return mVirtualRoot ;
	}

	/**
	 * Reads the cached category with no dirty reload.
	 */
	public boolean isTrashed() {
		return CATEGORY_TRASH.equalsIgnoreCase(mCategory);
	}

	public String getVirtualPath() {
	    if (mDirty) {
	        refreshProperties();
	    }
	    
		return mVirtualPath;
	}
	
	/**
	 * Setting true makes the next getter that checks mDirty reload the row.
	 */
	void setDirty(boolean dirty) {
		mDirty = dirty;
	}
	
	boolean getDirty() {
	    return mDirty;
	}
	
	/**
	 * Recognize this KiiFile to be deleted from local db.
	 */
	void setDeleted() {
		mId = -1L;
		mDirty = true;
	}
}
