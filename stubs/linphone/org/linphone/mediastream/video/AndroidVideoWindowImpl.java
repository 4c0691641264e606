// Plain stand-in for the Linphone SDK, used because no package registry serves it.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Holds the rendering and preview surfaces of a video call and tells its listener when each
 * surface becomes ready or goes away. Nothing is drawn.
 */
public class AndroidVideoWindowImpl {

    /** Told about the surfaces' lifecycle. */
    public interface VideoWindowListener {

        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl aVideoWindow, SurfaceView videoSurface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl aVideoWindow);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl aVideoWindow, SurfaceView videoSurface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl aVideoWindow);
    }

    private final VideoWindowListener listener;

    /** Either surface and the listener may be null. */
    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        this.listener = listener;
        watch(renderingSurface, true);
        watch(previewSurface, false);
    }

    private void watch(final SurfaceView surface, final boolean rendering) {
        if (surface == null) {
            return;
        }
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (listener == null) {
                    return;
                }
                if (rendering) {
                    listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, surface);
                } else {
                    listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, surface);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (listener == null) {
                    return;
                }
                if (rendering) {
                    listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
                } else {
                    listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
                }
            }
        });
    }
}
