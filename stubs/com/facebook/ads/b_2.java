package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Audience Network's ad choices view: a plain view.
 */
public class b_2 extends View {

    public b_2(Context context, NativeAd nativeAd, boolean option) {
        super(context);
    }
}
