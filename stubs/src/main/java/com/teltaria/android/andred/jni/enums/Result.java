package com.teltaria.android.andred.jni.enums;

/**
 * Result of an engine call (stand-in for the native PF sync engine's result codes). The ordinal is
 * the code the SDK hands to its callers: 0 ok, 1 NG, 2 invalid args, 3 duplicate unique key,
 * 4 collision, 5 not found, 6 busy, 7 paused, 8 running, 9 forbidden, 10 luid in use, 11 body file
 * cannot be read.
 */
public enum Result {
    OK, NG, INVALID_ARGS, DUPLICATE, COLLISION, NOT_FOUND, BUSY, PAUSED, RUNNING, FORBIDDEN, LUID_IN_USE,
    BODY_UNREADABLE;

    public int code() {
        return ordinal();
    }
}
