/*
 * Holds one process-wide switch for verbose trace logging, read from the enabled attribute of a
 * logConfig element. enter and leave write trace lines under the service tag with the id in hex.
 * They do not check the switch themselves; isLoggable exposes it.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.teltaria.android.pfscsdk.PFSyncService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Trace log of the service, configured by the log config XML
 * (&lt;logConfig enabled="true|false" /&gt;; off without it).
 */
public class LogUtility {

    /**
     * Volatile, so a value set by loadConfig is seen on other threads.
     */
    private static volatile boolean enabled;

    /**
     * @param parser the log config XML, or null when the service declares none
     */
    public static void loadConfig(Context context, XmlResourceParser parser) throws PFSEngineException {
        // Reset first, so a missing parser or a parse failure leaves logging off.
        enabled = false;
        if (parser == null) {
            return;
        }
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "logConfig".equals(parser.getName())) {
                    // Each logConfig element overrides the earlier one, so the last wins.
                    // parseBoolean gives true only for a case-insensitive "true", so a missing
                    // attribute means off.
                    enabled = Boolean.parseBoolean(parser.getAttributeValue(null, "enabled"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new PFSEngineException(e);
        } finally {
            // The parser is closed on every path, including after a parse error.
            parser.close();
        }
    }

    public static boolean isLoggable() {
        return enabled;
    }

    public static void enter(int id) {
        // For example, id 255 logs "enter 0xff".
        Log.v(PFSyncService.TAG, String.format("enter 0x%x", id));
    }

    public static void leave(int id, int code) {
        Log.v(PFSyncService.TAG, String.format("leave 0x%x: %d", id, code));
    }

    public static void leave(int id, int code, String message) {
        Log.v(PFSyncService.TAG, String.format("leave 0x%x: %d %s", id, code, message));
    }
}
