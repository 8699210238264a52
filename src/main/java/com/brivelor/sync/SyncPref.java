/*
 * Keeps the sync SDK's persistent settings in one private SharedPreferences file, plus two private
 * app files for the profile picture and a cached account list. Every accessor is static and shares
 * mPref and mContext, so init must run once before any other call; until then those calls throw
 * NullPointerException. The named getters and setters go through the generic string, boolean, long
 * and integer helpers, and each setter commits synchronously and returns the commit result. Email
 * and phone accounts are kept as JSON object strings that map an account id to its verified flag.
 * clearAll and clearAllWithoutAppId wipe only the preference file and leave the two files in
 * place.
 */
package com.brivelor.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivelor.mobilesdk.bridge.KiiUMInfo;

/**
 * Preferences of the SDK-Sync
 * Use to store app related info; such as Password, Display Name, Share URL, Sync URL...
 */
public class SyncPref {
	public static final String TAG = "SyncPref";
	
	/**
	 * Name of the preference file that init opens; changing it leaves data saved under the old
	 * name unreachable.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.brivelor.sync.preferences";
	

    /**
     * PREF_ values are the literal keys in the preference file, so renaming a value loses whatever
     * was stored under the old key.
     */
    final static public String PREF_DISPLAY_NAME 	= "display_name";
    final static public String PREF_PASSWORD 		= "password";
    final static public String PREF_SERVER_SITE 	= "server_site";
    final static public String PREF_USER_COUNTRY 	= "country";
    final static public String PREF_SYNC_URL 		= "sync_url";
    final static public String PREF_PUSH_URL 		= "push_url";
    final static public String PREF_SHARE_URL 		= "share_url";
    final static public String PREF_RESOURCE_URL 	= "resource_url";
    final static public String PREF_IDENTITY_URL 	= "identity_url";
    final static public String PREF_APP_URL 		= "app_url";
    final static public String PREF_KII_ID 		= "kii_id";
    final static public String PREF_EMAIL_ACCOUNT 	= "email_account";
    final static public String PREF_PHONE_ACCOUNT 	= "phone_account";
    final static public String PREF_ACCOUNT_VALIDATED= "account_validated";
    
    final static public String PREF_SERVICES        = "service_features";
    final static public String PREF_SYNC_AUTO 		= "sync_configuration_auto";
    final static public String PREF_SYNC_AUTO_WIFI 	= "sync_configuration_auto_wifi";
    final static public String PREF_AUTO_UPDATE 	= "sync_configuration_auto_update";
    
    final static public String PREF_LAST_IMAGE_TIME = "last_image_time";
    final static public String PREF_LAST_VIDEO_TIME = "last_video_time";
    final static public String PREF_LAST_SUCCESSFUL_SYNC_TIME = "last_successful_sync_time";
    final static public String PREF_LAST_SUCCESSFUL_BACKUP_TIME = "last_successful_backup_time";
       
    final static public String PREF_USERNAME 		   = "sync_username";
    final static public String PREF_IS_DEFAULT_PASSWORD = "sync_default_password";
    final static public String PREF_APPNAME     	   = "appname";
    final static public String PREF_SDK_VERSION 	   = "sdkversion";
    final static public String PREF_SERVER_USED_SPACE = "server_used_space";
    final static public String PREF_SET_PROFILE 	   = "set_profile"; 
    final static public String PREF_SET_LOGIN       = "set_login";
    final static public String PREF_GENERATE_THUMBAILS = "generate_thumbnails";
    final static public String PREF_AUTO_PURGE_SERVER_DELETE_CONTENT = "auto_purge_server_delete";
    final static public String PREF_URL_QUERY_OBFUSCATE = "url_query_obfuscate";

    final static public String PREF_UUID_DEVICEID = "device_id";
    
    final static public String PREF_DB_CLEARED		= "db_cleared";
    
    // Custom account settings
    final static public String PREF_ACCOUNT_TYPE    = "account_type";
    final static public String PREF_ACCOUNT_NAME    = "account_name";
    final static public String PREF_APP_ID 			= "app_id";
    final static public String PREF_APP_KEY 		= "app_key";


    /**
     * Of these, only TAG_DISPLAYNAME, TAG_SITE and TAG_COUNTRY are read in this class, as the
     * Bundle keys that addAccount looks for.
     */
    final static public String TAG_DISPLAYNAME = "displayName";
    final static public String TAG_COUNTRY = "country";
    final static public String TAG_PASSWORD = "password";
    final static public String TAG_EMAIL = "emailAddress";
    final static public String TAG_PHONE = "phoneNumber";
    final static public String TAG_KIIID = "kiiId";
    final static public String TAG_ID = "id";
    final static public String TAG_SITE = "site";    
    
    final static public String TAG_ACCOUNTS = "accounts";
    final static public String TAG_ACCOUNT_ADDRESS = "address";
    final static public String TAG_ACCOUNT_TYPE = "type";
    final static public String TAG_SHARE_TO_TIME = "shareTime";
    
    public final static String TAG_ACCOUNT_VERIFIED = "verified";
    public final static String TAG_ACCOUNT_MAIN = "main";
    public final static String TAG_ACCOUNT_PREVERIVIED = "preVerified";
    
    public final static String TAG_INVITATION_CODE = "invitationCode";
    
    /**
     * setAccounts compares its type argument against these values ignoring case, so "email" and
     * "EMAIL" both map to PREF_EMAIL_ACCOUNT.
     */
    public final static String ACCOUNT_TYPE_EMAIL = "EMAIL";
    public final static String ACCOUNT_TYPE_PHONE = "PHONE";
    public final static String ACCOUNT_TYPE_KII_ID = "KII_ID";
    
    /**
     * File name in the app's private storage; setProfilePic overwrites it and getProfilePic reads
     * it back.
     */
    private static final String PROFILE_PIC_NAME = "my_profile_pic";
    
    /**
     * Fallback that getIdentityUrl returns only while no identity URL is stored under
     * PREF_IDENTITY_URL.
     */
    private static final String IDENTITY_DEFAULT_URL = "http://dev-eu.identity.example/app/identity/";
    
    /**
     * getSDKVersion returns this only when PREF_SDK_VERSION holds no value, and nothing in this
     * class ever writes that key.
     */
    private static final String SDK_VERSION = "1.0d-r20101";
    

    // body download type
    public static int BODY_DOWNLOAD_PFS_AUTO = 0;
    public static int BODY_DOWNLOAD_PFS_MANUAL = 1;
    public static int BODY_DOWNLOAD_HTTP_AUTO = 2;
    public static int BODY_DOWNLOAD_HTTP_MANUAL = 3;
    public static int BODY_DOWNLOAD_NO = 4;
    
    // auto update
    public static final int AUTO_UPDATE_OFF = 0;
    /**
     * Modes for setAutoUpdate, which stores any int without checking the range; getAutoUpdate
     * yields AUTO_UPDATE_ON (1) until a value is saved.
     */
    public static final int AUTO_UPDATE_ON = 1;
    public static final int AUTO_UPDATE_ON_WIFI_ONLY = 2;
    
    /**
     * Both handles are set together, once, by init; every read and write in the class goes through
     * mPref, and the file methods go through mContext.
     */
    private static SharedPreferences mPref;
    private static Context mContext = null;
    
    /**
     * Path segment that getDownloadHttpGetUrl places between the resource server URL and the query
     * built from getShareParameters.
     */
    public static final String RESOURCE_BODY = "/resource-body/";
    
    /**
     * Must be called before any other method in the class. Only the first call has an effect,
     * because mContext stays non-null afterwards.
     */
    public static void init(Context context) {
    	if (mContext == null) {
    	    mContext = context.getApplicationContext();
    		// After the first call, a later init with a different context changes neither handle,
    		// so all callers keep sharing the same preference file.
    		mPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	}
    }
    
	
	
// General getter, setter to access SharedPreferences.
    /**
     * get a string from SharedPreferences
     * @param key
     * @return value of key, null if key is not found
     */
    static String getString(String key) {
    	// The null default lets callers tell "never stored" apart from any real value, including
    	// the empty string.
    	return mPref.getString(key, null);
    }
    static String getString(String key, String defValue) {
    	return mPref.getString(key, defValue);
    }

    static int getInteger(String key, int defValue) {
    	return mPref.getInt(key, defValue);
    }

    static boolean setInteger(String key, int value) {
    	Editor editor = mPref.edit();
    	editor.putInt(key, value);
    	// commit writes synchronously and returns false if the write failed; every setter in this
    	// class passes that result back to its caller.
    	return editor.commit();
    }
    
    /**
     * save a string to SharedPreferences
     * @param key
     * @param value
     * @return true->successful; otherwise false.
     */
    static boolean setString(String key, String value) {
        Editor editor = mPref.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * remove a key from SharedPreferences
     * @param key
     * @return true->successful; otherwise false. 
     */
    static boolean clear(String key) {
    	Editor editor = mPref.edit();
        editor.remove(key);
        // Returns true even when the key was absent, because removing a missing key still commits
        // successfully.
        return editor.commit();
    }
    
    /**
     * get current username
     * @return username; null, if username is not set.
     */
    public static String getUsername() {
    	return getString(PREF_USERNAME);
    }
    
    /**
     * set username
     * @param username
     * @return true->successful; otherwise false.
     */
    public static boolean setUsername(String username) {
    	return setString(PREF_USERNAME, username);
    }

    /**
     * get the user's current password
     * @return password, null if password is not set.
     */
	public static String getPassword() {
		return getString(PREF_PASSWORD);
	}

	public static String getIdentityUrl() {
		// Falls back to IDENTITY_DEFAULT_URL only when the key is missing. The other URL getters
		// return null in that case.
		return getString(PREF_IDENTITY_URL, IDENTITY_DEFAULT_URL);
	}
	
    public static String getCountry() {
    	return getString(PREF_USER_COUNTRY);
    }

	public static String getServerSite() {
		return getString(PREF_SERVER_SITE);
	}
	
	/**
	 * get the user's display name
	 * @return the user's display name; null if display name does not exist in SharedPreferences
	 */
	public static String getDisplayName() {
		return getString(PREF_DISPLAY_NAME);
	}

	public static String getSyncUrl() {
    	return getString(PREF_SYNC_URL);
	}

	public static String getShareUrl() {
		return getString(PREF_SHARE_URL);
	}
	
	/**
	 * Get main resource server url
	 * @return main resource server url
	 */
	public static String getResourceUrl() {
		return getString(PREF_RESOURCE_URL);
	}

	public static String getPushUrl() {
		return getString(PREF_PUSH_URL);
	}


	public static String getAppUrl() {
		return getString(PREF_APP_URL);
	}
	
	public static boolean getUpdateProfile() {
		// Defaults to false, so a fresh install reports that no profile update is pending until
		// setUpdateProfile(true) is called.
		return mPref.getBoolean(PREF_SET_PROFILE, false);
	}
	
	/**
	 * Get the current sevices
	 * @return The current service. A JSON string or null if not found
	 */
	public static String getServices() {
		return getString(PREF_SERVICES);
	}
	
	/**
	 * set the current services
	 * @param services
	 * @return true->successful; otherwise false. 
	 */
	public static boolean setServices(String services) {
		return setString(PREF_SERVICES, services);
	}
	
    public static boolean setAutoPurgeServerDeleteContent(Boolean auto) {
    	return setBoolean(PREF_AUTO_PURGE_SERVER_DELETE_CONTENT, auto);
    }
    
    public static boolean getAutoPurgeServerDeleteContent() {
    	
    	// Defaults to true, so content deleted on the server is purged automatically unless this
    	// was explicitly turned off.
    	return getBoolean(PREF_AUTO_PURGE_SERVER_DELETE_CONTENT, true);
    }
    
    public static boolean setSyncAuto(Boolean auto) {
    	return setBoolean(PREF_SYNC_AUTO, auto);
    }
    
    public static boolean getSyncAuto() {    	
    	// Automatic sync defaults to on, while the Wi-Fi-only restriction below defaults to off.
    	return getBoolean(PREF_SYNC_AUTO, true);
    }

    public static boolean setSyncAutoWifi(Boolean wifi) {
    	return setBoolean(PREF_SYNC_AUTO_WIFI, wifi);
    }

    public static boolean getSyncAutoWifi() {    	
    	return getBoolean(PREF_SYNC_AUTO_WIFI, false);
    }

    public static boolean setDbCleared(Boolean cleared) {
    	return setBoolean(PREF_DB_CLEARED, cleared);
    }
    
    public static boolean getDbCleared() {    	
    	return getBoolean(PREF_DB_CLEARED, false);
    }

    /**
     * set the auto update mode
     * 
     * @param status The status of the auto update
     * @return true - success
     *         false - fail
     */
    public static boolean setAutoUpdate(int status) {
    	return setInteger(PREF_AUTO_UPDATE, status);
    }
    
    /**
     * Get the current auto update mode
     * 
     * @return the current auto update mode
     *         if not found, it returns default value: AUTO_UPDATE_ON
     */
    public static int getAutoUpdate() {    	
    	// The default applies only while the key is missing. A stored AUTO_UPDATE_OFF (0) is
    	// returned as is.
    	return getInteger(PREF_AUTO_UPDATE, AUTO_UPDATE_ON);
    }
    
	public static String getShareParameters() { 
		// Four %s slots, filled in order with the guid, the URL-encoded user id, the URL-encoded
		// password and the app name by getDownloadHttpGetUrl.
		return "guid.%s?username=%s&password=%s&app=%s";
	}
	
	public static boolean setUpdateProfile(boolean update) {
		return setBoolean(PREF_SET_PROFILE, update);
	}
    
	/**
	 * Builds a direct HTTP download link for a resource body. It returns null when the guid,
	 * resource URL, stored id or password is missing.
	 */
	public static String getDownloadHttpGetUrl(String guid) {
		if (guid == null) {
			Log.e(TAG, "getHttpShareUrl: GUID must not be null");
			return null;
		}	
		
		String resourceUrl = getResourceUrl();
		
		if(resourceUrl == null) {
			Log.e(TAG, "getHttpShareUrl: ShareURL is not set");
			return null;
		}
		// Both values are needed because URLEncoder.encode would fail on null; returning early
		// here avoids that.
		if (getKiiId() == null || getPassword() == null) {
			return null;
		}
		String query = "";
		try {
			 // Example: for resource URL R, guid "abc", id "a b", password "p&q" and app name
			 // "demo", the result is R +
			 // "/resource-body/guid.abc?username=a+b&password=p%26q&app=demo". The guid and app
			 // name are inserted unencoded, and a null app name becomes the text "null".
			 query = String.format(getShareParameters(), guid, 
					URLEncoder.encode(getKiiId(),"UTF-8"),
					URLEncoder.encode(getPassword(),"UTF-8"),
					getAppName());
			 return resourceUrl + RESOURCE_BODY + query;
		} catch (UnsupportedEncodingException e) {
			 Log.e(TAG, "getDownloadHttpGetUrl UnsupportedEncodingException:"+e.getMessage());
		}
		 // Reached only if UTF-8 encoding throws, which Java platforms do not do in practice,
		 // since they must support UTF-8.
		 return null;
	}
	
	public static boolean getEnableTrafficLog (boolean flag) {
		return false;
	}
	
	
    public static boolean setSyncUrl(String url) {

        return setString(PREF_SYNC_URL, url);
    }

    public static boolean setShareUrl(String url) {

        return setString(PREF_SHARE_URL, url);
    }

    public static boolean setResourceUrl(String url){
        return setString(PREF_RESOURCE_URL, url);
    }

    public static boolean setPushUrl(String url) {

        return setString(PREF_PUSH_URL, url);
    }

    public static boolean setIdentityUrl(String url) {

        return setString(PREF_IDENTITY_URL, url);
    }

    public static boolean setAppUrl(String url) {

        return setString(PREF_APP_URL, url);
    }

    /**
     * Set the sync, share, resource and push URLs from one server base URL:
     * base + "/sync", "/share", "/resource" and "/push".
     * @param baseUrl the server base URL, without a trailing slash
     */
    public static void addServerUrls(String baseUrl) {
        // Example: base "B" stores "B/sync", "B/share", "B/resource" and "B/push". A base ending
        // in "/" yields a double slash. Each commit runs separately and the results are ignored,
        // so a failed write can leave the four URLs mismatched.
        setSyncUrl(baseUrl + "/sync");
        setShareUrl(baseUrl + "/share");
        setResourceUrl(baseUrl + "/resource");
        setPushUrl(baseUrl + "/push");
    }

    /**
     * Set whether the query strings of the URLs the SDK builds are to be obfuscated.
     */
    public static boolean setUrlQueryStringObfuscate(boolean flag) {
        return setBoolean(PREF_URL_QUERY_OBFUSCATE, flag);
    }

    public static boolean setPassword(String password) {

        return setString(PREF_PASSWORD, password);
    }

    public static boolean setDisplayName(String name) {
        // Null or empty names are rejected with false, and the display name already stored is left
        // unchanged. setCountry below follows the same rule.
        if (!TextUtils.isEmpty(name))
            return setString(PREF_DISPLAY_NAME, name);
        else
            return false;
    }

    public static boolean setCountry(String country) {

        if (!TextUtils.isEmpty(country))
            return setString(PREF_USER_COUNTRY, country);
        else
            return false;
    }
    public static boolean setSiteID(String siteID) {

        return setString(PREF_SERVER_SITE, siteID);
    }

    public static boolean setLastImageTime(long time) {

        return setLong(PREF_LAST_IMAGE_TIME, time);
    }

    public static long getLastImageTime() {

        // Image and video times default to 0, but the last successful sync and backup times use
        // getLong(key), which defaults to -1, so -1 there means never recorded.
        return getLong(PREF_LAST_IMAGE_TIME, 0);
    }

    public static boolean setLastVideoTime(long time) {

        return setLong(PREF_LAST_VIDEO_TIME, time);
    }

    public static long getLastVideoTime() {

        return getLong(PREF_LAST_VIDEO_TIME, 0);
    }

    public static boolean setLastSuccessfulSyncTime(long time) {

        return setLong(PREF_LAST_SUCCESSFUL_SYNC_TIME, time);
    }

    public static long getLastSuccessfulSyncTime() {

        return getLong(PREF_LAST_SUCCESSFUL_SYNC_TIME);
    }

	public static boolean setLastSuccessfulBackupTime(long time) {

        return setLong(PREF_LAST_SUCCESSFUL_BACKUP_TIME, time);
    }

    public static long getLastSuccessfulBackupTime() {

        return getLong(PREF_LAST_SUCCESSFUL_BACKUP_TIME);
    }
    
    /**
     * Returns the first key that the JSON object's key iterator yields. For the account maps this
     * is the account id treated as the default. It returns null for an empty object or unparseable
     * text.
     */
    @SuppressWarnings("unchecked")
	private static String getFirstItem(String jStr) {
    	try {
            JSONObject jObj = new JSONObject(jStr);
            if (jObj == null) {
            	return null;
            }
            // Only the key is returned; its value, the verified flag, is ignored here.
            Iterator jkeys = jObj.keys();
            if (!jkeys.hasNext()) {
            	return null;
            }
            return (String)jkeys.next();
    	}catch (JSONException jException) {
    		Log.e(TAG, "getFirstItem JSONException:"+jException.getMessage());
    		return null;
    	}
    }
    
    /**
     * Get if the sync SDK will generate thumbnails or not. 
     * Default is true
     * @return true if the sync SDK qill generate thumbnails; else otherwise.
     */
    public static boolean getGenerateThumbnail() {
    	return getBoolean(PREF_GENERATE_THUMBAILS, true);
    }
    
    /**
     * set if the sync SDK will generate thumbnails or not.
     * Default is true
     * @param enable true if the sync SDK qill generate thumbnails; else otherwise.
     */
    public static void setGenerateThumbnail(boolean enable) {
    	setBoolean(PREF_GENERATE_THUMBAILS, enable);
    }
    
    /**
     * get the assigned App name for current application.
     * This appName is assigned when the first time the application calls register
     * @return the assigned App name
     */
    public static String getAppName() {
    	return getString(PREF_APPNAME, null);
    }
    
    /**
     * set the assigned App name for current application.
     * This appName is assigned when the first time the application calls register
     */
    public static void setAppName(String appName) {
    	setString(PREF_APPNAME, appName);
    }
    
    /**
     * get sdk version
     * @return sdk version
     */
    public static String getSDKVersion() {
    	return getString(PREF_SDK_VERSION, SDK_VERSION);
    }

    
    /**
     * Get default email account
     * @return default email account
     */
    static String getDefaultEmailAccount() {
        // An empty stored string is caught here so that it never reaches JSON parsing. With
        // {"id1":true} stored, the result is "id1".
        String account = getString(PREF_EMAIL_ACCOUNT);
        if (TextUtils.isEmpty(account)) {
        	return null;
        }
        return getFirstItem(account);
    }

    /**
     * Get default phone account
     * @return default phone account
     */
    static String getDefaultPhoneAccount() {
        String account = getString(PREF_PHONE_ACCOUNT);
        if (TextUtils.isEmpty(account)) {
        	return null;
        }
        return getFirstItem(account);
    }

    /**
     * Save the user's KiiId
     * @param account the user's KiiId
     * @return true if successful
     */
    public static boolean setKiiId(String account) {
    	return setString(PREF_KII_ID, account);
    }
    
    /**
     * Get the user's Kii ID
     * @return Kii ID
     */
    public static String getKiiId() {
    	return getString(PREF_KII_ID);
    }
    
    /**
     * clear EMAIL_ACCOUNT, PHONE_ACCOUNT from preference
     * @return true on success
     */
    public static boolean clearAccounts() {
    	// The phone entry is cleared first. The email entry is attempted only if that commit
    	// succeeded, because && short-circuits.
    	if (clear(PREF_PHONE_ACCOUNT) && clear(PREF_EMAIL_ACCOUNT)) 
    		return true;
    	return false;
    }
    
    /**
     * Replaces one key inside the JSON object stored as a string under prefName and writes the
     * whole object back. Example: with {"id1":false} stored, setJSON(pref, "id1", true) stores
     * {"id1":true}, and setJSON(pref, "id2", false) adds a second entry.
     */
    @SuppressWarnings("unchecked")
	private static boolean setJSON(String prefName, String key, Object value){
    	String accounts = getString(prefName);
    	JSONObject jObj = null;
    	
		// Text that is missing, empty or unparseable is replaced by a fresh object, so corrupt
		// stored text is dropped and overwritten by the next write.
		if (!TextUtils.isEmpty(accounts)){
			try {
				jObj = new JSONObject(accounts);
	    	} catch (JSONException jException) {
	    		 jObj = null;
	    	}
		}   		
    	
		if (jObj == null)
    		jObj = new JSONObject();
    	
    	if (jObj.has(key))
    		jObj.remove(key);
    	
    	try {
			jObj.put(key, value);
		} catch (JSONException jException) {
			Log.e(TAG, "setJSON JSONException:"+jException.getMessage());
			return false;
		}
    	
    	// Success depends on the final commit; a failed put returns false before anything is
    	// written.
    	return setString(prefName, jObj.toString());
    }
    
    /**
     * set user's account
     * @param type the account type. One of the following types: EMAIL, PHONE, KII_ID
     * @param dataId the datId
     * @param verified the validation of the account
     * @return true on success
     */
    public static boolean setAccounts(String type, String dataId, boolean verified) {
    	// Maps the public account type to its preference key. An unrecognised type is used
    	// unchanged as the key, which is why it still reaches setJSON in the last branch.
    	String prefType = type;
    	if(ACCOUNT_TYPE_EMAIL.equalsIgnoreCase(type))
    		prefType = PREF_EMAIL_ACCOUNT;
    	else if(ACCOUNT_TYPE_PHONE.equalsIgnoreCase(type))
    		prefType = PREF_PHONE_ACCOUNT;
    	else if(ACCOUNT_TYPE_KII_ID.equalsIgnoreCase(type))
    		prefType = PREF_KII_ID;
    	
    	if(PREF_PHONE_ACCOUNT.equalsIgnoreCase(prefType) || PREF_EMAIL_ACCOUNT.equalsIgnoreCase(prefType)) {
    		// A verified account only ever sets the shared validated flag to true. Saving an
    		// unverified account never clears it, so the flag stays true once any verified email
    		// or phone account is saved.
    		if (verified) {
    			setAccountValidated(true);    	
    		}
			return setJSON(prefType, dataId, verified); 
    	}
    	else if(PREF_KII_ID.equalsIgnoreCase(prefType)) {
    		// An id that is already stored is kept; dataId is written only when none exists. The
    		// method returns true whether or not that write happened or succeeded.
    		String id = getKiiId();
    		if(TextUtils.isEmpty(id)) {
    			setKiiId(dataId);
    		}
    		
    		return true;
    	}
    	else {
    		// The log line includes the data id and the verified flag, and the value is still
    		// saved under the raw type string.
    		Log.e(TAG, "Unknown account type:"+type+"; "+dataId+"; "+verified);    		
    		return setJSON(prefType, dataId, verified);   
    	}
    }

    /**
     * Set the user's account has been validated or not
     * @param isValidated true - the account has been validated. Otherwise, false
     */
    public static boolean setAccountValidated(boolean isValidated) {
    	return setBoolean(PREF_ACCOUNT_VALIDATED, isValidated);
    }
    
    /**
     * Get the status of user's accounts
     * @return true - all accounts have been verified on server. Otherwise, false
     */
    public static boolean getAccountValidated() {
    	// Defaults to false. It becomes true only through setAccountValidated, which setAccounts
    	// calls when it saves a verified email or phone account.
    	return getBoolean(PREF_ACCOUNT_VALIDATED);
    }
    
    // General getter, setter to access SharedPreferences.
    
    /**
     * save a long value for a key
     * @param key
     * @param value
     * @return true if successful
     */
    public static boolean setLong(String key, long value) {
    	Editor editor = mPref.edit();
    	editor.putLong(key, value);
    	return editor.commit();
    }
    
    /**
     * get a long value for key
     * @param key
     * @return the long value of key, the default value is -1
     */
    public static long getLong(String key) {
    	// -1 is the "not set" marker for this overload; use the two-argument form when -1 could be
    	// a real stored value.
    	return mPref.getLong(key, -1);
    }
    
    /**
     * get a long value for key
     * @param key
     * @param defaultValue the default value to be returned if the key does not exist
     * @return the long value of key, defaultValue if not set
     */
    public static long getLong(String key, long defaultValue) {
    	return mPref.getLong(key, defaultValue);
    }
    
    /**
     * save a boolean value for a key
     * @param key
     * @param value
     * @return true if successful
     */
    public static boolean setBoolean(String key, boolean value) {
    	Editor editor = mPref.edit();
    	editor.putBoolean(key, value);
    	return editor.commit();
    }
    
    /**
     * get a boolean value for key
     * @param key
     * @return the boolean value of key, false if not set or value is false
     */
    public static boolean getBoolean(String key) {
    	return mPref.getBoolean(key, false);
    }
    
    /**
     * get a boolean value for key
     * @param key the key
     * @param defaultValue the default value to be returned if the key does not exist
     * @return the boolean value of key, defaultValue if not set
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
    	return mPref.getBoolean(key, defaultValue);
    }

    

    /**
     * add a account
     * 
     * @param password
     *            password to be stored
     * @param accountAttributes
     *            attributes of the account
     */
    public static boolean addAccount(String password, Bundle accountAttributes) {
    	
    	// A null password aborts before anything is written. After that, the password is stored
    	// before the Bundle is read, so a null Bundle throws only after the password has already
    	// been saved.
    	if (password == null) {
    		return false;
    	}

    	setPassword(password);

        if (accountAttributes.containsKey(TAG_DISPLAYNAME)) {
        	setDisplayName(accountAttributes.getString(TAG_DISPLAYNAME));
        }

        if(accountAttributes.containsKey(TAG_SITE)) {
        	setSiteID(accountAttributes.getString(TAG_SITE));
        }

        // The Bundle key is the literal "KII_ID", the same text as ACCOUNT_TYPE_KII_ID, not
        // TAG_KIIID.
        if(accountAttributes.containsKey("KII_ID")) {
        	setKiiId(accountAttributes.getString("KII_ID"));
        }
        
        if(accountAttributes.containsKey(TAG_COUNTRY)) {
        	setCountry(accountAttributes.getString(TAG_COUNTRY));
        }
    	
    	// Returns true whenever the password was non-null, even if a commit failed or
    	// setDisplayName or setCountry rejected an empty value.
    	return true;
    }
    
    /**
     * Copies the login data from userInfo into the preferences: password, user id as PREF_KII_ID,
     * server URL as the sync URL, then account type, name, app id and app key. The results of
     * these writes are ignored.
     */
    static void addKiiUMInfo(KiiUMInfo userInfo) {
    	setPassword(userInfo.getPassword());
    	setKiiId(userInfo.getUserId());
    	setSyncUrl(userInfo.getServerUrl());

    	setAccountType(userInfo.getAccountType());
    	setAccountName(userInfo.getAccountName());
    	setAppId(userInfo.getAppId());
    	setAppKey(userInfo.getAppKey());
    	
    	// Marks the user as logged in only after all the other fields have been written, so
    	// isLoggedIn turns true last.
    	setLoggedIn();
    }
    
    static void setAccountType(String accType) {
    	setString(PREF_ACCOUNT_TYPE, accType);
    }
    
    static void setAccountName(String accName) {
    	setString(PREF_ACCOUNT_NAME, accName);
    }
    
    static void setAppId(String appId) {
    	setString(PREF_APP_ID, appId);
    }
    
    static void setAppKey(String appKey) {
    	setString(PREF_APP_KEY, appKey);
    }
    
    static String getAccountType() {
    	return getString(PREF_ACCOUNT_TYPE);
    }
    
    static String getAccountName() {
    	return getString(PREF_ACCOUNT_NAME);
    }
    
    static String getAppId() {
    	return getString(PREF_APP_ID);
    }
    
    static String getAppKey() {
    	return getString(PREF_APP_KEY);
    }
    
    /**
     * clear all data saved in the preference
     * @return true on success
     */
    public static boolean clearAll() {
    	// Removes every key, including PREF_APPNAME and the logged-in flag. The profile picture
    	// and account files are not touched.
    	Editor editor = mPref.edit();
    	editor.clear();
    	return editor.commit();
    }

    /**
     * clear all except app name
     * @return true on success
     */
    public static boolean clearAllWithoutAppId() {
    	// Keeps only PREF_APPNAME. PREF_APP_ID and PREF_APP_KEY are removed like every other key.
    	Editor editor = mPref.edit();
    	
    	// getAll gives a snapshot, so queuing removals on the editor while looping does not change
    	// the set being iterated; all removals land in one commit.
    	Map<String,?> prefs = mPref.getAll();
    	Set<String> keySet = prefs.keySet();
    	
    	for (String key :keySet) {
    		if (!PREF_APPNAME.equals(key)) {
    			editor.remove(key);
    		}
    	}
    	
    	return editor.commit();
    }
    
    /**
     * Save the profile picture into local
     * @param input the bytes of the picture
     * @return true if saved successful
     */
    public static boolean setProfilePic(byte[] input) {
		FileOutputStream os = null;
		try {
			// MODE_PRIVATE replaces any earlier picture instead of appending to it. A null input
			// throws inside the try, closes the stream and returns false.
			os = mContext.openFileOutput(PROFILE_PIC_NAME, Context.MODE_PRIVATE);
			os.write(input);
			os.close();
			return true;
		}
		catch (Exception ex) {
			try { if (os != null) os.close(); } catch (Exception e) { }
			return false;
		}
    }
    
    /**
     * Get the user's profile pic from local
     * @return the profile pic
     */
    public static byte[] getProfilePic() {
    	// Stays null when the file is missing or reading fails, so callers must handle null as
    	// well as an empty array.
    	byte[] result = null;
    	try {
    		FileInputStream is = mContext.openFileInput(PROFILE_PIC_NAME);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count=-1;
			// Copies the file in 1024-byte chunks until read returns -1 at end of file. Example: a
			// 2500-byte file is read as 1024 + 1024 + 452.
			while((count=is.read(buffer))!=-1) {
			  out.write(buffer, 0, count);
			}
			out.flush();
			out.close();
			is.close();
			result = out.toByteArray();
    	}
		catch (Exception ex) {
			// Any failure returns null, and an input stream that was already opened is left
			// unclosed on this path.
			return result;
		}
		return result;
    }
    
    /**
     * Check the app using default password or the user's password
     * @return true if the app is using default password
     */
	public static boolean isUsingDefaultPassword() {
		// Defaults to false, so a stored password counts as the user's own until
		// setUsingDefaultPassword(true) is called.
		return mPref.getBoolean(PREF_IS_DEFAULT_PASSWORD, false);
	}

	/**
	 * Set the flag which indicates the app is using default password
	 * @param isUsing true if the app is using default password
	 * @return true if the flag is set successful
	 */
	public static boolean setUsingDefaultPassword(boolean isUsing) {
		return setBoolean(PREF_IS_DEFAULT_PASSWORD, isUsing);
	}
	
	/**
	 * Private file holding the KiiAccount list written with Java object serialization.
	 */
	private static final String FILE_KIIUSERS = "my_accounts";
	
	public static void saveKiiUserAccounts(List<KiiAccount> accounts) {
		FileOutputStream os = null;
		try {
			os = mContext.openFileOutput(FILE_KIIUSERS, Context.MODE_PRIVATE);
			// writeObject serializes the whole list, so every element must be Serializable. Any
			// failure, including a non-serializable element or an I/O error, is swallowed and the
			// call gives no signal.
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(accounts);
			oos.flush();
			oos.close();
		}
		catch(Exception ex) {
			
		}
	}
	
	@SuppressWarnings("unchecked")
	public static List<KiiAccount> getKiiUserAccounts() {
		// Starts as an empty list, so a missing or unreadable file, or a failed cast, yields an
		// empty list rather than null.
		List<KiiAccount> accounts = new ArrayList<KiiAccount>();
		FileInputStream is = null;
		try {
			is = mContext.openFileInput(FILE_KIIUSERS);
			ObjectInputStream ois = new ObjectInputStream(is);
			accounts = (List<KiiAccount>) ois.readObject();
			ois.close();
		}
		catch(Exception ex) {
			try { if (is != null) is.close(); } catch (Exception e) { }
		}
		
		return accounts;
	}
    
    /**
     * set the server used disk space
     * @param volume the server used disk space,or -1 if not set
     * @return true if set successful
     */
    public static boolean setServerUsedDiskSpace(long volume) {
    	return setLong(PREF_SERVER_USED_SPACE, volume);
    }
    
    /**
     * get the server used disk space
     * @return the server used disk space, or -1 if not set
     */
    public static long getServerUsedDiskSpace() {
    	// -1 marks that no server usage figure has been saved yet, which also holds after
    	// clearAll.
    	return getLong(PREF_SERVER_USED_SPACE, -1);
    }
    
    public static boolean isLoggedIn() {
    	// Nothing in this class sets this flag back to false; it is removed only by clearAll or
    	// clearAllWithoutAppId, after which the default false applies.
    	return getBoolean(PREF_SET_LOGIN, false);
    }
    
    public static void setLoggedIn() {
    	setBoolean(PREF_SET_LOGIN, true);
    }
    
    public static void setUUIDDeviceId(String UuidDeviceId) {
    	setString(PREF_UUID_DEVICEID, UuidDeviceId);
    }
    
    /**
     * Returns null until setUUIDDeviceId has stored a value, and again after either clear method
     * removes it.
     */
    public static String getUUIDDeviceId() {
    	return getString(PREF_UUID_DEVICEID);
    }
}
