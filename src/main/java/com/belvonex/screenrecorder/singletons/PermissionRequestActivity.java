/*
 * Runs the permission flow that ends with a screen-capture consent result for
 * MediaProjectionHolder. On creation it asks for the microphone and storage permissions that are
 * still missing. Once those are settled, it shows an instruction dialog on first use, or goes
 * straight to the system capture prompt. Each outcome of that prompt (accepted, cancelled, or
 * failure to start) goes to the holder through setPermissionData, and the activity finishes. A
 * storage denial with no rationale opens a dialog whose result returns under
 * REQUEST_CODE_STORAGE_FAILED and resumes the capture step once storage is granted.
 */
package com.belvonex.screenrecorder.singletons;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

public class PermissionRequestActivity extends AppCompatActivity {
    public static final String EXTRA_STORAGE_MIC_ONLY = "storage.mic.only.extra";
    /**
     * Matched in onActivityResult for the system capture prompt.
     */
    private static final int REQUEST_CODE_RECORD = 1000;
    /**
     * Matched in onRequestPermissionsResult for the runtime permission request.
     */
    private static final int REQUEST_CODE = 2143;
    /**
     * Given to PermissionHelper.createPresetDialog and matched in onActivityResult when that flow
     * returns.
     */
    private static final int REQUEST_CODE_STORAGE_FAILED = 444;

    private static final String TAG = "PermReqActivity";
    private final int requestRetries = 3;

    /**
     * Called with the holder's application context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from it.
     */
    static void launch(Context ctx) {
        Intent i = new Intent(ctx, PermissionRequestActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            getIntent().getBooleanExtra(EXTRA_STORAGE_MIC_ONLY, false);
        }

        // Turns off the window transition so the activity opens without a visible animation.
        overridePendingTransition(0, 0);
        // When a permission is missing, the flow continues in onRequestPermissionsResult instead
        // of here.
        if (requestMissingPermissions()) {
            startScreenCapture();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result for the capture prompt ends in finish, so the activity serves a single
        // request.
        if (requestCode == REQUEST_CODE_RECORD) {
            //got an answer for screen request
            if (Activity.RESULT_OK == resultCode) {//accepted
                if (PreferenceUtils.isFirstTime(this)) {
                    onFirstRun();
                }

                // The holder gets its own copy of the Intent and immediately builds the projection
                // for the waiting callback.
                MediaProjectionHolder.getInstance(this)
                        .setPermissionData((Intent) data.clone());
            } else if (resultCode == Activity.RESULT_CANCELED) {//denied
                Toast.makeText(this, getString(R.string.app_name) + ": Recording denied.", Toast.LENGTH_SHORT).show();
                MediaProjectionHolder.getInstance(this).setPermissionData(null);
            } else if (3 == resultCode) {
                Toast.makeText(this, getString(R.string.app_name) + ": Can't obtain recording permission.", Toast.LENGTH_LONG).show();
                MediaProjectionHolder.getInstance(this).setPermissionData(null);
            }

            //close activity
            finish();
        } else if (requestCode == REQUEST_CODE_STORAGE_FAILED) {
            // Storage is checked again on return, so granting it elsewhere resumes the capture
            // step.
            if (PermissionHelper.hasStoragePermission(this)) {
                startScreenCapture();
            } else {
                Toast.makeText(this, getString(R.string.app_name) + ": Permission denied.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void onFirstRun() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_CODE == requestCode) {
            boolean isNeedStoragePermission = false;
            boolean isResultNoMic = false;
            // A microphone denial only sets a flag, and capture still proceeds. Any other denied
            // permission clears the holder's data, so its callback receives null. Example: results
            // [RECORD_AUDIO denied, WRITE_EXTERNAL_STORAGE granted] show "Mic is disabled" and
            // then start capture.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isResultNoMic = true;
                    }
                } else {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        MediaProjectionHolder.getInstance(this)
                                .setPermissionData(null);
                        // Rationale is false once the system will no longer show the request
                        // dialog for this permission. That case moves on to the dialog below,
                        // while an ordinary denial finishes at once.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            Toast.makeText(this, getString(R.string.app_name) + ": Permission denied.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "onRequestPermissionsResult: denied " + permissions[i]);
                            finish();
                            return;
                        } else {
                            isNeedStoragePermission = true;
                            Log.e(TAG, "onRequestPermissionsResult: denied (no dialog) :" + permissions[i]);
                        }
                    }
                }
            }

            if (isNeedStoragePermission) {
                AlertDialog dialog = PermissionHelper.createPresetDialog(this, REQUEST_CODE_STORAGE_FAILED);
                // Back, a touch outside or Cancel ends the activity. The settings button keeps it
                // open, so the REQUEST_CODE_STORAGE_FAILED result is handled on return.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();

            } else {
                if (isResultNoMic) {
                    Toast.makeText(this, getString(R.string.app_name) + ": Mic is disabled.", Toast.LENGTH_SHORT).show();
                }
                startScreenCapture();
            }
        }
    }

    /**
     * Returns true only when nothing is left to request; otherwise the request runs asynchronously
     * and this returns false.
     */
    private boolean requestMissingPermissions() {
        boolean allGranted = false;

        String[] permissions = PermissionHelper.filterDeniedPermissions(this, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        } else {
            allGranted = true;
        }
        return allGranted;
    }

    private void startScreenCapture() {
        Log.e(TAG, "screen capture permission: " + PreferenceUtils.isFirstTime(this));
        // First use shows the instruction dialog before the system prompt; later runs skip it.
        if (PreferenceUtils.isFirstTime(this)) {
            showInstructionDialog();
        } else {
            startProjectionRequest();
        }
    }

    private void startProjectionRequest() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // If starting the capture Intent throws, the failure is logged. It is then fed back as
        // result code 3 with null data, so the holder still hears about it and the activity
        // finishes.
        try {
            startActivityForResult(
                    mediaProjectionManager.createScreenCaptureIntent(),
                    REQUEST_CODE_RECORD);
            overridePendingTransition(0, 0);
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            //just to propagate no sufficient permission
            onActivityResult(REQUEST_CODE_RECORD, 3, null);
        }
    }

    /**
     * Not cancelable, so OK is the only way forward, and it always leads to the system prompt.
     */
    private void showInstructionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("")
                .setMessage("When prompted as shown below")
                .setView(R.layout.instruction_media_dialog)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startProjectionRequest();
                    }
                }).create().show();
    }
}
