/*
 * Static helpers for the runtime: app storage paths, a hashed device identifier, recursive folder
 * size and deletion, directory creation for extracted entries, Content-Disposition filename
 * parsing and path joining. The no-argument path methods and getDeviceID reach a Context through
 * MainActivity.get(), so MainActivity.onCreate must have run before they are called.
 */
package net.evrolio.rgss.runtime;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    public static String getCacheDir() {
        return MainActivity.get().getApplicationContext().getCacheDir().getAbsolutePath();
    }

    public static String getResourceDir() {
        return Utility.getResourceDir(MainActivity.get());
    }

    public static String getResourceDir(Context c) {
        // Builds the internal files path from a fixed /data/data prefix and the package name, with
        // a trailing slash, instead of asking the context for it.
        return "/data/data/" + c.getApplicationContext().getPackageName() + "/files/";
    }

    // MD5 of the device ID, or of the Wi-Fi MAC address when no device ID is available
    public static String getDeviceID() {
        String s = null;
        StringBuilder sb = new StringBuilder();
        TelephonyManager telMgr = (TelephonyManager) MainActivity.get().getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiMgr = (WifiManager) MainActivity.get().getSystemService(Context.WIFI_SERVICE);
        // The text that gets hashed includes a trailing comma, e.g. "123," rather than "123".
        if ((telMgr.getDeviceId() != null) && (telMgr.getDeviceId().length() > 0)) {
            sb.append(telMgr.getDeviceId() + ",");
        }
        if (sb.length() == 0) {
            if ((wifiMgr.getConnectionInfo().getMacAddress() != null) &&
                    (wifiMgr.getConnectionInfo().getMacAddress().length() > 0)) {
                sb.append(wifiMgr.getConnectionInfo().getMacAddress().replaceAll(":", "") + ",");
            } else {
                // When no MAC is reported, Wi-Fi is switched on just long enough to read it and
                // then switched off. If switching it on fails, nothing is added.
                if (wifiMgr.setWifiEnabled(true)) {
                    if ((wifiMgr.getConnectionInfo().getMacAddress() != null) &&
                            (wifiMgr.getConnectionInfo().getMacAddress().length() > 0)) {
                        sb.append(wifiMgr.getConnectionInfo().getMacAddress().replaceAll(":", "") + ",");
                    }
                    wifiMgr.setWifiEnabled(false);
                }
            }
        }
        if (sb.length() == 0) {
            // Fixed placeholder returned when neither source gives a value.
            s = "NO_DEVICE_HASH";
        } else {
            try {
                byte[] bytes = sb.toString().getBytes();
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.update(bytes, 0, bytes.length);
                // BigInteger drops leading zeros, so the hex can be shorter than 32 digits. If MD5
                // is unavailable, s stays null.
                s = new BigInteger(1, m.digest()).toString(16);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public static native void nativeSetEnv(String k, String v);

    /**
     * Adds file lengths recursively through subfolders; a path that does not exist gives 0.
     */
    public static long getFolderSize(String dirPath) {
        long ret = 0;

        File dir = new File(dirPath);

        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    ret += getFolderSize(fileList[i].getAbsolutePath());
                } else {
                    ret += fileList[i].length();
                }
            }
        }

        return ret;
    }

    /**
     * Deletes children depth first so each directory is empty when its own delete runs. An
     * exception is logged and ends only the call that raised it, and the parent carries on with
     * its other children.
     */
    public static void deleteFolder(String dirPath) {
        try {
            File f = new File(dirPath);
            if (f.isDirectory()) {
                for (File child : f.listFiles())
                    deleteFolder(child.getAbsolutePath());
            }
            f.delete();
        } catch (Exception ex) {
            Log.w(Constants.TAG, ex);
        }
    }

    /**
     * Joins the two parts with "/" and creates any missing directories along the path.
     */
    public static void dirChecker(String dest, String dir) {
        String location = dest + "/" + dir;
        File f = new File(location);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Captures the text after filename=, skipping any quotes around it; e.g. attachment;
     * filename="a.zip" gives a.zip.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment\\s*;\\s*filename\\s*=\\s*\"*([^\"]*)\"*");

    /**
     * Returns the first match's filename, or null when the header has no attachment filename.
     */
    static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
        }
        return null;
    }

    /**
     * File handles the separators: pathCombine("/a/", "b") gives "/a/b".
     */
    public static String pathCombine(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(file1, path2);
        return file2.getPath();
    }
}
