package com.teltaria.android.andred.jni;

import java.io.IOException;
import java.util.Map;

/** HTTP for the engine (stand-in for the native PF sync engine's transport interface). */
public interface ITransportProvider {

    /**
     * POSTs request to url with HTTP Basic auth and the given headers.
     *
     * @param status receives the HTTP status in [0]
     * @return the response body
     * @throws IOException when the server cannot be reached (java.net.SocketTimeoutException on timeout)
     */
    byte[] post(String url, String user, String password, Map<String, String> headers, byte[] request, int[] status)
            throws IOException;
}
