/*
 * Carries session statistics across a Parcel. writeToParcel flattens the nested SessionStat and
 * its DataStoreStat array in a fixed order. The private constructor, reached through CREATOR,
 * reads them back in exactly that order, so the two must change together.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Statistics of an ended session, sent with onEndSession under "endSessionParam".
 */
public class EndSessionParam implements Parcelable {

    /** Traffic and time of the session. */
    public static class SessionStat {
        public long totalReqmsgSize;
        public long totalRespmsgSize;
        public int roundTripCount;
        /** start, ms since the epoch */
        public long startSyncTime;
        /** duration in ms */
        public long totalSyncTime;
        /**
         * Starts empty rather than null, so writeToParcel can write a length for an instance whose
         * stores were never set.
         */
        public DataStoreStat[] dataStores = new DataStoreStat[0];
    }

    /** A data store of the session and the bytes the server holds for it. */
    public static class DataStoreStat {
        public String dataStoreId;
        public long totalObjSize;
    }

    public SessionStat sessionStat = new SessionStat();

    public EndSessionParam() {
    }

    private EndSessionParam(Parcel in) {
        sessionStat.totalReqmsgSize = in.readLong();
        sessionStat.totalRespmsgSize = in.readLong();
        sessionStat.roundTripCount = in.readInt();
        sessionStat.startSyncTime = in.readLong();
        sessionStat.totalSyncTime = in.readLong();
        // The count written before the entries sizes the array; for example, a count of 2 is
        // followed by two id-and-size pairs.
        sessionStat.dataStores = new DataStoreStat[in.readInt()];
        for (int i = 0; i < sessionStat.dataStores.length; i++) {
            sessionStat.dataStores[i] = new DataStoreStat();
            sessionStat.dataStores[i].dataStoreId = in.readString();
            sessionStat.dataStores[i].totalObjSize = in.readLong();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(sessionStat.totalReqmsgSize);
        out.writeLong(sessionStat.totalRespmsgSize);
        out.writeInt(sessionStat.roundTripCount);
        out.writeLong(sessionStat.startSyncTime);
        out.writeLong(sessionStat.totalSyncTime);
        out.writeInt(sessionStat.dataStores.length);
        for (DataStoreStat d : sessionStat.dataStores) {
            // writeString accepts a null id, and readString returns it as null.
            out.writeString(d.dataStoreId);
            out.writeLong(d.totalObjSize);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires this public static CREATOR field; Android uses it to rebuild instances
     * and arrays from a Parcel.
     */
    public static final Parcelable.Creator<EndSessionParam> CREATOR = new Parcelable.Creator<EndSessionParam>() {
        @Override
        public EndSessionParam createFromParcel(Parcel in) {
            return new EndSessionParam(in);
        }

        @Override
        public EndSessionParam[] newArray(int size) {
            return new EndSessionParam[size];
        }
    };
}
