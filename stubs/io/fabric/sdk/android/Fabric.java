package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric: setting it up with its kits does nothing; the kits write to Android's log
 * themselves.
 */
public class Fabric {

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }

    public static void with(Fabric fabric) {
    }
}
