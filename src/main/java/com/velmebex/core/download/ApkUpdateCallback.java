/*
 * Shows the download UI for an APK update and launches the system installer when it finishes.
 * onDownloadPrepare builds and shows a progress dialog and binds the progress views, which
 * onChangeProgress then updates. onCompleted closes the dialog, then either shows a failure toast
 * or opens the installer on the file DownloadTask wrote. The installer path is rebuilt from
 * DownloadTask.DIR_SUFFIX and APK_FILE_NAME, so the download must have been saved under that name.
 * The dialog's dismiss and cancel listeners reset DownloadTask's shared downloading flag.
 */
package com.velmebex.core.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.velmebex.download.R;

import java.io.File;

public class ApkUpdateCallback implements DownloadCallback {

    /**
     * Null until onDownloadPrepare runs; DownloadTask calls prepare in onPreExecute, before any
     * progress update can arrive.
     */
    private ProgressBar progressBar;
    private TextView progressText;
    private Context context;
    private AlertDialog dialog;
    /**
     * Must equal the file name passed to DownloadTask as its second parameter, or the installer is
     * pointed at a missing file.
     */
    public static final String APK_FILE_NAME = "flash_express.apk";
    private String message;
    private LayoutInflater inflater;

    public ApkUpdateCallback(Context context) {
        // Falls back to the default update text from resources.
        message = context.getResources().getString(com.velmebex.download.R.string.appversion_update);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public ApkUpdateCallback(Context context, String message) {
        this.message = message;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean hasInstallPermission() {
        // Requires API 26, where the user must allow this app to install packages.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    @Override
    public void onDownloadPrepare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View applicationView = inflater.inflate(R.layout.app_update_dialog, null);
        progressBar = applicationView.findViewById(R.id.progressbar);
        progressText = applicationView.findViewById(R.id.updateProgress);
        ((TextView) applicationView.findViewById(R.id.message)).setText(message);
        builder.setView(applicationView);
        dialog = builder.create();
        // Dismissing, including the dismiss in onCompleted, clears the flag DownloadTask set true
        // in its constructor.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DownloadTask.downloading = false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadTask.downloading = false;
            }
        });
        dialog.show();
        // Set after show, so the back key and outside touches no longer close the dialog; it
        // closes only through onCompleted.
        dialog.setCancelable(false);
    }

    @Override
    public void onCompleted(boolean success, String message) {
        // Guards against a dialog that was never created or is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (!success) {
            Toast.makeText(context, context.getString(com.velmebex.download.R.string.app_download_fail), Toast.LENGTH_LONG).show();
        } else {
            // The APK sits in the external cache directory, so it can only be reached while
            // external storage is mounted.
            boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (mounted) {
                // Yields, for example, <external cache>/velmebex/flash_express.apk, the same
                // directory DownloadTask writes into.
                String path =
                        context.getExternalCacheDir().getAbsolutePath() + DownloadTask.DIR_SUFFIX + APK_FILE_NAME;
                Uri uri;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(path));
                    }else{
                        uri = Uri.fromFile(new File(path));
                    }

                // NEW_TASK is needed because the context may not be an activity; the read grant
                // lets the installer open the content URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Grant permission to program installation packages
                        context.startActivity(intent);

            } else {
                Toast.makeText(context, "please check the status of your SD card",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onChangeProgress(int progress) {
        // Receives 0 to 100 from DownloadTask's percentage calculation.
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");

    }

    @Override
    public boolean onCancel() {
        // Always returns false.
        return false;
    }

    // Asks the user to allow installing packages and, on consent, opens the settings to do it manually.
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showInstallPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.needInstallPermission));
        // Closes the prompt before leaving for the settings screen.
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openUnknownSourcesSettings();
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openUnknownSourcesSettings() {
        // The package: URI opens the unknown-sources setting for this app only.
        Uri content_url = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, content_url);
        context.startActivity(intent);
    }


}
