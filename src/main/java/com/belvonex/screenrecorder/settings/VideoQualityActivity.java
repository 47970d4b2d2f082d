/*
 * Full-screen picker for one of three video qualities, opened and closed with shared-element
 * transitions. The current choice arrives as the int extra EXTRA_SELECTED_QUALITY, defaulting to
 * 2, and marks the matching row as selected; a tap on a row returns RESULT_OK with the new index
 * under the same extra and finishes after the transition. A tap on the root layout finishes
 * without setting a result.
 */
package com.belvonex.screenrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.views.ToolbarWithTitle;

public class VideoQualityActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView[] qualityViews;
    /**
     * The order defines the index: low is 0, medium 1, high 2, so the default of 2 selects high.
     */
    private static final int[] qualityViewIds = new int[] {
            R.id.txtVideoQualityLow,
            R.id.txtVideoQualityMedium,
            R.id.txtVideoQualityHigh};

    private int selectedQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_quality);

        selectedQuality = getIntent().getIntExtra("EXTRA_SELECTED_QUALITY", 2);

        setupToolbar();
        setupQualityViews();
        setupTransitions();

        findViewById(R.id.layVideoQualityRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAfterTransition();
            }
        });
    }

    private void setupToolbar() {
        ToolbarWithTitle toolbar = (ToolbarWithTitle) findViewById(R.id.toolbarVideoQuality);
        setSupportActionBar(toolbar);
        TextView titleTextView = toolbar.getTitleTextView();
        if (titleTextView != null) {
            // A different transition name from the application list's title, so each toolbar title
            // is matched with its own shared element.
            titleTextView.setTransitionName("trans_text:-2");
        }
    }

    private void setupQualityViews() {
        qualityViews = new TextView[qualityViewIds.length];
        for (int i = 0; i < qualityViewIds.length; ++i) {
            qualityViews[i] = (TextView) findViewById(qualityViewIds[i]);
            qualityViews[i].setOnClickListener(this);
            // The tag holds the row's index so onClick can map the tapped view back to it without
            // searching the array.
            qualityViews[i].setTag(i);

            // An index outside 0 to 2 leaves no row marked as selected.
            if (i == selectedQuality) {
                qualityViews[i].setSelected(true);
            }
        }
    }

    private void setupTransitions() {
        Transition transitionIn = TransitionInflater.from(this).inflateTransition(R.transition.button_activity_transition_in);
        getWindow().setSharedElementReenterTransition(transitionIn);
        getWindow().setSharedElementEnterTransition(transitionIn);

        Transition transitionOut = TransitionInflater.from(this).inflateTransition(R.transition.button_activity_transition_out_2);
        getWindow().setSharedElementReturnTransition(transitionOut);
        getWindow().setSharedElementExitTransition(transitionOut);
    }

    @Override
    public void onClick(View view) {
        // selectedQuality still holds the index passed in, so that row is cleared before the
        // tapped one is marked, for example moving the mark from 2 to 0.
        qualityViews[selectedQuality].setSelected(false);
        int selected = (int)view.getTag();
        qualityViews[selected].setSelected(true);
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_SELECTED_QUALITY", selected));
        finishAfterTransition();
    }
}
