/*
 * Checks the app's overlay, microphone and storage permissions and builds dialogs that send the
 * user to the matching system settings screen. Each dialog's OK button starts a settings intent
 * for a result with a request code, while Cancel only closes it. The preset dialogs go through
 * PermissionDialogSpec, which turns a preset into a title, a message and an intent before the
 * shared dialog builder runs.
 */
package com.belvonex.screenrecorder.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import com.belvonex.screen.recorder.R;

public class PermissionHelper {

    /**
     * Before Android M, drawing overlays is granted at install, so the runtime setting is read
     * only on M and later.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns only the permissions not granted at the moment of the call. Collecting into a set
     * collapses duplicates, so asking for the same permission twice yields it once, and an empty
     * argument list yields an empty array.
     */
    public static String[] filterDeniedPermissions(Context context, String... permissions) {
        ArraySet<String> deniedPermissions = new ArraySet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(permission);
        }

        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * A package URI built from the app's own package name makes settings open this app's details
     * page, where its runtime permissions can be toggled.
     */
    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    /**
     * Once the user presses OK, the activity receives the settings result in onActivityResult with
     * requestCode.
     */
    public static AlertDialog createSettingsDialog(final Activity activity, String title,
                                                   String message, final Intent intent,
                                                   final int requestCode) {
        return buildDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivityForResult(intent, requestCode);
            }
        }, title, message);
    }

    /**
     * Works like the activity form, but the result goes to the fragment. The fragment must be
     * attached, since its context builds the dialog.
     */
    public static AlertDialog createSettingsDialog(final Fragment fragment, String title,
                                                   String message, final Intent intent,
                                                   final int requestCode) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.startActivityForResult(intent, requestCode);
            }
        };

        return buildDialog(fragment.getContext(), okListener, title, message);
    }

    /**
     * Cancel has no listener, so it only closes the dialog. The dialog is created but not shown,
     * which leaves calling show() to the caller.
     */
    private static AlertDialog buildDialog(Context context,
                                           DialogInterface.OnClickListener listener,
                                           String title, String message) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_info_primary)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
    }

    @SuppressLint("InlinedApi")
    public static AlertDialog createPresetDialog(final Activity activity, int preset) {
        // For an unknown preset the spec constructor throws IllegalArgumentException, so no dialog
        // is built.
        PermissionDialogSpec spec = new PermissionDialogSpec(activity, preset);
        return createSettingsDialog(activity, spec.title, spec.message, spec.intent, preset);
    }

    @SuppressLint("InlinedApi")
    public static AlertDialog createPresetDialog(final Fragment fragment, int preset) {
        PermissionDialogSpec spec = new PermissionDialogSpec(fragment.getContext(), preset);
        return createSettingsDialog(fragment, spec.title, spec.message, spec.intent, preset);
    }

    /**
     * Resolves one preset into dialog text and a settings intent. Every accepted case sets all
     * three final fields, and the strings are read after the switch so that one lookup serves all
     * cases.
     */
    private static class PermissionDialogSpec {
        final String title;
        final String message;
        final Intent intent;

        private PermissionDialogSpec(Context context, int preset) {
            int titleResource;
            int messageResource;
            // the preset value doubles as the request code of the settings activity
            switch(preset) {
                case 441:
                    messageResource = R.string.settings_overlay_disabled_detail;
                    titleResource = R.string.settings_overlay_disabled;
                    // Opens the overlay permission screen for this package directly, not the
                    // general app details page.
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    break;
                case 442:
                    titleResource = R.string.settings_accesibility_disabled;
                    messageResource = R.string.settings_accesibility_disabled_detail;
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    break;
                case 443:
                    messageResource = R.string.settings_mic_permission_missing_detail;
                    titleResource = R.string.settings_mic_permission_missing;
                    // The microphone and storage presets both send the user to the same app
                    // details page, where runtime permissions are changed.
                    intent = createAppSettingsIntent(context);
                    break;
                case 444:
                    messageResource = R.string.settings_storage_permission_missing_detail;
                    titleResource = R.string.settings_storage_permission_missing;
                    intent = createAppSettingsIntent(context);
                    break;
                default:
                    throw new IllegalArgumentException("Preset value out of range: " + preset);
            }

            title = context.getString(titleResource);
            message = context.getString(messageResource);
        }
    }

}
