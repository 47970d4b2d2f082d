/*
 * Lists applications in a RecyclerView under a search toolbar, and walks the user through a
 * two-step tap-target tip that turns on smart recording. onCreate builds the toolbar, the
 * shared-element transitions and the list, while the adapter is rebuilt on every onResume and
 * filtered from the search field in the options menu through applyFilter and clearFilter. The
 * scrolling behavior that ties the list to the app bar is attached when the enter transition ends,
 * or at once after recreation, and is removed again when the exit transition starts. When the
 * enter transition ends and smart recording is not yet stored as on, the first tip is posted;
 * tapping its target opens the second tip, whose tap stores smart recording as on.
 */
package com.belvonex.screenrecorder.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.adapters.ApplicationAdapter;
import com.belvonex.screenrecorder.adapters.StickyLinearLayoutManager;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.utils.TransitionHelper;
import com.belvonex.screenrecorder.views.ToolbarWithTitle;

public class ApplicationListActivity extends AppCompatActivity {

    // elements
    private MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    /**
     * Kept as a field because both tips ask it for the first visible position when they look up
     * the row they highlight.
     */
    private StickyLinearLayoutManager layoutManager;

    // adapters
    private ApplicationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_list);

        setupToolbar();
        setupTransitions();

        recyclerView = (RecyclerView) findViewById(R.id.a_app_list_recycler_view);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes need not remeasure the list itself.
        recyclerView.setHasFixedSize(true);
        // separate layout manager
        layoutManager = new StickyLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // savedInstanceState is non-null only when the activity is recreated, and the layout is
        // then set up here at once rather than waiting for the enter transition's end callback to
        // do it.
        if (savedInstanceState != null) {
            setupRecyclerLayout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter is built and attached on every resume, so the list is rebuilt each time
        // the activity returns to the foreground.
        setupAdapter();
    }

    /**
     * First step of the tip, run from a post after the enter transition: it circles the switch in
     * the first visible row. With cancelable(false), a tap outside the circle does not dismiss it,
     * so the user moves on only by tapping the target.
     */
    private void showSmartRecordingTip() {
        // find first child
        final ViewGroup itemLayout = (ViewGroup) recyclerView.getChildAt(layoutManager
                .findFirstVisibleItemPosition());
        itemLayout.findViewById(R.id.vh_app_switch).setClickable(true);
        TapTargetView.showFor(this, TapTarget.forView(itemLayout.findViewById(R.id.vh_app_switch), "Tap for smart recording",
                "This enable smart recording for selected app. Control view will be shown " +
                        "automatically when app will be launched.")
                .outerCircleColor(R.color.colorPrimary)
                .outerCircleAlpha(0.5f)
                .titleTextSize(20)
                .titleTextColor(R.color.white)
                .descriptionTextSize(14)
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
                // The tap is forwarded to the row's container rather than to the switch, so the
                // row reacts as if the user had tapped it, and then the second step starts.
                itemLayout.findViewById(R.id.vh_app_container).performClick();
                showAutoRecordTip();
            }
        });
    }


    /**
     * Second step, started only from the first tip's target tap: it circles the auto-record check
     * of the same first visible row. Its tap clicks the auto-record container and stores smart
     * recording as on, which keeps the first tip from being posted on later enter transitions.
     */
    private void showAutoRecordTip() {
        // find first child
        final ViewGroup itemLayout = (ViewGroup) recyclerView.getChildAt(layoutManager
                .findFirstVisibleItemPosition());
        TapTargetView.showFor(this, TapTarget.forView(itemLayout.findViewById(R.id.vh_app_check), "Tap for recording " +
                        "automatically",
                "Screen recording will start automatically when selected app is launched and will stop on app close.")
                .outerCircleColor(R.color.colorPrimary)
                .outerCircleAlpha(0.5f)
                .titleTextSize(20)
                .titleTextColor(R.color.white)
                .descriptionTextSize(14)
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
                itemLayout.findViewById(R.id.vh_lay_autorecord_container).performClick();
                PreferenceUtils.setSmartRecording(ApplicationListActivity.this, true);
            }
        });
    }

    /**
     * TOOLBAR
     */
    private void setupToolbar() {
        ToolbarWithTitle toolbar = (ToolbarWithTitle) findViewById(R.id.toolbarSettings);
        setSupportActionBar(toolbar);
        TextView titleTextView = toolbar.getTitleTextView();
        if (titleTextView != null) {
            // The transition name is the key the shared-element transition uses to match this
            // title with a view of the same name in the calling screen; VideoQualityActivity uses
            // a different name for its own title.
            titleTextView.setTransitionName("trans_text:-1");
        }
    }

    /**
     * TRANSITION
     */
    private void setupTransitions() {
        // The same inflated transition serves as both enter and reenter transition, so listeners
        // added to it can fire on either.
        Transition transitionIn = TransitionInflater.from(this).inflateTransition(R.transition.button_activity_transition_in);

        getWindow().setSharedElementReenterTransition(transitionIn);
        getWindow().setSharedElementEnterTransition(transitionIn);

        transitionIn.addListener(new TransitionHelper.TransitionAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                // The scrolling behavior is attached only after the shared-element animation has
                // finished; the listener then removes itself, so a later reenter does not run it
                // again.
                setupRecyclerLayout();
                transition.removeListener(this);
            }
        });

        Transition transitionOut = TransitionInflater.from(this)
                .inflateTransition(R.transition.button_activity_transition_out);
        getWindow().setSharedElementReturnTransition(transitionOut);
        getWindow().setSharedElementExitTransition(transitionOut);

        transitionOut.addListener(new TransitionHelper.TransitionAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                // On exit the search view is collapsed and the scrolling behavior is removed,
                // undoing setupRecyclerLayout. searchMenuItem is set in onCreateOptionsMenu, which
                // must have run before an exit transition starts.
                searchMenuItem.collapseActionView();
                transition.removeListener(this);
                CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
                p.setBehavior(null);
                recyclerView.setLayoutParams(p);
            }
        });

        // once the enter transition has ended, show the smart recording tip unless it was already used
        transitionIn.addListener(new TransitionHelper.TransitionAdapter() {
            @Override
            public void onTransitionEnd(Transition endedTransition) {
                Log.e("AppListActivity", "onTransitionEnd");
                if (!PreferenceUtils.isSmartRecording(ApplicationListActivity.this)) {
                    // Posting runs the tip on a later turn of the main thread's queue, after the
                    // list has had a chance to lay out the rows whose child views the tip reads.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            showSmartRecordingTip();
                        }
                    });
                }
            }
        });
    }

    /**
     * ADAPTER
     */
    private void setupAdapter() {
        adapter = new ApplicationAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * LAYOUT
     */
    private void setupRecyclerLayout() {
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
        // ScrollingViewBehavior positions the list below the app bar, and the padding is zeroed in
        // the same step.
        p.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setLayoutParams(p);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        searchMenuItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The search view is expanded as soon as the menu is built, so the field is open without a
        // tap.
        searchMenuItem.expandActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes the submit, and nothing more is done because filtering
                // already happens on every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.e("AppListActivity", "onQueryTextChange");
                // An empty query, for example after the last letter is deleted, clears the filter
                // instead of filtering on an empty string.
                if (!newText.equals("")) {
                    adapter.applyFilter(newText);
                } else {
                    adapter.clearFilter();
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.e("AppListActivity", "onClose");
                adapter.clearFilter();
                // Returning false lets SearchView go on with its usual close handling after the
                // filter has been cleared.
                return false;
            }
        });
        return true;
    }
}
