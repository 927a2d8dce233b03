/*
 * Stand-in for the device's GPU under Robolectric: the GL renderer string, which a test or run
 * sets so that the GPU lists can match. Registered for every test and run in robolectric.properties;
 * the EGL beside it is javax.microedition.khronos.egl.EGLContext in these stand-ins.
 */
package stubs;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGpu {
    /** The name that glGetString(GL_RENDERER) gives. */
    public static String renderer = "Stand-in GPU";

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES10.GL_RENDERER ? renderer : null;
    }
}
