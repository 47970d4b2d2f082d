/*
 * Realm-stored record of one installed app: its label, its package name and two flags. The two
 * flag setters keep the flags in step. setEnabled(false) also clears recording.
 * setRecordingEnabled(true) also sets enabled. So, through these setters, recording is never on
 * while the item is off. Every public getter and setter goes through a realmGet$ or realmSet$
 * accessor, and those accessors read or write the backing field directly.
 */
package com.belvonex.screenrecorder.realmdatabase;

import io.realm.RealmObject;

public class ApplicationItem extends RealmObject {

    public String name;
    private String packageName;
    private boolean enabled;
    private boolean recordingEnabled;


    public String getName() {
        return realmGet$name();
    }

    public String getPackageName() {
        return realmGet$packageName();
    }

    public boolean isEnabled() {
        return realmGet$enabled();
    }

    public void setPackageName(String packageName) {
        realmSet$packageName(packageName);
    }

    public void setEnabled(boolean enabled) {
        realmSet$enabled(enabled);
        // Turning an item off also switches its recording off. Turning it on leaves
        // recordingEnabled as it was.
        if (!enabled) realmSet$recordingEnabled(false);
    }


    public void setName(String name) {
        realmSet$name(name);
    }

    public boolean isRecordingEnabled() {
        return realmGet$recordingEnabled();
    }

    /**
     * Returns this so the call can be chained. Enabling recording also forces enabled to true.
     */
    public ApplicationItem setRecordingEnabled(boolean recordingEnabled) {
        realmSet$recordingEnabled(recordingEnabled);
        if (recordingEnabled) realmSet$enabled(true);
        return this;
    }

    // field accessors in the form used by Realm's proxy classes
    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void realmSet$packageName(String packageName) {
        this.packageName = packageName;
    }

    public void realmSet$recordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$packageName() {
        return packageName;
    }

    public boolean realmGet$enabled() {
        return enabled;
    }

    public boolean realmGet$recordingEnabled() {
        return recordingEnabled;
    }
}
