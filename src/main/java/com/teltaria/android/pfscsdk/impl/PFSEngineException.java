/*
 * Checked exception carrying either a message or a wrapped cause, such as an IOException from the
 * engine constructor or an XML parse error.
 */
package com.teltaria.android.pfscsdk.impl;

/**
 * Failure while loading the settings or driving the PF SyncEngine.
 */
public class PFSEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public PFSEngineException(String message) {
        super(message);
    }

    public PFSEngineException(Throwable cause) {
        super(cause);
    }
}
