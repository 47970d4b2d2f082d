package com.belvonex.screenrecorder.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.utils.AsyncQueueLoader;
import com.belvonex.screenrecorder.utils.FlagBitmap;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.binding.StableItem;

import java.util.ArrayList;

/**
 * A MediaStore list in a RecyclerView. Subclasses give the query, the layout manager, the texts
 * and the thumbnail loader; rows are MediaItems with an ad row between every AD_INTERVAL of them.
 * Its RecyclerView must live in MainActivity, whose pool it shares.
 */
public abstract class MediaGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * A multiple of 3, so in the three-column grid an ad row always follows full rows.
     */
    private static final int AD_INTERVAL = 9;
    private static final int MEDIA_LOADER_ID = 0;

    /**
     * The adapter's list: MediaItems and AdItems in adapter order, so an adapter position indexes
     * it directly.
     */
    ArrayList<StableItem> items;
    GalleryAdapter adapter;
    private final ArrayList<AdItem> adItems = new ArrayList<>();
    private ThumbnailLoader thumbnailLoader;
    private Handler handler;
    private TextView messageView;
    private Cursor cursor;

    abstract LinearLayoutManager createLayoutManager();

    abstract int getPermissionText();

    abstract int getEmptyText();

    abstract ThumbnailLoader createThumbnailLoader();

    /**
     * Opens the item; views are the row's views that may serve as shared elements.
     */
    abstract void openItem(MediaItem item, View... views);

    /**
     * Returns whether the long click was used.
     */
    abstract boolean showItemMenu(MediaItem item);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        items = new ArrayList<>();
        // Made before any view, since a grid layout manager takes its span lookup from it.
        adapter = new GalleryAdapter(this, items);
        thumbnailLoader = createThumbnailLoader();
        // Results come on the loader's thread. They are applied on the main thread, where the
        // list lives.
        thumbnailLoader.setResultListener(new AsyncQueueLoader.OnTaskResultListener<FlagBitmap>() {
            @Override
            public void onTaskResult(final long id, final FlagBitmap result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setThumbnail(id, result, true);
                    }
                });
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_gallery, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recMediaGallery);
        messageView = (TextView) view.findViewById(R.id.txtMediaGalleryMessage);
        recyclerView.setLayoutManager(createLayoutManager());
        MainActivity.setSharedRecycledPool(recyclerView);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader keeps a loader that survived recreation, so the query is not run again.
        if (PermissionHelper.hasStoragePermission(getContext())) {
            getLoaderManager().initLoader(MEDIA_LOADER_ID, null, this);
        } else {
            showMessage(getPermissionText());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        thumbnailLoader.startLoading();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests made while stopped are kept and loaded on the next start.
        thumbnailLoader.stopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset releases every stored thumbnail; each is recycled once no view shows it.
        thumbnailLoader.reset();
    }

    /**
     * Queries MediaStore again. A fragment not attached yet is skipped: it loads once its activity
     * is created.
     */
    public void refreshMedia() {
        if (!isAdded()) {
            return;
        }
        if (PermissionHelper.hasStoragePermission(getContext())) {
            getLoaderManager().restartLoader(MEDIA_LOADER_ID, null, this);
        } else {
            showMessage(getPermissionText());
        }
    }

    /**
     * A thumbnail already loaded is set on the item at once, without a notify, since this runs
     * while the row binds. Otherwise it arrives later through the result listener.
     */
    void requestThumbnail(long id) {
        FlagBitmap result = thumbnailLoader.requestResult(id);
        if (result != null) {
            setThumbnail(id, result, false);
        }
    }

    private void setThumbnail(long id, FlagBitmap result, boolean notify) {
        for (int i = 0; i < items.size(); i++) {
            StableItem item = items.get(i);
            if (item.getItemId() == id && item instanceof MediaItem) {
                // Only the thumbnail is rebound, and only if the flag really changed.
                if (((MediaItem) item).setFlag(result) && notify) {
                    adapter.notifyItemChanged(i, MediaItem.Payload.THUMB);
                }
                return;
            }
        }
    }

    /**
     * -1 (no position, e.g. a row being removed) and non-media rows are ignored.
     */
    void openItemAt(int position, View... views) {
        if (position != RecyclerView.NO_POSITION && items.get(position) instanceof MediaItem) {
            openItem((MediaItem) items.get(position), views);
        }
    }

    boolean onItemLongClick(int position) {
        return position != RecyclerView.NO_POSITION && items.get(position) instanceof MediaItem
                && showItemMenu((MediaItem) items.get(position));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.cursor = data;
        ArrayList<StableItem> newItems = new ArrayList<>();
        // A null cursor means MediaStore gave nothing, so the list is empty.
        if (data != null) {
            // A cursor delivered again may already be past its rows, so it is rewound first.
            data.moveToPosition(-1);
            int mediaCount = 0;
            while (data.moveToNext()) {
                // An ad row goes between media rows, never first or last.
                if (mediaCount > 0 && mediaCount % AD_INTERVAL == 0) {
                    newItems.add(getAdItem(mediaCount / AD_INTERVAL - 1));
                }
                newItems.add(new MediaItem(data));
                mediaCount++;
            }
        }

        items = newItems;
        adapter.setItems(newItems, true);
        if (newItems.isEmpty()) {
            showMessage(getEmptyText());
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor itself; only the reference is dropped.
        cursor = null;
    }

    /**
     * The ad row for each slot keeps its id across reloads, so the diff leaves it in place. New
     * slots take the next id below -1 from AdItem.idCounter.
     */
    private AdItem getAdItem(int slot) {
        while (adItems.size() <= slot) {
            adItems.add(new AdItem(-(++AdItem.idCounter)));
        }
        return adItems.get(slot);
    }

    private void showMessage(int textRes) {
        messageView.setText(textRes);
        messageView.setVisibility(View.VISIBLE);
    }
}
