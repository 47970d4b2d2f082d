package com.belvonex.screenrecorder.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belvonex.screen.recorder.R;

/**
 * Exists only to show the stop-recording dialog. Pressing OK, or cancelling it, finishes this
 * activity.
 */
public class TempStopDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An empty title leaves only the message and the custom layout.
        builder.setTitle("").setMessage("Stop recording")
                .setView(R.layout.instruction_stop_recording_dialog)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Back or a touch outside closes the dialog like OK.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
