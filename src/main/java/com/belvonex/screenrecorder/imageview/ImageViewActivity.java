/*
 * Shows screenshots full screen in a horizontally paging list, starting from the image named by
 * the launching intent's data. restoreItem builds the current item from the intent or from saved
 * state, and the recycler shows that one item at once. A CursorLoader over the pictures directory
 * then replaces the list with every screenshot, keeping the current item's zoom state. Scrolling
 * recomputes which page is mostly on screen, which sets the title, the item that share and delete
 * act on, and the view used as the shared element. The enter transition stays postponed until a
 * page's image loads or fails, when ScreenshotViewHolder resumes it.
 */
package com.belvonex.screenrecorder.imageview;

import android.app.AlertDialog;
import android.app.SharedElementCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.transition.Explode;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.DirectoryUtils;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.TransitionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageViewActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private ConstraintLayout rootLayout;
    private View background;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ViewGroup footer;
    private ImageView shareButton;
    private ImageView deleteButton;
    /**
     * The item that share, delete, the title and the shared-element mapping refer to; it is
     * replaced as pages scroll and when the loader delivers a fresh row with the same id.
     */
    private ScreenshotItem currentItem;
    /**
     * The page view more than half on screen, or null when the recycler has no children; it is the
     * SubsamplingScaleImageView whose state gets saved.
     */
    private View currentView;
    private Cursor cursor;
    private LinearLayoutManager layoutManager;
    private ArrayList<ScreenshotItem> items;
    private ScreenshotAdapter adapter;
    /**
     * The last page found by findCurrentPosition, used by the snap helper when a drag ends with no
     * fling velocity.
     */
    private int currentPosition = 0;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setTitle below, which reads currentItem.name.
        this.restoreItem(savedInstanceState);
        this.setContentView(R.layout.activity_imageview);
        this.rootLayout = (ConstraintLayout) this.findViewById(R.id.layActivityImageViewRoot);
        this.background = this.findViewById(R.id.viewActivityImageViewBackground);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recScreenshotRecycler);
        this.footer = (ViewGroup) this.findViewById(R.id.layActivityImageViewMenuFooter);
        this.toolbar = (Toolbar) this.findViewById(R.id.layActivityImageViewMenuHeader);
        this.shareButton = (ImageView) this.findViewById(R.id.btnActivityImageViewMenuShare);
        this.deleteButton = (ImageView) this.findViewById(R.id.btnActivityImageViewMenuDelete);
        this.shareButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.setActionBar(this.toolbar);
        this.setTitle(this.currentItem.name);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
        // Both helpers come after the findViewById calls, because the transitions target
        // background and the recycler setup uses recyclerView.
        this.setupTransitions(savedInstanceState);
        this.setupRecycler(savedInstanceState);
        if (savedInstanceState != null) {
            // Chrome defaults to shown when the flag is absent, and the toolbar and footer always
            // share one visibility.
            final int visibility = savedInstanceState.getBoolean("SAVE_MENU_SHOWN", true) ? View.VISIBLE : View.INVISIBLE;
            this.toolbar.setVisibility(visibility);
            this.footer.setVisibility(visibility);
        }

    }

    private void restoreItem(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            final String dataPath = this.getIntent().getDataString();
            if (dataPath == null) {
                // A launch without data has no image to show, so it fails at once instead of
                // building an item with a null path.
                throw new IllegalArgumentException("This activity must have file set as data");
            }

            final File file = new File(dataPath);
            final String fileName = file.getName();
            // The id defaults to -1 when the extra is absent; onLoadFinished compares it with each
            // row's id to find the matching screenshot.
            final long itemId = this.getIntent().getLongExtra("EXTRA_ITEM_ID", -1L);
            this.currentItem = new ScreenshotItem(itemId, fileName, dataPath);
        } else {
            this.currentItem = (ScreenshotItem) savedInstanceState.getParcelable("SAVE_CURRENT_ITEM");
            if (this.currentItem == null) {
                Log.e("ImageViewActivity", "initCurrentItem: failed to restore current item from savedInstanceState");
                this.finish();
            } else {
                // The zoom and pan state is stored apart from the parcel, because ScreenshotItem
                // does not write viewState.
                this.currentItem.viewState = (ImageViewState) savedInstanceState.getSerializable("SAVE_IMAGE_STATE");
            }
        }

    }

    private void setupTransitions(final Bundle savedInstanceState) {
        // Postponed so the shared element does not animate before the image is decoded;
        // ScreenshotViewHolder calls startPostponedEnterTransition on load or on load error.
        this.postponeEnterTransition();
        this.getWindow().setSharedElementsUseOverlay(false);
        TransitionSet sharedEnter = (TransitionSet) TransitionInflater.from(this).inflateTransition(R.transition.thumbnail_activity_transition);
        this.getWindow().setSharedElementReenterTransition(sharedEnter);
        this.getWindow().setSharedElementEnterTransition(sharedEnter);
        Transition sharedExit = TransitionInflater.from(this).inflateTransition(R.transition.thumbnail_activity_transition);
        this.getWindow().setSharedElementReturnTransition(sharedExit);
        this.getWindow().setSharedElementExitTransition(sharedExit);

        TransitionSet enterTransition = new TransitionSet();
        Explode explodeTransitionIn = new Explode();
        // background is kept out of the explode and faded instead, on entry after a 150 ms delay,
        // so the pages move while the backdrop fades separately.
        explodeTransitionIn.excludeTarget(this.background, true);
        enterTransition.setInterpolator(new LinearOutSlowInInterpolator());
        Fade fadeInAnimation = new Fade();
        fadeInAnimation.setStartDelay(150L);
        fadeInAnimation.addTarget(this.background);
        enterTransition.addTransition(explodeTransitionIn).addTransition(fadeInAnimation);
        this.getWindow().setEnterTransition(enterTransition);
        this.getWindow().setReenterTransition(enterTransition);

        TransitionSet exitTransition = new TransitionSet();
        Explode explodeExitAnimation = new Explode();
        explodeExitAnimation.excludeTarget(this.background, true);
        Fade fadeOutAnimation = new Fade();
        fadeOutAnimation.addTarget(this.background);
        exitTransition.setInterpolator(new AccelerateInterpolator());
        exitTransition.addTransition(explodeExitAnimation).addTransition(fadeOutAnimation);
        exitTransition.addListener(new TransitionHelper.TransitionAdapter() {
            public void onTransitionStart(final Transition transition) {
                // Stopping any fling when the return begins keeps the page, and so the mapped
                // shared element, from moving during the exit.
                if (ImageViewActivity.this.recyclerView != null) {
                    ImageViewActivity.this.recyclerView.stopScroll();
                }

            }
        });
        this.getWindow().setReturnTransition(exitTransition);
        this.getWindow().setExitTransition(exitTransition);
        this.setEnterSharedElementCallback(new SharedElementCallback() {
            public void onMapSharedElements(final List<String> names, final Map<String, View> sharedElements) {
                // The name is rebuilt from currentItem.id exactly as bind sets it, so the return
                // maps to whichever screenshot is on screen rather than the one first opened; with
                // no current view the default mapping is kept.
                if (ImageViewActivity.this.currentView != null) {
                    sharedElements.clear();
                    sharedElements.put("trans:img:" + ImageViewActivity.this.currentItem.id, ImageViewActivity.this.currentView);
                }

            }
        });
    }

    private void setupRecycler(final Bundle savedInstanceState) {
        // The adapter's view type is this layout id, so the cap of 3 applies to the full-screen
        // page holders.
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(R.layout.vh_screenshot_full, 3);
        if (savedInstanceState != null) {
            this.currentItem.viewState = (ImageViewState) savedInstanceState.getSerializable("SAVE_IMAGE_STATE");
        }

        if (PermissionHelper.hasStoragePermission(this)) {
            // Without storage permission the activity shows a toast and finishes instead of
            // starting the loader.
            this.getSupportLoaderManager().initLoader(-1, null, this);
        } else {
            Toast.makeText(this, "Cannot access media directory", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        if (this.items == null) {
            this.items = new ArrayList();
        }

        // Starting with just the current item lets the first page bind and load its image before
        // the query returns.
        this.items.add(this.currentItem);
        this.adapter = new ScreenshotAdapter(this, this.items);
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // snaps one page at a time in the fling direction, otherwise back to the current page
        (new LinearSnapHelper() {
            public int findTargetSnapPosition(final RecyclerView.LayoutManager layoutManager, final int velocityX, final int velocityY) {
                // For example, while between pages 3 and 4 the first visible page is 3 and the
                // last is 4, so a negative velocity snaps to 3, a positive one to 4, and zero
                // snaps back to currentPosition.
                return velocityX < 0 ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : (velocityX > 0 ? ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() : ImageViewActivity.this.currentPosition);
            }
        }).attachToRecyclerView(this.recyclerView);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                ImageViewActivity.this.updateCurrentItem();
            }
        });
    }

    private void updateCurrentItem() {
        // findCurrentPosition gives -1 when nothing is laid out, which leaves the current item
        // unchanged; the title is reset only when the item id actually changes.
        final int position = this.findCurrentPosition();
        if (position > -1) {
            final ScreenshotItem item = this.items.get(position);
            if (item.getItemId() != this.currentItem.getItemId()) {
                this.setTitle(item.name);
                this.currentItem = item;
            }

            this.currentPosition = position;
        }

    }

    private int findCurrentPosition() {
        final int firstPosition = this.layoutManager.findFirstVisibleItemPosition();
        final int lastPosition = this.layoutManager.findLastVisibleItemPosition();
        // For example, with a recycler 1080 pixels wide, a left child at x = -600 is past -540 and
        // so more than half off screen, making the next child and firstPosition + 1 current; at x
        // = -300 the left child stays current.
        View viewLeft = this.recyclerView.getChildAt(0);
        if (viewLeft == null) {
            this.currentView = null;
        } else if (firstPosition == lastPosition) {
            this.currentView = viewLeft;
        } else if (viewLeft.getX() < (float) (-(this.recyclerView.getWidth() / 2))) {
            this.currentView = this.recyclerView.getChildAt(1);
            return firstPosition + 1;
        } else {
            this.currentView = viewLeft;
        }

        return firstPosition;
    }

    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("SAVE_CURRENT_ITEM", this.currentItem);
        // The page view is the SubsamplingScaleImageView itself, so its scale and centre are saved
        // for restoreItem and bind to apply again.
        outState.putSerializable("SAVE_IMAGE_STATE", ((SubsamplingScaleImageView) this.currentView).getState());
        outState.putBoolean("SAVE_MENU_SHOWN", this.toolbar.getVisibility() == View.VISIBLE);
    }

    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    private void deleteCurrent() {
        final String filePath = this.currentItem.path;
        final File file = new File(filePath);
        // The scan runs only after a successful delete, so the media store can drop the row that
        // the loader's query returned.
        if (file.delete()) {
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
        } else {
            Toast.makeText(this, "Failed to delete " + file.getName(), Toast.LENGTH_SHORT).show();
        }

    }

    private void shareCurrent() {
        final Uri fileUri = DirectoryUtils.getUriForFile(this, this.currentItem.path);
        // The content URI is set both as data and as EXTRA_STREAM, with read permission granted so
        // the receiving app can open it.
        final Intent shareIntent = (new Intent(Intent.ACTION_SEND)).setDataAndType(fileUri, "image/jpeg").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM, fileUri);
        this.startActivity(Intent.createChooser(shareIntent, "Share image"));
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    void toggleChrome() {
        // The new visibility is the inverse of the toolbar's; showing decelerates and hiding
        // accelerates, and beginDelayedTransition must precede the setVisibility calls for the
        // change to be animated.
        final int visibility = this.toolbar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        final BaseInterpolator interpolator = visibility == View.VISIBLE ? new DecelerateInterpolator() : new AccelerateInterpolator();
        TransitionManager.beginDelayedTransition(this.rootLayout, (new Explode()).setInterpolator(interpolator));
        this.toolbar.setVisibility(visibility);
        this.footer.setVisibility(visibility);
    }

    public void onClick(final View v) {
        if (v == this.deleteButton) {
            new AlertDialog.Builder(this).setTitle("Delete file").setIcon(R.drawable.ic_trash_primary).setMessage("Are you sure you want to delete this file?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    ImageViewActivity.this.deleteCurrent();
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } else if (v == this.shareButton) {
            this.shareCurrent();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final String filterPath = DirectoryUtils.getPicturesDirectory() + File.separator + "%";
        // Matches every image row whose _data path lies under the pictures directory, newest
        // first, in the column order of ScreenshotItem.PROJECTION.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ScreenshotItem.PROJECTION, "_data like ?", new String[]{filterPath}, "date_added DESC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        ScreenshotItem it;
        // The loader can hand back a cursor that has already been moved, so it is rewound to
        // before the first row for the moveToNext loop.
        if (data.getPosition() > -1) {
            data.moveToPosition(-1);
        }

        this.cursor = data;

        ArrayList newItems;

        // Each row becomes an item; the row matching the current id replaces currentItem and takes
        // over its view state, so the zoom survives the reload.
        for (newItems = new ArrayList(); data.moveToNext(); newItems.add(it)) {
            it = new ScreenshotItem(data);
            if (it.getItemId() == this.currentItem.getItemId()) {
                it.viewState = this.currentItem.viewState;
                this.currentItem = it;
            }
        }

        // An empty result finishes the activity, for example after the last screenshot is deleted.
        if (newItems.size() < 1) {
            Toast.makeText(this, "No screenshots to load", Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            this.items = newItems;
            this.adapter.setItems(newItems, true);
            // Posted so the current page is recomputed after the recycler has laid out the new
            // items.
            this.recyclerView.post(new Runnable() {
                public void run() {
                    ImageViewActivity.this.updateCurrentItem();
                }
            });
        }

    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }

    }
}
