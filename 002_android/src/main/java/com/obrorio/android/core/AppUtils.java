/*
 * Static helpers for reading loosely typed boolean settings, hex-encoding SHA-1 digests, turning
 * arbitrary strings into file names, escaping JSON strings, reading epoch seconds and closing
 * streams quietly. Apart from a logger and a hex digit table the class holds no state.
 * toSafeFileName uses bytesToHex for an uppercase digest, while sha1Hex builds lowercase hex
 * inline.
 */
package com.obrorio.android.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONArray;

public final class AppUtils {
    private static String TAG = "Utils";
    private static Logger LOG = Logger.getRoot().child(TAG);
    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String bytesToHexString(byte[] bytes) {
        String hexString = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps exactly two with any
            // leading zero, e.g. byte 0x0A gives 266, "10a", then "0a".
            hexString += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hexString;
    }

    /**
     * Tries the key as a boolean, then as an integer where any nonzero value is true, then as a
     * string; the default is returned only when none of the three reads yields a value.
     */
    public static Boolean getBooleanSetting(JsonInterface config, String key, Boolean defaultValue) {
        Boolean result = config.getBoolean(key, null);
        if (result == null) {
            Integer flag = config.getInteger(key, null);
            if (flag == null) {
                String flagStr = config.getString(key, null);
                if (flagStr == null) {
                    result = defaultValue;
                } else {
                    // After lowercasing and trimming, only "0" and "false" count as false, so "
                    // FALSE " is false while "no" or an empty string is true.
                    flagStr = flagStr.toLowerCase().trim();
                    return (!flagStr.equals("0") && !flagStr.equals("false")) ? true : false;
                }
            } else {
                return flag != 0;
            }
        }

        return result == null ? defaultValue : result;
    }

    public static String sha1Hex(final String plainText) {
        MessageDigest sha1 = null;
        try {
            sha1 = java.security.MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            Logger.getRoot().logThrowable(e);
        }

        byte[] digest = sha1.digest(plainText.getBytes());
        String hexString = "";
        for (int i = 0; i < digest.length; i++) {
            hexString += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hexString;
    }

    private static String getVersionName(Context context) {
        PackageInfo packageInfo;
        String version = "NA";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        // Never happens - this PackageInfo is of the same context as is requested
        catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    // --- LOGGING AND ERROR HELPERS ---
    // Basic assert implementation

    private static void logAssertion(boolean conditional, String message) {
        if (!conditional) {
            Logger.getRoot().error("ASSERT FAILED: " + message);
        }
    }

    public static long currentTimeSeconds() {
        return Calendar.getInstance().getTime().getTime() / 1000L;
    }

    /**
     * Serializing a one-element JSONArray lets the JSON library do the escaping; stripping the
     * outer brackets leaves the escaped value with its surrounding double quotes, e.g. a"b becomes
     * "a\"b".
     */
    private static String jsonStringEscape(String str) {
        JSONArray array = new JSONArray();
        array.put(str);
        String json = array.toString();
        return json.substring(1, json.length() - 1);
    }

    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static String toSafeFileName(final String in) {
        // Each run of characters outside letters, digits, underscore and hyphen becomes a single
        // underscore, e.g. "my file.txt" becomes "my_file_txt".
        String newName = in.replaceAll("[^a-zA-Z0-9_-]+", "_");
        // Names over 80 characters keep the first 30 and last 40 characters joined by "__", giving
        // 72 characters.
        if (newName.length() > 80) {
            newName = newName.substring(0, 30) + "__" + newName.substring(newName.length() - 40);
        }
        // Any altered name gets the uppercase SHA-1 hex of the original input as a prefix, so
        // different inputs that sanitize alike still differ; without SHA-1 the prefix is empty and
        // the name starts with "_".
        if (!in.equals(newName)) {
            String shaName = "";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.reset();
                md.update(in.getBytes());
                shaName = bytesToHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                LOG.error(e.getMessage());
                LOG.logException(e);
            }
            newName = shaName + "_" + newName;
        }
        return newName;
    }

    private static String bytesToHex(final byte[] bytes) {
        final char[] hexChars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            final int val = bytes[i] & 0xff;
            hexChars[(i << 1)] = HEX_DIGITS[val >>> 4];
            hexChars[(i << 1) + 1] = HEX_DIGITS[val & 0x0F];
        }
        return new String(hexChars);
    }
}
