package com.brivelor.sync;

import android.net.Uri;

/** Interface that must be implemented and instantiated by application developers
 * which handles the callback once the download is finished.
 */
public interface DownloadListener {

    /**
     * File downloaded successfully.
     */
    public static final int SUCCESS = 0;

    /**
     * File downlaod failed due to unknown error.
     */
    public static final int FAILED = -1;

    /**
     * File downlaod failed due to HTTP error.
     */
    public static final int HTTP_ERROR = -2;

    /**
     * File downlaod failed due to Protocol error.
     */
    public static final int PROTOCOL_ERROR = -3;


    /**
     * File downlaod failed due to IO error.
     */
    public static final int IO_ERROR = -4;

    /**
     * Called when the download is finished.
     * @param file Uri of the downloaded file
     * @param errorType type of the error
     * @param result See {@link DownloadListener#SUCCESS} {@link DownloadListener#FAILED}
     */
    public void onFinish(Uri file, int errorType, int result);
}
