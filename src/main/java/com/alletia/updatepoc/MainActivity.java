/*
 * Shows the installed version and drives the in-app update flow. onCreate starts an ApiService
 * check with this activity as the listener. An available update opens a custom dialog whose
 * install button starts a Downloader for the given URL, again with this activity as the listener.
 * When the download finishes, a second dialog offers to hand the APK to the system installer
 * through an ACTION_VIEW intent. The version field carries the server's new version from the check
 * to that second dialog.
 */
package com.alletia.updatepoc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import java.io.File;

public class MainActivity extends AppCompatActivity implements IUpdateListener, IDownloaderListener {
    //region PROPERTIES
    private TextView versionTxt;
    private ConstraintLayout parent;

    /**
     * The spinner is shown while the update check runs; every IUpdateListener callback hides it.
     */
    private ProgressBar progress;
    private ProgressBar progressBar;
    private TextView downloadProgress;

    //region UPDATE ALERT
    private AlertDialog updateAlert;
    private AlertDialog appDownloadingDialog;
    //endregion

    private AlertDialog alertDialog;


    /**
     * Set in onUpdateAvailable and read when the post-download dialog is built.
     */
    String version = "";
    //endregion

    //region METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        versionTxt = findViewById(R.id.versionTxt);
        parent = findViewById(R.id.parent);
        progress = findViewById(R.id.progress);

        ApiService apiService = new ApiService();
        // The result arrives later through the IUpdateListener methods below.
        apiService.checkAppVersion(this);
    }

    //region onResume
    @Override
    protected void onResume() {
        super.onResume();

        // Shows the installed versionName, or an empty string if the package lookup fails.
        versionTxt.setText(getAppVersion());
    }
    //endregion

    //region IUpdateListener
    @Override
    public void onUpdateAvailable(String installationType, String version, String importance, String url) {
        progress.setVisibility(View.GONE);

        this.version = version;

        // Passes the installed version so that the dialog shows both the current and the new
        // version.
        showUpdateAlert(installationType, version, getAppVersion(), importance, url);
    }

    @Override
    public void onNoUpdate(String message) {
        progress.setVisibility(View.GONE);

        // Only this exact server text triggers the toast; any other message, including a JSON
        // parse error, just hides the spinner.
        if ("The current version code must be a number.".equals(message)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Comun\u00edquese con el soporte para obtener una nueva versi\u00f3n.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onNoConnection() {
        progress.setVisibility(View.GONE);
    }
    //endregion

    public String getAppVersion() {
        String version = "";

        try {
            // Looks up this package's versionName, the same lookup that ApiService.getAppVersion
            // performs.
            PackageInfo pinfo = getPackageManager().getPackageInfo(G.context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    //region UPDATE ALERT
    private void showUpdateAlert(String installationType, final String newAppVersion, String currentVersion, String importance, final String url) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        // parent is passed only for layout params; with attachToRoot false, the dialog is left to
        // add the view.
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_app_update_alert, parent, false);
        alertDialogBuilder.setView(view);

        TextView installType = view.findViewById(R.id.installTypeTxt);
        TextView newVersion = view.findViewById(R.id.newVersionTxt);
        TextView currentVersionTxt = view.findViewById(R.id.currentVersionTxt);
        TextView imp = view.findViewById(R.id.impTxt);
        TextView cancel = view.findViewById(R.id.cancelBtn);
        TextView install = view.findViewById(R.id.installBtn);

        installType.setText("Tipo de instalaci\u00f3n = " + installationType);
        newVersion.setText("Nueva versi\u00f3n = " + newAppVersion);
        currentVersionTxt.setText("Versi\u00f3n actual = " + currentVersion);
        imp.setText("Importancia = " + importance);

        alertDialogBuilder.setCancelable(false);

        // Cancel appears only when importance is exactly minor. For any other value install is the
        // only exit, because the dialog is not cancelable.
        cancel.setVisibility(View.GONE);

        if (importance.equals("minor")) {
            cancel.setVisibility(View.VISIBLE);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateAlert is assigned below before show, so it is set by the time a click
                // arrives.
                dismissAlert(updateAlert);
            }
        });

        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert(updateAlert);

                //UPDATE APP_________________________________________________________________________
                Downloader downloader = new Downloader(newAppVersion, MainActivity.this);
                // The URL becomes sUrl[0] in Downloader.doInBackground, and newAppVersion names
                // the saved file.
                downloader.execute(url);
            }
        });

        updateAlert = alertDialogBuilder.create();
        updateAlert.show();
        updateAlert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // The transparent background lets the inflated layout's own shape show in place of the
        // default dialog frame.
        updateAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    //endregion

    //region ALERT METHODS
    private void dismissAlert(final AlertDialog alertDialog) {
        if (alertDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.dismiss();
                }
            });
        }
    }
    //endregion
    //endregion

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onDownloadFinished(final String filePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Version : " + version);
        builder.setTitle("NEW VERSION AVAILABLE");
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reads the alertDialog field, which is assigned from create below before the
                // dialog is shown, so it is set by the time a click arrives.
                alertDialog.dismiss();
                installAPK(filePath);
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onDownloadError(String message) {

    }

    void installAPK(String filePath) {

        File file = new File(filePath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android N a FileProvider content URI is required, because a file URI passed to
            // another app throws FileUriExposedException. The authority must match a provider
            // declared with that authority.
            Uri fileUri = uriFromFile(getApplicationContext(), file);

            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the intent is started from the application context rather
            // than an activity. The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.e("TAG", "Error in opening the file!");
            }
        } else {
            // If the file is gone, only a toast is shown and no install is attempted.
            Toast.makeText(getApplicationContext(), "installing", Toast.LENGTH_LONG).show();
        }
    }

    Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(context, "com.alletia.updatepoc.provider", file);
        else
            return Uri.fromFile(file);
    }
}
