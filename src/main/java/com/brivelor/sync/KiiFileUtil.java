package com.brivelor.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brivelor.sync.provider.DatabaseHelper;
import com.brivelor.sync.provider.GenericSyncProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to do library related common operations for {@link KiiFile}.
 * 
 */
public class KiiFileUtil {

    /**
     * createFromMediaStoreImage reads columns by name with getColumnIndexOrThrow. Every column it
     * reads must be listed here, or it throws IllegalArgumentException.
     */
    static final String[] IMAGES_PROJECTION = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.DESCRIPTION,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.IS_PRIVATE,
        MediaStore.Images.Media.LATITUDE,
        MediaStore.Images.Media.LONGITUDE,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.MINI_THUMB_MAGIC,
        MediaStore.Images.Media.TITLE
    };
    /**
     * Same rule for createFromMediaStoreVideo. DATE_MODIFIED is absent here, and the video path
     * never reads it.
     */
    static final String[] VIDEO_PROJECTION = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DESCRIPTION,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.IS_PRIVATE,
        MediaStore.Video.Media.LATITUDE,
        MediaStore.Video.Media.LONGITUDE,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.MINI_THUMB_MAGIC,
        MediaStore.Video.Media.TITLE
    };

    /**
     * Constant value to define an image type.
     */
    public static final int TYPE_IMAGES = 0;

    /**
     * Constant value to define a video type.
     */
    public static final int TYPE_VIDEO = 1;

    /**
     * Constant value to define a file type which is consisted of image and video.
     */
    public static final int TYPE_IMAGES_VIDEO = 2;

    private static final String TAG = "KiiFileUtil";

    private KiiFileUtil() {
    }

    /**
     * Update the given KiiFiles so that they represent the files after their folder was renamed.
     * Only the local KiiFile objects are changed.
     * 
     * @return a result code per file: 0 on success, or a negative error code
     *         if the renamed file does not exist locally.
     *         <p/>
     *         <br/>
     *         The change of the file does not be reflected to the Kii Cloud.
     *         <p/>
     * 
     */
    public static int[] rename2(KiiFile[] files, String oldPath, String newName) {
        // result[i] is the outcome for files[i]. oldPath is the folder's old full path and newName
        // only its new last segment. On failure the KiiFile is left unchanged.
        int count = files.length;
        int[] result = new int[count];
        for (int i = 0; i < files.length; i++) {
            KiiFile kiiFile = files[i];
            String newResourceUrlString = getNewResourceUrl(kiiFile.getResourceUrl(), oldPath, newName);
            Uri newResourceUri = Uri.parse(newResourceUrlString);
            String filePath = newResourceUri.getPath();
            File file = null;
            // An empty path leaves file null, which counts the same as a file missing on disk.
            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
            boolean hasLocal = file != null ? file.exists() : false;
            if (hasLocal) {
                kiiFile.setResourceUrl(newResourceUrlString);
                kiiFile.setLocalPath(filePath);
                kiiFile.setUpdateTime(file.lastModified());
                kiiFile.setUniqueKey(kiiFile.createUniqueKey());
                kiiFile.setBucketName(newName);
                // The bucket id is derived again from the file's new folder, so the file moves to
                // the renamed folder's bucket.
                kiiFile.setBucketId(KiiFile.createBucketId(file.getParentFile().getAbsolutePath()));
                setDefaultVirtualRootAndPath(kiiFile, filePath);
                result[i] = 0;
            } else {
                // Negative code for a renamed path that does not exist locally.
                result[i] = SyncMsg.ERROR_FILE_NOT_FOUND;
            }
        }
        return result;
    }

    private static String getNewResourceUrl(String resourceUrl, String oldPath, String newName) {
        // Keeps oldPath up to and including its last '/'. Example: oldPath "/mnt/sdcard/Pics" and
        // newName "Photos" give "/mnt/sdcard/Photos". If oldPath has no '/', the new path is just
        // newName.
        String oldBase = oldPath.substring(0, oldPath.lastIndexOf('/') + 1);
        String newPath = oldBase + newName;
        // Both paths are quoted, so they match and replace as plain text. Only the first match in
        // the URL changes.
        return resourceUrl.replaceFirst(Pattern.quote(oldPath), Matcher.quoteReplacement(newPath));
    }

    /**
     * Create a KiiFile from a file path.
     * 
     * @param filepath
     *            [required] the full path of the file.
     * @return Return KiiFile object.
     */
    public static KiiFile createKiiFileFromFile(String filepath) {
        return KiiFile.createFromFile(filepath, null);
    }

    /**
     * Create a KiiFile from a uri.
     * <p/>
     * Supported uri:
     * <p/>
     * <li>A picture/video file from MediaStore
     * <li>A synchronizable file from {@link GenericSyncProvider}
     * 
     * @param context the application context.
     * @param uri
     *            [required] the uri related with the file.
     * @return Return KiiFile object, or null if the uri is not supported or no entry is found.
     */
    public static KiiFile createKiiFileFromUri(Context context, Uri uri) {

        KiiFile file = null;

        Cursor c = null;
        try {

            // Sync URIs are checked first. Only the first row of any result is used, and a null
            // cursor or no rows returns null.
            if (isFromSync(uri)) {

                c = context.getContentResolver().query(uri, KiiFile.PROJECTION, null, null, null);

                if (c != null && c.moveToFirst()) {

                    c.moveToFirst();
                    file = KiiFile.createFromCursor(c);
                }

            } else if (isFromMediaStoreImage(uri)) {
                c = context.getContentResolver().query(uri, IMAGES_PROJECTION, null, null, null);
                if (c != null && c.moveToFirst()) {

                    file = createFromMediaStore(c, TYPE_IMAGES);
                }

            } else if (isFromMediaStoreVideo(uri)) {
                c = context.getContentResolver().query(uri, VIDEO_PROJECTION, null, null, null);
                if (c != null && c.moveToFirst()) {

                    file = createFromMediaStore(c, TYPE_VIDEO);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return file;
    }

    /**
     * Get all files and folders, including shared folders.
     * @param context the application context.
     * @return KiiFile object array of the files followed by the folders.
     */
    public static KiiFile[] listAll(Context context) {

        // Files come first, then folders, and folders here always include shared ones.
        List<KiiFile> fileList = new ArrayList<KiiFile>();

        fileList.addAll(getKiiFiles(context, KiiFile.LIST_FILE_SELECTION));

        fileList.addAll(getKiiFolders(context, true));

        return fileList.toArray(new KiiFile[fileList.size()]);
    }
    
    /**
     * Get KiiFiles.
     * This method does not return folders.
     * @param context the application context.
     * @return KiiFile object array.
     */
    public static KiiFile[] listKiiFiles(Context context){
        List<KiiFile> fileList = new ArrayList<KiiFile>();        
        fileList.addAll(getKiiFiles(context, KiiFile.LIST_FILE_SELECTION));
        return fileList.toArray(new KiiFile[fileList.size()]);
    }
    /**
     * Get files that are in trash folder.
     * @param context the application context.
     * @return KiiFile list which is in trash folder.
     */
    public static KiiFile[] listTrashFiles(Context context) {
    	// Matches rows whose SeemsLike column equals "trash" exactly.
    	return listByCategory(context, "trash");
    }
    
    /**
     * Get files that specified by selection.
     * @param context the application context.
     * @param selection Limit the files using the give selection.
     *           Selection is syntax similar to an SQL WHERE clause.
     * @return KiiFile list by the selection specified.
     */
    public static KiiFile[] listBySelection(Context context, String selection) {    	
        List<KiiFile> fileList = new ArrayList<KiiFile>();        
        fileList.addAll(getKiiFilesBySelection(context, selection));        
        return fileList.toArray(new KiiFile[fileList.size()]);
    }    
    
    /**
     * Get folder list.
     * @param context the application context.
     * @param includeShare Whether include the share folder in list.
     * @return Return folder list.
     */
    public static KiiFile[] listAllFolder(Context context, boolean includeShare) {    	
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        fileList.addAll(getKiiFolders(context, includeShare));
        return fileList.toArray(new KiiFile[fileList.size()]);
    }

    private static boolean isFromSync(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getAuthority())) {
            return false;
        }

        // The authority must equal the provider's AUTHORITY exactly; a null uri or missing
        // authority is rejected first.
        return (uri.getAuthority().contentEquals(GenericSyncProvider.AUTHORITY));
    }

    private static boolean isFromMediaStoreImage(Uri uri) {

        // Prefix match, so item URIs under the external images collection, such as
        // ".../images/media/42", are accepted.
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());

    }

    private static boolean isFromMediaStoreVideo(Uri uri) {
        return uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }
    
    /**
     * @param selection Limit the files using the give selection.
     *           Selection is syntax similar to an SQL WHERE clause.
     * @return list of the matching files.
     */
    static List<KiiFile> getKiiFiles(Context context, String selection) {

        List<KiiFile> fileList = new ArrayList<KiiFile>();

        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                    KiiFile.PROJECTION,
                    selection,
                    null,
                    null);
            // A null cursor yields an empty list rather than null.
            if (c != null) {
                while (c.moveToNext()) {
                    fileList.add(KiiFile.createFromCursor(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fileList;
    }

    static List<KiiFile> getKiiFolders(Context context, boolean includeShare) {

        List<KiiFile> fileList = new ArrayList<KiiFile>();

        // Folders are rows with a non-empty bucket_id. Without includeShare, only rows with
        // ShareFrom 0 are kept.
        String where = KiiFile.LIST_FILE_SELECTION + " and ";
        if (includeShare) {
            where = where + "status" + "!=" + KiiFile.STATUS_SERVER_DELETE_REQUEST + " AND "
                    + "bucket_id" + " IS NOT NULL AND " + "bucket_id" + " != ''";

        } else {
            where = where + "status" + "!=" + KiiFile.STATUS_SERVER_DELETE_REQUEST + " AND "
                    + "bucket_id" + " IS NOT NULL AND " + "bucket_id" + " != '' AND "
                    + "ShareFrom" + "=" + KUser.MYSELF;

        }

        Cursor c = null;
        try {
            // DISTINCT sits in the first projection entry. When the projection goes into the
            // SELECT list as written, one row comes back per distinct bucket_id/bucket_name pair.
            // Rows are ordered newest creation first.
            c =
                    context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
                            new String[] {"distinct bucket_id", "bucket_name"},
                            where, null, "CreationTime DESC");

            if (c != null) {
                while (c.moveToNext()) {
                    fileList.add(KiiFile.createFolderFromCursor(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return fileList;

    }
    
    /**
     * A null category returns null, not an empty array. Any exception during the query or
     * iteration is logged, and the rows read so far are returned.
     */
    static KiiFile[] listByCategory(Context context, String category) {
    	
        if (category == null) {
        	return null;
        }
    	List<KiiFile> fileList = new ArrayList<KiiFile>();
        Cursor c = null;
    	try {
	        c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
	        		KiiFile.PROJECTION, "SeemsLike=?", new String[] {
	            category
	        }, "CreationTime DESC");
        
        while (c.moveToNext()) {
            fileList.add(KiiFile.createFromCursor(c));
        }
        } catch(Exception e) {
        	Log.e(TAG, "", e);
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
        return fileList.toArray(new KiiFile[fileList.size()]);
    }
    
    /**
     * Get files by selection ,limit the files using the give selection.
     * @param selection Limit the files using the give selection.
     *           Selection is syntax similar to an SQL WHERE clause.
     * @return KiiFile list by the selection specified.
     */
    private static List<KiiFile> getKiiFilesBySelection(Context context, String selection) {
    	
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        
        Cursor c = null;
        try {
	        c = context.getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
	        		KiiFile.PROJECTION, selection, null, null);
	        
	        if (c != null) {
	            while (c.moveToNext()) {
	                fileList.add(KiiFile.createFromCursor(c));
	            }
	        }
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
        return fileList;
    }
    

    /**
     * Get files under this folder.
     * All files which its absolute path is started with the path param is handled as files under this folder. 
     * @param folderPath the folder path,
     *        eg "/mnt/sdcard/mnt".
     * @return KiiFile array under this folder, or null if there is none.
     */
    public static KiiFile[] listFilesInFolder(String folderPath) {
     
        // LIKE with a trailing '%' matches any ResourceURL starting with folderPath. '%' or '_'
        // inside folderPath also act as wildcards.
        String selection = "ResourceURL like ?";
        return listFileByFilter(selection, new String[] {folderPath + "%"});
    }
    
    /**
     * List files using SQL selectionArgs as filter.
     *
     * <p>
     * The example below shows how to get all files in a specific bucket.
     *
     * <pre>
     * <code>
     * KiiFile[] files = KiiFileUtil.listFileByFilter("bucket_id = ?", new String[]{bucketId});
     * </code>
     * </pre>
     * @param selection filter of the file, like SQL selection.
     * @param selectionArgs  filter arguments of the selection, like SQL selectionArgs.
     * @return Kii File list by the filter, or null if no file matches.
     */
    static KiiFile[] listFileByFilter(String selection, String[] selectionArgs) {
    	   	
        List<KiiFile> fileList = new ArrayList<KiiFile>();
        
        Cursor c = null;
        try {	        
            // Uses the context held by KiiClient rather than one passed in.
            c = KiiClient.getContext().getContentResolver().query(DatabaseHelper.FileColumns.FILE_CONTENT_URI,
            			KiiFile.PROJECTION, selection, selectionArgs,
            			"CreationTime DESC");
            // Unlike the other list methods, no match returns null instead of an empty array.
            if (c == null || !c.moveToFirst()) {
            	return null;
            }
            
            do {
                fileList.add(KiiFile.createFromCursor(c));
            } while(c.moveToNext());
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
                
        KiiFile [] files = new KiiFile[fileList.size()];
        
        for (int i = 0; i < fileList.size(); i ++) {
        	files[i] = fileList.get(i);
        }
        return files;
    }
        

    static String getMimeTypeFromFilePath(String filePath) {

        // The extension is whatever follows the last '.', so "/sdcard/a.jpg" gives "jpg". Unknown,
        // empty or missing extensions fall back to application/octet-stream. filePath must not be
        // null.
        int pos = filePath.lastIndexOf('.');
        if (pos != -1) {
            String extension = filePath.substring(pos + 1);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String ret = map.getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }
        }
        return "application/octet-stream";
    }

    static String getKiiTypeFromMimeType(String mimeType) {
        String kiiType = null;
        // Only the major type prefix counts, case-insensitively. "image/png" gives "Image", and
        // "application/ogg" gives "File". mimeType must not be null.
        String mimeTypeLower = mimeType.toLowerCase();
        if (mimeTypeLower.startsWith("image")) {
            kiiType = "Image";
        } else if (mimeTypeLower.startsWith("video")) {
            kiiType = "Video";
        } else if (mimeTypeLower.startsWith("audio")) {
            kiiType = "Audio";
        } else {
            kiiType = "File";
        }
        return kiiType;
    }

    static void setDefaultVirtualRootAndPath(KiiFile kiiFile, String absolutePath) {
        if (TextUtils.isEmpty(absolutePath)) {
            return;
        }
        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Example: with storage at "/mnt/sdcard", "/mnt/sdcard/DCIM/a.jpg" gives ANDROID_EXT and
        // "DCIM/a.jpg". The +1 drops the separator.
        if (absolutePath.startsWith(extStorage)) {
            kiiFile.mVirtualRoot = "ANDROID_EXT";
            kiiFile.mVirtualPath = absolutePath.substring(extStorage.length() + 1);
        } else {
            kiiFile.mVirtualRoot = "ANDROID_ROOT";
            // Assumes an absolute path; the leading '/' is dropped, so "/data/x" becomes "data/x".
            kiiFile.mVirtualPath = absolutePath.substring(1);
        }
        
    }

    static int copyFile(String srcPath, String destPath, StringBuilder finalDestPath) {
        File src = new File(srcPath);
        File dest = new File(destPath);

        // The source must be an existing regular file, or the copy fails with a negative code.
        if (!src.exists() || !src.isFile()) {
            return SyncMsg.ERROR_FILE_NULL;
        }

        // isFile already implies existence, so an existing regular file at destPath is never
        // overwritten.
        if (dest.isFile()) {
            if (dest.exists())
                return SyncMsg.ERROR_FILE_EXISTS;
        } else if (dest.isDirectory()) {
            if (!dest.exists())
                return SyncMsg.ERROR_FILE_NOT_FOUND;
            // Copying into a directory keeps the source name: "/sdcard/a/b.jpg" into "/sdcard/c"
            // becomes "/sdcard/c/b.jpg".
            dest = new File(dest, srcPath.substring(srcPath.lastIndexOf("/") + 1));
            if (dest.exists())
                return SyncMsg.ERROR_FILE_EXISTS;

        }

        // When destPath names nothing yet, the file is written at destPath itself.
        int ret = 0;
        FileInputStream from = null;
        FileOutputStream to = null;

        try {
            from = new FileInputStream(src);
            to = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int bytesRead;

            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = from.read(buffer)) != -1)
                to.write(buffer, 0, bytesRead);
        } catch (IOException ioe) {
            ret = SyncMsg.ERROR_FILE_IO;
            ioe.printStackTrace();
        } finally {
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                    // A failure while closing also counts as a copy failure, so finalDestPath is
                    // not filled in.
                    ret = SyncMsg.ERROR_FILE_IO;
                    e.printStackTrace();
                }
            }
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e) {
                    ret = SyncMsg.ERROR_FILE_IO;
                    e.printStackTrace();
                }
            }
        }
        // finalDestPath is appended to only on success; otherwise the caller's builder is left
        // unchanged.
        if (ret == 0) {
            finalDestPath.append(dest.getAbsolutePath());
        }
        return ret;
    }

    /**
     * Create a new KiiFile from Mediastore database.
     * 
     * @param c the cursor object from MediaStore query operation, positioned on the entry.
     * @param type
     *            Media type, TYPE_IMAGES for Images and TYPE_VIDEO for Videos.
     * 
     * @return newly created KiiFile object, or null if the type is not supported
     *         or the file does not exist.
     * 
     */
    static KiiFile createFromMediaStore(Cursor c, int type) {
        // Any other type, including TYPE_IMAGES_VIDEO, returns null.
        if (type == TYPE_IMAGES) {
            return createFromMediaStoreImage(c);
        } else if (type == TYPE_VIDEO) {
            return createFromMediaStoreVideo(c);
        }
        return null;
    }

    private static KiiFile createFromMediaStoreImage(Cursor c) {
        // Rows whose DATA path is empty or missing on disk give null, so stale MediaStore entries
        // never become KiiFiles.
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else {
            File file = new File(filename);
            if (!file.exists()) {
                return null;
            }

        }
        KiiFile f = new KiiFile();

        f.mLocalPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        setDefaultVirtualRootAndPath(f, f.mLocalPath);
        f.mTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
        f.mResourceUrl = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        f.mSize = new File(f.mLocalPath).length();
        f.mUpdateTime = new File(f.mLocalPath).lastModified();
        // Returns MediaStore time in second, convert to millisecond.
        f.mCreationTime = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)) * 1000;
        f.mLocalUpdateTime = System.currentTimeMillis();
        // Guards against a DATE_ADDED already stored in milliseconds. Example: 1,300,000,000 s
        // becomes 1.3e12 ms and is kept. A stored 1.3e12 would become 1.3e15, which is later than
        // now, so it is divided back.
        if (f.mCreationTime > f.mLocalUpdateTime) {
            // The stored value was already in milliseconds.
            f.mCreationTime = f.mCreationTime / 1000;
        }
        
        // File.lastModified returns 0 when the time cannot be read, so the creation time is used
        // instead.
        if (f.mUpdateTime == 0) {
            f.mUpdateTime = f.mCreationTime;
        }
        f.mKiiType = "Image";
        f.mMimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
        f.mLongitude = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE));
        f.mLatitude = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE));
        f.mThumbnail = f.getThumbnail();
        f.mDescription = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
        f.mBucketId = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
        f.mBucketName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        f.mIsFile = true;
        // Keeps the MediaStore _ID of the source row.
        f.mOrigId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        f.mUniqueKey = f.getUniqueKey();
        // The same value the non-shared folder query filters on.
        f.mShareFrom = KUser.MYSELF;
        return f;
    }

    private static KiiFile createFromMediaStoreVideo(Cursor c) {

        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else {
            File file = new File(filename);
            if (!file.exists()) {
                return null;
            }
        }

        KiiFile f = new KiiFile();
        f.mLocalPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

        setDefaultVirtualRootAndPath(f, f.mLocalPath);

        f.mTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
        f.mResourceUrl = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        f.mSize = new File(f.mLocalPath).length();
        // Returns MediaStore time in second, convert to millisecond.
        f.mCreationTime = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000;

        f.mUpdateTime = new File(f.mLocalPath).lastModified();

        f.mKiiType = "Video";
        f.mMimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        f.mLongitude = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE));
        f.mLatitude = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE));
        f.mThumbnail = f.getThumbnail();
        f.mDescription = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));
        f.mBucketId = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID));
        f.mBucketName = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        f.mIsFile = true;
        f.mOrigId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

        f.mLocalUpdateTime = System.currentTimeMillis();
        f.mShareFrom = KUser.MYSELF;

        f.mUniqueKey = f.getUniqueKey();
        return f;

    }

}
