/*
 * Renderer stand-in, part 1: replaces android-all's EGLContext on the test class path (it comes
 * first) so that getEGL() hands out host.HostEGL instead of the native EGLImpl, which cannot load
 * under Robolectric. Robolectric loads javax.* outside its sandbox, so no shadow can reach it.
 */
package javax.microedition.khronos.egl;

public abstract class EGLContext {

    public static EGL getEGL() {
        return host.HostEGL.INSTANCE;
    }
}
