/*
 * Downloads one URL into the app's external cache subdirectory on a background thread and reports
 * through a DownloadCallback. execute takes the URL as the first parameter and the target file
 * name as the second. onPreExecute clears old files, takes a partial wake lock and calls
 * onDownloadPrepare. doInBackground then streams the body in 4096-byte chunks, publishing
 * percentages. onPostExecute, or onCancelled after a cancel, releases the lock and calls
 * onCompleted. The static downloading flag goes true on construction and false when the run ends.
 */
package com.velmebex.core.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private PowerManager.WakeLock wakeLock;
    private DownloadCallback callback;

    /**
     * Static, so the flag is shared by every task and by ApkUpdateCallback.
     */
    public static boolean downloading = false;
    public static boolean paused = false;
    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAIL = "fail";

    /**
     * Shared with ApkUpdateCallback so both build the same download directory path.
     */
    public static final String DIR_SUFFIX = File.separator + "velmebex" +
            File.separator;


    public DownloadTask(Context context, DownloadCallback callback) {
        // Keeps only the application context, so the background run holds no activity reference.
        this.context = context.getApplicationContext();
        this.callback = callback;
        downloading = true;
    }

    private String getDownloadDir() {
        String dir = context.getExternalCacheDir().getAbsolutePath() + DIR_SUFFIX;
        File file = new File(dir);
        if (!file.exists()) {
            // Creates the velmebex subdirectory on first use.
            file.mkdirs();
        }
        return dir;
    }


    @Override
    protected void onCancelled() {
        // Cancelled tasks skip onPostExecute, so the wake lock must also be released here.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        callback.onCompleted(false, "");
        downloading = false;
        super.onCancelled();
    }

    protected void onPreExecute() {
        // Removes files left from earlier downloads but keeps the directory itself.
        if (context.getExternalCacheDir() != null) {
            File dir = new File(getDownloadDir());
            deleteRecursively(dir);
        }
        PowerManager pm;
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is acquired without a
        // timeout, so it is released only in onPostExecute or onCancelled.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                DownloadTask.class.getName());
        wakeLock.acquire();

        callback.onDownloadPrepare();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "fail";
        }

        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;

        try{
            URL url = new URL(params[0]);
            // Any URL starting with "http", https included, is accepted; other schemes return
            // fail.
            if (isHttpUrl(params[0])) {
                conn = (HttpURLConnection) url.openConnection();
            }else{
                return "fail";
            }

            // The returned text is not "success", so onCompleted receives false with this HTTP
            // status as its message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            // -1 when the server sends no length; progress is then never published.
            int total = conn.getContentLength();
            is = conn.getInputStream();

            os = new FileOutputStream(getDownloadDir() + params[1]);

            byte data[] = new byte[4096];
            int count;
            // A long avoids overflow: 30,000,000 bytes times 100 exceeds the int range; with a
            // total of 2,000,000, 500,000 bytes read gives 25.
            long progress = 0;
            while ((count = is.read(data)) != -1) {
                // Checked once per chunk, so a cancel takes effect within one read.
                if (isCancelled()) {
                    closeQuietly(is, os, conn);
                    return RESULT_FAIL;
                }
                progress += count;
                if (total > 0) {
                    publishProgress((int) (progress * 100 / total));
                }
                os.write(data, 0, count);
            }
            return RESULT_SUCCESS;
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            // Runs on every exit path, including early returns, so streams and connection are
            // closed and the flag is cleared.
            downloading = false;
            closeQuietly(is, os, conn);
        }
        return RESULT_FAIL;
    }

    @Override
    protected void onPostExecute(String result) {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        downloading = false;
        // Success only when the result equals "success"; the raw result is passed along as the
        // message.
        callback.onCompleted(RESULT_SUCCESS.equals(result), result);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onChangeProgress(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * Closes the output first, then the input, then disconnects.
     */
    private void closeQuietly(InputStream is, OutputStream os, HttpURLConnection conn) {
        try {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isHttpUrl(String url) {
        // TextUtils.isEmpty treats null and "" alike.
        return !TextUtils.isEmpty(url) && url.startsWith("http");
    }

    private void deleteRecursively(File dir) {
        // listFiles returns null for a missing or unreadable directory, which leaves nothing to
        // delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File _file = files[i];
                if (_file.isDirectory()) {
                    // Empties a subdirectory before deleting it, since a non-empty directory
                    // cannot be deleted.
                    deleteRecursively(_file);
                    try {
                        _file.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (_file.exists()) {
                        try {
                            _file.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
