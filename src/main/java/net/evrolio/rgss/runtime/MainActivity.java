/*
 * Installs and launches a bundled game. onCreate reads the name and RGSS version from the info.xml
 * asset, gets storage permission at runtime on API 23 and later, then has InstallApp extract the
 * game.zip asset into a per-package folder in the background. A VERSION file in that folder is
 * compared with the VERSION asset so that an unchanged game is not extracted again. Once
 * extraction succeeds, runGame hands the folder to a separate player app through an implicit
 * intent and closes this activity. The static singleton gives Utility access to a Context.
 */
package net.evrolio.rgss.runtime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.indiside.Silueta1.R;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.evrolio.rgss.sample.ResultRunnable;
import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;

import org.w3c.dom.Document;

public class MainActivity extends Activity {

    /**
     * Set in onCreate and returned by get(); Utility's context-dependent helpers read it, so they
     * need onCreate to have run first.
     */
    private static MainActivity singleton;

    public static MainActivity get() {
        return singleton;
    }

    private String gameName;
    private int rgssVersion;

    /**
     * Sizes the buffer from available() and decodes with the platform default charset; returns
     * null when the asset cannot be opened or read, and onCreate's getBytes call on that null then
     * lands in its catch and finishes the activity.
     */
    private String readAsset(String fileName) {
        String xmlString = null;

        AssetManager am = getAssets();
        try (InputStream is = am.open(fileName)) {
            int length = is.available();
            byte[] data = new byte[length];
            is.read(data);
            xmlString = new String(data);

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return xmlString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleton = this;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The asset text is re-encoded as UTF-8 bytes, because the parser takes a stream.
            Document doc = db.parse(new ByteArrayInputStream(readAsset("info.xml").getBytes("UTF-8")));

            // Only the first Name and RGSSVersion elements are read. A missing element gives a
            // null item, and a non-numeric version throws NumberFormatException; both end in the
            // catch below.
            gameName = doc.getElementsByTagName("Name").item(0).getTextContent();
            rgssVersion = Integer.parseInt(doc.getElementsByTagName("RGSSVersion").item(0).getTextContent());

            // From API 23 these permissions are granted at runtime. If either one is missing,
            // installation waits for onRequestPermissionsResult; otherwise it starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            1000);
                } else {
                    installApp();
                }
            } else {
                installApp();
            }
        } catch (Exception ex) {
            Log.w(Constants.TAG, ex);
            finish();
        }
    }

    /**
     * The callback runs on the UI thread after extraction: success launches the player and failure
     * closes the activity.
     */
    private void installApp() {
        new InstallApp(this, new ResultRunnable() {
            @Override
            public void run(boolean success) {
                if (!success) {
                    finish();
                } else {
                    runGame();
                }
            }
        }).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the write permission's result counts. If it was granted, installation starts and
        // the loop returns; if it was denied, a toast is shown and the activity stays open without
        // installing. The read result and the request code are not checked.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    installApp();
                    return;
                }
                Toast.makeText(this, "Need Read/Write storage permission to play game.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void runGame() {
        try {

            // A package.json at the top of the extracted folder selects the RUN_GAME_MV action,
            // otherwise RUN_GAME. Both are implicit actions that another installed app has to
            // handle.
            Intent launchIntent = new Intent(new File(getGamePath(this) + "/package.json").exists() ? "net.evrolio.rgss.RUN_GAME_MV" : "net.evrolio.rgss.RUN_GAME");
            // CLEAR_TASK with NEW_TASK clears any existing task of the receiving activity before
            // it starts.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The receiver gets the display name and version from info.xml, this package's id and
            // the extraction folder.
            launchIntent.putExtra("gameName", gameName);
            launchIntent.putExtra("gamePackageID", getPackageName());
            launchIntent.putExtra("gamePath", getGamePath(this));
            launchIntent.putExtra("rgssVersion", rgssVersion);

            startActivity(launchIntent);
            finish();
        } catch (Exception ex) {
            // Reached when startActivity finds no handler for the action, or when anything above
            // throws. Choosing install opens the player's store page; both that button and
            // cancelling finish this activity.
            new AlertDialog.Builder(this)
                    .setTitle(gameName)
                    .setMessage(getString(R.string.install_rpgxp_player))
                    .setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.evrolio.rgss"));
                            startActivity(intent);

                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        }
    }


    /**
     * Raw AsyncTask. The constructor must run on the UI thread because it shows a non-cancelable
     * progress dialog. doInBackground runs unpackData on a worker thread, and onPostExecute, back
     * on the UI thread, dismisses the dialog and passes on the flag.
     */
    private class InstallApp extends AsyncTask {
        private Context context;
        private ProgressDialog progressDialog;
        private ResultRunnable callback;
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
         * result visible to onPostExecute.
         */
        private boolean success;

        public InstallApp(Context context, ResultRunnable callback) {
            this.context = context;
            this.callback = callback;

            progressDialog = ProgressDialog.show(context, "Installing...", "Game is installing now...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // success stays false when unpackData fails, such as on an I/O error while extracting.
            try {
                MainActivity.unpackData(context);
                success = true;
            } catch (Exception ex) {
                Log.w(Constants.TAG, ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            progressDialog.dismiss();

            // A null callback just skips the report, leaving the activity open.
            if (callback != null) {
                callback.run(success);
            }
        }
    }

    /**
     * Treats NameNotFoundException from the package lookup as "not installed" and any other result
     * as installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean appInstalled;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }


    /**
     * Folder named after this package under a fixed external-storage directory. unpackData writes
     * to it, and runGame checks it and passes it to the player.
     */
    public static String getGamePath(Context c) {
        return Utility.pathCombine("/sdcard/indiside/", c.getPackageName());
    }

    /**
     * Runs on the InstallApp worker thread. VERSION is written only after every entry has been
     * extracted, so an interrupted run extracts again on the next start. An IOException is
     * rethrown unchecked so that InstallApp records the failure.
     */
    private static void unpackData(Context c) {
        AssetManager assets = c.getAssets();
        try (InputStream in = assets.open("game.zip");
             ZipInputStream zin = new ZipInputStream(in)) {

            String target = getGamePath(c);
            // The target must exist before its VERSION file is read and entries are written into
            // it.
            new File(target).mkdirs();

            long installedVersion = getPkgInstalledVersion(Utility.pathCombine(target, "VERSION"));
            long embeddedVersion = getAssetPkgVersion(c);

            // Example: installed 3 and embedded 3 skip extraction. An installed -1 (file missing
            // or unreadable) always extracts, even when the embedded version is also -1.
            if (installedVersion != -1 && installedVersion == embeddedVersion)
                return;

            byte[] buf = new byte[8192];
            ZipEntry ze = null;
            int i = 0;
            while ((ze = zin.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    // existing save files are never overwritten
                    if (ze.getName().startsWith("Save") && ze.getName().endsWith(".rxdata"))
                        continue;
                    // The entry name is resolved relative to the target folder.
                    String path = Utility.pathCombine(target, ze.getName());
                    File f = new File(path);
                    File parentDir = f.getParentFile();

                    Log.i(Constants.TAG, f.getName());

                    // Exceptions from mkdirs and delete are ignored. Deleting first means an
                    // existing file is replaced rather than kept.
                    try {
                        parentDir.mkdirs();
                    } catch (Exception ex) {
                    }
                    try {
                        f.delete();
                    } catch (Exception ex) {
                    }

                    FileOutputStream fout = new FileOutputStream(path);
                    try {
                        int len = 0;
                        // ZipInputStream.read returns only the current entry's data and stops at
                        // its end, so this loop copies exactly one file.
                        while ((len = zin.read(buf)) > 0) {
                            fout.write(buf, 0, len);
                        }
                        zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                } else {
                    // Directory entries only create the folder.
                    Utility.dirChecker(target, ze.getName());
                }
                // Counts files and directories written; skipped save files are not counted.
                i++;
            }

            //create version file
            writeInstalledVersion(Utility.pathCombine(target, "VERSION"), embeddedVersion);

            Log.d(Constants.TAG, String.format("MainApplication unpacked %d files. OLD=%d, NEW=%d", i, installedVersion, embeddedVersion));

        } catch (IOException e) {
            // logged by InstallApp, which reports the failure
            throw new RuntimeException(e);
        }
        // Logged only after an extraction; the early return for an up-to-date install skips it.
        Log.d(Constants.TAG, "Completed unpackData()");
    }

    /**
     * Returns -1 when the file is missing, empty or not a number, so that the game is unpacked again.
     */
    private static long getPkgInstalledVersion(String path) {
        File f = new File(path);
        if (f.exists()) {
            try (Scanner scan = new Scanner(f)) {
                // Reads the first whitespace-separated token as a long.
                return scan.nextLong();
            } catch (FileNotFoundException | NoSuchElementException e) {
                Log.w(Constants.TAG, e);
            }
        }
        return -1;
    }

    /**
     * Overwrites the file with the decimal version. A failure is only printed, so unpackData still
     * reports success.
     */
    private static void writeInstalledVersion(String path, long newVersion) {
        File f = new File(path);
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(f));
            writer.write(String.valueOf(newVersion));
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Version stored in the VERSION asset, or -1 on any failure. Because an installed -1 never
     * counts as current, a -1 here makes unpackData extract on every start.
     */
    private static long getAssetPkgVersion(Context c) {
        try (InputStream in = c.getAssets().open("VERSION");
             Scanner scan = new Scanner(in)) {
            return scan.nextLong();
        } catch (Exception ex) {
            Log.w(Constants.TAG, ex);
            return -1;
        }
    }

}
