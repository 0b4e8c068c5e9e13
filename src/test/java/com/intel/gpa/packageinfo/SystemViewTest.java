/*
 * Robolectric tests of SystemViewLauncher and the SystemView service. The launcher starts the
 * service with the SYSTEM_VIEW action and finishes. A start command runs the server, whose log
 * file appears in the files dir, and moves the service to the foreground with a titled
 * notification. Destroying the service removes the log and leaves the foreground. A failed start
 * or stop is logged under the "GPA SystemView" tag with its result code, which the tests read back
 * through lastLog.
 */
package com.intel.gpa.packageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class SystemViewTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Whether this file exists is how the tests tell if the server is running.
     */
    private final File serverLog = new File(application.getFilesDir(), "gpa_server.log");

    @Test
    public void launcherStartsTheServiceAndFinishes()
    {
        final SystemViewLauncher launcher = Robolectric.buildActivity(SystemViewLauncher.class).setup().get();
        assertTrue(launcher.isFinishing());
        final Intent started = shadowOf(application).getNextStartedService();
        assertEquals("com.intel.gpa.packageinfo.action.SYSTEM_VIEW", started.getAction());
        assertEquals(SystemView.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serviceRunsTheServerInTheForegroundUntilDestroyed()
    {
        final ServiceController<SystemView> controller =
                Robolectric.buildService(SystemView.class).create().startCommand(0, 1);
        final ShadowService service = shadowOf(controller.get());
        assertTrue(serverLog.exists());
        assertEquals("GPA SystemView service moved to foreground",
                service.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(service.getLastForegroundNotification().getSmallIcon());

        controller.destroy();
        assertFalse(serverLog.exists());
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void logsTheResultCodesOfAFailedStartAndStop()
    {
        final ServiceController<SystemView> controller =
                Robolectric.buildService(SystemView.class).create().startCommand(0, 1);
        final Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // A second start while the server runs fails with result code 1 and posts no new
        // foreground notification, so the same object is still the last one.
        controller.startCommand(0, 2);
        assertSame(notification, shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals("Failed to start server, result code: 1", lastLog());

        // This service is created but never started, so destroying it fails to stop a server and
        // logs result code 2.
        final ServiceController<SystemView> idle = Robolectric.buildService(SystemView.class).create();
        idle.destroy();
        assertEquals("Failed to stop server, result code: 2", lastLog());
    }

    private static String lastLog()
    {
        // Returns the newest message for the tag; with no message logged, get(-1) throws
        // IndexOutOfBoundsException.
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GPA SystemView");
        return logs.get(logs.size() - 1).msg;
    }
}
