/*
 * Compositor stand-in: a device's compositor gives a SurfaceView a surface once the view is
 * attached and laid out. Here its holder's callbacks get surfaceCreated, with a Surface that is
 * valid, then surfaceChanged with the view's size (again when the size changes), and
 * surfaceDestroyed when the view leaves its window. Registered in robolectric.properties.
 */
package host;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private Holder holder;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder();
        }
        return holder;
    }

    private class Holder implements SurfaceHolder {

        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return created;
            }
        };
        private boolean created;
        private int width = -1, height = -1;

        Holder() {
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (!v.isAttachedToWindow()) {
                    return;
                }
                if (!created) {
                    created = true;
                    for (Callback callback : callbacks) {
                        callback.surfaceCreated(this);
                    }
                }
                if (v.getWidth() != width || v.getHeight() != height) {
                    width = v.getWidth();
                    height = v.getHeight();
                    for (Callback callback : callbacks) {
                        callback.surfaceChanged(this, android.graphics.PixelFormat.RGB_888, width, height);
                    }
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (created) {
                        for (Callback callback : callbacks) {
                            callback.surfaceDestroyed(Holder.this);
                        }
                        created = false;
                        width = height = -1;
                    }
                }
            });
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Always false here, while a device's holder returns true while surfaceCreated is being
         * called.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * The size is ignored here. On a device, setFixedSize makes the surface that size, and
         * surfaceChanged and getSurfaceFrame report it in place of the view's size.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Both lockCanvas forms always return null here, so nothing is drawn, while a device's
         * holder gives a canvas once the surface is valid.
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, Math.max(width, 0), Math.max(height, 0));
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
