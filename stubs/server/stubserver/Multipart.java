/*
 * Part of the server replacement for this build (stubs/server): reads the single file part of the
 * multipart/form-data uploads that the client sends (forms/upload, files/upload).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Multipart {

    private Multipart() {
    }

    private static String boundary(Exchange ex) {
        String type = ex.header("Content-Type");
        int i = type == null ? -1 : type.indexOf("boundary=");
        return i < 0 ? null : type.substring(i + 9).trim();
    }

    private static String headers(Exchange ex) {
        String text = new String(ex.body, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        return end < 0 ? "" : text.substring(0, end);
    }

    /** The bytes of the first part, or the whole body when it is not multipart. */
    static byte[] firstFile(Exchange ex) {
        String boundary = boundary(ex);
        if (boundary == null) {
            return ex.body;
        }
        String text = new String(ex.body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.indexOf("\r\n--" + boundary, start < 0 ? 0 : start);
        if (start < 0 || end < 0) {
            return ex.body;
        }
        return Arrays.copyOfRange(ex.body, start + 4, end);
    }

    static String fileName(Exchange ex) {
        String h = headers(ex);
        int i = h.indexOf("filename=\"");
        if (i < 0) {
            return "file";
        }
        int j = h.indexOf('"', i + 10);
        return j < 0 ? "file" : h.substring(i + 10, j);
    }

    static String contentType(Exchange ex) {
        for (String line : headers(ex).split("\r\n")) {
            if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
                return line.substring(13).trim();
            }
        }
        return "application/octet-stream";
    }
}
