/*
 * KUser models one person in the local share database: a people row, the account rows linked to
 * it, and the share history kept in the file and share tables, all reached through the content
 * resolver. Static finders query people rows and build instances with createFromCursor, which
 * reads columns by position in PROJECTION order. saveToDb writes an instance back. A non-Kii
 * person only gets their people row inserted or updated. A Kii user also absorbs people rows whose
 * kii_id matches one of their account addresses, and has their account rows replaced. Most queries
 * get their Context from KiiClient and return null, an empty list or 0 when it is missing. A
 * static map limits profile refetches to one per account per hour unless forced.
 */
package com.brivelor.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.sync.provider.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KUser implements Parcelable {
    /**
     * -1 means no people row id is known yet. getId treats -1 as "not looked up". saveKiiUser and
     * saveNonKiiUser set it from the row they find or insert.
     */
    long mId = -1;

    String mKiiId = null;
    String mAccount = null;
    String mAccount_type = null;
    String mDisplayName = null;
    String mAvatar = null;
    /**
     * Holds the raw is_kii_user column value. isKiiUser tests only for KII_USER, while saveToDb
     * and the account helpers test only for NON_KII_USER.
     */
    int mIsKiiUser = NON_KII_USER;

    long mLastInterActionTime;
    /**
     * Cached by getLastShareFromTime, which queries again whenever the value is 0 or less. A
     * sender with no time found is therefore queried on every call.
     */
    long lastShareFromTime = -1;
    /**
     * Overwritten by every queryShareToTime call; nothing else reads it.
     */
    long mShareToTime;
    /**
     * saveKiiUser loads the stored value, and mergeKiiUser adds to it the pic_amount of every row
     * it absorbs. generateContentValues never writes it.
     */
    int mPicAmount = 0;
    /**
     * Null until it is set or loaded by getAccounts. mergeKiiUser uses each account's address as a
     * kii_id to look for people rows to absorb.
     */
    List<KiiAccount> mAccounts = null;

    final static int NON_KII_USER = 0;
    final static int KII_USER = 1;

    /**
     * Sorts Kii users (1) before non-Kii users (0). getSharedKiiUsers appends the caller's order
     * as a secondary key.
     */
    final static String DEFAULT_ORDER = "is_kii_user" + " " + "desc";

    /**
     * Used as the kii id of the local user in getMySelf. getShareFromKiiUsers excludes it so the
     * user is not listed as their own sender.
     */
    public static final String MYSELF = "0";

    /**
     * createFromCursor reads these columns at fixed indices 0 to 8, so any reordering here must be
     * mirrored there.
     */
    public static final String[] PROJECTION = { "_id",
            "kii_id", "account",
            "display_name", "avatar",
            "account_type", "is_kii_user",
            "pic_amount",
            "last_interaction_time" };

    /**
     * Copies KiiFile.PROJECTION unchanged and appends two columns, so KiiFile.createFromCursor
     * still finds its own columns at their usual positions. For example, if KiiFile.PROJECTION has
     * 10 entries, is_share_to lands at index 10 and share_time at 11, which getShareHistory reads
     * as length - 2 and length - 1.
     */
    final static String[] SHARE_FILES_PROJECTION = new String[KiiFile.PROJECTION.length + 2];
    static {
        System.arraycopy(KiiFile.PROJECTION, 0, SHARE_FILES_PROJECTION, 0, KiiFile.PROJECTION.length);
        int len = SHARE_FILES_PROJECTION.length;
        SHARE_FILES_PROJECTION[len - 2] = "is_share_to";
        SHARE_FILES_PROJECTION[len - 1] = "share_time";
    }

    private static final String TAG = "KiiUser";

    /**
     * Leaves every field at its default. It is used by createFromCursor and getMySelf.
     */
    KUser() {
    }

    public String getAccount() {
        return mAccount;
    }

    public boolean isKiiUser() {
        return mIsKiiUser == KII_USER;
    }

    /**
     * Falls back from display name to account to kii id. The result can still be null when all
     * three are null.
     */
    public String getDisplayName() {
        if (mDisplayName == null) {
            if (getAccount() == null) {
                return mKiiId;
            }
            return getAccount();
        }
        return mDisplayName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    /**
     * Returns the files shared to this person, selected by is_share_to = SHARE_TO and people_id =
     * mId. mId is used as it stands, so a user never saved or looked up queries people_id = -1. A
     * null cursor throws inside the try and is caught, leaving an empty list. Any other exception
     * is logged and the rows read so far are returned.
     */
    public List<KiiFile> getShareToHistory() {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Context context = KiiClient.getContext();
        if (context == null) {
            return fileList;
        }
        Cursor cursor = null;
        try {
            String where = "is_share_to" + "="
                    + ShareManager.SHARE_TO + " AND "
                    + "people_id" + "=" + mId;
            cursor = context.getContentResolver().query(DatabaseHelper.FileColumns.SHARE_FILES_CONTENT_URI,
                    KiiFile.PROJECTION, where, null, null);
            while (cursor.moveToNext()) {
                KiiFile file = KiiFile.createFromCursor(cursor);
                // Every row here matched is_share_to = SHARE_TO, so each file is marked
                // DIRECTION_OUT rather than reading a direction column.
                file.mShareDirection = KiiFile.DIRECTION_OUT;
                fileList.add(file);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileList;
    }

    /**
     * Returns files shared in both directions with this person, newest share_time first. Each
     * file's direction and time come from the two extra columns of SHARE_FILES_PROJECTION.
     */
    public List<KiiFile> getShareHistory() {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Context context = KiiClient.getContext();
        if (context == null) {
            return fileList;
        }
        Cursor cursor = null;
        try {
            String where = "people_id" + "=" + mId;
            String sortOrder = "share_time" + " DESC";
            cursor = context.getContentResolver().query(DatabaseHelper.FileColumns.SHARE_FILES_CONTENT_URI,
                    SHARE_FILES_PROJECTION, where, null, sortOrder);
            while (cursor.moveToNext()) {
                KiiFile file = KiiFile.createFromCursor(cursor);
                // Stores the raw is_share_to value as the direction, so direction values here are
                // whatever the share table holds.
                file.mShareDirection = cursor.getInt(SHARE_FILES_PROJECTION.length - 2);
                file.mShareTime = cursor.getLong(SHARE_FILES_PROJECTION.length - 1);
                fileList.add(file);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileList;
    }

    /**
     * Counts files whose ShareFrom is this user's kii id and whose read flag equals
     * KiiFile.UNREAD. Non-Kii users and empty results return 0. The sort order has no effect on
     * the count.
     */
    public int getNewItemsCount() {
        Context context = KiiClient.getContext();
        if (context == null) {
            return 0;
        }
        Cursor c = null;
        if (isKiiUser()) {
            String where = "ShareFrom" + "=?" + " AND "
                    + "read" + "=?";
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, where, new String[] { mKiiId, KiiFile.UNREAD }, "CreationTime"
                            + " DESC");
            try {
                if (c != null && c.moveToFirst()) {
                    return c.getCount();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return 0;
    }

    /**
     * Lists every file received from this Kii user, newest CreationTime first, each marked
     * DIRECTION_IN. Non-Kii users get an empty list without a query.
     */
    public List<KiiFile> getShareFromHistory() {
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        Context context = KiiClient.getContext();
        if (context == null) {
            return fileList;
        }
        Cursor c = null;
        if (isKiiUser()) {
            c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION, "ShareFrom" + "=?", new String[] { mKiiId },
                    "CreationTime" + " DESC");
            try {
                if (c != null && c.moveToFirst()) {
                    do {
                        KiiFile f = KiiFile.createFromCursor(c);
                        f.mShareDirection = KiiFile.DIRECTION_IN;
                        fileList.add(f);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return fileList;
    }

    /**
     * Reads columns by position, so the cursor must be positioned on a row queried with PROJECTION
     * or the same column order. Any exception prints a stack trace and returns null. The list
     * builders in this class add that result to their lists as-is.
     */
    public static KUser createFromCursor(Cursor c) {
        KUser user = new KUser();
        try {
            user.mId = c.getLong(0);
            user.mKiiId = c.getString(1);
            user.mAccount = c.getString(2);
            user.mDisplayName = c.getString(3);
            user.mAvatar = c.getString(4);
            user.mAccount_type = c.getString(5);
            user.mIsKiiUser = c.getInt(6);
            user.mPicAmount = c.getInt(7);
            user.mLastInterActionTime = c.getLong(8);
            return user;
        } catch (Exception e) {
                e.printStackTrace();
                return null;
        }
    }

    /**
     * Builds an unsaved instance for the local user from SyncPref, with kii id MYSELF and mId left
     * at -1.
     */
    static KUser getMySelf() {
        KUser user = new KUser();
        user.mKiiId = MYSELF;
        user.mDisplayName = SyncPref.getDisplayName();
        user.mAccount = SyncPref.getUsername();
        return user;
    }

    /**
     * Returns every people row, Kii users first. For example, sortOrder "display_name" gives the
     * order "is_kii_user desc, display_name". The result is null without a Context and an empty
     * list when there are no rows.
     */
    public static List<KUser> getSharedKiiUsers(String sortOrder) {
        List<KUser> userList = new ArrayList<KUser>();
        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }
        Cursor c = null;
        try {
            String order = DEFAULT_ORDER;
            if(sortOrder != null){
                order += ", " +sortOrder;
            }
            c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, PROJECTION, null,
                    null, order);
            if (c != null && c.moveToFirst()) {
                do {
                    userList.add(KUser.createFromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return userList;
    }

    /**
     * Finds distinct ShareFrom ids in the file table, excluding MYSELF, and looks up each one in
     * people by kii_id. Senders with no people row are skipped. Output follows the order of the
     * sender cursor.
     */
    public static List<KUser> getShareFromKiiUsers() {
        List<KUser> userList = new ArrayList<KUser>();
        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }

        // get distinct senders from kiifiles
        Cursor c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                new String[] { "distinct " + "ShareFrom" },
                "ShareFrom" + "!=?", new String[] { MYSELF },
                "CreationTime" + " DESC");

        // Declared outside the loop so the finally block can close the current people cursor if an
        // exception interrupts an iteration.
        Cursor peopleCursor = null;
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // get kii id from kiifile
                    String senderKiiId = c.getString(0);

                    //get kiiuser from people
                    peopleCursor = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                                PROJECTION, "kii_id" + "=?", new String[] { senderKiiId },
                                null);
                    if (peopleCursor != null) {
                        if (peopleCursor.moveToFirst()) {
                            userList.add(KUser.createFromCursor(peopleCursor));
                        }
                        // Closed inside the loop because peopleCursor is reassigned on the next sender.
                        peopleCursor.close();
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }
        return userList;
    }

    /**
     * Finds distinct people_id values in share rows with is_share_to = SHARE_TO and loads each one
     * by people _id. Ids with no people row are skipped.
     */
    public static List<KUser> getShareToKiiUsers() {
        List<KUser> userList = new ArrayList<KUser>();
        Cursor c = null;
        Cursor peopleCursor = null;

        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }

        try {
            c = context.getContentResolver().query(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI,
                    new String[] { "distinct " + "people_id" },
                    "is_share_to" + "=" + ShareManager.SHARE_TO, null,
                    null);

            if (c != null && c.moveToFirst()) {
                do {
                    String id = c.getString(0);
                    Log.d(TAG, "getShareToKiiUser: id is " + id);

                    peopleCursor = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, PROJECTION,
                            "_id" + "=?", new String[] { id }, null);
                    if (peopleCursor != null) {
                        if (peopleCursor.moveToFirst()) {
                            userList.add(KUser.createFromCursor(peopleCursor));
                        }
                        peopleCursor.close();
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }
        return userList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only kii id, account, display name and avatar, in that order. KUser(Parcel) must read
     * them in the same order. mId, type, Kii flag and counts fall back to their defaults on the
     * receiving side, so a parceled user arrives as non-Kii with mId -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKiiId);
        dest.writeString(mAccount);
        dest.writeString(mDisplayName);
        dest.writeString(mAvatar);
    }

    public static final Parcelable.Creator<KUser> CREATOR = new Parcelable.Creator<KUser>() {
        @Override
        public KUser createFromParcel(Parcel in) {
            return new KUser(in);
        }

        @Override
        public KUser[] newArray(int size) {
            return new KUser[size];
        }
    };

    public KUser(Parcel in) {
        mKiiId = in.readString();
        mAccount = in.readString();
        mDisplayName = in.readString();
        mAvatar = in.readString();
    }

    /**
     * saveKiiUser must run first: it sets mId and the stored pic_amount that mergeKiiUser needs.
     * Clearing before inserting replaces the account rows instead of adding duplicates; the stored
     * ones are loaded first when none were given.
     */
    public void saveToDb() {
        // A non-Kii person gets only their people row written; account rows are left untouched.
        if (mIsKiiUser == NON_KII_USER) {
            saveNonKiiUser();
        } else {
            saveKiiUser();
            // Runs before the account rows are replaced because it matches people rows against the
            // addresses in mAccounts as given.
            mergeKiiUser();
            // The return value is dropped. For a Kii user with no accounts given, this call stores
            // the loaded rows in mAccounts, so clearAccounts and insertAccounts rewrite those same
            // rows.
            getAccounts();
            clearAccounts();
            insertAccounts();
        }
    }

    /**
     * Finds people rows whose kii_id equals any of this user's account addresses. Their share rows
     * are reassigned to mId, the rows are deleted, and their pic_amount is added to this user's
     * row. It does nothing with no accounts, no Context, or no valid row id.
     */
    private void mergeKiiUser() {
        if (mAccounts == null || mAccounts.size() == 0) {
            return;
        }
        Context context = KiiClient.getContext();
        if (context == null) {
            return;
        }
        // Skips the merge when saveKiiUser left no usable row id, for example after a failed query
        // or insert. Otherwise share rows would be repointed to that id.
        if (mId < 1) {
            Log.e(TAG, "mID should not be " + mId);
            return;
        }
        
        // Builds one placeholder per account: two accounts a and b give "kii_id in (?, ?)" with
        // args {a, b}. String.valueOf turns a null address into the text "null".
        StringBuilder where = new StringBuilder("kii_id").append(
                                                                                            " in (");
        String[] selectionArgs = new String[mAccounts.size()];
        int argIndex = 0;
        boolean isFirst = true;
        for (KiiAccount account : mAccounts) {
            if (isFirst) {
                isFirst = false;
            } else {
                where.append(", ");
            }
            where.append('?');
            selectionArgs[argIndex++] = String.valueOf(account._address);
        }
        where.append(")");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                                                        new String[] { "_id",
                                                                      "pic_amount" }, where.toString(),
                                                        selectionArgs, null);

            // A null cursor throws here and is caught below, so the merge is skipped.
            int count = cursor.getCount();
            if (count == 0) {
                return;
            }
            else {
                // The array is sized from getCount, and the loop fills it in one pass while
                // summing every matched row's pic_amount.
                long[] nonKiiIDs = new long[count];
                int i = 0;
                int picAmount = 0;
                while(cursor.moveToNext()){
                    nonKiiIDs[i++] = cursor.getLong(0);
                    picAmount += cursor.getInt(1);
                }

                where.delete(0, where.length());
                where.append("(");
                isFirst = true;
                for(long id : nonKiiIDs){
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        where.append(", ");
                    }
                    where.append(id);
                }

                where.append(")");

                // Share rows are moved to mId before the people rows are deleted, so no share row
                // is left pointing at a deleted person.
                int affectedRows = updateShareInfo(context, where.toString());
                // A person can have zero or several share rows, so this count may legitimately
                // differ. Any mismatch is only logged and nothing is rolled back.
                if(affectedRows != count){
                    Log.e(TAG, "Errors in updateShareInfo: affectedRows is" + affectedRows + ", but count is" + count);
                }

                affectedRows = removeNonKiiUsers(context, where.toString());
                if(affectedRows != count){
                    Log.e(TAG, "Errors in removeNonKiiUsers: affectedRows is" + affectedRows + ", but count is" + count);
                }

                // mPicAmount is the stored value saveKiiUser loaded, or 0 for a new row. For
                // example, stored 3 plus absorbed 2 and 4 writes 9.
                ContentValues values = new ContentValues();
                values.put("pic_amount", picAmount + mPicAmount);
                context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values, 
                                                               "_id" + "=" + mId, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Deletes people rows by _id whatever their is_kii_user value. idSets must already be a
     * parenthesised list and returns the number of rows deleted.
     */
    private int removeNonKiiUsers(Context context, String idSets){
        String where = "_id" + " in " + idSets ;
        return context.getContentResolver().delete(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, where, null);
    }

    /**
     * Repoints every share row for the listed people ids to this user's mId and returns the number
     * of rows changed.
     */
    private int updateShareInfo(Context context, String idSets){
        String where = "people_id" + " in " + idSets;

        ContentValues values = new ContentValues();
        values.put("people_id", mId);
        return context.getContentResolver().update(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, values, 
                                            where, null);
    }

    /**
     * Deletes all account rows for this kii id. It does nothing for non-Kii users or without a
     * Context.
     */
    private void clearAccounts() {
        Context context = KiiClient.getContext();
        if (context != null && mIsKiiUser != NON_KII_USER) {
            context.getContentResolver().delete(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                                                "kii_id" + "=?", new String[] { mKiiId });
        }
    }

    /**
     * Upserts the people row keyed on kii_id. On a match it updates the columns from
     * generateContentValues and loads _id and the stored pic_amount. Otherwise it inserts and
     * takes the id from the returned Uri. Exceptions are logged and can leave mId at -1.
     */
    private void saveKiiUser() {
        Context context = KiiClient.getContext();
        if (context == null) {
            return;
        }

        Cursor cursor = null;
        try {
                cursor = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                                                    new String[] {"_id", "pic_amount"},
                                                    "kii_id" + "=?", new String[] { mKiiId},
                                                    null);

            ContentValues values = generateContentValues();
            if (cursor != null && cursor.moveToNext()) {
                mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                   mPicAmount = cursor.getInt(cursor.getColumnIndexOrThrow("pic_amount"));
                context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values,
                                                                "_id" + "=" + mId, null);
            } else {
                Uri uri = context.getContentResolver().insert(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values);
                mId = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts one account row per entry, all tied to this kii id. The ContentValues object is
     * cleared and refilled on each pass.
     */
    void insertAccounts() {
        if (mAccounts == null || mIsKiiUser == NON_KII_USER) {
            return;
        }
        Context context = KiiClient.getContext();
        if (context == null) {
            return;
        }

        ContentValues values = new ContentValues();
        for (KiiAccount account : mAccounts) {
            values.clear();
            values.put("kii_id", mKiiId);
            values.put("account", account._address);
            values.put("account_type", account._type);
            Log.d(TAG, "insertAccounts: " + values);
            context.getContentResolver().insert(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI, values);
        }
    }

    /**
     * Same kii_id upsert as saveKiiUser, but pic_amount is neither read nor written.
     */
    private void saveNonKiiUser() {
        Context context = KiiClient.getContext();
        if (context == null) {
            return;
        }

        Cursor cursor = null;
        try {
                cursor = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                                                    new String[] {"_id" },
                                                    "kii_id" + "=?",
                                                    new String[] { mKiiId},
                                                    null);

            ContentValues values = generateContentValues();
            if (cursor != null && cursor.moveToNext()) {
                mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values,
                                                                "_id" + "=" + mId, null);
            } else {
                Uri uri = context.getContentResolver().insert(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, values);
                mId = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (cursor != null) {
              cursor.close();
            }
        }
    }

    /**
     * Leaves out pic_amount and last_interaction_time, so updates keep their stored values. Null
     * fields are written as NULL.
     */
    public ContentValues generateContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("account", mAccount);
        cv.put("account_type", mAccount_type);
        cv.put("display_name", mDisplayName);
        cv.put("kii_id", mKiiId);
        cv.put("avatar", mAvatar);
        cv.put("is_kii_user", mIsKiiUser);
        return cv;
    }

    /**
     * Returns the cached mId. Otherwise it looks up the first people row whose account matches and
     * caches its _id. The lookup is by account, not kii id. It stays -1 when nothing matches.
     */
    public long getId() {
        if (mId != -1) {
            return mId;
        }

        Context context = KiiClient.getContext();
        if (context == null) {
            return -1;
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, PROJECTION,
                    "account" + "=?", new String[] { mAccount }, null);
            if (c != null && c.moveToFirst()) {
                mId = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mId;
    }

    public String getKiiId() {
        return mKiiId;
    }

    @Override
    public String toString() {
        return "account: " + mAccount + ", displayName: " + mDisplayName + ", kiiid: " + mKiiId;
    }

    /**
     * Takes the share row with the highest _id and returns the person it names.
     */
    public KUser getMostRecentUser() {
        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }
        Cursor c = null;
        try {
            // Sorted ascending by _id, so moveToLast lands on the highest _id.
            c = context.getContentResolver().query(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI,
                    new String[] { "people_id" }, null, null, "_id");
            if (c != null && c.moveToLast()) {
                long id = c.getLong(c.getColumnIndexOrThrow("people_id"));
                // Closed and nulled before reuse, so the finally block closes only the second
                // cursor.
                c.close();
                c = null;
                c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, PROJECTION,
                        "_id" + "=?", new String[] { Long.toString(id) }, null);
                if (c != null && c.moveToFirst()) {
                    return KUser.createFromCursor(c);
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure, including a missing people_id column, yields null.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Picks the share-to user with the most outgoing shared files, keeping the earlier user on
     * ties. It returns null when there are none. Each candidate costs one further query.
     */
    public static KUser getMostOftenUser() {
        List<KUser> users = getShareToKiiUsers();
        KUser user = null;
        int max = -1;
        for (int i = 0; i < users.size(); i++) {
            int size = users.get(i).getShareToHistory().size();
            if (size > max) {
                max = size;
                user = users.get(i);
            }
        }
        return user;
    }

    /**
     * Ranks the senders from getShareFromKiiUsers by getLastShareFromTime.
     */
    public static KUser getLastShareFromUser() {
        return findLatestOne(getShareFromKiiUsers(), false);
    }

    /**
     * Ranks the recipients from getShareToKiiUsers by queryShareToTime.
     */
    public static KUser getLastShareToUser() {
        return findLatestOne(getShareToKiiUsers(), true);
    }

    /**
     * Any time, even 0, beats the starting -1, so a non-empty list always yields a user. Ties keep
     * the earlier one. Share-to users are ranked by my newest share to them, the others by their
     * newest share to me.
     */
    private static KUser findLatestOne(List<KUser> users, boolean shareTo) {
        if (users == null || users.size() == 0) {
            return null;
        }
        KUser user = null;
        long max = -1;
        for (int i = 0; i < users.size(); i++) {
            long time = shareTo ? users.get(i).queryShareToTime() : users.get(i).getLastShareFromTime();
            if (time > max) {
                max = time;
                user = users.get(i);
            }
        }
        return user;
    }

    /**
     * Takes the newest file from this sender by CreationTime and returns that file's
     * ShareTimestamp. The row is chosen by creation time, not by share time. An empty or null id
     * returns 0 without a query.
     */
    private static long queryLastShareFromTime(String kiiId) {
        if (TextUtils.isEmpty(kiiId)) {
            return 0;
        }
        Context context = KiiClient.getContext();
        Cursor c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                KiiFile.PROJECTION, "ShareFrom" + "=?", new String[] { kiiId },
                "CreationTime" + " DESC");
        long ret = 0;
        try {
            if (c != null && c.moveToFirst()) {
                ret = c.getLong(c.getColumnIndexOrThrow("ShareTimestamp"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * share_time of my newest share to this person; 0 without one.
     */
    private long queryShareToTime() {
        // Uses getId, which may itself run a lookup by account, and filters on the literal
        // is_share_to value 2.
        Cursor c = KiiClient.getContext().getContentResolver().query(
                DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, new String[] { "max(share_time)" },
                "is_share_to=2 AND people_id=?", new String[] { String.valueOf(getId()) }, null);
        try {
            mShareToTime = c != null && c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mShareToTime;
    }

    /**
     * Caches the sender time and refetches only while it is 0 or less.
     */
    public long getLastShareFromTime() {
        if (lastShareFromTime <= 0) {
            lastShareFromTime = queryLastShareFromTime(mKiiId);
        }
        return lastShareFromTime;
    }

    /**
     * Loads one person by people _id and returns null when no row or Context exists. id must be
     * non-null, because Long.toString unboxes it.
     */
    public static KUser getKiiUser(Long id) {
        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }
        Cursor c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, PROJECTION,
                "_id" + "=?", new String[] { Long.toString(id) }, null);
        try {
            if (c != null && c.moveToFirst()) {
                return KUser.createFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns a cached non-empty list as-is. A non-Kii user gets a fresh one-entry list built from
     * mAccount, which is not stored. A Kii user gets its account rows loaded into mAccounts. With
     * no rows, mAccounts is returned unchanged, so it may be null or empty.
     */
    public List<KiiAccount> getAccounts() {
        if (mAccounts != null && mAccounts.size() > 0) {
            return mAccounts;
        }
        Context context = KiiClient.getContext();
        if (context == null) {
            return null;
        }
        if (mIsKiiUser == NON_KII_USER) {
            List<KiiAccount> accounts = new ArrayList<KiiAccount>();
            accounts.add(new KiiAccount(mAccount, mAccount_type, true));
            return accounts;
        }
        Cursor c = context.getContentResolver().query(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                new String[] { "account_type", "account" },
                "kii_id" + "=?", new String[] { mKiiId }, null);

        String account, account_type;
        try {
            if (c != null && c.moveToFirst()) {
                mAccounts = new ArrayList<KiiAccount>();
                do {
                    account_type = c.getString(c.getColumnIndexOrThrow("account_type"));
                    account = c.getString(c.getColumnIndexOrThrow("account"));
                    mAccounts.add(new KiiAccount(account, account_type, true));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mAccounts;
    }

    /**
     * 1000 * 60 * 60 = 3,600,000 ms between non-forced fetches per account.
     */
    final static long UPDATE_FREQ = 1000 * 60 * 60; // one hour
    /**
     * Static, so it is shared by every updateUser call for the life of the process. Keys are
     * account strings and values are fetch times in ms.
     */
    static HashMap<String, Long> lastProfileFetchTimes = new HashMap<String, Long>();

    /**
     * Without force, an account fetched under an hour ago is skipped and null is returned. For
     * example, a call 30 minutes after a fetch returns null, and one 61 minutes after fetches
     * again. The time is stored under the fetched profile's account, so the throttle applies only
     * when that equals the requested string. Any exception is logged and yields null.
     */
    public static KUser updateUser(String account, boolean forceUpdate) {
        try{
            KUser u = null;
            if (account != null) {
                boolean update = true;
                if (!forceUpdate) {
                    if (lastProfileFetchTimes.containsKey(account)) {
                        long dif = System.currentTimeMillis() - lastProfileFetchTimes.get(account);
                        if (dif < UPDATE_FREQ) {
                            update = false;
                        }
                    }
                }
                if (update) {
                    u = IdentityManager.getKiiUserProfile(account);
                    if (u != null) {
                        u.saveToDb();
                        lastProfileFetchTimes.put(u.getAccount(), System.currentTimeMillis());
                    }
                }
            }
            return u;
        }catch(Exception ex){
            Log.e(TAG, "updateUser Exception:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns true when at least one account row has this exact address. Only the account table is
     * checked; share rows are not consulted.
     */
    public static boolean isInShareHistory(String account) {
        Context context = KiiClient.getContext();
        if (context == null) {
            return false;
        }
        Cursor c = context.getContentResolver().query(DatabaseHelper.AccountColumns.ACCOUNT_CONTENT_URI,
                new String[] { "_id" }, "account" + "=?",
                new String[] { account }, null);

        try {
            if (c != null && c.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
