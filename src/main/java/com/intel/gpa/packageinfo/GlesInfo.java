/*
 * Records the driver strings for one OpenGL ES version. onCreate opens an output file named for
 * the version taken from the intent, then gives that stream to a GlesRenderer on a GLSurfaceView
 * of that client version, which writes the report and finishes the activity.
 */
package com.intel.gpa.packageinfo;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class GlesInfo extends Activity
{
    static final String GLES_VERSION = "gles_version";

    private GLSurfaceView glSurfaceView = null;
    private FileOutputStream outputStream = null;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        final Intent intent = getIntent();
        // Without the extra this is 1; an extra of 2 writes the report to gles-2.txt.
        final int glesVersion = intent.getIntExtra(GLES_VERSION, 1);
        final String outputFileName = "gles-" + glesVersion + ".txt";
        try
        {
            this.outputStream = openFileOutput(outputFileName, MODE_WORLD_READABLE);
        }
        catch (final FileNotFoundException exception)
        {
            throw new RuntimeException(exception);
        }

        this.glSurfaceView = new GLSurfaceView(this);
        // Must come before setRenderer, after which GLSurfaceView rejects it.
        this.glSurfaceView.setEGLContextClientVersion(glesVersion);
        this.glSurfaceView.setRenderer(new GlesRenderer(this, this.outputStream));
        setContentView(this.glSurfaceView);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (this.glSurfaceView != null)
        {
            // GLSurfaceView needs these calls to pause and resume its render thread.
            this.glSurfaceView.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (this.glSurfaceView != null)
        {
            this.glSurfaceView.onResume();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Covers a destroy that happens before the renderer closed the stream; closing a
            // FileOutputStream twice has no effect.
            this.outputStream.close();
        }
        catch (final IOException exception)
        {
            exception.printStackTrace();
        }
    }
}
