/*
 * Immutable value holding one account address, its type and whether it is verified.
 */
package com.brivelor.sync;

import java.io.Serializable;

/**
 * One account address of a Kii user (an EMAIL or PHONE address, or a KII_ID).
 * Serializable because SyncPref stores the list of the user's own accounts as an object stream.
 */
public class KiiAccount implements Serializable {
    /**
     * Kept fixed so that account lists SyncPref has already stored still deserialize.
     */
    private static final long serialVersionUID = 1L;

    public final String _address;
    public final String _type;
    public final boolean verified;

    public KiiAccount(String address, String type, boolean verified) {
        _address = address;
        _type = type;
        this.verified = verified;
    }
}
