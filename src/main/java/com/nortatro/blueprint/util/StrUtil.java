/*
 * Converts strings to and from compact text forms: gzip followed by URL-safe Base64 without
 * padding or line wrapping, plain Base64 with the same flags, stream reading into text, and an MD5
 * digest string. zipAndBase64Encode and base64DecodeAndUnzip are a matching pair, as are
 * base64Encode and base64Decode, and both pairs decode with the same BASE64_ZIP_FLAGS used to
 * encode. Null or empty input yields null from each codec method. String.getBytes() and new
 * String(bytes) both use the platform default charset.
 */
package com.nortatro.blueprint.util;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import timber.log.Timber;

public final class StrUtil {
    private StrUtil() { /* static class */ }

    private static final int BASE64_ZIP_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    private static final int BASE64_ZIP_DECODE_BUFFER_SIZE = 1024;

    private static final boolean DEBUG_TEST_DECODE = false;

    @Nullable
    public static String zipAndBase64Encode(String str) {
        String ret = null;
        if (str == null || str.isEmpty()) return ret;
        ByteArrayOutputStream byteOut = null;
        GZIPOutputStream gzip = null;
        try {
            // The buffer starts at the input length only as a size hint and grows if the
            // compressed bytes need more room.
            byteOut = new ByteArrayOutputStream(str.length());
            gzip = new GZIPOutputStream(byteOut);
            gzip.write(str.getBytes());
            // Closing gzip before reading byteOut writes the final deflate block and gzip trailer;
            // reading earlier would give truncated data.
            gzip.close();
            ret = Base64.encodeToString(byteOut.toByteArray(), BASE64_ZIP_FLAGS);
            byteOut.close();
        } catch (Exception ex) {
            Timber.e(ex, "zipAndBase64Encode failed.");
        } finally {
            // Repeating close in finally has no further effect after a successful close, and it
            // releases the streams when an exception skipped the earlier closes.
            if (gzip != null) try { gzip.close(); } catch (Exception _ex) { }
            if (byteOut != null) try { byteOut.close(); } catch (Exception _ex) { }
        }
        return ret;
    }

    @Nullable
    public static String base64DecodeAndUnzip(String zippedStr)
    {
        String ret = null;
        if (zippedStr == null || zippedStr.isEmpty()) return ret;
        ByteArrayInputStream byteIn = null;
        GZIPInputStream gzipIn = null;
        try {
            // Malformed Base64 or non-gzip bytes throw here, and the catch below turns that into a
            // null result.
            byteIn = new ByteArrayInputStream(Base64.decode(zippedStr, BASE64_ZIP_FLAGS));
            gzipIn = new GZIPInputStream(byteIn, BASE64_ZIP_DECODE_BUFFER_SIZE);
            // Collect all bytes first so multi-byte characters are not split across reads.
            ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
            byte[] readBuf = new byte[BASE64_ZIP_DECODE_BUFFER_SIZE];
            int bytesRead;
            // read returns -1 at end of stream, and each pass appends up to 1024 bytes.
            while ((bytesRead = gzipIn.read(readBuf)) != -1)  {
                unzipped.write(readBuf, 0, bytesRead);
            }
            gzipIn.close();
            byteIn.close();
            ret = new String(unzipped.toByteArray());
        } catch (Exception ex) {
            Timber.e(ex, "base64DecodeAndUnzip failed.");
        } finally {
            if (gzipIn != null) try { gzipIn.close(); } catch (Exception _ex) { }
            if (byteIn != null) try { byteIn.close(); } catch (Exception _ex) { }
        }
        return ret;
    }

    @Nullable
    public static String base64Encode(String source) {
        String result = null;
        if (source != null && !source.isEmpty()) {
            // Example: "hi" is bytes 0x68 0x69, which encode to "aGk" because these flags drop the
            // trailing "=" padding.
            byte[] bytes = source.getBytes();
            result = Base64.encodeToString(bytes, BASE64_ZIP_FLAGS);
        }
        return result;
    }

    @Nullable
    public static String base64Decode(String source) {
        String result = null;
        if (source != null && !source.isEmpty()) {
            // Unlike the zip pair, this method has no catch, so an IllegalArgumentException from
            // Base64.decode on malformed input reaches the caller.
            result = new String(Base64.decode(source, BASE64_ZIP_FLAGS));
        }
        return result;
    }

    /**
     * Creates a String from the contents of an InputStream, containing lines
     * separated by newline characters '\n'.
     * The InputStream is closed.
     * @return The text of the InputStream, lines separated by newline characters.
     */
    public static String streamToString(InputStream is)
    {
        // A null stream yields an empty string, and no close is attempted.
        if (is == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder sb = new StringBuilder();

        try {
            // readLine strips "\n", "\r\n" or "\r", and each line gets "\n" back, so "a\r\nb"
            // becomes "a\nb" once the final newline is removed.
            while ((line = reader.readLine()) != null)
                sb.append(line).append("\n");
        } catch (OutOfMemoryError outOfMem) {
            Timber.e(outOfMem, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
            System.gc();
            return "";
        } catch (Exception ex) {
            Timber.e(ex, "streamToString failed.");
            return "";
        } finally {
            // The stream is closed on every path, because the early returns in both catches still
            // run finally first.
            try { is.close(); } catch (Exception e) { /* Nothing to do. */ }
        }

        // Delete trailing newline.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n')
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * MD5 digest of the UTF-8 bytes, each digest byte appended as a signed decimal number.
     */
    @Nullable
    public static String md5(final String input) {
        if (null == input) return input;
        String result = null;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes("UTF-8") can throw UnsupportedEncodingException and getInstance can throw
            // NoSuchAlgorithmException; the catch handles both and leaves the result null.
            digest.update(input.getBytes("UTF-8"));
            final byte[] messageDigest = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (final byte b: messageDigest) {
                // Each byte is appended as a signed decimal with no separator, so bytes 0x0F and
                // 0xF0 give "15-16"; the result is not hex and its length varies.
                sb.append(b);
            }
            result = sb.toString();
        } catch (Exception ex) {
            Timber.e(ex, "md5 failed.");
        }
        return result;
    }
}
