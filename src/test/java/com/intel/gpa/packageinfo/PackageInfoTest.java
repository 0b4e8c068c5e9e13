/*
 * Robolectric tests of PackageInfo launched with version and install extras. The app writes
 * libraries and executables into the files dir, records "major.minor.build" in version.txt, logs
 * to gpa_install.inf, and writes a list of other packages' launchable activities to applist.txt.
 * Several tests launch more than once, and each later launch sees the files the earlier one left.
 * The helpers add packages and launcher filters to the shadow PackageManager before a launch, so
 * that they appear in the list.
 */
package com.intel.gpa.packageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoTest
{
    private final Application application = RuntimeEnvironment.getApplication();

    private PackageInfo launch(final int buildNumber)
    {
        // These extras give version 1.2.<buildNumber>. With gpa_install_ccc false, libGPA_CCC.so
        // must not be written.
        final Intent intent = new Intent(application, PackageInfo.class)
                .putExtra("igpa_major_version", 1)
                .putExtra("igpa_minor_version", 2)
                .putExtra("igpa_build_number", buildNumber)
                .putExtra("gpa_install_ccc", false);
        return Robolectric.buildActivity(PackageInfo.class, intent).setup().get();
    }

    private File file(final String name)
    {
        return new File(application.getFilesDir(), name);
    }

    private String read(final String name) throws Exception
    {
        return new String(Files.readAllBytes(file(name).toPath()));
    }

    @Test
    public void installsTheFilesThenRestoresOnlyMissingOptionalLibraries() throws Exception
    {
        assertTrue(launch(3).isFinishing());
        assertEquals("stand-in for libGPA.so\n", read("libGPA.so"));
        assertEquals("stand-in for libigm_defaultmanager.so\n", read("libigm_defaultmanager.so"));
        // Both executables must carry the execute permission, not just exist.
        assertTrue(file("injector").canExecute());
        assertTrue(file("amplifierxe/bin32/amplxe-runss").canExecute());
        assertEquals("1.2.3\n", read("version.txt"));
        assertFalse(file("libGPA_CCC.so").exists());
        // On a first run the log gives the missing version.txt as the reason to install.
        assertTrue(read("gpa_install.inf").contains("File version.txt does not exist."));

        assertTrue(file("libGPA.so").delete());
        assertTrue(file("libGLESPause.so").delete());
        // version.txt now matches 1.2.3, so no full install runs: the missing libGLESPause.so is
        // put back on its own, while the deleted libGPA.so stays missing.
        launch(3);
        assertTrue(file("libGLESPause.so").exists());
        assertFalse(file("libGPA.so").exists());
    }

    private void assertInstallsAgain(final int buildNumber, final String version) throws Exception
    {
        // libGPA.so works as a marker here, because it comes back only when a full install runs.
        assertTrue(file("libGPA.so").delete());
        launch(buildNumber);
        assertEquals(version, read("version.txt"));
        assertTrue(file("libGPA.so").exists());
    }

    @Test
    public void installsAgainForAMalformedOrEmptyOrOtherVersionOrBuildNumberZero() throws Exception
    {
        // Traced: "1.x" fails to parse and empty content cannot match, so both reinstall 1.2.3.
        // Build 0 differs from the stored 1.2.3 and writes 1.2.0, and build 3 then differs from
        // 1.2.0 and writes 1.2.3 again.
        launch(3);
        Files.write(file("version.txt").toPath(), "1.x\n".getBytes());
        assertInstallsAgain(3, "1.2.3\n");
        Files.write(file("version.txt").toPath(), new byte[0]);
        assertInstallsAgain(3, "1.2.3\n");
        assertInstallsAgain(0, "1.2.0\n");
        assertInstallsAgain(3, "1.2.3\n");
    }

    private void addLauncherApp(
            final String packageName, final String activityName, final int flags, final String... permissions)
    {
        // Registers a package whose requested permissions decide the Networkable column, then an
        // activity labelled "Label of <package>" with a MAIN/LAUNCHER filter.
        final android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.requestedPermissions = permissions;
        shadowOf(application.getPackageManager()).installPackage(info);
        final ActivityInfo activity = shadowOf(application.getPackageManager())
                .addActivityIfNotPresent(new ComponentName(packageName, activityName));
        activity.nonLocalizedLabel = "Label of " + packageName;
        // The flags go onto the activity's application info, where FLAG_SYSTEM and FLAG_DEBUGGABLE
        // choose the System/User and Debuggable columns.
        activity.applicationInfo.flags |= flags;
        addLauncher(new ComponentName(packageName, activityName));
    }

    private void addLauncher(final ComponentName activity)
    {
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(activity, launcher);
    }

    @Test
    public void listsTheLaunchableAppsOfOtherPackages() throws Exception
    {
        addLauncherApp("com.example.system", "com.example.system.Main", ApplicationInfo.FLAG_SYSTEM);
        addLauncherApp("com.example.web", "com.example.web.Main", ApplicationInfo.FLAG_DEBUGGABLE,
                Manifest.permission.INTERNET);
        // PackageInfo gets its own launcher filter, yet the expected list leaves it out, so the
        // app's own package is skipped.
        addLauncher(new ComponentName(application, PackageInfo.class));
        launch(3);
        // Each line is [package/activity][label][System or User applications][Debuggable or Not
        // debuggable][Networkable or Not networkable], the INTERNET permission giving Networkable,
        // and "End of list." closes the file.
        assertEquals("[com.example.system/com.example.system.Main][Label of com.example.system]"
                        + "[System applications][Not debuggable][Not networkable]\n"
                        + "[com.example.web/com.example.web.Main][Label of com.example.web]"
                        + "[User applications][Debuggable][Networkable]\n"
                        + "End of list.\n",
                read("applist.txt"));
    }

    @Test
    public void listsTheGlTestsOfTheBenchmark() throws Exception
    {
        addLauncherApp("com.antutu.benchmark", "com.antutu.test3d.GLActivity", 0);
        launch(3);
        // For this activity the list holds an extra entry first, for the same component, whose
        // label has ": test3d.GLActivity" appended.
        assertEquals("[com.antutu.benchmark/com.antutu.test3d.GLActivity][Label of com.antutu.benchmark: "
                        + "test3d.GLActivity][User applications][Not debuggable][Not networkable]\n"
                        + "[com.antutu.benchmark/com.antutu.test3d.GLActivity][Label of com.antutu.benchmark]"
                        + "[User applications][Not debuggable][Not networkable]\n"
                        + "End of list.\n",
                read("applist.txt"));
    }

    @Test
    public void reportsALockedScreenInsteadOfTheList() throws Exception
    {
        addLauncherApp("com.example.web", "com.example.web.Main", 0);
        // With the keyguard in restricted input mode, the app writes only the locked marker, even
        // though a launchable app is installed.
        shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE))
                .setInRestrictedInputMode(true);
        launch(3);
        assertEquals("[screen locked]\nEnd of list.\n", read("applist.txt"));
    }
}
