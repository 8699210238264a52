/*
 * Calls the identity service over HTTP and mirrors its answers into SyncPref. Each operation
 * builds a JSON body and hands it to send, which chooses the HTTP verb, sets content type, user
 * agent and Basic credentials, and reads the whole answer into a Reply whose status becomes a
 * result code. Calls made as the user take the kii id and password already held in SyncPref, so
 * they depend on an earlier login. Profile answers become KiiAccount lists in accounts and are
 * written back by storeAccounts. verifyAccount, createUser, checkIsKiiUser and getKiiUserProfile
 * let I/O and JSON errors propagate, while the other calls catch them and return a code or null.
 */
package com.brivelor.sync;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brivelor.sync.utils.HttpClientUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the identity service at {@link SyncPref#getIdentityUrl()}: registration, login,
 * profile, password and account changes, and looking people up. Requests and answers are JSON
 * with the names SyncPref.TAG_*; calls made as the user carry HTTP Basic credentials (kii id or
 * address, and password). An HTTP status becomes a result code through
 * {@link SyncMsg#convertStatusCodeToKiiError(int)}.
 */
public class IdentityManager {
    private static final String TAG = "IdentityManager";

    /** A status and the JSON text of an answer. */
    private static class Reply {
        /**
         * The raw HTTP status; body is the full answer text, empty when the response has no
         * entity.
         */
        int status;
        String body;

        /**
         * ok holds only when the mapped code equals SyncMsg.OK.
         */
        int code() {
            return SyncMsg.convertStatusCodeToKiiError(status);
        }

        boolean ok() {
            return code() == SyncMsg.OK;
        }
    }

    /**
     * @param context the application context; the user's state lives in SyncPref, set up before
     */
    public IdentityManager(Context context) {
    }

    /**
     * Logs in: on success stores the user's kii id, username, password, display name, country,
     * site and accounts and sets the logged-in flag.
     * @param userID kii id or account address
     * @return 0 or the mapped HTTP status (-401 wrong password, -404 unknown user)
     */
    int verifyAccount(String userID, String password) throws ClientProtocolException, IOException,
            JSONException {
        // Fetching the profile with the given credentials is the login check: a wrong password or
        // unknown user returns the mapped code here with nothing stored.
        Reply r = send("GET", "me", null, userID, password);
        if (!r.ok()) {
            return r.code();
        }
        JSONObject profile = new JSONObject(r.body);
        Bundle attributes = new Bundle();
        // The server's kii id is stored under KII_ID; optional fields that are absent or JSON null
        // are left out of the bundle.
        attributes.putString("KII_ID", profile.getString(SyncPref.TAG_KIIID));
        for (String tag : new String[] { SyncPref.TAG_DISPLAYNAME, SyncPref.TAG_COUNTRY, SyncPref.TAG_SITE }) {
            if (!profile.isNull(tag)) {
                attributes.putString(tag, profile.getString(tag));
            }
        }
        SyncPref.addAccount(password, attributes);
        // Logging in with an address keeps that address as username. Example: logging in with an
        // email returns a profile whose kii id differs, so setUsername stores the email; logging
        // in with the kii id itself skips this.
        if (!userID.equals(profile.getString(SyncPref.TAG_KIIID))) {
            SyncPref.setUsername(userID);
        }
        storeAccounts(profile);
        // Set last, so a JSONException on the way leaves the user not logged in.
        SyncPref.setLoggedIn();
        return SyncMsg.OK;
    }

    /**
     * Registers a new user with the email address and/or mobile number as accounts. Nothing is
     * stored: the app connects afterwards.
     * @return 0 or the mapped HTTP status (-409 an address is already a user's)
     */
    int createUser(String email, String password, String nickName, String country, String mobile,
            String invCode, String siteID) throws ClientProtocolException, IOException, JSONException {
        // put with a null value removes the key, so optional fields left null are simply not sent.
        JSONObject req = new JSONObject();
        req.put(SyncPref.TAG_EMAIL, email);
        req.put(SyncPref.TAG_PASSWORD, password);
        req.put(SyncPref.TAG_DISPLAYNAME, nickName);
        req.put(SyncPref.TAG_COUNTRY, country);
        req.put(SyncPref.TAG_PHONE, mobile);
        req.put(SyncPref.TAG_INVITATION_CODE, invCode);
        req.put(SyncPref.TAG_SITE, siteID);
        // Sent without credentials.
        return send("POST", "users", req, null, null).code();
    }

    /** Sets the display name on the server and, when it took it, locally. */
    int setDisplayName(String name) {
        try {
            JSONObject req = new JSONObject().put(SyncPref.TAG_DISPLAYNAME, name);
            // The local name changes only after the server accepted it, so a failure leaves both
            // sides unchanged.
            Reply r = sendAsMe("POST", "me/profile", req);
            if (r.ok()) {
                SyncPref.setDisplayName(name);
            }
            return r.code();
        } catch (Exception e) {
            return errorCode("setDisplayName", e);
        }
    }

    /** Uploads the locally stored profile picture; on success the pending-update flag is cleared. */
    int updateMyProfilePicture() {
        try {
            // The picture bytes go as an octet-stream PUT; a failed upload leaves the pending flag
            // set.
            Reply r = sendAsMe("PUT", "me/picture", SyncPref.getProfilePic());
            if (r.ok()) {
                SyncPref.setUpdateProfile(false);
            }
            return r.code();
        } catch (Exception e) {
            return errorCode("updateMyProfilePicture", e);
        }
    }

    /** Changes the password, authenticating with the old one; on success stores the new one. */
    int changePassword(String oldPassword, String newPassword) {
        try {
            JSONObject req = new JSONObject().put(SyncPref.TAG_PASSWORD, newPassword);
            // Authenticates with the old password given, not the stored one, so a wrong old
            // password fails even when SyncPref holds the right one.
            Reply r = send("POST", "me/password", req, SyncPref.getKiiId(), oldPassword);
            if (r.ok()) {
                SyncPref.setPassword(newPassword);
            }
            return r.code();
        } catch (Exception e) {
            return errorCode("changePassword", e);
        }
    }

    /** Adds an account address to the user; the stored accounts follow the server's answer. */
    int addAccount(String account, String type) {
        try {
            JSONObject req = new JSONObject().put(SyncPref.TAG_ACCOUNT_ADDRESS, account)
                    .put(SyncPref.TAG_ACCOUNT_TYPE, type);
            // On success the answer is the whole profile, whose accounts replace the stored list.
            return accountsChanged(sendAsMe("POST", "me/accounts", req));
        } catch (Exception e) {
            return errorCode("addAccount", e);
        }
    }

    /** Removes an account address of the user; the stored accounts follow the server's answer. */
    int removeAccount(String account, String type) {
        try {
            // The address travels URL-encoded in the query string, because this DELETE carries no
            // body; a leading + in a phone number becomes %2B.
            return accountsChanged(sendAsMe("DELETE", "me/accounts?" + SyncPref.TAG_ACCOUNT_ADDRESS + "="
                    + URLEncoder.encode(account, "UTF-8"), null));
        } catch (Exception e) {
            return errorCode("removeAccount", e);
        }
    }

    /** Asks the service to send the owner of the address a password reminder. */
    int remindPassword(String account) {
        try {
            JSONObject req = new JSONObject().put(SyncPref.TAG_ACCOUNT_ADDRESS, account);
            // Sent without credentials, so no login is needed.
            return send("POST", "password/remind", req, null, null).code();
        } catch (Exception e) {
            return errorCode("remindPassword", e);
        }
    }

    /**
     * @return those of the candidate addresses that belong to a Kii user, or null if the service
     *         refused the request
     */
    public static List<String> checkIsKiiUser(List<String> candidates, String countryCode)
            throws ClientProtocolException, IOException, JSONException {
        JSONObject req = new JSONObject().put(SyncPref.TAG_ACCOUNTS, new JSONArray(candidates))
                .put(SyncPref.TAG_COUNTRY, countryCode);
        Reply r = send("POST", "users/check", req, null, null);
        if (!r.ok()) {
            // null tells a refused request apart from an empty list of matches.
            return null;
        }
        JSONArray found = new JSONArray(r.body);
        List<String> users = new ArrayList<String>();
        for (int i = 0; i < found.length(); i++) {
            users.add(found.getString(i));
        }
        return users;
    }

    /**
     * The Kii user owning the account (a kii id or an address), looked up as the logged-in user.
     * @return the user, or null if the account is no Kii user's or the lookup was refused
     */
    public static KUser getKiiUserProfile(String account) throws ClientProtocolException, IOException,
            JSONException {
        // One account, no type, authenticated as the stored user; the single answer is returned
        // only when it is flagged as a Kii user.
        List<KUser> users = lookUp(Collections.singletonList(account), null, SyncPref.getKiiId(),
                SyncPref.getPassword());
        return users != null && users.get(0).isKiiUser() ? users.get(0) : null;
    }

    /**
     * One user per address, in order: the Kii user owning it, or else a non-Kii user whose kii id
     * and account are the address itself.
     * @param type the addresses' account type (EMAIL, PHONE or KII_ID)
     * @return the users, or null if the lookup failed
     */
    public static List<KUser> getKiiUsers(List<String> accounts, String type, String kiiId, String password) {
        try {
            // Unlike getKiiUserProfile, every failure, including I/O and malformed JSON, comes
            // back as null after logging.
            return lookUp(accounts, type, kiiId, password);
        } catch (Exception e) {
            Log.e(TAG, "getKiiUsers: " + e);
            return null;
        }
    }

    private static List<KUser> lookUp(List<String> accounts, String type, String kiiId, String password)
            throws IOException, JSONException {
        // A null type is left out of the request, since put with null removes the key.
        JSONObject req = new JSONObject().put(SyncPref.TAG_ACCOUNTS, new JSONArray(accounts))
                .put(SyncPref.TAG_ACCOUNT_TYPE, type);
        Reply r = send("POST", "users/lookup", req, kiiId, password);
        if (!r.ok()) {
            Log.w(TAG, "lookUp: status " + r.status);
            return null;
        }
        JSONArray found = new JSONArray(r.body);
        List<KUser> users = new ArrayList<KUser>();
        // Walks the request list and reads the answer by position, so entry i of the result always
        // belongs to address i; a JSON null at i means no Kii user owns it.
        for (int i = 0; i < accounts.size(); i++) {
            String address = accounts.get(i);
            KUser u = new KUser();
            u.mAccount = address;
            u.mAccount_type = type;
            // Defaults for a non-Kii user: the kii id is the address itself.
            u.mKiiId = address;
            if (!found.isNull(i)) {
                JSONObject profile = found.getJSONObject(i);
                u.mKiiId = profile.getString(SyncPref.TAG_KIIID);
                u.mDisplayName = profile.isNull(SyncPref.TAG_DISPLAYNAME) ? null
                        : profile.getString(SyncPref.TAG_DISPLAYNAME);
                u.mIsKiiUser = KUser.KII_USER;
                u.mAccounts = accounts(profile);
                // Without a given type, the type comes from the profile account whose address
                // equals the looked-up one, else ACCOUNT_TYPE_KII_ID; the last match wins.
                // Example: a kii id matches no account and keeps ACCOUNT_TYPE_KII_ID.
                if (type == null) { // the type of the address within the profile
                    u.mAccount_type = SyncPref.ACCOUNT_TYPE_KII_ID;
                    for (KiiAccount a : u.mAccounts) {
                        if (a._address.equals(address)) {
                            u.mAccount_type = a._type;
                        }
                    }
                }
            }
            users.add(u);
        }
        return users;
    }

    private static List<KiiAccount> accounts(JSONObject profile) throws JSONException {
        List<KiiAccount> list = new ArrayList<KiiAccount>();
        JSONArray a = profile.optJSONArray(SyncPref.TAG_ACCOUNTS);
        // A profile without an accounts array gives an empty list; verified is false when missing.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            list.add(new KiiAccount(o.getString(SyncPref.TAG_ACCOUNT_ADDRESS),
                    o.getString(SyncPref.TAG_ACCOUNT_TYPE), o.optBoolean(SyncPref.TAG_ACCOUNT_VERIFIED)));
        }
        return list;
    }

    /** Replaces the stored accounts of the user by those of the profile. */
    private static void storeAccounts(JSONObject profile) throws JSONException {
        List<KiiAccount> accounts = accounts(profile);
        // Cleared before writing so accounts the server dropped disappear locally; the list is
        // then also saved as a whole.
        SyncPref.clearAccounts();
        for (KiiAccount a : accounts) {
            SyncPref.setAccounts(a._type, a._address, a.verified);
        }
        SyncPref.saveKiiUserAccounts(accounts);
    }

    private static int accountsChanged(Reply r) throws JSONException {
        // Stores only on success; the code is returned either way.
        if (r.ok()) {
            storeAccounts(new JSONObject(r.body));
        }
        return r.code();
    }

    private static int errorCode(String call, Exception e) {
        Log.w(TAG, call + ": " + e);
        // ClientProtocolException is a subclass of IOException, so it must be tested first;
        // anything else, such as a JSONException, becomes ERROR_JSON.
        if (e instanceof ClientProtocolException) {
            return SyncMsg.ERROR_PROTOCOL;
        } else if (e instanceof IOException) {
            return SyncMsg.ERROR_IO;
        }
        return SyncMsg.ERROR_JSON;
    }

    /**
     * Authenticates with the kii id and password currently held in SyncPref.
     */
    private static Reply sendAsMe(String method, String path, Object body) throws IOException {
        return send(method, path, body, SyncPref.getKiiId(), SyncPref.getPassword());
    }

    /**
     * One request to the identity service.
     * @param body a JSONObject, picture bytes or null
     * @param id   the user to authenticate as, or null for none
     */
    private static Reply send(String method, String path, Object body, String id, String password)
            throws IOException {
        // path is appended directly, so the identity URL must end with the separator that paths
        // like me/profile need.
        String url = SyncPref.getIdentityUrl() + path;
        HttpRequestBase req;
        // GET and DELETE carry no body; any other method name is sent as POST unless it is PUT.
        if ("GET".equals(method)) {
            req = new HttpGet(url);
        } else if ("DELETE".equals(method)) {
            req = new HttpDelete(url);
        } else {
            HttpEntityEnclosingRequestBase r = "PUT".equals(method) ? new HttpPut(url) : new HttpPost(url);
            // A byte array goes as octet-stream; anything else is sent as the text String.valueOf
            // gives, which for a JSONObject is its JSON.
            if (body instanceof byte[]) {
                r.setEntity(new ByteArrayEntity((byte[]) body));
                r.setHeader("Content-Type", "application/octet-stream");
            } else {
                r.setEntity(new StringEntity(String.valueOf(body), "UTF-8"));
                r.setHeader("Content-Type", "application/json");
            }
            req = r;
        }
        req.setHeader("User-Agent", HttpClientUtils.getUserAgent());
        // Credentials are sent only when an id is given, and a null password counts as empty; id
        // and password joined by a colon are Base64-encoded on one line because of NO_WRAP.
        if (!TextUtils.isEmpty(id)) {
            String credentials = id + ":" + (password == null ? "" : password);
            req.setHeader("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // A new client per request; the entity is read completely into a string, so the Reply
        // holds no open stream.
        HttpResponse response = new DefaultHttpClient().execute(req);
        Reply reply = new Reply();
        reply.status = response.getStatusLine().getStatusCode();
        reply.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        return reply;
    }
}
