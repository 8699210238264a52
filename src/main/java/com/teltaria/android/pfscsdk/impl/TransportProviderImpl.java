/*
 * Sends one request body to url per call with a fresh DefaultHttpClient, writes the HTTP status
 * into status[0] and returns the response body. The credentials go first as a Basic Authorization
 * header, and then each session header is set, so a session header named Authorization replaces
 * it. Compression is decided per call from the service's current setting. The client is shut down
 * after every call, so no connection carries over between round trips.
 */
package com.teltaria.android.pfscsdk.impl;

import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.pfscsdk.PFSyncService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * The engine's HTTP: one POST per round trip with Basic auth, the session's headers and, when the
 * service's compression is "gzip", a gzip-compressed request.
 */
public class TransportProviderImpl implements ITransportProvider {

    /**
     * Used for both the connect timeout and the socket read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 60000;

    private final PFSyncService service;

    public TransportProviderImpl(PFSyncService service) {
        this.service = service;
    }

    @Override
    public byte[] post(String url, String user, String password, Map<String, String> headers, byte[] request,
            int[] status) throws IOException {
        HttpPost post = new HttpPost(url);
        // For user "a" and password "b", the UTF-8 bytes of "a:b" encode to "YTpi".
        post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        for (Map.Entry<String, String> h : headers.entrySet()) {
            post.setHeader(h.getKey(), h.getValue());
        }
        HttpEntity entity = new ByteArrayEntity(request);
        // The compressing entity wraps the same bytes; any other compression value sends them as
        // they are.
        post.setEntity("gzip".equals(service.getCurrentCompression()) ? new GzipCompressingEntity(entity) : entity);
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
        try {
            HttpResponse response = client.execute(post);
            status[0] = response.getStatusLine().getStatusCode();
            // A response without an entity gives an empty array instead of null.
            return response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
        } finally {
            // Runs after the body has been read into memory, and also when execute throws.
            client.getConnectionManager().shutdown();
        }
    }
}
