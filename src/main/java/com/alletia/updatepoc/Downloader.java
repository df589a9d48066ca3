/*
 * Downloads an APK on a background thread into the downloaded-apps folder and reports progress and
 * outcome to an IDownloaderListener. The target path is the folder, a fixed name prefix, the
 * version passed to the constructor and .apk; a file already at that path is reused without
 * downloading. doInBackground returns null on success or an error text, and onPostExecute turns
 * that into onDownloadFinished with the full path or onDownloadError. The listener callbacks run
 * on the UI thread, while the transfer runs on a worker.
 */
package com.alletia.updatepoc;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader extends AsyncTask<String, Integer, String> {
    //region PROPERTIES
    private String appName = "Update - PoC";
    private String appType = ".apk";
    private String appFolderDirectory = StorageDirections.getDownloadedAppsFolderDir();
    /**
     * There is no separator between the prefix and the version: version 1.0.009 gives
     * <folder>/Update - PoC1.0.009.apk.
     */
    private String appDest = appFolderDirectory + "/" + appName;
    private String appVersion;

    private IDownloaderListener listener;
    //endregion

    //region METHODS
    public Downloader(String appVersion, IDownloaderListener listener) {
        this.appVersion = appVersion;
        this.listener = listener;

        // Runs on the constructing thread, so the folder exists before doInBackground opens the
        // output file.
        createAppFolder();
    }

    private boolean isInAppFolder(File file) {
        try {
            // Both paths are canonicalized, so a version whose .. segments climb out of the folder
            // fails the prefix test. The trailing separator keeps a sibling such as Downloaded
            // apps2 from matching.
            String base = new File(appFolderDirectory).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void createAppFolder() {
        File appDest = new File(appFolderDirectory);

        if (!appDest.exists()) {
            appDest.mkdirs();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        listener.onDownloadStarted();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        listener.onProgressChanged(values[0]);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        File apkFile = new File(appDest + appVersion + appType);

        if (!isInAppFolder(apkFile)) {
            return "Invalid version: " + appVersion;
        }

        // An existing file counts as a finished download, which is why the failure paths below
        // delete the partial file.
        if (!apkFile.exists()) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(apkFile);

                byte data[] = new byte[4096];
                // total is a long, so total * 100 cannot overflow int on large files; with 2048 of
                // 8192 bytes read, the progress is 25.
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        apkFile.delete();
                        // When the task is cancelled, AsyncTask calls onCancelled instead of
                        // onPostExecute, so this null never reaches the listener.
                        return null;
                    }

                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                apkFile.delete();
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        } else {
            return null;
        }
    }

    //region onPostExecute
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A null result means success; the path check repeats doInBackground's guard before the
        // file is reported.
        if (result != null || !isInAppFolder(new File(appDest + appVersion + appType))) {
            listener.onDownloadError(result);
            return;
        }

        listener.onDownloadFinished(appDest + appVersion + appType);
    }
    //endregion
    //endregion
}
