/*
 * Robolectric tests of how GLES details reach the files dir. When GlesInfo is started with a GLES
 * version extra, it writes the vendor, renderer, version and extension strings to gles-N.txt and
 * finishes. PackageInfo starts GlesInfo according to the reqGlEsVersion that the ActivityManager
 * reports. The launch helper sets that value, runs PackageInfo, and returns the shadow
 * application, whose queue of started intents the tests drain in order.
 */
package com.intel.gpa.packageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GlesInfoTest
{
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void writesWhatTheGpuReportsForTheVersionAndFinishes() throws Exception
    {
        final Intent intent = new Intent(application, GlesInfo.class).putExtra(GlesInfo.GLES_VERSION, 2);
        final GlesInfo activity = Robolectric.buildActivity(GlesInfo.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // The version line shows that GlesInfo passed the extra's 2 as the EGL client version,
        // because the GL10 from the GLSurfaceView shadow answers GL_VERSION with "OpenGL ES " plus
        // that number plus ".0".
        assertEquals("Stand-in vendor\nStand-in renderer\nOpenGL ES 2.0 stand-in\nGL_STANDIN_no_extensions\n",
                new String(Files.readAllBytes(new File(application.getFilesDir(), "gles-2.txt").toPath())));
    }

    private ShadowApplication launchPackageInfoOnGlesVersion(final int reqGlEsVersion)
    {
        final ConfigurationInfo configuration = new ConfigurationInfo();
        configuration.reqGlEsVersion = reqGlEsVersion;
        // Sets what ActivityManager.getDeviceConfigurationInfo returns, which is where PackageInfo
        // reads the GLES version.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(configuration);
        Robolectric.buildActivity(PackageInfo.class).setup();
        return shadowOf(application);
    }

    @Test
    public void packageInfoStartsGlesInfoOnlyForVersion1BelowGles2()
    {
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x10000 is GLES 1.0, and
        // only one start, with version 1, is expected.
        final ShadowApplication started = launchPackageInfoOnGlesVersion(0x10000);
        assertEquals(1, started.getNextStartedActivity().getIntExtra(GlesInfo.GLES_VERSION, 0));
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void packageInfoStartsGlesInfoTwiceOnGles2()
    {
        final ShadowApplication started = launchPackageInfoOnGlesVersion(0x20000);
        // The first queued entry is the same Intent object as the second, so its extra already
        // reads 2 and is not checked.
        started.getNextStartedActivity();
        // Robolectric records the Intent object itself, which PackageInfo changes for its second start.
        assertEquals(2, started.getNextStartedActivity().getIntExtra(GlesInfo.GLES_VERSION, 0));
        assertNull(started.getNextStartedActivity());
    }
}
