/*
 * Represents an error as a domain string, an integer code and an optional string map, and turns
 * that map's errorMessage entry into user-facing text. The errorMessage value is treated as the
 * name of an Android string resource; when it is absent or no such resource exists, the generic
 * server error string is returned, and a hard-coded English sentence is used if even that resource
 * is missing.
 */
package com.briririx.connect.errorhandling;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

public class Error {
    // Error domains
    public static final String BRIRIRIX_SERVER_ERROR_DOMAIN = "KompazzServerError";
    public static final String BRIRIRIX_CLIENT_ERROR_DOMAIN = "KompazzClientError";
    //Url error domain
    public static final String DOMAIN_URL_ERROR = "URLERROR";

    /**
     * Positive codes are numbers sent by the server; ErrorManager.briririxServerError(4) maps this
     * one to the resource name server_error_code_4.
     */
    public static final int BRIRIRIX_SERVER_ERROR_CODE_USER_EXISTS = 4;                                   // User already exists.
    public static final int BRIRIRIX_SERVER_ERROR_CODE_INVALIDATED_EMAIL = 10;
    public static final int BRIRIRIX_SERVER_ERROR_CODE_INVALIDATED_PASSWORD = 13;
    public static final int BRIRIRIX_SERVER_ERROR_CODE_FORMDESCRIPTOR_NOT_FOUND = 5;                      // Formdescriptor with given id wasn't found on server.
    public static final int BRIRIRIX_SERVER_ERROR_CODE_ACCOUNT_NOT_ACTIVATED = 7;                         // Account not activated

    //Custom Briririx client errors
    public static final int BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR = -1;
    public static final int BRIRIRIX_SERVER_ERROR_CODE_AUTHENTICATION_FAILED = -2;
    public static final int BRIRIRIX_SERVER_ERROR_CODE_NOT_ALLOWED = -3;
    public static final int BRIRIRIX_SERVER_ERROR_CODE_CONFLICT = -4;
    public static final int BRIRIRIX_SERVER_ERROR_NETWORK_ERROR = -5;
    public static final int BRIRIRIX_SERVER_ERROR_SIGN_IN_FAILED = -6;
    public static final int BRIRIRIX_SERVER_ERROR_OBJECT_NOT_FOUND = -7;

    // User info keys
    public static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * ErrorManager.briririxServerError builds this same prefix from its own literal, so the two must
     * stay equal.
     */
    public static final String ERROR_MESSAGE_TRANSLATION_KEY_FORMAT = "server_error_code_";

    public int code;
    public String domain;

    /**
     * The empty map set here is always overwritten by the three-argument constructor, so an Error
     * built with only domain and code has null userInfo and describes itself with the generic
     * message.
     */
    public HashMap<String, String> userInfo = new HashMap<String, String>();

    public Error(String domain, int code) {
        this(domain, code, null);
    }

    public Error(String domain, int code, HashMap<String, String> userInfo) {
        this.domain = domain;
        this.code = code;
        this.userInfo = userInfo;
    }

    public int getCode() {
        return this.code;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getLocalizedErrorDescription(Context context) {
        if (this.userInfo == null) {
            try {
                return context.getResources().getString(R.string.error_server_generic);
            } catch (Resources.NotFoundException nnfe) {
                return "An unknown error has occurred. Please try again.";
            }
        }
        String errorString = this.userInfo.get(ERROR_MESSAGE_KEY);
        if (errorString != null) {
            try {
                // getIdentifier returns 0 when no string resource has this name, and getString(0)
                // then throws NotFoundException, which is swallowed so the generic message below
                // is returned instead.
                int identifier = context.getResources().getIdentifier(errorString, "string", context.getPackageName());
                return context.getResources().getString(identifier);
            } catch (Resources.NotFoundException nnfe) {
                // Do Nothing
            }
        }
        try {
            return context.getResources().getString(R.string.error_server_generic);
        } catch (Resources.NotFoundException nnfe) {
            return "An unknown error has occurred. Please try again.";
        }
    }

    public HashMap<String, String> getUserInfo() {
        return this.userInfo;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUserInfo(HashMap<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    // Convenience method
    public static Error newError(String domain, int code, Map<String, String> userInfo) {
        // Copies the caller's map so later changes to it do not reach the Error; a null map stays
        // null, which yields the generic description.
        HashMap<String, String> userInfoToUse = null;
        if (userInfo != null) {
            userInfoToUse = new HashMap<String, String>(userInfo);
        }

        return new Error(domain, code, userInfoToUse);
    }
}
