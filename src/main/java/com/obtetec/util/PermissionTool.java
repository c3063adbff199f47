/*
 * Wraps the androidx permission helpers in static calls that keep no state. checkPermission
 * compares ContextCompat's answer with PERMISSION_GRANTED. Each request method wraps its one
 * permission in an array and passes it to getPermissions, which calls
 * ActivityCompat.requestPermissions. ifDontAskAgain follows a refusal: it looks up the
 * permission's readable label and shows it in a JDialog whose second button opens this app's page
 * in system settings.
 */
package com.obtetec.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtetec.gettaxi.R;

/**
 * Checks and requests runtime permissions. Each request* method asks for one permission; the
 * answer comes to the activity's onRequestPermissionsResult with the given request code.
 */
public class PermissionTool {

    /**
     * Only PERMISSION_GRANTED counts, so a denied permission, or any other result, gives false.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * All the permissions in the array are asked for in one system prompt, and their answers come
     * back together under requestCode.
     */
    public static void getPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        getPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static void requestPhonePermission(Activity activity, int requestCode) {
        getPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
    }

    public static void requestContactsPermission(Activity activity, int requestCode) {
        getPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        getPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static void requestSMSPermission(Activity activity, int requestCode) {
        getPermissions(activity, new String[]{Manifest.permission.RECEIVE_SMS}, requestCode);
    }

    public static void requestPostNotificationPermission(Activity activity, int requestCode) {
        getPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }

    /**
     * For a permission denied with "don't ask again": a dialog names the permission (its system
     * label) and offers the app's settings page, opened with startActivityForResult(requestCode).
     */
    public static void ifDontAskAgain(final Activity activity, String permission, final int requestCode) {
        PackageManager pm = activity.getPackageManager();
        // Falls back to the raw permission string, such as android.permission.CAMERA, when the
        // package manager doesn't know it, so the dialog still has text.
        CharSequence label = permission;
        try {
            label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        JDialog.showDialog(activity, activity.getString(R.string.note), label.toString(), -1,
                activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                activity.getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package scheme with the app's own package name opens this app's
                        // details screen, where the user can grant the permission by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // The return from settings arrives in onActivityResult with requestCode,
                        // where the caller can check the permission again.
                        activity.startActivityForResult(intent, requestCode);
                        dialog.dismiss();
                    }
                });
    }
}
