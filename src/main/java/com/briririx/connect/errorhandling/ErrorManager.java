/*
 * Builds Error objects in the server domain, deriving a resource name for the message from the
 * code, and turns an XML error response into a list of Errors via ErrorsParser.
 */
package com.briririx.connect.errorhandling;

import com.briririx.connect.SearchDataParserException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class ErrorManager {

    public static Error error(String domain, int code, HashMap<String, String> userInfo) {
        return new Error(domain, code, userInfo);
    }

    public static Error briririxServerError(int code) {
        String errorNumberString = "server_error_code_";
        // Negative codes gain an extra underscore: 7 gives server_error_code_7, while -7 gives
        // server_error_code__7.
        String errorMessage = errorNumberString + (code < 0 ? "_" : "") + Math.abs(code);

        HashMap<String, String> userInfo = new HashMap<String, String>();
        userInfo.put(Error.ERROR_MESSAGE_KEY, errorMessage);

        return briririxServerError(code, userInfo);
    }


    public static Error briririxServerError(int code, HashMap<String, String> userInfo) {
        return error(Error.BRIRIRIX_SERVER_ERROR_DOMAIN, code, userInfo);
    }

    /*
     * Parsing of Briririx error messages
     */
    public static List<Error> briririxServerErrorsFromXMLData(InputStream is) {
        // Both a null stream and a parse failure return null rather than an empty list.
        if (is == null) {
            return null;
        }

        ErrorsParser parser = new ErrorsParser();
        try {
            return parser.parse(is);
        } catch (SearchDataParserException e) {
            return null;
        }
    }
}
