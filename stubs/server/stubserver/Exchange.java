/*
 * Part of the server replacement for this build (stubs/server): one request and its answer, with
 * the small helpers that every handler needs (query parameters, HTTP Basic credentials, bodies).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Exchange {

    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final byte[] body;
    public final String scheme;
    private final HttpExchange http;

    public int status = 200;
    public String contentType = "text/plain; charset=UTF-8";
    public byte[] answer = new byte[0];
    public final Map<String, String> answerHeaders = new LinkedHashMap<>();

    Exchange(HttpExchange http, String scheme) throws IOException {
        this.http = http;
        this.scheme = scheme;
        this.method = http.getRequestMethod().toUpperCase(Locale.ROOT);
        String h = http.getRequestHeaders().getFirst("Host");
        if (h == null) {
            h = "";
        }
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) {
            h = h.substring(0, colon);
        }
        this.host = h.toLowerCase(Locale.ROOT);
        this.path = http.getRequestURI().getRawPath();
        String raw = http.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }
        this.body = readAll(http.getRequestBody());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public String param(String name) {
        return query.get(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** True when the client asked for JSON rather than the XML of the v1 API. */
    public boolean wantsJson() {
        String accept = header("Accept");
        return accept != null && accept.contains("json");
    }

    /** The user name and password of an HTTP Basic Authorization header sent in this charset, or null. */
    public String[] basicCredentials(Charset charset) {
        String auth = header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), charset);
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            return new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The URL prefix under which this request arrived, e.g. "https://service.example". */
    public String origin() {
        String h = http.getRequestHeaders().getFirst("Host");
        return scheme + "://" + (h == null ? host : h);
    }

    public void text(int code, String type, String content) {
        status = code;
        contentType = type;
        answer = content.getBytes(StandardCharsets.UTF_8);
    }

    public void xml(int code, String content) {
        text(code, "application/vnd.kompazz+xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + content);
    }

    public void json(int code, Object value) {
        text(code, "application/json; charset=UTF-8", Json.write(value));
    }

    public void bytes(int code, String type, byte[] content) {
        status = code;
        contentType = type;
        answer = content;
    }

    /**
     * An error in the XML form that the client's ErrorsParser reads: the code, and as message the
     * name of the client's text for it ("server_error_code_" + code, "__" for negative codes).
     */
    public void error(int code, int errorCode) {
        String message = "server_error_code_" + (errorCode < 0 ? "_" : "") + Math.abs(errorCode);
        xml(code, "<errors><error><errorcode>" + errorCode + "</errorcode><errormessage>" + message
                + "</errormessage></error></errors>");
    }

    void send() throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        for (Map.Entry<String, String> e : answerHeaders.entrySet()) {
            http.getResponseHeaders().set(e.getKey(), e.getValue());
        }
        boolean noBody = "HEAD".equals(method) || status == 204 || status == 304;
        http.sendResponseHeaders(status, noBody ? -1 : (answer.length == 0 ? -1 : answer.length));
        if (!noBody && answer.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(answer);
            }
        }
        http.close();
    }
}
