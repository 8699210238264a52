/*
 * Creates the SQLite schema for the sync provider and publishes the content URIs of its tables and
 * views as nested constant classes. onCreate builds five tables and two join views over the share
 * history. onUpgrade throws everything away, rebuilds it through onCreate, then raises the
 * db-cleared flag in SyncPref.
 */
package com.brivelor.sync.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.brivelor.sync.SyncPref;

/**
 * The database behind GenericSyncProvider: the files, the people files are shared with, the share
 * history, people's accounts and the progress of running transfers.
 * <p>
 * The URIs of the nested *Columns classes are built from GenericSyncProvider.CONTENT_URI when the
 * class is first used, so they must not be touched before GenericSyncProvider.initUris (which
 * KiiClient's setup runs first thing).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";

	static final String DATABASE_NAME = "generic_sync.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
	 * every table.
	 */
	static final int DATABASE_VERSION = 1;

	private final Context mContext;

	/**
	 * Each nested class is initialized on its own, on first access to one of its fields, and its
	 * URIs are fixed from that moment. Loading DatabaseHelper itself does not initialize them.
	 */
	public static final class FileColumns {
		public static final Uri CONTENT_URI = GenericSyncProvider.CONTENT_URI;
		/**
		 * Every URI here and below is the provider's base URI with one path segment appended, for
		 * example base/files.
		 */
		public static final Uri FILE_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "files");
		public static final Uri LOCAL_FILE_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "local_file");
		public static final Uri SHARE_FILES_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "share_files");
		public static final Uri TRANSACTION_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "transaction");
	}

	public static final class PeopleColumns {
		public static final Uri PEOPLE_CONTENT_URI = Uri.withAppendedPath(GenericSyncProvider.CONTENT_URI, "people");
		/** People joined with the share history (view share_recipients). */
		public static final Uri RECIPIENT_CONTENT_URI = Uri.withAppendedPath(GenericSyncProvider.CONTENT_URI, "recipients");
	}

	public static final class ShareToKiiColumns {
		public static final Uri SHARETO_CONTENT_URI = Uri.withAppendedPath(GenericSyncProvider.CONTENT_URI, "shareto");
	}

	public static final class AccountColumns {
		public static final Uri ACCOUNT_CONTENT_URI = Uri.withAppendedPath(GenericSyncProvider.CONTENT_URI, "accounts");
	}

	public static final class ProgressColumns {
		public static final Uri PROGRESS_CONTENT_URI = Uri.withAppendedPath(GenericSyncProvider.CONTENT_URI, "progress");
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// the columns of KiiFile.PROJECTION, plus the mtime of the local file when it was last synced
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, ResourceURL TEXT,"
				+ " Size INTEGER, CreationTime INTEGER, UpdateTime INTEGER, Type TEXT, MimeType TEXT,"
				+ " Keywords TEXT, Longitude TEXT, Latitude TEXT, Thumbnail TEXT, Description TEXT,"
				+ " UniqueKey TEXT, ShareFrom TEXT, ShareTo TEXT, ShareTimestamp INTEGER,"
				+ " X_KiiBox_FingerPrint TEXT, bucket_id TEXT, bucket_name TEXT, guid TEXT,"
				+ " status INTEGER, read TEXT, LocalPath TEXT, LocalUpdateTime INTEGER, X_App_Data TEXT,"
				+ " SeemsLike TEXT, TmpFilePath TEXT, VirtualRoot TEXT, VirtualPath TEXT,"
				+ " filetimestamp_last_synced INTEGER)");
		// KUser.PROJECTION
		db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, kii_id TEXT, account TEXT,"
				+ " display_name TEXT, avatar TEXT, account_type TEXT, is_kii_user INTEGER DEFAULT 0,"
				+ " pic_amount INTEGER DEFAULT 0, last_interaction_time INTEGER DEFAULT 0)");
		// share history: is_share_to 1 = received from the person, 2 = sent to the person
		db.execSQL("CREATE TABLE shareto_kii (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT,"
				+ " people_id INTEGER, is_share_to INTEGER, share_time INTEGER)");
		// accounts repeats people's kii_id, account and account_type columns, with no column
		// linking it to a people row.
		db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, kii_id TEXT, account TEXT,"
				+ " account_type TEXT)");
		// UPDOWN 0 = upload, otherwise download
		db.execSQL("CREATE TABLE progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, RECORD_URI TEXT,"
				+ " PERCENTAGE INTEGER, UPDOWN INTEGER)");
		// A person appears once per history row, so someone shared with in both directions yields
		// two rows with the same _id.
		db.execSQL("CREATE VIEW share_recipients AS SELECT people._id AS _id, kii_id, account, account_type,"
				+ " display_name, avatar, guid, is_share_to, share_time"
				+ " FROM people JOIN shareto_kii ON people._id = shareto_kii.people_id");
		// One row per pairing of a file's guid with a history row. A file shared with three people
		// appears three times, and a file with no history does not appear at all.
		db.execSQL("CREATE VIEW share_files AS SELECT files.*, people_id, is_share_to, share_time"
				+ " FROM files JOIN shareto_kii ON files.guid = shareto_kii.guid");
	}

	/**
	 * A new schema drops the old data; the db-cleared flag tells the app on KiiClient's next setup.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "upgrade from " + oldVersion + " to " + newVersion + ", old data dropped");
		// The views are dropped first because onCreate creates them again, and CREATE VIEW would
		// fail on an existing name.
		db.execSQL("DROP VIEW IF EXISTS share_recipients");
		db.execSQL("DROP VIEW IF EXISTS share_files");
		for (String table : new String[] { "files", "people", "shareto_kii", "accounts", "progress" }) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// SQLiteOpenHelper runs onUpgrade inside a transaction, so an exception here rolls the
		// drops back and the flag below is never set.
		onCreate(db);
		SyncPref.init(mContext);
		SyncPref.setDbCleared(true);
	}
}
