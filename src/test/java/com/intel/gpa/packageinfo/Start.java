package com.intel.gpa.packageinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part of {@code am start -n com.intel.gpa.packageinfo/.NAME} with Robolectric as the phone.
 * It launches the activity named in -Dam with its --ei and --ez extras, then in turn the activities and services
 * that the app starts, and prints each file that the app leaves in its files dir. A plain test run skips it:
 * mvn test -Dtest=Start -Dam="-n com.intel.gpa.packageinfo/.PackageInfo --ei igpa_major_version 1"
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        final Intent intent = new Intent();
        // Words are split on runs of whitespace; any word other than -n, --ei, --ez or their
        // values throws.
        final String[] words = System.getProperty("am", "").trim().split("\\s+");
        for (int index = 0; index < words.length; ++index)
        {
            switch (words[index])
            {
                case "-n":
                    // unflattenFromString expands a leading dot in the class name to the package,
                    // as am does.
                    intent.setComponent(ComponentName.unflattenFromString(words[++index]));
                    break;
                case "--ei":
                    // A missing value runs off the array, and a non-number throws
                    // NumberFormatException.
                    intent.putExtra(words[index + 1], Integer.parseInt(words[index + 2]));
                    index += 2;
                    break;
                case "--ez":
                    // Any value but true, in any case, gives false.
                    intent.putExtra(words[index + 1], Boolean.parseBoolean(words[index + 2]));
                    index += 2;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown word in -Dam: " + words[index]);
            }
        }
        launch(intent);

        // Robolectric records the Intent object itself, which PackageInfo changes between its starts of
        // GlesInfo: each object is launched once, and GlesInfo for every version up to the one it holds.
        final Set<Intent> launched = Collections.newSetFromMap(new IdentityHashMap<>());
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        // Activities go before services, and the loop runs until both queues are empty, since each
        // launch may record more starts.
        while ((next = application.getNextStartedActivity()) != null
                || (next = application.getNextStartedService()) != null)
        {
            // A repeated object is one already launched, so it is skipped.
            if (!launched.add(next))
            {
                continue;
            }
            if (next.getComponent().getClassName().equals(GlesInfo.class.getName()))
            {
                // One copy per version from 1 to the recorded one (1 if absent), so a gles-N.txt
                // is written for each version.
                for (int version = 1; version <= next.getIntExtra(GlesInfo.GLES_VERSION, 1); ++version)
                {
                    launch(new Intent(next).putExtra(GlesInfo.GLES_VERSION, version));
                }
            }
            else
            {
                launch(next);
            }
        }
        print(RuntimeEnvironment.getApplication().getFilesDir(), "");
    }

    @SuppressWarnings("unchecked")
    private static void launch(final Intent intent) throws ClassNotFoundException
    {
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("Starting " + intent);
        if (Service.class.isAssignableFrom(type))
        {
            // Flags 0 and start id 1, as for a first start.
            Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
        }
        else
        {
            Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        }
    }

    private static void print(final File directory, final String prefix) throws Exception
    {
        final File[] files = directory.listFiles();
        // Sorted so the printout follows path order.
        Arrays.sort(files);
        for (final File file : files)
        {
            if (file.isDirectory())
            {
                print(file, prefix + file.getName() + "/");
            }
            else
            {
                System.out.println("== " + prefix + file.getName() + (file.canExecute() ? " (executable)" : ""));
                System.out.print(new String(Files.readAllBytes(file.toPath())));
            }
        }
    }
}
