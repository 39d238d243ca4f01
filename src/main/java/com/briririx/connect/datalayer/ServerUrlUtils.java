/*
 * Builds a full server URL by appending a path to the configured base URL in the caller's builder.
 */
package com.briririx.connect.datalayer;

import com.briririx.connect.BriririxConnect;

public final class ServerUrlUtils {

    public static void appendServerUrl(StringBuilder urlString, String path) {
        urlString.append(BriririxConnect.instance().serverBaseUrl())
                 .append(path);
    }
}
