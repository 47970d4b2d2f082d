/*
 * Settings-list row with a title, subtitle and icon, plus toolbarDummyView and contentDummyView,
 * that opens another activity with a shared-element transition. init inflates the row layout and
 * applies any optional XML attributes. onFinishInflate then moves one extra child declared in XML
 * into the row's content container and shifts this view's padding onto that container.
 * setCustomTransitionName gives the title and both dummy views names that start with a fixed tag.
 * makeTransitionOptions pairs those three views, plus the extra view when it has a transition
 * name, for the activity transition.
 */
package com.belvonex.screenrecorder.views;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;

public class PreferenceListButton extends ConstraintLayout {

    private View toolbarDummyView;
    private View contentDummyView;
    private View extraView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;

    public PreferenceListButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PreferenceListButton(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        // Runs in the constructor, so these children come before any children declared in XML,
        // which the parser adds afterwards.
        inflate(context, R.layout.view_preference_list_button, this);
        titleView = (TextView) findViewById(R.id.txtActivityButtonText);
        subtitleView = (TextView) findViewById(R.id.txtActivityButtonSubtitle);
        toolbarDummyView = findViewById(R.id.viewActivityButtonDummyToolbar);
        contentDummyView = findViewById(R.id.viewActivityButtonDummyContent);
        iconView = (ImageView) findViewById(R.id.imgActivityButtonIcon);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PreferenceListButton);
            // Absent values keep the layout's defaults.
            String transitionName = typedArray.getString(R.styleable.PreferenceListButton_listButtonTransitionName);
            if (transitionName != null) {
                setCustomTransitionName(transitionName);
            }
            String title = typedArray.getString(R.styleable.PreferenceListButton_listButtonTitle);
            if (title != null) {
                titleView.setText(title);
            }
            String subtitle = typedArray.getString(R.styleable.PreferenceListButton_listButtonSubtitle);
            if (subtitle != null) {
                subtitleView.setText(subtitle);
            }
            // -1 marks an absent icon; a given one replaces the layout's icon.
            int iconId = typedArray.getResourceId(R.styleable.PreferenceListButton_listButtonIcon, -1);
            if (iconId != -1) {
                iconView.setImageResource(iconId);
            }
            typedArray.recycle();
        }
    }

    public void setTxtSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    // Moves a fourth child declared in XML into the content container and hands the padding over to it.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LinearLayout content = (LinearLayout) findViewById(R.id.layActivityButtonContentContainer);
        // Only the child at index 3 is moved; any further XML children stay direct children of
        // this layout.
        extraView = getChildAt(3);
        if (extraView != null) {
            removeViewAt(3);
            content.addView(extraView);
        }
        // Example on the start side: row padding 16 and container padding 8 give the container 24
        // and the row 0, so the padding is applied once, inside the container.
        content.setPaddingRelative(
                content.getPaddingStart() + getPaddingStart(),
                content.getPaddingTop() + getPaddingTop(),
                content.getPaddingEnd() + getPaddingEnd(),
                content.getPaddingBottom() + getPaddingBottom()
        );
        setPaddingRelative(0, 0, 0, 0);
    }

    public View getViewExtra() {
        return extraView;
    }

    public void setCustomTransitionName(String transitionName) {
        // Example: the name video gives trans_text:video, trans_tool:video and trans_bg:video.
        titleView.setTransitionName("trans_text:" + transitionName);
        toolbarDummyView.setTransitionName("trans_tool:" + transitionName);
        contentDummyView.setTransitionName("trans_bg:" + transitionName);
    }

    public void setTitle(String s) {
        titleView.setText(s);
    }

    public void startActivityWithTransition(Activity activity, Intent startIntent) {
        // The options carry the shared-element pairs, so the started activity animates only views
        // that carry matching transition names.
        activity.startActivity(startIntent, makeTransitionOptions(activity));
    }

    public Bundle makeTransitionOptions(Activity activity) {
        String extraTransition = null;
        if (extraView != null) {
            extraTransition = extraView.getTransitionName();
        }
        Pair[] pairs;
        // An extra view without a transition name is left out, and the array is sized 3 or 4 to
        // match, so every slot is filled.
        if (extraTransition != null) {
            pairs = new Pair[4];
        } else {
            pairs = new Pair[3];
        }
        pairs[0] = Pair.create((View) toolbarDummyView, toolbarDummyView.getTransitionName());
        pairs[1] = Pair.create((View) contentDummyView, contentDummyView.getTransitionName());
        pairs[2] = Pair.create((View) titleView, titleView.getTransitionName());
        if (extraTransition != null) {
            pairs[3] = Pair.create((View) extraView, extraTransition);
        }
        return ActivityOptions.makeSceneTransitionAnimation(activity, pairs).toBundle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (extraView != null) {
            // INVISIBLE rather than GONE keeps the extra view's space, so the row's layout does
            // not shift when it is toggled.
            extraView.setVisibility(enabled ? VISIBLE : INVISIBLE);
        }
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);
    }
}
