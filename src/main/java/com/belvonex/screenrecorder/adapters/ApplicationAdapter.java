/*
 * Shows the application list stored in Realm as rows, each with a name, an icon, an enable switch
 * and an auto-record checkbox. The adapter keeps its own list, loaded from
 * ApplicationItemRepository when it is created and replaced by applyFilter or clearFilter. The
 * filtered flag records which of those two lists is showing. Tapping a row's main area toggles its
 * enabled state, saves it through updateItemSetting and animates the auto-record strip open or
 * shut. Tapping the strip toggles auto-record instead. After each save the row moves to the index
 * the repository reports, unless a filter is applied.
 */
package com.belvonex.screenrecorder.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItem;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItemRepository;
import com.belvonex.screenrecorder.utils.HeightAnimator;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ApplicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String tag = "ApplicationAdapter";
    private Context context;
    /**
     * Backing list; a row's adapter position is its index here, and updateItemSetting and moveItem
     * rely on that.
     */
    private List<ApplicationItem> applications;
    /**
     * Set by applyFilter and cleared by clearFilter; while it is true, moveItem never reorders
     * rows.
     */
    private boolean filtered;

    public ApplicationAdapter(Context context) {
        this.context = context;
        applications = new ArrayList<>();
        // Copies the repository result into an ArrayList so that moveItem can remove and insert
        // entries.
        applications.addAll(ApplicationItemRepository.getApplications(context));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.vholder_application_item, parent, false);
        return new ApplicationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ApplicationViewHolder itemHolder = (ApplicationViewHolder) holder;

        ApplicationItem applicationItem = applications.get(position);

        itemHolder.bind(applicationItem);
    }

    @Override
    public int getItemCount() {
        return applications.size();
    }

    public void applyFilter(String keywords) {
        // Replaces the whole list, so every visible row is rebound by the following
        // notifyDataSetChanged.
        applications = ApplicationItemRepository.searchApplications(keywords);

        notifyDataSetChanged();
        filtered = true;
    }

    public void clearFilter() {
        applications = ApplicationItemRepository.getApplications(context);

        notifyDataSetChanged();
        filtered = false;
    }

    /**
     * Stops any running height animation so it cannot keep resizing the strip after the holder is
     * reused for another app.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ((ApplicationViewHolder) holder).cancelAnimation();
    }

    /**
     * Hold each list item.
     */
    private class ApplicationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView nameView;
        final ImageView iconView;
        final Switch switchView;
        final CheckBox checkBox;

        final ViewGroup container;
        final ViewGroup autoRecordContainer;

        /**
         * The height animation currently running on autoRecordContainer, or null when none is
         * running.
         */
        private Animator animator;

        ApplicationViewHolder(View itemView) {
            super(itemView);

            container = (ViewGroup) itemView.findViewById(R.id.vh_app_container);
            nameView = (TextView) itemView.findViewById(R.id.vh_app_name);
            iconView = (ImageView) itemView.findViewById(R.id.vh_app_icon);
            switchView = (Switch) itemView.findViewById(R.id.vh_app_switch);
            autoRecordContainer = (ViewGroup) itemView.findViewById(R.id.vh_lay_autorecord_container);
            checkBox = (CheckBox) autoRecordContainer.findViewById(R.id.vh_app_check);

            // Both areas share this holder as their listener; onClick tells them apart by
            // comparing view references.
            container.setOnClickListener(this);
            autoRecordContainer.setOnClickListener(this);
        }

        private void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        /**
         * Sets the row's final state directly, with no animation, so a recycled row never shows a
         * half-open strip.
         */
        private void bind(ApplicationItem applicationItem) {
            nameView.setText(applicationItem.getName());

            try {
                PackageManager packageManager = context.getPackageManager();
                iconView.setImageDrawable(packageManager.getApplicationIcon(applicationItem.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A recycled row must not keep the icon of the app it showed before.
                iconView.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
            }

            switchView.setChecked(applicationItem.isEnabled());

            autoRecordContainer.setVisibility(applicationItem.isEnabled() ? View.VISIBLE : View.GONE);
            // The height is written directly so that a later tap animates from the height that is
            // really shown: the full dimension when enabled, 0 when disabled.
            autoRecordContainer.getLayoutParams().height = applicationItem.isEnabled() ?
                    context.getResources().getDimensionPixelSize(R.dimen.applist_autorecord_height) : 0;

            checkBox.setChecked(applicationItem.isRecordingEnabled());
        }

        @Override
        public void onClick(View view) {
            if (view == container) {

                // The switch is toggled first so that isChecked() already gives the new value to
                // save.
                switchView.toggle();
                updateItemSetting(getAdapterPosition(), switchView.isChecked(), 0);

                // For example, switching on animates from 0 up to the dimension height, and
                // switching off animates from that height down to 0.
                int from = context.getResources().getDimensionPixelSize(R.dimen.applist_autorecord_height);
                int to = 0;

                // expand when switched on, collapse otherwise
                if (switchView.isChecked()) {
                    to = from;
                    from = 0;
                }

                // Cancels the previous animation so that only one animation resizes the container
                // at a time.
                if (animator != null) animator.cancel();

                animator = HeightAnimator.createAnimator(autoRecordContainer, from, to);

                // If createAnimator returns null, no animation runs and the container keeps its
                // current height.
                if (animator != null) {
                    // remove animator after animation is end
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Clears the field so that cancelAnimation and the next tap see that
                            // no animation is running.
                            ApplicationViewHolder.this.animator = null;

                            animator.removeListener(this);
                        }
                    });

                    // When collapsing, the checkbox is cleared only once the strip has closed;
                    // this changes the view only, and nothing is written to Realm.
                    if (to == 0) {
                        // remove check, after animation is end
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                checkBox.setChecked(false);

                                animator.removeListener(this);
                            }
                        });
                    }

                    animator.start();
                }
            } else if (view == autoRecordContainer) {
                checkBox.toggle();
                // Setting 1 saves the auto-record flag; the row may then move as well.
                updateItemSetting(getAdapterPosition(), checkBox.isChecked(), 1);

            }
        }
    }

    /**
     * Setting 0 updates the enabled state, setting 1 the auto-record state.
     */
    public void updateItemSetting(int position, boolean update, int setting) {

        // Each call opens the default Realm, changes the item inside a transaction, then commits
        // and closes before the row is moved.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ApplicationItem applicationItem = applications.get(position);

        // A setting other than 0 or 1 changes nothing, but the transaction still commits and the
        // move still runs.
        if (setting == 0) applicationItem.setEnabled(update);
        else if (setting == 1)
            applicationItem.setRecordingEnabled(update);

        realm.commitTransaction();
        realm.close();

        // The target index comes from the repository after the change has been saved, so the row
        // ends up where a fresh query would place it.
        moveItem(position, ApplicationItemRepository.indexOfApplication(context, applicationItem), applicationItem);
    }

    private void moveItem(int fromIndex, int toIndex, ApplicationItem item) {
        // For example, fromIndex 5 and toIndex 0 remove the item at 5, insert it at 0 and report
        // the move as (5, 0); equal indexes do nothing.
        if (toIndex != fromIndex && !filtered) {
            applications.remove(fromIndex);
            applications.add(toIndex, item);
            notifyItemMoved(fromIndex, toIndex);
        }

    }
}
