/*
 * Settings screen that binds each preference row to a Switch or a button and keeps PreferenceUtils
 * in step with what is shown. onCreateView reads the stored values into the widgets, and onClick
 * handles every clickable row: most rows toggle their switch and write the new state, while
 * autostart and audio first need the accessibility service or the microphone permission and go
 * round through onActivityResult or onRequestPermissionsResult. onResume enables those two
 * switches only while their requirement holds, and onCheckedChanged ties the app-picker row to the
 * autostart switch. Once accessibility is switched on for autostart, a tap-target hint points to
 * the app picker and forwards its tap to that row.
 */
package com.belvonex.screenrecorder.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.SnapAccessibilityService;
import com.belvonex.screenrecorder.TutorialActivity;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.views.PreferenceListButton;

public class SettingsFragment
        extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * State is written from onClick on the rows; the only listener on a Switch is the autostart
     * one, and it only enables or disables this picker row.
     */
    private PreferenceListButton selectAppsButton;
    private Switch autostartSwitch;

    private PreferenceListButton videoQualityButton;
    private TextView videoQualityText;

    private Switch audioSwitch;
    private Switch snapButtonSwitch;
    private Switch autoShowButtonSwitch;
    private Switch shakeSwitch;
    private PreferenceListButton versionButton;
    private LinearLayout rateLayout;
    private PreferenceListButton helpButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is a field because onActivityResult looks up views in it later, after the
        // device's accessibility settings screen returns.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        selectAppsButton = (PreferenceListButton) rootView.findViewById(R.id.btnSettingsSelectApps);
        selectAppsButton.setOnClickListener(this);
        // The app picker starts enabled only when autostart is stored as on; onCheckedChanged
        // keeps it in step from then on.
        selectAppsButton.setEnabled(PreferenceUtils.isAutostartEnabled(getContext()));

        autostartSwitch = (Switch)rootView.findViewById(R.id.switchSettingsAutostart);
        autostartSwitch.setChecked(PreferenceUtils.isAutostartEnabled(getContext()));
        // The listener is attached after setChecked, so restoring the stored value does not reach
        // onCheckedChanged; the picker's state was set directly just above.
        autostartSwitch.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.btnSettingsAutostart).setOnClickListener(this);

        videoQualityButton = (PreferenceListButton)rootView.findViewById(R.id.btnSettingsVideoQuality);
        videoQualityButton.setOnClickListener(this);
        videoQualityText = (TextView)rootView.findViewById(R.id.txtSettingsVideoQuality);
        // The stored quality is used as an index into video_quality_array, so it must lie within
        // that array's range.
        updateVideoQualityText(PreferenceUtils.getVideoQuality(getContext()));

        audioSwitch = (Switch)rootView.findViewById(R.id.chkSettingsAudio);
        audioSwitch.setChecked(PreferenceUtils.isMicRecordingEnabled(getContext()));
        rootView.findViewById(R.id.btnSettingsAudio).setOnClickListener(this);

        rootView.findViewById(R.id.btnSettingsSnapButton).setOnClickListener(this);
        snapButtonSwitch = (Switch)rootView.findViewById(R.id.chkSettingsSnapButton);
        setSwitchCheckedSilently(snapButtonSwitch, PreferenceUtils.isSnapToScreenEdge(getContext()));

        autoShowButtonSwitch = (Switch)rootView.findViewById(R.id.chkSettingsAutoShowButton);
        rootView.findViewById(R.id.btnSettingsAutoShowButton).setOnClickListener(this);
        autoShowButtonSwitch.setChecked(PreferenceUtils.isRecordViewAutostart(getContext()));

        shakeSwitch = (Switch)rootView.findViewById(R.id.chkSettingsShake);
        rootView.findViewById(R.id.btnSettingsShake).setOnClickListener(this);
        setSwitchCheckedSilently(shakeSwitch, PreferenceUtils.isShakeToStop(getContext()));

        rateLayout = (LinearLayout)rootView.findViewById(R.id.btnSettingsRate);
        rateLayout.setOnClickListener(this);

        versionButton = (PreferenceListButton)rootView.findViewById(R.id.btnSettingsVersion);
        versionButton.setTxtSubtitle("0.9");
        helpButton = (PreferenceListButton)rootView.findViewById(R.id.btnSettingsHelp);
        helpButton.setOnClickListener(this);

        rootView.findViewById(R.id.btnSettingsAutoRecord).setOnClickListener(this);

        if (rootView != null) {
            // Posting runs onViewReady later on the main thread, after onCreateView has returned
            // the view.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    onViewReady();
                }
            });
        }
        return rootView;
    }

    /**
     * The index of the tapped item, which, is stored directly as the quality, so the order of
     * video_quality_array defines the stored values: picking the first entry stores 0 and shows
     * that entry's text.
     */
    private void showVideoQualityDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose video quality")
                .setItems(R.array.video_quality_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.setVideoQuality(getContext(), which);
                        updateVideoQualityText(which);
                    }
                });
        builder.create().show();
    }

    private void updateVideoQualityText(int quality)
    {
        // For example, quality 1 shows the array's second entry in upper case.
        videoQualityText.setText(getResources()
                .getTextArray(R.array.video_quality_array)[quality].toString().toUpperCase());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the user can leave for system settings and come back
        // with the accessibility service or the permission changed; each switch stays disabled
        // while its requirement is missing.
        autostartSwitch.setEnabled(SnapAccessibilityService.isAccessibilityEnabled(getContext()));
        audioSwitch.setEnabled(PermissionHelper.hasRecordAudioPermission(getContext()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSettingsSelectApps:
                selectAppsButton.startActivityWithTransition(getActivity(),
                        new Intent(getContext(), ApplicationListActivity.class));
                break;
            case R.id.btnSettingsAutostart: {
                // Without the accessibility service, the tap opens its settings screen;
                // onActivityResult (56823) switches autostart on if it was enabled there.
                if (!SnapAccessibilityService.isAccessibilityEnabled(getContext())) {
                    startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 56823);
                    return;
                }
                // The value is written from the switch's state before it flips: if the switch is
                // checked, false is stored and toggle then unchecks it, which also fires
                // onCheckedChanged and disables the app picker.
                PreferenceUtils.setAutostartEnabled(getContext(), !autostartSwitch.isChecked());
                autostartSwitch.toggle();
                break;
            }
            case R.id.btnSettingsVideoQuality:
                showVideoQualityDialog();
                break;
            case R.id.btnSettingsAudio: {
                // Without the microphone permission the tap only asks for it under request code
                // 499, and the switch is changed in onRequestPermissionsResult.
                if (!PermissionHelper.hasRecordAudioPermission(getContext())) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 499);
                } else {
                    // Here toggle comes first and the new state is read back, the reverse of the
                    // autostart row's order, with the same effect of storing what the switch now
                    // shows.
                    audioSwitch.toggle();
                    PreferenceUtils.setMicRecordingEnabled(getContext(), audioSwitch.isChecked());
                }
                break;
            }
            case R.id.btnSettingsSnapButton:
                snapButtonSwitch.toggle();
                PreferenceUtils.setSnapToScreenEdge(getContext(), snapButtonSwitch.isChecked());
                break;
            case R.id.btnSettingsAutoShowButton:
                autoShowButtonSwitch.toggle();
                PreferenceUtils.setRecordViewAutostart(getContext(), autoShowButtonSwitch.isChecked());
                break;
            case R.id.btnSettingsShake:
                shakeSwitch.toggle();
                PreferenceUtils.setShakeToStop(getContext(), shakeSwitch.isChecked());
                break;
            case R.id.btnSettingsRate:
                // The store link is built from the app's own package name.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=" + getContext().getApplicationContext().getPackageName()));
                // Without an app store the store's web page opens instead, as for the help video.
                try {
                    getActivity().startActivity(goToMarket);
                } catch (ActivityNotFoundException ex) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }
                break;
            case R.id.btnSettingsHelp:
                openTutorialVideo();
                break;

            case R.id.btnSettingsAutoRecord: {
                getActivity().startActivity(new Intent(getActivity(), TutorialActivity.class));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used; the service's state is read directly after the settings screen
        // returns.
        if (requestCode == 56823) {
            Log.e("SettingsFragment", "onActivityResult enabled: " + SnapAccessibilityService.isAccessibilityEnabled(getContext()));

            if (SnapAccessibilityService.isAccessibilityEnabled(getContext())) {
                PreferenceUtils.setAutostartEnabled(getContext(), true);
                // Checking the switch fires onCheckedChanged, which enables the app picker; the
                // hint then circles the picker's chevron and forwards its tap to the picker row.
                autostartSwitch.setChecked(PreferenceUtils.isAutostartEnabled(getContext()));
                showSmartRecordingHint("Smart recording", "Tap to enable smart recording",
                        rootView.findViewById(R.id.imgActivityChevron), rootView.findViewById(R.id.btnSettingsSelectApps));
            } else {
                // With the service still off, smart recording is stored as on, which keeps both
                // showSmartRecordingHint and the application list's first tip from showing.
                PreferenceUtils.setSmartRecording(getContext(), true);
            }
        }
    }

    /**
     * Tries the video app's own URI scheme first and falls back to the web page when no activity
     * can handle it.
     */
    protected void openTutorialVideo() {
        final String TUTORIAL_VIDEO_ID = "1XZf9csEqNU";
        Intent youtubeAppIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + TUTORIAL_VIDEO_ID));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + TUTORIAL_VIDEO_ID));
        try {
            startActivity(youtubeAppIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 499: {
                // An interrupted request delivers empty arrays and changes nothing.
                if (grantResults.length == 0) break;
                // Only the first result is read because the request asked for a single permission;
                // on a grant the preference and the switch are both set on.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PreferenceUtils.setMicRecordingEnabled(getContext(), true);
                    audioSwitch.setChecked(true);
                    Log.d("SettingsFragment", "onRequestPermissionsResult: permission is granted");
                } else {
                    // After a denial, a false result means the system will no longer show its own
                    // prompt, so the preset dialog from PermissionHelper is shown instead.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        PermissionHelper.createPresetDialog(
                                this, 443).show();
                    }
                }
                break;
            }

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the autostart switch registers this listener; its checked state becomes the app
        // picker's enabled state, whether it changes from a tap, toggle or setChecked.
        if (buttonView == autostartSwitch) {
            selectAppsButton.setEnabled(isChecked);
        }
    }

    private void setSwitchCheckedSilently(CompoundButton s, boolean checked) {
        s.setChecked(checked);
        // jumpDrawablesToCurrentState skips the thumb's animation, so the switch shows its stored
        // position at once instead of sliding there when the screen opens.
        s.jumpDrawablesToCurrentState();
    }




    /**
     * Read in onAttach, where a true value runs onViewReady once before it is reset to false.
     */
    private boolean needsRefresh = false;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (needsRefresh) {
            onViewReady();
        }
        needsRefresh = false;
    }

    public void onViewReady() {
    }

    /**
     * Shown only while smart recording is not stored as on. The circle is drawn around anchorView,
     * but a tap on it clicks targetView, so a small icon can stand for a larger row: from
     * onActivityResult the chevron is the anchor and the select-apps row takes the click, which
     * opens ApplicationListActivity.
     */
    private void showSmartRecordingHint(String title, String description, View anchorView, final View targetView) {
        if (!PreferenceUtils.isSmartRecording(getContext())) {
            TapTargetView.showFor(getActivity(), TapTarget.forView(anchorView, title, description)
                    .outerCircleColor(R.color.colorPrimary)
                    .outerCircleAlpha(0.8f)
                    .titleTextSize(20)
                    .titleTextColor(R.color.white)
                    .descriptionTextSize(15)
                    .descriptionTextColor(R.color.white)
                    .targetCircleColor(R.color.white)
                    .textTypeface(Typeface.SANS_SERIF)
                    .dimColor(R.color.black)
                    .drawShadow(true)
                    .cancelable(false)
                    .transparentTarget(true), new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView showcaseView) {
                    super.onTargetClick(showcaseView);
                    targetView.performClick();
                }
            });
        }
    }
}
