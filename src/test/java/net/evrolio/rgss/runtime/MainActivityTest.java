/*
 * Checks MainActivity's launch flow under Robolectric: the permission request, the refusal toast,
 * unpacking the bundled game to a fixed folder, re-unpacking keyed on a VERSION file, the choice
 * of player action, and the dialog shown when no player is installed. All tests share the game
 * folder on disk, so clean() wipes it around every test. AsyncTask work is made to run inline, so
 * an install is complete once the main looper has been idled.
 */
package net.evrolio.rgss.runtime;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.indiside.Silueta1.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Where the launcher unpacks the game; read() and the assertions resolve files against it.
     */
    private static final Path GAME = new File("/sdcard/indiside/com.indiside.Silueta1").toPath();

    /** A launcher whose assets hold no info.xml. */
    public static class NoInfoActivity extends MainActivity {
        /**
         * An empty AssetManager means the info.xml lookup finds nothing, which
         * missingInfoXmlFinishes expects to end the activity during setup.
         */
        @Override
        public AssetManager getAssets() {
            return new AssetManager();
        }
    }

    /**
     * Runs before and after each test so neither leftover files nor a prior executor override
     * carry into the next test.
     */
    @Before
    @After
    public void clean() {
        Utility.deleteFolder(GAME.toString());
        // Runnable::run executes each AsyncTask's work on the calling thread at once, so the
        // install is done before the test continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Granting before creation means the launcher installs straight away without a request; idling
     * then delivers the post-install steps such as starting the player.
     */
    private static MainActivity launchGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void answer(MainActivity activity, int result) {
        // Simulates the user's reply; the code 1000 and the WRITE, READ order must match what
        // asksForStoragePermissions shows the launcher requested.
        activity.onRequestPermissionsResult(1000, new String[]{WRITE, READ}, new int[]{result, result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String name) throws Exception {
        return Files.readString(GAME.resolve(name));
    }

    @Test
    public void missingInfoXmlFinishes() {
        assertTrue(Robolectric.buildActivity(NoInfoActivity.class).setup().get().isFinishing());
    }

    @Test
    public void asksForStoragePermissions() {
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{WRITE, READ}, request.requestedPermissions);
        assertFalse(activity.isFinishing());
        // Nothing is unpacked until permission is granted.
        assertFalse(Files.exists(GAME));
    }

    @Test
    public void refusedPermissionShowsToastAndInstallsNothing() {
        answer(launch(), PERMISSION_DENIED);
        assertEquals("Need Read/Write storage permission to play game.", ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(GAME));
    }

    @Test
    public void grantedPermissionUnpacksGame() throws Exception {
        answer(launch(), PERMISSION_GRANTED);
        assertTrue(read("Game.ini").startsWith("[Game]"));
        // The exact size of 4 ties the copy to the bundled file's length, so a created but empty
        // or truncated file fails.
        assertEquals(4, Files.size(GAME.resolve("Data/Scripts.rxdata")));
        assertTrue(Files.isDirectory(GAME.resolve("Graphics/Titles")));
        assertFalse(Files.exists(GAME.resolve("Save1.rxdata")));
        // VERSION records which bundle was unpacked; the next launch compares against it.
        assertEquals("1", read("VERSION"));
    }

    @Test
    public void unpacksAgainOnlyWhenVersionDiffers() throws Exception {
        Files.createDirectories(GAME);
        Files.writeString(GAME.resolve("VERSION"), "1");
        Files.writeString(GAME.resolve("Game.ini"), "mine");
        launchGranted();
        assertEquals("mine", read("Game.ini"));

        Files.writeString(GAME.resolve("VERSION"), "0");
        launchGranted();
        assertTrue(read("Game.ini").startsWith("[Game]"));
        assertEquals("1", read("VERSION"));

        Files.writeString(GAME.resolve("VERSION"), "");
        launchGranted();
        assertEquals("1", read("VERSION"));
    }

    @Test
    public void failedUnpackFinishesWithoutPlayer() throws Exception {
        // A non-empty directory named Game.ini stops the file from being written, so the unpack
        // fails and the launcher must finish without starting the player.
        Files.createDirectories(GAME.resolve("Game.ini/in-the-way"));
        MainActivity activity = launchGranted();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handsGameToPlayer() {
        MainActivity activity = launchGranted();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.evrolio.rgss.RUN_GAME", intent.getAction());
        // NEW_TASK with CLEAR_TASK makes the player replace the launcher's task instead of
        // stacking on top of it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertEquals("Silueta", intent.getStringExtra("gameName"));
        assertEquals("com.indiside.Silueta1", intent.getStringExtra("gamePackageID"));
        // The same folder MainActivity.getGamePath reports, which LaunchApp lists.
        assertEquals(GAME.toString(), intent.getStringExtra("gamePath"));
        assertEquals(1, intent.getIntExtra("rgssVersion", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void packageJsonPicksMvPlayer() throws Exception {
        Files.createDirectories(GAME);
        // Even an empty JSON object is enough: the file's presence alone selects the MV action.
        Files.writeString(GAME.resolve("package.json"), "{}");
        MainActivity activity = launchGranted();
        assertEquals("net.evrolio.rgss.RUN_GAME_MV", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static MainActivity launchWithoutPlayer() {
        // With activity checking on and no player registered, RUN_GAME resolves to nothing, so the
        // launcher shows its install dialog and stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = launchGranted();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Silueta", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.install_rpgxp_player), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Turned off again so the store intent fired from the dialog is recorded although no store
        // app is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        return activity;
    }

    @Test
    public void missingPlayerDialogOpensStore() {
        MainActivity activity = launchWithoutPlayer();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.install), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Idling after the click lets any work it posted run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The positive button opens the player's store listing and then closes the launcher.
        assertEquals("https://play.google.com/store/apps/details?id=net.evrolio.rgss", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingMissingPlayerDialogFinishes() {
        MainActivity activity = launchWithoutPlayer();
        // Dismissing the dialog without choosing install must also finish the launcher.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
