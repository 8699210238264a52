/*
 * Walks an XML pull parser once, from its current event to the end of the document, and turns
 * syncSetting, dataStore and syncMode start tags into a SyncSetting. Every other event and element
 * is ignored. Nesting is not checked, so elements are picked up wherever they appear, in document
 * order. No value is checked here: missing attributes stay null, and SyncSettingValidator judges
 * the result. Parser errors are wrapped in PFSEngineException, and the parser is closed after
 * reading.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.res.XmlResourceParser;

import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the settings XML:
 * <pre>
 * &lt;syncSetting [forceSuspendMode="..."]&gt;
 *   &lt;dataStore name="generic" contentUri="content://authority/files" /&gt;
 *   &lt;syncMode name="..." dataStore="generic" direction="twoway|put|get" body="true|false"
 *             [arrangement="extras key of the one luid"] /&gt;
 * &lt;/syncSetting&gt;
 * </pre>
 */
public class SyncSettingGenerator {

    public SyncSetting generate(XmlResourceParser parser) throws PFSEngineException {
        if (parser == null) {
            throw new PFSEngineException("no settings XML");
        }
        SyncSetting setting = new SyncSetting();
        try {
            // Starting from getEventType rather than next means a parser already positioned on a
            // start tag still has that tag handled.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("syncSetting".equals(tag)) {
                    // A repeated syncSetting tag overwrites the value, so the last one wins.
                    setting.forceSuspendMode = parser.getAttributeValue(null, "forceSuspendMode");
                } else if ("dataStore".equals(tag)) {
                    SyncSetting.DataStore store = new SyncSetting.DataStore();
                    store.name = parser.getAttributeValue(null, "name");
                    store.contentUri = parser.getAttributeValue(null, "contentUri");
                    setting.dataStores.add(store);
                } else if ("syncMode".equals(tag)) {
                    SyncSetting.SyncMode mode = new SyncSetting.SyncMode();
                    mode.name = parser.getAttributeValue(null, "name");
                    mode.dataStore = parser.getAttributeValue(null, "dataStore");
                    mode.direction = parser.getAttributeValue(null, "direction");
                    // parseBoolean gives true only for "true" in any case; a missing or other
                    // value gives false.
                    mode.body = Boolean.parseBoolean(parser.getAttributeValue(null, "body"));
                    // Optional; null means the mode takes no luid from the extras.
                    mode.arrangement = parser.getAttributeValue(null, "arrangement");
                    setting.syncModes.add(mode);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new PFSEngineException(e);
        } finally {
            // Closed whether reading succeeded or failed, so the caller cannot reuse the parser
            // afterwards.
            parser.close();
        }
        return setting;
    }
}
