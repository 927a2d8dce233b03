/*
 * Stand-in for android-all's EGLContextImpl under Robolectric, which makes a GLImpl that needs a
 * native library as soon as EGL10's constants are built. Like the EGLContext of these stand-ins it
 * comes first on the test class path; it makes no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
