// Stand-in for the school portal, used by tests: not the real server.
// Parsing of the request forms the app sends, and the check of their signature.
package standin.portal;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Requests {
    /** A file part of a multipart body. */
    static final class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final String ESCAPED = "\"'<>\\^`{|}";

    private Requests() {}

    /** Decodes "k1=v1&k2=v2" (URL-encoded UTF-8), keeping the order. */
    static Map<String, String> form(String s) {
        Map<String, String> params = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return params;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Splits a multipart/form-data body into its params (into params, in order) and its files. */
    static List<Upload> multipart(byte[] body, String boundary, Map<String, String> params) {
        List<Upload> files = new ArrayList<>();
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + boundary;
        int i = s.indexOf(delimiter);
        while (i >= 0) {
            int start = i + delimiter.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = s.substring(start + 2, next);
            int blank = part.indexOf("\r\n\r\n");
            if (blank >= 0) {
                String headers = part.substring(0, blank);
                String content = part.substring(blank + 4);
                Matcher file = FILENAME.matcher(headers);
                Matcher name = NAME.matcher(headers);
                if (file.find()) {
                    files.add(new Upload(utf8(file.group(1)), content.getBytes(StandardCharsets.ISO_8859_1)));
                } else if (name.find()) {
                    params.put(name.group(1), utf8(content));
                }
            }
            i = next + 2;
        }
        return files;
    }

    /** Text of a multipart body, which the app writes in UTF-8. */
    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The boundary named in a Content-Type header, or null. */
    static String boundary(String contentType) {
        if (contentType == null) return null;
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        String b = contentType.substring(at + "boundary=".length());
        int semi = b.indexOf(';');
        if (semi >= 0) b = b.substring(0, semi);
        b = b.trim();
        if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
        return b;
    }

    /** The signature the app sends for these params, as "MCE <sig>". */
    static String authorization(Map<String, String> params, String secret) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (s.length() > 0) s.append('&');
            s.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal(encode(s.toString()).getBytes(StandardCharsets.UTF_8));
            return "MCE " + Base64.getEncoder().encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps printable ASCII but for a few characters; escapes every other byte as %XX. */
    static String encode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c >= 0x21 && c <= 0x7E && ESCAPED.indexOf(c) < 0) {
                out.write(c);
            } else {
                byte[] esc = String.format("%%%02X", c).getBytes(StandardCharsets.US_ASCII);
                out.write(esc, 0, esc.length);
            }
        }
        return out.toString(StandardCharsets.US_ASCII);
    }
}
