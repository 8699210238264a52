package com.brivelor.sync;

import org.apache.http.HttpStatus;

/*
 * 
 * A class for keeping track of the current sync in progress, including whether a full
 * sync has been requested and the last message back from the sync.
 */
public class SyncMsg {


    /**
     * No error
     */
    public static final int OK = 0;

    /**
     *  No error 
     */
    public final static int ERROR_NONE = 0;
    
    /**
     * Delete request, record was already deleted previously
     */
    public final static int ALREADY_DELETED = 1;
    
    /**
     * Sync error on authentication
     */
    public final static int ERROR_AUTHENTICAION_ERROR         = -1;
    
    /**
     * Sync error on no account present
     */
    public final static int ERROR_NO_ACCOUNT                  = -2;
    
    /**
     * Sync error on different account used
     */
    public final static int ERROR_DIFFERENT_USERNAME          = -3;
    
    /**
     * Sync error on non-verified account used
     */
    public final static int ERROR_NON_VERIFIED_USERNAME       = -4;
    
    /**
     * Sync error on invalid input parameters
     */
    public final static int ERROR_INVALID_INPUT               = -5;
    
    /**
     * Sync error on account already used
     */
    public final static int ERROR_ALREADY_KII_USER            = -6;
    
    /**
     * Sync error on db record update 
     */
    public final static int ERROR_DB_RECORD_UPDATE            = -8;
    
    /**
     * Sync error on server remote invocation 
     */
    public final static int ERROR_REMOTE_INVOCATION           = -9;

    /**
     * Sync error on  no network 
     */        
    public final static int ERROR_NO_CONNECTION               = -10;
    
    /**
     * Sync error on  no host
     */
    public final static int ERROR_NO_HOST                     = -11;
    
    /**
     * Sync error on  timeout 
     */    
    public final static int ERROR_TIMEOUT                     = -12;
    
    /**
     * Sync error on  IO 
     */
    public final static int ERROR_IO                          = -13;
    
    /**
     * Sync error on  protocol 
     */
    public final static int ERROR_PROTOCOL                    = -14;
    
    /**
     * Sync error on  server hard error 
     */
    public final static int ERROR_SERVER_HARD_ERROR           = -15;
    
    /**
     * Sync error on server temp error 
     */
    public final static int ERROR_SERVER_TEMP_ERROR           = -16;
    
    /**
     * Sync error on site error 
     */
    public final static int ERROR_GET_SITE_ERROR              = -17;
    
    /**
     * Sync error on  json parsing 
     */
    public final static int ERROR_JSON			              = -18;
    
    /**
     * Sync error on  interrupted 
     */
    public final static int ERROR_INTERRUPTED                 = -19;
    
    /**
     * Sync error on  get accounts 
     */
    public final static int ERROR_GET_ACCOUNTS                = -21;
    
    /**
     * Sync error on  HTTP 
     */
    public final static int ERROR_HTTP_ERROR                  = -22;
    
    /**
     * Sync error on  record or file not found on server
     */
    public final static int ERROR_RECORD_NOT_FOUND            = -50;
    
    public final static int ERROR_FILE_NOT_FOUND              = -51;
    
    /**
     * Sync error on updating preferences
     */
    public final static int ERROR_UPDATE_PREF                 = -52;
    
    /**
     * Sync error on  generic errors
     */
    public final static int ERROR_GENERIC_SYNC_ERROR          = -53;
    
    public final static int ERROR_FILE_NULL                   = -54;
    
    public final static int ERROR_FILE_NOT_SYNC               = -55;
        
    /**
     * Server error on user email or phone number already exits 
     */
    public final static int ERROR_RECORD_ALREADY_EXIST        = -56;    
    
    /**
     * Warning when email is empty 
     */
    public final static int ERROR_EMAIL_EMPTY                 = -60;
    
    /**
     * Warning when email too short 
     */
    public final static int ERROR_EMAIL_TOO_SHORT             = -61;
    
    /**
     * Warning when email too long 
     */
    public final static int ERROR_EMAIL_TOO_LONG              = -62;
    
    /**
     * Warning when username is not an email address 
     */
    public final static int ERROR_USERNAME_NOT_EMAIL          = -63;
    
    /**
     * Warning when password is blank 
     */
    public final static int ERROR_PASSWORD_EMPTY              = -64;
    
    /**
     * Warning when password is too short 
     */
    public final static int ERROR_PASSWORD_TOO_SHORT          = -65;
    
    /**
     * Warning when password is too long 
     */
    public final static int ERROR_PASSWORD_TOO_LONG           = -66;
    
    /**
     * Warning when passwords don't match 
     */
    public final static int ERROR_PASSWORD_NOT_MATCHED        = -67;
    
    public final static int ERROR_PHONE_EMPTY                 = -68;
    
    public final static int ERROR_PHONE_TOO_SHORT             = -69;
    
    public final static int ERROR_PHONE_TOO_LONG              = -70;
    
    public final static int ERROR_USERNAME_NOT_PHONE          = -71;
    
    public final static int ERROR_USERNAME_EMPTY              = -72;
    
    public final static int ERROR_USERNAME_NOT_CORRECT        = -73;

    /**
     * Sync error when server quota is exceeded
     */
    public final static int ERROR_SERVER_QUOTA_EXCEEDED       = -74;    
    
    /**
     * Sync error on unknown status code 
     */
    public final static int ERROR_UNKNOWN_STATUSCODE          = -99;    
    
    /**
     * Sync error on status for last sync, sync not running 
     */
    public final static int SYNC_NOT_RUNNING                  = -102;
    
    /**
     * Sync error on setup needed 
     */
    public final static int ERROR_SETUP                       = -103;  
    
    public static int convertStatusCodeToKiiError(int statusCode) {
    	// HTTP codes 200 to 299 all map to OK (0). Any other code from 100 to 599 comes back
    	// negated, so 404 gives -404 and 503 gives -503. Anything outside that range, including
    	// negatives and zero, gives ERROR_UNKNOWN_STATUSCODE.
    	if ((statusCode >= HttpStatus.SC_OK) && (statusCode < HttpStatus.SC_MULTIPLE_CHOICES))
    		return OK;
    	else if (statusCode >= ERROR_STATUSCODE_MIN && statusCode <= ERROR_STATUSCODE_MAX) 
    			return -statusCode;
    	else
    		return ERROR_UNKNOWN_STATUSCODE;    			
    }
        
    /**
     * Static counters are shared by every SyncMsg and every thread. Nothing in this class
     * increments or resets them, and neither the copy constructor nor clone touches them.
     */
    public static int numIoExceptions = 0;
    public static int numAuthExceptions = 0;
    public static int numParseExceptions = 0;
    public static int numUserException = 0;
    
    /** Pass a message from UI asking for a full sync */
    public boolean fullSyncRequested = false;    
    
    /** Message back from one of the sync attempts about the results of the last sync */
    public int sync_result;
    /**
     * Text that goes with sync_result. It stays null until something sets it.
     */
    public String sync_resultMsg;

    /**
     * These bounds are used by convertStatusCodeToKiiError above. Being compile-time constants,
     * they are set before any method runs, even though they are declared after it.
     */
    private static final int ERROR_STATUSCODE_MIN = 100;
    private static final int ERROR_STATUSCODE_MAX = 599;
    
    /**
     * Starts with fullSyncRequested false, sync_result 0 (equal to OK) and sync_resultMsg null.
     */
    public SyncMsg() {
    	
    }
    
    /**
     * Copies only the three instance fields. The message String is shared rather than duplicated,
     * which is harmless because Strings are immutable.
     */
    public SyncMsg(SyncMsg syncMsg) {
    	this.fullSyncRequested = syncMsg.fullSyncRequested;
    	this.sync_result = syncMsg.sync_result;
    	this.sync_resultMsg = syncMsg.sync_resultMsg;
    }
    
    /**
     * Builds a new object instead of calling super.clone, so the class needs no Cloneable and this
     * never throws CloneNotSupportedException. The result matches the copy constructor.
     */
    @Override
    public SyncMsg clone() {
    	SyncMsg msg = new SyncMsg();
    	msg.fullSyncRequested = this.fullSyncRequested;
    	msg.sync_result = this.sync_result;
    	msg.sync_resultMsg = this.sync_resultMsg;
    	return msg;
    }
    
    /**
     *  Flags and constants used for synchronizing data with the PFS service 
     *  
     */
    
    /* Errors and sync results */
    
    /**
     * PFS sync result error HTTP network error
     */  
    public static final int PFS_NETWORK_ERROR = -2000;
    
    /**
     * HTTP download error
     */
    public static final int HTTP_DOWNLOAD_ERROR = -3000;
    
    /**
     * PFS sync result successful
     */
    public static final int PFS_SYNCRESULT_SUCCESSFULLY = 0;
    
    /**
     * PFS sync result: wait
     */
    public static final int PFS_SYNCRESULT_WAIT = 1;
    
    /**
     * PFS sync result: wait for user to log in
     */
    public static final int PFS_SYNCRESULT_WAIT_LOGIN = 2;
    
    /**
     * PFS sync result: more data to sync
     */
    public static final int PFS_SYNCRESULT_MORE = 3;
    
    /**
     * PFS sync result: force stop
     */
    public static final int PFS_SYNCRESULT_FORCE_STOP = 4;
    
    /**
     * PFS sync result: busy
     */
    public static final int PFS_SYNCRESULT_BUSY = 5;
    
    /**
     * PFS sync result: running
     */
    public static final int PFS_SYNCRESULT_RUNNING = 6;
    
    /**
     * PFS sync result: request force stop
     */
    public static final int PFS_SYNCRESULT_REQUEST_FORCE_STOP = 7;

    /**
     * PFS failure results are negative, from -1001 to -1011. Success and in-progress states above
     * are zero or positive.
     */
    public static final int PFS_SYNCRESULT_AUTHFAILED = -1001;        
    public static final int PFS_SYNCRESULT_TIMEOUT = -1002;    
    public static final int PFS_SYNCRESULT_REMOTEEXCEPTION = -1003;            
    public static final int PFS_SYNCRESULT_NOT_SETUP = -1004;     
    public static final int PFS_SYNCRESULT_USER_EXPIRED = -1005;
    public static final int PFS_SYNCRESULT_OTHERERROR = -1010;    
    public static final int PFS_SYNCRESULT_NO_EXTRAS = -1011;   
        
    /**
     * PFS sync result: general error
     */
    public static final int PFS_SYNCRESULT_PFS_ERROR = -2000;  
    
    
    /**
     * These occupy -101 to -110, the same range that convertStatusCodeToKiiError returns for 1xx
     * codes. -102 and -103 also equal SYNC_NOT_RUNNING and ERROR_SETUP, so one switch cannot have
     * case labels for both names of a pair.
     */
    public static final int ERROR_PFS_NG = -101; 
    public static final int ERROR_PFS_INVARGS = -102; 
    public static final int ERROR_PFS_DETECT_DUPLICATION = -103;
    public static final int ERROR_PFS_DETECT_COLLISION = -104; 
    public static final int ERROR_PFS_NOTFOUND = -105; 
    public static final int ERROR_PFS_BUSY = -106;     
    public static final int ERROR_PFS_PAUSED = -107;     
    public static final int ERROR_PFS_RUNNING = -108;         
    public static final int ERROR_PFS_FORBIDDEN =  -109    ;
    public static final int ERROR_PFS_LUID_ALREADY_INUSE = -110;
    
    /**
     * File errors continue the PFS numbering from -111 to -116. They are separate from
     * ERROR_FILE_NOT_FOUND (-51).
     */
    public static final int ERROR_FILE_NOTFOUND = -111; 
    public static final int ERROR_FILE_MODIFIED = -112; 
    public static final int ERROR_FILE_CANNOTREAD = -113; 
    public static final int ERROR_ACCESS_FILE = -114; 
        
    public static final int ERROR_FILE_EXISTS = -115; 
    public static final int ERROR_FILE_IO = -116; 
    
    public static final String SYNC_MSG_INTERRUPTED = "Interrupted by System";
    public static final String SYNC_MSG_WAIT = "Waiting for PFS";
    public static final String SYNC_MSG_SETUP = "Not yet setup";
    public static final String SYNC_MSG_BUSY = "Existing Sync Session in pogress";
    public static final String SYNC_MSG_NO_USER = "No user account";
    public static final String SYNC_MSG_SERVER_QUOTA_EXCEEDED = "Server quota exceeded";
    /**
     * A key string, not a message. It is kept apart from the SYNC_MSG_ texts.
     */
    public static final String SYNC_FAIL_REASON_KEY = "sync_fail_reason";
    
    public static final String SYNC_MSG_FILE_NOTFOUND = "File not found";
    public static final String SYNC_MSG_FILE_MODIFIED = "File is modified";
    public static final String SYNC_MSG_FILE_CANNOTREAD = "File can not be read";
    
    public static final String SYNC_MSG_NO_EXTRAS = "Sync is called without extra parameter";    

}
