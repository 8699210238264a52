/*
 * Creates the WrenchManager engine from the settings' engine directory and data store count,
 * together with the record IO, session listener and transport providers. It then holds the engine
 * so PFSEngineThreadExecutor can hand it to each task.
 */
package com.teltaria.android.pfscsdk.impl;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.WrenchManager;
import com.teltaria.android.pfscsdk.impl.data.Setting;

import java.io.IOException;

/**
 * Starts the PF SyncEngine for the settings and holds it. Used on the engine thread only.
 */
public class DrivePFSEngineManager {

    /**
     * Null until start succeeds.
     */
    private WrenchManager engine;

    /**
     * @param isDBReset receives whether the engine started with a new (empty) database
     */
    void start(Setting setting, IRecordIOProvider io, ISessionListener listener, ITransportProvider transport,
            Receiver<Boolean> isDBReset) throws PFSEngineException {
        try {
            // An IOException from the engine constructor is wrapped, so isDBReset is left unset on
            // failure.
            engine = new WrenchManager(setting.engineDir, setting.setting.dataStores.size(), io, listener, transport);
        } catch (IOException e) {
            throw new PFSEngineException(e);
        }
        isDBReset.value = engine.isCreated();
    }

    WrenchManager getEngine() {
        return engine;
    }
}
