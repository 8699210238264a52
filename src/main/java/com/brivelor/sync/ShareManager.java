/*
 * Writes share history rows through the content provider and keeps each person's counters in step
 * with them. saveShareHistory first tries to refresh an existing history row and inserts one only
 * when none matched. It then adjusts the person's picture count and last interaction time based on
 * whether a row was inserted.
 */
package com.brivelor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brivelor.sync.provider.DatabaseHelper;

/**
 * Keeps the share history: which file (guid) went to or came from which person of the people
 * table, and when.
 */
public class ShareManager {

    /** is_share_to of a file received from the person. */
    static final int SHARE_FROM = 1;
    /** is_share_to of a file sent to the person. */
    static final int SHARE_TO = 2;

    /**
     * @param context the application context; the history lives in the provider, reached through
     *                KiiClient's context
     */
    public ShareManager(Context context) {
    }

    /**
     * Records that the file went to (isShareTo) or came from the user at shareTime. A repeated
     * share of the same file with the same person only moves its time; a new one also counts one
     * more picture for the person. A later shareTime becomes his last interaction time.
     * A null user (the person could not be resolved) records nothing.
     */
    public static void saveShareHistory(String guid, KUser user, long shareTime, boolean isShareTo) {
        if (user == null) {
            return;
        }
        Context context = KiiClient.getContext();
        String peopleId = Long.toString(user.getId());
        int direction = isShareTo ? SHARE_TO : SHARE_FROM;
        ContentValues cv = new ContentValues();
        cv.put("share_time", shareTime);
        // Becomes 1 only on insert. For example, a person at pic_amount 3 goes to 4 on the first
        // share of a guid, and stays at 3 when the same guid is shared again in the same
        // direction.
        int added = 0;
        if (context.getContentResolver().update(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, cv,
                "guid=? AND people_id=? AND is_share_to=?", new String[] { guid, peopleId,
                        Integer.toString(direction) }) < 1) {
            // cv still holds share_time from the update attempt, so the inserted row gets it along
            // with the key columns.
            cv.put("guid", guid);
            cv.put("people_id", user.getId());
            cv.put("is_share_to", direction);
            context.getContentResolver().insert(DatabaseHelper.ShareToKiiColumns.SHARETO_CONTENT_URI, cv);
            added = 1;
        }

        Cursor c = context.getContentResolver().query(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI,
                new String[] { "pic_amount", "last_interaction_time" }, "_id=?", new String[] { peopleId }, null);
        try {
            if (c != null && c.moveToFirst()) {
                ContentValues people = new ContentValues();
                people.put("pic_amount", c.getInt(0) + added);
                // Never moves backwards: with a stored 500 and a shareTime of 400, the stored 500
                // stays. When no people row exists for the id, neither counter changes.
                people.put("last_interaction_time", Math.max(c.getLong(1), shareTime));
                context.getContentResolver().update(DatabaseHelper.PeopleColumns.PEOPLE_CONTENT_URI, people,
                        "_id=?", new String[] { peopleId });
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
