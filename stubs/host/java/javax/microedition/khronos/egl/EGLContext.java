/*
 * Stand-in for the device's EGL under Robolectric, where android-all's EGLContext needs a native
 * library. Robolectric never instruments javax.*, so no shadow reaches this class: this copy comes
 * first on the test class path instead. Its EGL makes every display, config and context it is asked
 * for; the renderer string comes from stubs.ShadowGpu.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("eglChooseConfig")) {
                        ((int[]) args[4])[0] = 1;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    public abstract GL getGL();
}
