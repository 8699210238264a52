/*
 * Carries a remote ISyncInitializer call into PFSyncService and back. The caller's Bundle holds
 * the app id going in; it is wrapped in an Intent and passed to the service with two receivers.
 * Any intents the service sets in them are copied into that same Bundle, and the service's int
 * result is returned unchanged.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.teltaria.android.pfscsdk.ISyncInitializer;
import com.teltaria.android.pfscsdk.PFSyncService;

public class SyncInitializer extends ISyncInitializer.Stub {
    
    private final PFSyncService service;
    
    public SyncInitializer(PFSyncService service) {
        this.service = service;
    }
    
    @Override
    public int initiate(Bundle inOut) throws RemoteException {
        Intent intent          = generate (inOut);
        Receiver<Intent> outInitializedIntent = new Receiver<Intent>(); 
        Receiver<Intent> outDataResetIntent   = new Receiver<Intent>();
        
        int retval = service.initiateByISyncInitializer(
                intent
                , outInitializedIntent
                , outDataResetIntent
        );
        
        // Runs only after the service call so both receivers hold their final values; a receiver
        // whose value is null adds nothing to the Bundle.
        convert(inOut, outInitializedIntent.value, outDataResetIntent.value);
        
        return retval;
    }
    
    private Intent generate(Bundle in) {
        String appId       = in .getString           ("appId");
        Intent retval      = new Intent ();
        retval.putExtra  ("appId"       , appId);
        return retval;
    }
    
    private void convert(Bundle  out
            , Intent             initializedIntent
            , Intent             dataResetIntent)  {
        
        if (initializedIntent != null) {
            // Integer.MIN_VALUE is written when the initialized intent has no "initResult" extra.
            out.putInt            ("initResult", initializedIntent.getIntExtra ("initResult", Integer.MIN_VALUE));
        }
        
        if (dataResetIntent != null) {
            // This replaces the "appId" the caller passed in with the one from the reset intent,
            // which may be null.
            out.putString         ("appId", dataResetIntent.getStringExtra ("appId"));
            
            out.putBoolean        ("isReset", dataResetIntent.getBooleanExtra ("isReset", false));
        }
    }
}
