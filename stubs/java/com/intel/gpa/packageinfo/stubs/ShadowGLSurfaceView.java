package com.intel.gpa.packageinfo.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GPU and its EGL driver, which Robolectric lacks: a shadow of GLSurfaceView, registered in
 * robolectric.properties. It keeps the client version and the renderer that the app sets and, when the view
 * resumes, as a surface would appear on a phone, hands the renderer a GL10 whose glGetString answers name a
 * stand-in GPU of that client version. It draws nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
    private int clientVersion = 1;
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setEGLContextClientVersion(final int version)
    {
        this.clientVersion = version;
    }

    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer)
    {
        this.renderer = renderer;
    }

    @Implementation
    protected void onPause()
    {
    }

    @Implementation
    protected void onResume()
    {
        if (this.renderer != null)
        {
            // Runs at once on this thread with a null EGLConfig; GLSurfaceView calls renderer
            // callbacks on its own GL thread.
            this.renderer.onSurfaceCreated(gl(), null);
        }
    }

    private GL10 gl()
    {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (!method.getName().equals("glGetString"))
                    {
                        throw new UnsupportedOperationException(method.getName() + " on the stand-in GPU");
                    }
                    switch ((Integer) args[0])
                    {
                        case GL10.GL_VENDOR:
                            return "Stand-in vendor";
                        case GL10.GL_RENDERER:
                            return "Stand-in renderer";
                        case GL10.GL_VERSION:
                            return "OpenGL ES " + this.clientVersion + ".0 stand-in";
                        case GL10.GL_EXTENSIONS:
                            return "GL_STANDIN_no_extensions";
                        default:
                            return null;
                    }
                });
    }
}
