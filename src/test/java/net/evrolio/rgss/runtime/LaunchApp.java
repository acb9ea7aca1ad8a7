/*
 * Drives MainActivity end to end under Robolectric and prints what it produced instead of
 * asserting anything. It registers a fake player activity with matching intent filters, launches
 * the launcher and answers its permission request with grants. It then waits for the install on
 * AsyncTask's serial executor and drains the main looper. Last, it lists the unpacked game files
 * and the started intent with its extras.
 */
package net.evrolio.rgss.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the app the way Android would, with Robolectric as its host: launches MainActivity,
 * grants the storage permissions it asks for, lets a registered activity stand in for the player
 * app, and prints the unpacked files and the intent handed to the player.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        ComponentName player = new ComponentName("net.evrolio.rgss", "net.evrolio.rgss.Player");
        // Both actions are registered so the player resolves whichever one MainActivity chooses;
        // MainActivityTest shows package.json switches it to RUN_GAME_MV.
        IntentFilter filter = new IntentFilter("net.evrolio.rgss.RUN_GAME");
        filter.addAction("net.evrolio.rgss.RUN_GAME_MV");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity has to exist in the package manager before a filter can be attached to it;
        // without both, checkActivities(true) below leaves the player intent unresolvable.
        packages.addActivityIfNotPresent(player);
        packages.addIntentFilterForActivity(player, filter);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From here on, an intent that no registered activity takes fails as it would on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Request code 1000 must match the one MainActivity asks with, as MainActivityTest
        // asserts; permissions and results are parallel arrays.
        activity.onRequestPermissionsResult(1000,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The install runs on AsyncTask's thread; a task queued behind it tells when it is done.
        waitForInstall();
        // Runs whatever the finished install posted back to the main thread before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Path game = Paths.get(MainActivity.getGamePath(activity));
        System.out.println("Files under " + game + ":");
        try (Stream<Path> files = Files.walk(game)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + game.relativize(f)));
        }
        // Null when nothing was started, hence the check before reading extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + started);
        if (started != null) {
            for (String key : started.getExtras().keySet()) {
                System.out.println("  " + key + " = " + started.getExtras().get(key));
            }
        }
        System.out.println("Launcher finished: " + activity.isFinishing());
    }

    private static void waitForInstall() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after the install queued ahead of it, and get() blocks until then.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }
}
