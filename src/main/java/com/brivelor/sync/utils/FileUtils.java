/*
 * Static helpers that locate the SDK's directories under the app's private and external files
 * areas, hash and read files, and delete thumbnails only from the SDK's own directory. Read
 * failures are logged and turned into null results rather than thrown.
 */
package com.brivelor.sync.utils;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers of the SDK: its working directories, file bytes and fingerprints.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * The SDK's directory of that name on external storage; not created here.
     * @return the directory, or null if external storage is not available
     */
    public static File getExternalFilesDir(String name, Context context) {
        // Context.getExternalFilesDir returns null while external storage is not mounted, and that
        // null is passed on.
        File root = context.getExternalFilesDir(null);
        return root == null ? null : new File(root, name);
    }

    /**
     * The SDK's directory of that name in the app's private files; not created here.
     */
    public static File getInternalFilesDir(String name, Context context) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Fingerprint of the file's content: the hex MD5 digest of its bytes.
     * @return the fingerprint, or null if the file cannot be read
     */
    public static String createFingerPrint(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // The file is digested in 8 KB chunks, so its size does not affect memory use.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x gives two lowercase digits per byte, keeping leading zeros and printing
                // negative bytes unsigned (-1 as ff). The 16-byte digest therefore always becomes
                // 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException e) {
            Log.w(TAG, "createFingerPrint: " + e.getMessage());
            return null;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this only fires on a runtime that
            // lacks it.
            throw new RuntimeException(e);
        } finally {
            closeSilently(in);
        }
    }

    /**
     * @return the whole content of the file, or null if it cannot be read
     */
    public static byte[] getFileBytes(String path) {
        try {
            // Loads the whole file into memory at once.
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.w(TAG, "getFileBytes: " + e.getMessage());
            return null;
        }
    }

    /**
     * Deletes a thumbnail the SDK made; a file outside its thumbnail directory is left alone.
     * @return true if the file was deleted
     */
    public static boolean deleteThumbnail(Context context, String thumbnail) {
        File f = new File(thumbnail);
        File dir = getInternalFilesDir(".thumbnail", context);
        // File.equals compares path strings, so only a direct child of the thumbnail directory
        // passes. A file in a subdirectory of it, or a path that reaches it through .., is not
        // deleted, and the && keeps delete from running at all when the check fails.
        return dir.equals(f.getAbsoluteFile().getParentFile()) && f.delete();
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
