/*
 * Tutorial screen whose button leads the user to enable the accessibility service and then to the
 * app list. While the activity is resumed, a shake detector listens and answers each shake with a
 * 200 ms vibration and a toast, so the gesture can be tried here. The enable button opens a
 * permission dialog when the service is off. On any activity result the setting is read again and,
 * once the service is enabled, the tutorial closes and opens the app list.
 */
package com.belvonex.screenrecorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.overlay.ShakeDetector;
import com.belvonex.screenrecorder.settings.ApplicationListActivity;
import com.belvonex.screenrecorder.utils.PermissionHelper;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {
    private ShakeDetector shakeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.tutorialEnableButton).setOnClickListener(this);
        shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                Toast.makeText(TutorialActivity.this, "Shake!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        shakeDetector.startListening();
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, pairing with startListening in onResume, so the detector
        // listens only while the screen is in front.
        shakeDetector.stopListening();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tutorialEnableButton:
                onEnableClicked();
                break;
        }
    }

    private void onEnableClicked() {
        // The request code 442 goes to the preset dialog, but onActivityResult ignores codes and
        // results and only rechecks the setting.
        if (!SnapAccessibilityService.isAccessibilityEnabled(this)) {
            PermissionHelper
                    .createPresetDialog(this, 442)
                    .show();
        } else {
            startActivity(new Intent(this, ApplicationListActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SnapAccessibilityService.isAccessibilityEnabled(this)) {
            // finish only marks the activity to close, so the startActivity call that follows
            // still runs from it.
            finish();
            startActivity(new Intent(this, ApplicationListActivity.class));
        }
    }
}
