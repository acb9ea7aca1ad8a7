/*
 * Exercises Utility's static helpers: device ID derivation, folder creation, sizing and deletion,
 * path joining, Content-Disposition parsing and app folder paths. Each test launches MainActivity
 * first, and the system services configured through that activity are what getDeviceID reads,
 * since the helpers take no context argument.
 */
package net.evrolio.rgss.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void launch() {
        // Without the storage permissions the launcher only asks for them: nothing is installed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void deviceIdHashesTelephonyDeviceId() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123");
        // The expected value is a fixed hex digest tied to the telephony ID set above, so any
        // change to the hashing breaks it.
        assertEquals("cebfa4dedd41487b9770f46f91f878a6", Utility.getDeviceID());
    }

    @Test
    public void deviceIdFallsBackToMacThenNoHash() {
        // With no telephony ID set, the ID is derived from the Wi-Fi MAC address Robolectric
        // reports by default.
        assertEquals("6d0470983c464f527917fc83d213c27d", Utility.getDeviceID());

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(noMac);
        wifi.setWifiEnabled(true);
        // With neither a telephony ID nor a MAC, the constant fallback is returned, and the next
        // assertion shows Wi-Fi ends up disabled although it was enabled just before.
        assertEquals("NO_DEVICE_HASH", Utility.getDeviceID());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void folderHelpers() throws Exception {
        String root = tmp.getRoot().getPath();
        Utility.dirChecker(root, "a/b");
        Files.write(Paths.get(Utility.pathCombine(root, "a/b/f")), new byte[3]);
        Files.write(Paths.get(root, "g"), new byte[2]);
        // Counts files recursively: 3 bytes in a/b/f plus 2 in g gives 5.
        assertEquals(5, Utility.getFolderSize(root));
        // A missing folder yields 0 rather than an error.
        assertEquals(0, Utility.getFolderSize(root + "/missing"));

        Utility.deleteFolder(Utility.pathCombine(root, "a"));
        assertFalse(new File(root, "a").exists());
        // After a is removed, only g's 2 bytes remain.
        assertEquals(2, Utility.getFolderSize(root));
        // A trailing slash on the first part is not doubled when joining.
        assertEquals("/sdcard/indiside/a.b", Utility.pathCombine("/sdcard/indiside/", "a.b"));
    }

    @Test
    public void parsesContentDisposition() {
        assertEquals("game.zip", Utility.parseContentDisposition("attachment; filename=\"game.zip\""));
        // Quotes around the name and a space after the semicolon are both optional.
        assertEquals("game.zip", Utility.parseContentDisposition("attachment;filename=game.zip"));
        // A header with no filename parameter gives null.
        assertNull(Utility.parseContentDisposition("inline"));
    }

    @Test
    public void appFolders() {
        assertEquals(activity.getCacheDir().getAbsolutePath(), Utility.getCacheDir());
        // The resource folder is a fixed path under the package's data folder, with a trailing
        // slash, unlike the cache folder, which comes from the context.
        assertEquals("/data/data/com.indiside.Silueta1/files/", Utility.getResourceDir());
    }
}
