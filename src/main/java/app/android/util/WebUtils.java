/*
 * Helpers for web data: maximum-level zlib deflate, UTF-8 URL encoding and decoding that return
 * the input on failure, host and extension extraction from URLs, MIME type lookup and HTML-to-text
 * conversion. mimeType(File) tries the extension against a fixed table, then Android's
 * MimeTypeMap, then the file's first bytes.
 */
package app.android.util;

import android.os.Build;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class WebUtils {

    /**
     * stripHtml collapses each run of these four chars into one space.
     */
    private static final Pattern WHITESPACE = Pattern.compile("[ \t\r\n]+");

    public static byte[] deflate(byte[] input) {
        int count;
        // Level 9 is the strongest compression. finish marks the input complete so the loop can
        // reach finished, and end frees the native resources.
        Deflater deflater = new Deflater(9);
        deflater.setInput(input);
        deflater.finish();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (true) {
            if (deflater.finished()) {
                deflater.end();
                return byteArrayOutputStream.toByteArray();
            }
            count = deflater.deflate(chunk);
            byteArrayOutputStream.write(chunk, 0, count);
        }
    }

    public static String urlEncodeQuietly(String value) {
        try {
            // On an unsupported charset the input is returned unchanged, and null stays null.
            // URLEncoder writes a space as '+'.
            value = urlEncode(value, "utf-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
        }
        return value;
    }

    public static String urlEncode(String value, String charset) throws UnsupportedEncodingException {
        if (value != null)
            value = URLEncoder.encode(value, charset);
        return value;
    }

    public static String extractHost(String url) {
        if (url == null)
            return null;
        int start = url.indexOf("://");
        if (start < 0)
            return null;
        int hostStart = start + 3;
        int end = url.indexOf('/', hostStart);
        if (end < 0)
            end = url.length();
        // A colon after the host start is treated as a port separator and cut off.
        if (url.lastIndexOf(':', end) > hostStart)
            end = url.lastIndexOf(':', end);
        if (url.startsWith("www"))
            start = hostStart;
        return url.substring(start + 3, end).toLowerCase();
    }

    public static String extension(String path) {
        String str;
        // The query is dropped first, and a '/' must come before the last dot: "a/b.JPG?x=1" gives
        // "jpg", while "b.png" with no slash gives null.
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (slash >= 0 && dot > slash) {
            str = path.substring(dot + 1).toLowerCase();
        } else {
            str = null;
        }
        return str;
    }

    public static String mimeType(File file) {
        return mimeType(file, extension(file.getPath()));
    }

    public static String mimeType(File file, String extension) {
        // Lookup order is a fixed table for jpg, png and gif, then MimeTypeMap, then the file's
        // header bytes.
        if (extension != null) {
            if (extension.equals("jpg"))
                return "image/jpeg";
            if (extension.equals("png"))
                return "image/png";
            if (extension.equals("gif"))
                return "image/gif";
            String str = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (str != null)
                return str;
        }
        try {
            if (file != null) {
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    byte[] header = new byte[32];
                    // Sniffs only when a single read fills all 32 bytes, and any IOException ends
                    // in null.
                    if (fileInputStream.read(header, 0, 32) == 32) {
                        String mime = sniffMimeType(header);
                        if (mime != null)
                            return mime;
                    }
                } finally {
                    fileInputStream.close();
                }
            }
        } catch (IOException iOException) {
        }
        return null;
    }

    private static String sniffMimeType(byte[] header) {
        // Matches the leading signature bytes of JPEG, PNG and GIF files; anything else gives
        // null.
        if ((header[0] & 0xFF) == 255 && (header[1] & 0xFF) == 216)
            return "image/jpeg";
        if ((header[0] & 0xFF) == 137 && (header[1] & 0xFF) == 80 && (header[2] & 0xFF) == 78 && (header[3] & 0xFF) == 71)
            return "image/png";
        if ((header[0] & 0xFF) == 71 && (header[1] & 0xFF) == 73 && (header[2] & 0xFF) == 70 && (header[3] & 0xFF) == 56)
            return "image/gif";
        return null;
    }

    public static String stripHtml(String html) {
        // API 24 and up need the mode flag, while older versions use the one-argument overload.
        // Both results collapse whitespace runs to one space without trimming.
        if (Build.VERSION.SDK_INT >= 24) {
            String str = Html.fromHtml(html,
                    Html.FROM_HTML_MODE_LEGACY).toString();
            return WHITESPACE.matcher(str).replaceAll(" ");
        }
        String str = Html.fromHtml(html).toString();
        return WHITESPACE.matcher(str).replaceAll(" ");
    }

    public static String urlDecodeQuietly(String value) {
        try {
            // Mirrors urlEncodeQuietly: '+' becomes a space, and the input comes back unchanged on
            // an unsupported charset.
            value = urlDecode(value, "utf-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
        }
        return value;
    }

    public static String urlDecode(String value, String charset) throws UnsupportedEncodingException {
        if (value != null)
            value = URLDecoder.decode(value, charset);
        return value;
    }
}
