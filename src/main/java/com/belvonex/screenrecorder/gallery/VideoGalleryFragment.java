/*
 * Lists the app's recorded videos from the media store and offers preview, trim, delete and share
 * for a list position. onCreateLoader scans the movies directory and queries the video rows whose
 * path lies under it, newest first. The base fragment keeps the resulting items in items, which
 * the action methods index by adapter position. Thumbnails come from VideoThumbnailLoader, which
 * fetches the platform's mini thumbnail, rescales it to the row height and trims its sides,
 * returning a flagged placeholder when none can be made.
 */
package com.belvonex.screenrecorder.gallery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.PreviewVideoActivity;
import com.belvonex.screenrecorder.TrimVideoActivity;
import com.belvonex.screenrecorder.adapters.StickyLinearLayoutManager;
import com.belvonex.screenrecorder.utils.DirectoryUtils;
import com.belvonex.screenrecorder.utils.FlagBitmap;

import java.io.File;

public class VideoGalleryFragment extends MediaGalleryFragment {
    @Override
    LinearLayoutManager createLayoutManager() {
        return new StickyLinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    int getPermissionText() {
        return R.string.no_videos;
    }

    @Override
    int getEmptyText() {
        return R.string.no_videos;
    }

    @Override
    ThumbnailLoader createThumbnailLoader() {
        // One core is held back, with a floor of one, and 7 is split among the rest; for example,
        // 4 cores give numCores 3 and 7 / 3 = 2 tasks, while a single core gives max(1, 0) = 1 and
        // so 7 tasks.
        final int numCores = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        final int numTasks = 7 / numCores;
        return new VideoThumbnailLoader(this.getContext(), numTasks);
    }

    @Override
    void openItem(final MediaItem item, final View... views) {
    }

    @Override
    boolean showItemMenu(final MediaItem item) {
        return true;
    }

    protected void previewVideo(final int position) {
        // RecyclerView reports NO_POSITION (-1) when a holder has no current adapter position, so
        // the action is skipped instead of indexing items with -1.
        if (position != RecyclerView.NO_POSITION) {
            final MediaItem item = (MediaItem) this.items.get(position);
            this.launchPreview(item);
        }
    }

    protected void cropVideo(final int position) {
        if (position != RecyclerView.NO_POSITION) {
            final MediaItem item = (MediaItem) this.items.get(position);
            // Duration is in milliseconds, so a 1500 ms clip only shows the toast while a 2000 ms
            // clip opens the trimmer with its file path.
            if (item.duration < 2000L) {
                Toast.makeText(this.getContext(), "Video is too short for cropping", Toast.LENGTH_SHORT).show();
            } else {
                final Intent intent = new Intent(this.getActivity(), TrimVideoActivity.class);
                intent.putExtra("video.path", item.path);
                this.startActivity(intent);
            }
        }
    }

    protected void confirmDelete(final int position) {
        if (position != RecyclerView.NO_POSITION) {
            // The position is captured by the listener and used only when Delete is pressed; the
            // null Cancel listener just dismisses the dialog.
            new AlertDialog.Builder(this.getContext()).setTitle("Delete file").setIcon(R.drawable.ic_garbage).setMessage("Are you sure you want to delete this file?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    VideoGalleryFragment.this.deleteVideo(position);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    protected void openYoutubeTutorial() {
        final String TEST_VIDEO_ID = "1XZf9csEqNU";
        // The app-scheme intent is tried first; if no activity handles it, startActivity throws
        // ActivityNotFoundException and the same video opens as a web page instead.
        final Intent mobileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + TEST_VIDEO_ID));
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + TEST_VIDEO_ID));
        try {
            this.startActivity(mobileIntent);
        } catch (final ActivityNotFoundException ex) {
            this.startActivity(browserIntent);
        }
    }

    private void deleteVideo(final int position) {
        final MediaItem item = (MediaItem) this.items.get(position);
        final File file = new File(item.path);
        // The media store is rescanned only when the file was really removed, so the stale row can
        // be dropped; on failure the file stays and a toast shows its display name.
        if (file.delete()) {
            MediaScannerConnection.scanFile(this.getContext(), new String[]{item.path}, null, null);
            this.getLoaderManager().destroyLoader((int) item.id);
        } else {
            Toast.makeText(this.getContext(), "Failed to delete " + item.displayName, Toast.LENGTH_SHORT).show();
        }
    }

    protected void shareVideo(final int position) {
        if (position != RecyclerView.NO_POSITION) {
            final MediaItem item = (MediaItem) this.items.get(position);
            final Uri fileUri = DirectoryUtils.getUriForFile(this.getContext(), item.path);
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The read-permission grant lets the chosen app open the content URI built by
            // DirectoryUtils.
            shareIntent.setType("video/mp4").putExtra(Intent.EXTRA_STREAM, fileUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(Intent.createChooser(shareIntent, "Share video using"));
        }
    }

    private void launchPreview(final MediaItem item) {
        final Intent intent = new Intent(this.getActivity(), PreviewVideoActivity.class);
        intent.putExtra("video.source.key", item.path);
        this.startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The scan runs asynchronously, so files not yet indexed may appear only on a later load;
        // the LIKE pattern is the directory, a separator and %, matching every row whose _data
        // path starts inside it.
        MediaScannerConnection.scanFile(this.getContext(), new String[]{DirectoryUtils.getMoviesDirectory()}, null, null);
        final String filterPath = DirectoryUtils.getMoviesDirectory() + File.separator + "%";
        return new CursorLoader(this.getContext(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaItem.VIDEO_PROJECTION, "_data like ?", new String[]{filterPath}, "date_added DESC");
    }

    static class VideoThumbnailLoader extends ThumbnailLoader {
        VideoThumbnailLoader(final Context context, final int numTasks) {
            super(context, numTasks);
        }

        @Override
        protected FlagBitmap loadTask(long taskId) {
            return this.loadThumbnail(taskId);
        }

        protected FlagBitmap loadThumbnail(final long videoId) {
            Bitmap bitmap = null;
            Bitmap thumbnail = null;
            Bitmap thumbCropped = null;

            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // getThumbnail can return null; the getWidth call below then throws the
                // NullPointerException that the catch turns into a placeholder. Interruption is
                // checked after each slow step so a cancelled task stops before the next
                // allocation.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.getContext().getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                // The target box is twice the source width by the video_thumb_height dimension;
                // for example, a 512 pixel wide mini thumbnail is scaled and centre-cropped to
                // 1024 wide, and then 20 pixels are cut from each side, leaving 984.
                thumbnail = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() * 2, (int) this.getContext().getResources().getDimension(R.dimen.video_thumb_height));
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                thumbCropped = Bitmap.createBitmap(thumbnail, 20, 0, thumbnail.getWidth() - 40, thumbnail.getHeight());
            } catch (final NullPointerException e) {
                // no thumbnail could be made, the placeholder flag is returned below
            } catch (final InterruptedException e) {
                // Rethrows the InterruptedException unchanged although loadTask declares no
                // checked exception; the leading throw tells the compiler this path ends.
                throw VideoThumbnailLoader.<RuntimeException>sneakyThrow(e);
            } finally {
                // Only the intermediate bitmaps are recycled; thumbCropped is handed to the caller
                // inside the FlagBitmap.
                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (thumbnail != null) {
                    thumbnail.recycle();
                }

            }

            return thumbCropped == null ? new FlagBitmap(1) : new FlagBitmap(thumbCropped);
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
