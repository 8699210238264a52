/*
 * Forwards each post to the wrapped transport and records the request and response byte lengths as
 * one round trip in SessionListenerWrapper.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.ITransportProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Passes the engine's HTTP calls on and counts round trips and message sizes.
 */
public class TransportProviderWrapper implements ITransportProvider {

    private final ITransportProvider transport;

    public TransportProviderWrapper(ITransportProvider transport) {
        this.transport = transport;
    }

    @Override
    public byte[] post(String url, String user, String password, Map<String, String> headers, byte[] request,
            int[] status) throws IOException {
        byte[] response = transport.post(url, user, password, headers, request, status);
        // Counted only after post returns, so a post that throws adds nothing.
        SessionListenerWrapper.countRoundTrip(request.length, response.length);
        return response;
    }
}
