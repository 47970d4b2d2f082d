/*
 * Transition helpers: a transition listener base with no-op callbacks, and a converter that turns
 * views into shared-element pairs keyed by their transition names.
 */
package com.belvonex.screenrecorder.utils;

import android.transition.Transition;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

public abstract class TransitionHelper {

    /**
     * Implements every callback as empty, so a subclass overrides only the ones it needs.
     */
    public static abstract class TransitionAdapter implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {}
        @Override
        public void onTransitionEnd(Transition transition) {}
        @Override
        public void onTransitionCancel(Transition transition) {}
        @Override
        public void onTransitionPause(Transition transition) {}
        @Override
        public void onTransitionResume(Transition transition) {}

    }

    @SuppressWarnings("unchecked")
    public static Pair<View, String>[] toSharedElementPairs(View... views) {
        ArrayList<Pair<View, String>> pairList = new ArrayList<>();
        for(int i = 0; i < views.length; i++) {

            String transitionName = views[i].getTransitionName();
            // Views without a transition name cannot be matched in a shared-element transition, so
            // they are skipped. For three views where only the middle one lacks a name, the result
            // has two pairs.
            if(transitionName == null || transitionName.isEmpty())
                continue;
            pairList.add(Pair.create(views[i], transitionName));
        }

        // Generic arrays cannot be created directly, hence the raw Pair array and the unchecked
        // warning.
        return pairList.toArray(new Pair[pairList.size()]);
    }

}
