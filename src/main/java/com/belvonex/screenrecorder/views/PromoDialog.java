package com.belvonex.screenrecorder.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

/**
 * Asks the user to rate the app. Rating opens the store page and marks the app rated, so the
 * dialog is not offered again; "later" just dismisses it.
 */
public class PromoDialog extends Dialog implements View.OnClickListener {

    public PromoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout carries its own title, so the window's is dropped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_promo);
        findViewById(R.id.btnPromoDialogRate).setOnClickListener(this);
        findViewById(R.id.btnPromoDialogLater).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPromoDialogRate:
                // Same store page as the rate row in settings.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=" + getContext().getApplicationContext().getPackageName()));
                getContext().startActivity(goToMarket);
                PreferenceUtils.setAppRated(getContext(), true);
                dismiss();
                break;
            case R.id.btnPromoDialogLater:
                dismiss();
                break;
        }
    }
}
