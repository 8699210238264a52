package com.teltaria.android.andred.jni.enums;

/** What a data store reset clears (stand-in for the native PF sync engine's reset type). */
public class ResetType {

    /** Clears the change log entries that match the filter. */
    public static final int CHANGE_LOG = 2;

    public final int value;

    public ResetType(int value) {
        this.value = value;
    }
}
