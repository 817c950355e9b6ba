package com.nortatro.blueprint.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import timber.log.Timber;

/**
 * Utility functions to assist with file and asset management.
 */
public final class FileUtil {
    private FileUtil() { } // Forbid instances.

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Creates a String from the contents of a file, containing lines separated
     * by newline characters '\n'.
     * @param theFilePath The full path to the file.
     * @return The text of the file, lines separated by newline characters.
     */
    public static String filePathToString(Context context, String theFilePath) {
        StringBuilder sb = new StringBuilder();
        InputStream inStream = null;
        try {
        	// Locale.US keeps lower-casing independent of the device locale, e.g. the Turkish
        	// dotless i.
        	if (theFilePath.toLowerCase(Locale.US).startsWith(ASSET_PREFIX))
        	{
        		String fileName = theFilePath.substring(ASSET_PREFIX.length()).trim();
        		inStream = context.getAssets().open(fileName);
        	}
            else
            	inStream = new FileInputStream(theFilePath);
            String aDataRow;
            // Decoded with the platform default charset.
            BufferedReader myReader = new BufferedReader(new InputStreamReader(inStream));
            // Read lines and preserve newline characters.
            while ((aDataRow = myReader.readLine()) != null) {
                // readLine also strips "\r\n" and "\r", so the result always uses '\n' separators.
                sb.append(aDataRow).append('\n');
            }
            // Delete trailing newlines.
            int len = sb.length();
            // Only the newline added after the last line is removed, so blank lines at the end
            // survive: "a\n\n" reads as "a\n".
            if ((len != 0) && (sb.charAt(len - 1) == '\n')) sb.deleteCharAt(len - 1);
        } catch (OutOfMemoryError err) {
            Timber.e(err, "filePathToString OOM for path '" + theFilePath + "'.");
            System.gc();
        } catch (Exception e) {
            Timber.e(e, "filePathToString failed for path '" + theFilePath + "'");
        } finally {
            if (inStream != null) try {
            	inStream.close();
            } catch (Exception e) {
                // Nothing to do.
            }
        }
        // Never null: after an error the text read so far is returned, and "" if the file could
        // not be opened.
        return sb.toString();
    }

    /**
     * Writes a String to a text file.  Only Strings made by @link filePathToString are
     * guaranteed to be completely compatible.
     * @param theString The text to write to the file.
     * @param fullFilePath The full file path.
     * @return Whether the write was successful.  Does not throw catchable Exceptions,
     * OutOfMemoryError is logged.
     */
    public static boolean writeStringToFile(String theString, String fullFilePath) {
        // Null or whitespace-only text is not written, returns false and leaves any existing file
        // untouched.
        if ((theString == null) || (TextUtils.getTrimmedLength(theString) == 0)) return false;
        boolean result = true;
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            // FileWriter truncates an existing file and writes in the platform default charset.
            fileWriter = new FileWriter(fullFilePath);
            writer = new BufferedWriter(fileWriter);
            writer.write(theString);
            writer.flush();
            writer.close();
            fileWriter.close();
        } catch (OutOfMemoryError err) {
            Timber.e(err, "writeStringToFile OOM for path '" + fullFilePath + "'.");
            result = false;
            System.gc();
        } catch (Exception e) {
            Timber.e(e, "writeStringToFile failed for path '" + fullFilePath + "'");
            result = false;
        } finally {
            // The finally also releases the streams when write throws; closing an already closed
            // writer does nothing.
            if (writer != null) try {
                writer.close();
            } catch (Exception e) { /* Nothing to do. */ }
            if (fileWriter != null) try {
                fileWriter.close();
            } catch (Exception e) { /* Nothing to do. */ }
        }
        return result;
    }
}
