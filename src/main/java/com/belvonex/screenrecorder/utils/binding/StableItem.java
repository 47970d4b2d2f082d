/*
 * Gives each list item an id that BindingAdapter uses both as its stable id and as its diff
 * identity.
 */
package com.belvonex.screenrecorder.utils.binding;

public interface StableItem {

    long getItemId();

}
