/*
 * Produces a one-shot report when the GL surface is created. It reads the vendor, renderer,
 * version and extension strings of the current context and writes them one per line to the stream
 * the owning activity supplied. It then closes that stream and finishes the activity; the frame
 * and resize callbacks do no work.
 */
package com.intel.gpa.packageinfo;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlesRenderer implements GLSurfaceView.Renderer
{
    private final Activity activity;
    private final OutputStream outputStream;

    GlesRenderer(final Activity activity, final OutputStream outputStream)
    {
        this.activity = activity;
        this.outputStream = outputStream;
    }

    @Override
    public void onDrawFrame(final GL10 gl)
    {
        // Nothing to do here.
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height)
    {
        // We do not care.
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config)
    {
        final StringBuilder result = new StringBuilder();
        // A null result from glGetString is appended as the text null, so each query still takes
        // one line.
        result.append(gl.glGetString(GL10.GL_VENDOR)).append("\n");
        result.append(gl.glGetString(GL10.GL_RENDERER)).append("\n");
        result.append(gl.glGetString(GL10.GL_VERSION)).append("\n");
        result.append(gl.glGetString(GL10.GL_EXTENSIONS)).append("\n");
        final Writer writer = new OutputStreamWriter(new BufferedOutputStream(this.outputStream));
        try
        {
            writer.append(result);
        }
        catch (final IOException exception)
        {
            throw new RuntimeException(exception);
        }
        finally
        {
            try
            {
                // Closing the writer flushes its buffer and also closes the activity's stream;
                // without it the report could stay unwritten in memory.
                writer.close();
            }
            catch (final IOException exception)
            {
                exception.printStackTrace();
            }
        }
        this.activity.finish();
    }
}
