/*
 * Fetches a zip off the main thread while a dialog that cannot be cancelled covers the screen.
 * onPreExecute shows the dialog, and doInBackground saves the zip in the cache directory, extracts
 * every entry and deletes the zip. onPostExecute then dismisses the dialog and either runs the
 * callback or shows a failure toast. The dialog field is set in the first step and read in the
 * last.
 */
package com.garmevia.lasereyephotomaker.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garmevia.lasereyephotomaker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the editor's resource zip from the resource server (string resource_server) and
 * unpacks it into GarmeViaUtils.garmeViaDir; the callback runs only when all of that succeeded.
 */
@SuppressLint("StaticFieldLeak")
public class ZipDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String fileName;
    private final String key;
    private final Runnable onDone;
    private ProgressDialog progressDialog;

    public ZipDownloadTask(Context context, String fileName, String key, Runnable onDone) {
        this.context = context;
        this.fileName = fileName;
        this.key = key;
        this.onDone = onDone;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Downloading resources...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File zipFile = new File(context.getCacheDir(), fileName);
        try {
            // The address is the server string, then the key, a slash and the file name;
            // connecting may take up to 10 s and each read up to 30 s.
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.resource_server) + key + "/" + fileName).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Any status other than 200 fails before a file is written, and the finally block
            // still runs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(zipFile)) {
                copy(input, output);
            }
            // Directory entries count as well; a body that yields no entries, such as data that is
            // not a zip, reports failure.
            int entries = 0;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
                    File target = new File(GarmeViaUtils.garmeViaDir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // A file entry can arrive before its folder entry or with none at all, so its
                    // parent folders are made here.
                    target.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(target)) {
                        copy(zip, output);
                    }
                }
            }
            return entries > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, whether success, a bad status or an I/O error, so no zip is left
            // in the cache.
            zipFile.delete();
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        // On a ZipInputStream, read returns -1 at the end of the current entry, so one call copies
        // exactly one entry.
        for (int read; (read = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, read);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progressDialog.dismiss();
        if (success) {
            onDone.run();
        } else {
            Toast.makeText(context, "Download failed, please check your connection", Toast.LENGTH_SHORT).show();
        }
    }
}
