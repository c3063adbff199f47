/*
 * Runs the version check and the APK download as background tasks on one shared single-thread
 * executor, so a download never overlaps a check and each task's callback continues the flow.
 * onCreate shows the version prompt. "Update now" goes to update(), which may first send the user
 * to the unknown-sources settings page. The answer from that page comes back through
 * onActivityResult, which calls update() again or closes. Every path ends in finish(): a dismissed
 * error dialog, the "latest" or "later" answer, or handing the APK to the installer.
 */
package com.obtetec.gettaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.obtetec.gettaxi.asynctask.GetLeastVersion;
import com.obtetec.gettaxi.asynctask.GetUploadApkForCallcar;
import com.obtetec.util.JDialog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app update of the TMC call-car build: asks the server for the latest version and, when it
 * differs from this one, offers to download the new APK and hands it to the package installer.
 * The screen closes when the prompt is answered.
 */
public class MenuUpdateActivity extends BaseActivity {
    /**
     * Request code for the unknown-sources settings page; onActivityResult acts only on this code.
     */
    private static final int REQUEST_UNKNOWN_SOURCES = 17;
    /**
     * Static, so every instance of this screen shares the same single worker thread, and its tasks
     * run one after another.
     */
    private static final ExecutorService UPDATE_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JDialog.showLoading(this);
        new GetLeastVersion(version -> {
            JDialog.cancelLoading();
            // The reply can arrive after the screen is gone; in that case no dialog is shown.
            if (isDestroy()) {
                return;
            }
            // A null version means there was no reply; dismissing the error dialog closes the
            // screen.
            if (version == null) {
                JDialog.showNoResponseDialog(this).setOnDismissListener(dialog -> finish());
            } else if (version.equals(app.getVersionName())) {
                JDialog.showDialog(this, getString(R.string.note), getString(R.string.menu_update_latest), -1,
                        getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        });
            } else {
                // The "@version" placeholder in the message is replaced with the server's version
                // text.
                JDialog.showDialog(this, getString(R.string.note),
                        getString(R.string.menu_update_new_version).replace("@version", version), -1,
                        getString(R.string.later), (DialogInterface.OnClickListener) (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        },
                        getString(R.string.menu_update_now), (DialogInterface.OnClickListener) (dialog, which) -> {
                            dialog.dismiss();
                            // This branch does not finish, so the screen stays open for the
                            // download or the settings round trip.
                            update();
                        });
            }
        }).executeOnExecutor(UPDATE_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; canInstall() is checked again to see whether the user
        // granted the right in settings.
        if (requestCode == REQUEST_UNKNOWN_SOURCES) {
            if (canInstall()) {
                update();
            } else {
                finish();
            }
        }
    }

    private boolean canInstall() {
        // Before Android O (API 26) there is no per-app install right to request, so installing
        // counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Installing needs the "unknown sources" right first; the download shows its progress.
     */
    private void update() {
        if (!canInstall()) {
            // Opens the unknown-sources page for this package only; the user comes back through
            // onActivityResult with REQUEST_UNKNOWN_SOURCES.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
            startActivityForResult(intent, REQUEST_UNKNOWN_SOURCES);
            return;
        }
        JDialog.showLoading(this);
        new GetUploadApkForCallcar(this, result -> {
            JDialog.cancelLoading();
            if (result) {
                File apkFile = new File(getFilesDir(), "update.apk");
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                Intent install = new Intent(Intent.ACTION_VIEW);
                // Without this grant the installer could not read the content URI.
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                startActivity(install);
                finish();
            } else {
                JDialog.showNoResponseDialog(this).setOnDismissListener(dialog -> finish());
            }
        }) {
            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                // Each progress value refreshes the loading text with two decimals, for example
                // 42.5 becomes "42.50%".
                JDialog.showLoading(MenuUpdateActivity.this, String.format("%.2f%%", values[0]));
            }
        }.executeOnExecutor(UPDATE_EXECUTOR);
    }
}
