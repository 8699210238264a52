/*
 * Downloads a file's remote content with an HTTP GET into a local path. Only when the transfer and
 * both stream closes succeed does it mark the file synced in its database and point it at the
 * local copy. The returned int is DownloadListener.SUCCESS or one of the SyncMsg error codes.
 */
package com.brivelor.sync;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * Blocks the calling thread for the whole transfer, and a new DefaultHttpClient is created on
     * each call.
     */
    static int downloadFile(KiiFile file, String destPath) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(file.getRemotePath());

        File destFile = new File(destPath);

        InputStream in = null;
        FileOutputStream out = null;

        int status = 0;
        try {
            HttpResponse response = httpClient.execute(httpGet);

            // Any status other than 200, including other 2xx codes, counts as an HTTP error and
            // nothing is written to disk.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                status = SyncMsg.ERROR_HTTP_ERROR;
            } else {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    status = SyncMsg.ERROR_HTTP_ERROR;
                } else {
                    in = response.getEntity().getContent();

                    // Opening the stream creates or truncates destFile, so an existing file at
                    // destPath is overwritten.
                    out = new FileOutputStream(destFile);
                    int bytesRead = -1;

                    byte[] buffer = new byte[1024];
                    // read may fill only part of the buffer, so only bytesRead bytes are written each
                    // pass.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                    // This is reached only after the whole body has been copied and flushed, and
                    // the closes in finally can still change it.
                    status = DownloadListener.SUCCESS;
                }
            }

        } catch (ClientProtocolException e) {
            status = SyncMsg.ERROR_PROTOCOL;
            Log.w(TAG, e.getMessage());
        } catch (IOException e) {
            status = SyncMsg.ERROR_IO;
            Log.w(TAG, e.getMessage());
        } finally {
            // Streams stay null when the request failed before they were opened
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A close failure replaces an earlier SUCCESS with ERROR_IO, which also skips
                    // the database update below.
                    status = SyncMsg.ERROR_IO;
                    Log.w(TAG, e.getMessage());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    status = SyncMsg.ERROR_IO;
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        // A failed download leaves the KiiFile's stored status and paths untouched.
        if (status == DownloadListener.SUCCESS) {
            file.updateStatusOnDB(KiiFile.STATUS_SYNCED);
            file.setLocalPath(destPath);
            file.replaceRemotePathWithLocal();
        }

        Log.v(TAG, "Download finsihed, path:" + destPath + " status:" + status);
        return status;

    }

}
