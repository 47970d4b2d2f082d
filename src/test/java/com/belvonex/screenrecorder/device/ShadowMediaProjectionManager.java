package com.belvonex.screenrecorder.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test device part: the system's media projection service, which Robolectric lacks. The capture
 * prompt (createScreenCaptureIntent) answers with {@link #userAccepts()} as SystemUI does on
 * "Start now"; getMediaProjection makes of it a real MediaProjection over a projection token, so
 * createVirtualDisplay runs through Robolectric's DisplayManager shadows. For screenshots also
 * register {@link ShadowProjectedDisplay} and {@link ShadowFrameReader}: {@link #showFrame(int)}
 * then draws a frame of the screen, as the compositor does, on the newest virtual display.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    private static final List<VirtualDisplay> displays = new ArrayList<>();

    @RealObject
    private MediaProjectionManager realManager;

    /** The result data of the capture prompt after the user accepted: it carries the token. */
    public static Intent userAccepts() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        return new Intent().putExtras(extras);
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        final IBinder token = resultData.getIBinderExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION);
        if (token == null) {
            return null;
        }
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "asBinder":
                                return token;
                            case "canProjectVideo":
                            case "isValid":
                                return true;
                            default:
                                Class<?> type = method.getReturnType();
                                return type == boolean.class ? Boolean.FALSE
                                        : type == int.class ? Integer.valueOf(0) : null;
                        }
                    }
                });
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        return new MediaProjection(context, projection, context.getSystemService(DisplayManager.class));
    }

    public static void showFrame(int color) {
        for (int i = displays.size() - 1; i >= 0; i--) {
            Surface surface = displays.get(i).getSurface();
            if (surface != null && surface.isValid()) {
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawColor(color);
                surface.unlockCanvasAndPost(canvas);
                return;
            }
        }
        throw new IllegalStateException("no virtual display shows the screen");
    }

    @Resetter
    public static void reset() {
        displays.clear();
    }

    /** Keeps each virtual display the app creates, as the compositor would. */
    @Implements(VirtualDisplay.class)
    public static class ShadowProjectedDisplay {
        @RealObject
        private VirtualDisplay realDisplay;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display,
                                       IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, realDisplay,
                    ClassParameter.from(DisplayManagerGlobal.class, global),
                    ClassParameter.from(Display.class, display),
                    ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ClassParameter.from(Surface.class, surface));
            displays.add(realDisplay);
        }
    }

    /**
     * Robolectric's native ImageReader never runs out of images, so acquireLatestImage would loop
     * forever; the display here posts one frame at a time, so the latest image is the next one.
     */
    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class ShadowFrameReader extends ShadowNativeImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            return reader.acquireNextImage();
        }
    }
}
