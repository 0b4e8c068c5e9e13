/*
 * Runs once as a headless installer. onCreate starts GlesInfo activities to record driver strings,
 * then decides from a version file whether the bundled native files must be copied into
 * app-private storage. It installs or deletes the optional libraries according to intent extras,
 * writes a list of launchable activities, and finishes. installResourceFile copies raw resources,
 * addFilePermission widens permissions, and log records progress to a file that openLogFile must
 * open first and closeLogFile closes at the end. The version file is written last, so a failed
 * full install is retried on the next run.
 */
package com.intel.gpa.packageinfo;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class PackageInfo extends Activity
{
    /**
     * Build number that marks a development build. A missing build-number extra also reads as 0,
     * so such launches always take the full install.
     */
    private static final int DEV_BUILD_NUMBER = 0;

    /**
     * Chunk size in bytes for both the channel copy and the zip extraction.
     */
    private static final int BUFF_CAPACITY = 1024;

    private static final String DATA_DIR_NAME = "data";

    /**
     * Intent extra keys; the three numbers are compared with, and written to, the version file as
     * major.minor.build.
     */
    private static final String IGPA_MAJOR_VERSION = "igpa_major_version";
    private static final String IGPA_MINOR_VERSION = "igpa_minor_version";
    private static final String IGPA_BUILD_NUMBER = "igpa_build_number";

    /**
     * Intent extra keys for the optional libraries; each defaults to true, so an intent without
     * them installs all of them.
     */
    private static final String INSTALL_CCC = "gpa_install_ccc";
    private static final String INSTALL_OVERRIDES = "gpa_install_overrides";
    private static final String INSTALL_CAPTURE = "gpa_install_capture";
    private static final String INSTALL_PAUSE = "gpa_install_pause";
    private static final String INSTALL_TRACE = "gpa_install_trace";

    private static final String GPA_SO = "libGPA.so";
    private static final String CCC_SO = "libGPA_CCC.so";
    private static final String OVERRIDES_SO = "libGLESOverrides.so";
    private static final String CAPTURE_SO = "libGLESCapture.so";
    private static final String PAUSE_SO = "libGLESPause.so";
    private static final String TRACE_SO = "libGLESTrace.so";
    private static final String EGL_SO = "libGPA_EGL.so";
    private static final String INJECTOR = "injector";

    private static final String LOG_FILE_NAME = "gpa_install.inf";
    private static final String VERSION_FILE_NAME = "version.txt";
    private static final String APP_LIST_FILE_NAME = "applist.txt";

    /**
     * Signature (boolean, boolean) that findMethod matches against File's setReadable, setWritable
     * and setExecutable.
     */
    private static final Class[] TWO_BOOL_PARAMS = new Class[] { boolean.class, boolean.class };

    /**
     * Null until openLogFile runs; while it is null, log only prints to standard output.
     */
    private Writer logFileWriter = null;

    @Override
    protected void onCreate(final Bundle state)
    {
        super.onCreate(state);

        // Started before any install work, so the driver reports are requested even if
        // installation later fails.
        startGlesInfoActivities();

        final Intent intent = getIntent();
        final int majorVersion = intent.getIntExtra(IGPA_MAJOR_VERSION, 0);
        final int minorVersion = intent.getIntExtra(IGPA_MINOR_VERSION, 0);
        final int buildNumber = intent.getIntExtra(IGPA_BUILD_NUMBER, 0);

        final boolean shouldInstallCCC = intent.getBooleanExtra(INSTALL_CCC, true);
        final boolean shouldInstallOverridesSO = intent.getBooleanExtra(INSTALL_OVERRIDES, true);
        final boolean shouldInstallCaptureSO = intent.getBooleanExtra(INSTALL_CAPTURE, true);
        final boolean shouldInstallPauseSO = intent.getBooleanExtra(INSTALL_PAUSE, true);
        final boolean shouldInstallTraceSO = intent.getBooleanExtra(INSTALL_TRACE, true);
        // Collected up front and written to applist.txt after the install steps, in both install
        // branches.
        final String appList = getAppList();

        boolean shouldInstallGPA = false;

        try
        {
            openLogFile();
            log(
                    "Settings: %s: %b, %s: %b, %s: %b",
                    INSTALL_CCC,
                    shouldInstallCCC,
                    INSTALL_OVERRIDES,
                    shouldInstallOverridesSO,
                    INSTALL_PAUSE,
                    shouldInstallPauseSO);
            // The files directory is opened to all users for read and execute and to the owner for
            // write, so other processes can traverse it to the world-readable files inside.
            final File directory = getFilesDir();
            addFilePermission(directory, FilePermission.READ);
            addFilePermission(directory, FilePermission.WRITE);
            addFilePermission(directory, FilePermission.EXECUTE);

            // Full install happens when this is a development build, or when version.txt is
            // missing, unreadable, malformed or records a different version. Only an exact match
            // of all three numbers skips it.
            if (buildNumber == DEV_BUILD_NUMBER)
            {
                shouldInstallGPA = true;
            }

            if (!shouldInstallGPA)
            {
                FileInputStream fileInputStream = null;
                log("Reading file %s.", VERSION_FILE_NAME);
                try
                {
                    fileInputStream = openFileInput(VERSION_FILE_NAME);
                }
                catch (final FileNotFoundException notFound)
                {
                    log("File %s does not exist.", VERSION_FILE_NAME);
                    shouldInstallGPA = true;
                }

                if (!shouldInstallGPA)
                {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    String version = null;
                    try
                    {
                        version = reader.readLine();
                    }
                    catch (final IOException ioException)
                    {
                        log("Failed to read file %s.", VERSION_FILE_NAME);
                        shouldInstallGPA = true;
                    }
                    finally
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (final IOException ioException)
                        {
                            ioException.printStackTrace();
                        }
                    }

                    if (!shouldInstallGPA)
                    {
                        // A null line from an empty file becomes an empty string, which fails on
                        // the first token and counts as malformed.
                        final StringTokenizer tokenizer = new StringTokenizer(version == null ? "" : version, ".");
                        boolean formatFailed = false;
                        final int[] versionNumbers = new int[3];

                        for (int index = 0; index < versionNumbers.length; ++index)
                        {
                            final String currentNumber;
                            try
                            {
                                currentNumber = tokenizer.nextToken();
                            }
                            catch (final NoSuchElementException no)
                            {
                                formatFailed = true;
                                break;
                            }

                            try
                            {
                                versionNumbers[index] = Integer.parseInt(currentNumber);
                            }
                            catch (final NumberFormatException number)
                            {
                                formatFailed = true;
                                break;
                            }
                        }

                        if (formatFailed)
                        {
                            log("Content of file %s is malformed: %s.", VERSION_FILE_NAME, version);
                            shouldInstallGPA = true;
                        }
                        else
                        {
                            // For example, extras 3, 1, 200 against a stored 3.1.200 skip the full
                            // install, while a stored 3.1.199 triggers it.
                            if (majorVersion != versionNumbers[0]
                                    || minorVersion != versionNumbers[1]
                                    || buildNumber != versionNumbers[2])
                            {
                                shouldInstallGPA = true;
                            }
                            else
                            {
                                shouldInstallGPA = false;
                            }
                        }
                    }
                }
            }

            if (shouldInstallGPA)
            {
                // Unlike the libraries below, the injector also gets execute permission for all
                // users.
                final File injectorFile = installResourceFile(R.raw.injector, INJECTOR);
                addFilePermission(injectorFile, FilePermission.EXECUTE);

                installResourceFile(R.raw.libgpa, GPA_SO);
                installResourceFile(R.raw.libgpaegl, EGL_SO);

                // Each optional library is copied when its flag is set and removed otherwise, so
                // files from an earlier run with different flags do not linger. Context.deleteFile
                // just returns false when the file is absent.
                if (shouldInstallCCC)
                {
                    installResourceFile(R.raw.libgpaccc, CCC_SO);
                }
                else
                {
                    deleteFile(CCC_SO);
                }

                if (shouldInstallOverridesSO)
                {
                    installResourceFile(R.raw.libglesoverrides, OVERRIDES_SO);
                }
                else
                {
                    deleteFile(OVERRIDES_SO);
                }

                if (shouldInstallCaptureSO)
                {
                    installResourceFile(R.raw.libglescapture, CAPTURE_SO);
                }
                else
                {
                    deleteFile(CAPTURE_SO);
                }

                if (shouldInstallPauseSO)
                {
                    installResourceFile(R.raw.libglespause, PAUSE_SO);
                }
                else
                {
                    deleteFile(PAUSE_SO);
                }

                if (shouldInstallTraceSO)
                {
                    installResourceFile(R.raw.libglestrace, TRACE_SO);
                    // Tracing also unpacks the archive resource; that step does nothing when its
                    // directory already exists, and it logs failures instead of throwing.
                    installAmplifierXE();
                }
                else
                {
                    deleteFile(TRACE_SO);
                }

                // Every raw resource whose field name begins with libigm is copied as its name
                // plus .so, so libigm_defaultmanager becomes libigm_defaultmanager.so. Reflection
                // finds such resources without naming each one here, and a field that cannot be
                // read is skipped.
                for (final Field field : R.raw.class.getFields())
                {
                    if (field.getName().substring(0, 6).equals("libigm"))
                    {
                        try
                        {
                            installResourceFile(field.getInt(null), field.getName() + ".so");
                        }
                        catch (IllegalAccessException |
                                IllegalArgumentException |
                                ExceptionInInitializerError e)
                        {

                        }
                    }
                }

                // Reached only after every copy above succeeded; an earlier IOException skips it
                // and leaves the old or missing version file, so the next run reinstalls. The
                // writer returned by write must be closed to flush the text.
                write(
                        openFileOutput(VERSION_FILE_NAME, MODE_WORLD_READABLE),
                        majorVersion + "." + minorVersion + "." + buildNumber + "\n").close();
            }
            else
            {
                // Versions match, so the core files are left alone. Optional libraries are
                // restored only if missing or deleted if disabled, which lets a changed flag take
                // effect without a full install.
                if (shouldInstallCCC)
                {
                    if(!fileExists(CCC_SO))
                    {
                        installResourceFile(R.raw.libgpaccc, CCC_SO);
                    }
                }
                else
                {
                    deleteFile(CCC_SO);
                }

                if (shouldInstallOverridesSO)
                {
                    if(!fileExists(OVERRIDES_SO))
                    {
                        installResourceFile(R.raw.libglesoverrides, OVERRIDES_SO);
                    }
                }
                else
                {
                    deleteFile(OVERRIDES_SO);
                }

                if (shouldInstallCaptureSO)
                {
                    if(!fileExists(CAPTURE_SO))
                    {
                        installResourceFile(R.raw.libglescapture, CAPTURE_SO);
                    }
                }
                else
                {
                    deleteFile(CAPTURE_SO);
                }

                if (shouldInstallPauseSO)
                {
                    if(!fileExists(PAUSE_SO))
                    {
                        installResourceFile(R.raw.libglespause, PAUSE_SO);
                    }
                }
                else
                {
                    deleteFile(PAUSE_SO);
                }

                if (shouldInstallTraceSO)
                {
                    if(!fileExists(TRACE_SO))
                    {
                        installResourceFile(R.raw.libglestrace, TRACE_SO);
                        // In this branch the archive step runs only when the trace library itself
                        // was missing.
                        installAmplifierXE();
                    }
                }
                else
                {
                    deleteFile(TRACE_SO);
                }
            }

            // Written in both branches; openFileOutput without append mode replaces the previous
            // list.
            write(openFileOutput(APP_LIST_FILE_NAME, MODE_WORLD_READABLE), appList).close();
        }
        catch (final IOException ioException)
        {
            // Any I/O failure aborts the activity with an unchecked exception, after the finally
            // block has closed the log.
            throw new RuntimeException(ioException);
        }
        finally
        {
            try
            {
                closeLogFile();
            }
            catch (final IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

        // The activity never sets any content; it closes once the work above is done.
        finish();
    }

    private static enum FilePermission
    {
        READ, WRITE, EXECUTE
    };

    /**
     * Grants the permission through File's two-argument setter when the runtime provides one,
     * otherwise by running an equivalent chmod command. Write is owner-only (ownerOnly true, chmod
     * u+w), while read and execute go to all users (ownerOnly false, a+r, a+x), so both paths set
     * the same bits.
     */
    private void addFilePermission(final File file, final FilePermission filePermission)
            throws IOException
    {
        final String methodName;
        final String cmd;
        boolean ownerOnly = false;

        switch (filePermission)
        {
            case READ:
                methodName = "setReadable";
                cmd = "chmod a+r ";
                break;
            case WRITE:
                methodName = "setWritable";
                cmd = "chmod u+w ";
                ownerOnly = true;
                break;
            case EXECUTE:
            // Sharing the execute branch with default keeps methodName and cmd definitely
            // assigned, which the final locals require.
            default:
                methodName = "setExecutable";
                cmd = "chmod a+x ";
                break;
        }

        final Method method = findMethod(file, methodName, TWO_BOOL_PARAMS);
        if (method == null)
        {
            String command = cmd + file.getAbsolutePath();
            log("Method %s(boolean, boolean) not found, trying command %s.", methodName, command);
            // The command is started but not waited on, and its exit status and output are not
            // read.
            Runtime.getRuntime().exec(command);
        }
        else
        {
            try
            {
                // Arguments are the permission flag and ownerOnly, matching the (boolean, boolean)
                // signature found above.
                method.invoke(file, true, ownerOnly);
            }
            catch (IllegalAccessException illegalAccess)
            {
                throw new RuntimeException(illegalAccess);
            }
            catch (InvocationTargetException invocationTarget)
            {
                throw new RuntimeException(invocationTarget);
            }
        }
    }

    /**
     * Does nothing if the log was never opened, so the finally block in onCreate can call it
     * unconditionally.
     */
    private void closeLogFile() throws IOException
    {
        if (this.logFileWriter != null)
        {
            this.logFileWriter.close();
        }
    }

    /**
     * Tests for a file in app-private storage by opening and closing it; any IOException,
     * including a missing file, counts as absent.
     */
    boolean fileExists(String fileName)
    {
        InputStream inputStream = null;
        boolean result;
        try
        {
            inputStream = openFileInput(fileName);
            inputStream.close();
            result = true;
        }
        catch (IOException e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Returns the first public method, inherited ones included, of the object's runtime class with
     * exactly this name and these parameter types, or null if there is none. addFilePermission
     * treats null as the cue to fall back to chmod.
     */
    private static Method findMethod(
            final Object object, final String methodName, final Class<?>... parameters)
    {
        Method result = null;
        for (final Method current : object.getClass().getMethods())
        {
            if (current.getName().equals(methodName))
            {
                if (Arrays.equals(current.getParameterTypes(), parameters))
                {
                    result = current;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * One line of the app list: activity class name, display label, owning package and
     * ApplicationInfo flags.
     */
    private static final class ActivityData
    {
        final String name;
        final CharSequence label;
        final String packageName;
        final int appFlags;

        private ActivityData(
                final String name,
                final CharSequence label,
                final String packageName,
                final int appFlags)
        {
            this.name = name;
            this.label = label;
            this.packageName = packageName;
            this.appFlags = appFlags;
        }
    }

    /**
     * Returns one bracketed line per launchable activity, such as [pkg/activity][label][User
     * applications][Debuggable][Networkable], skipping this app's own package. A locked keyguard
     * replaces every entry with a single marker line, and the text always ends with End of list.
     */
    private String getAppList()
    {
        final StringBuilder result = new StringBuilder();
        final KeyguardManager keyguardManager =
                (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode())
        {
            result.append("[screen locked]\n");
        }
        else
        {
            for (final ActivityData data : getActivities())
            {
                final CharSequence label = data.label;
                final String packageName = data.packageName;
                if (packageName.equals(getClass().getPackage().getName()))
                {
                    // Do not report the App List program.
                    continue;
                }
                final int appFlags = data.appFlags;
                // FLAG_SYSTEM and FLAG_DEBUGGABLE are single bits tested by masking; a zero result
                // selects the first wording.
                final String userSystem = (appFlags & ApplicationInfo.FLAG_SYSTEM) == 0
                        ? "User applications"
                        : "System applications";
                final String debuggable = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
                        ? "Not debuggable"
                        : "Debuggable";
                // Networkable means the package holds the INTERNET permission, checked per
                // package.
                final String networkable = getPackageManager().checkPermission(
                        Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED
                        ? "Networkable"
                        : "Not networkable";

                result.append("[").append(packageName).append("/").append(data.name);
                result.append("][").append(label).append("][").append(userSystem);
                result.append("][").append(debuggable).append("][").append(networkable);
                result.append("]\n");
            }
        }
        result.append("End of list.\n");
        return result.toString();
    }

    /**
     * Lists launcher activities in the order the package manager returns them, dropping entries
     * with a null class or package name. For packages whose name contains a fixed substring, it
     * also adds matching internal activities of that package ahead of the launcher entry, so one
     * package can contribute several entries.
     */
    private Iterable<ActivityData> getActivities()
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager pm = getPackageManager();
        final Iterable<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        final Queue<ActivityData> array = new ArrayDeque<>();
        for (final ResolveInfo info : infos)
        {
            final ActivityInfo activityInfo = info.activityInfo;
            final String activityName = activityInfo.name;
            final String packageName = activityInfo.packageName;

            if (activityName == null || packageName == null)
            {
                continue;
            }
            if (packageName.toLowerCase().contains("antutu"))
            {
                android.content.pm.PackageInfo antuTu = null;
                try
                {
                    antuTu = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                }
                catch (final PackageManager.NameNotFoundException doesNotExist)
                {
                    // A package just returned by the query is looked up again here; if it cannot
                    // be found, the whole listing aborts.
                    throw new RuntimeException(doesNotExist);
                }
                if (antuTu != null && antuTu.activities != null)
                {
                    for (final ActivityInfo testInfo : antuTu.activities)
                    {
                        final String antuActivityName = testInfo.name;
                        final String activityNameLowerCase = antuActivityName.trim().toLowerCase();
                        if (antuActivityName != null)
                        {
                            final CharSequence antuAppLabel = activityInfo.loadLabel(pm);
                            // The shown name starts at the first of test3d., test2d. or gl2.
                            // found, checked in that order, or else covers the whole name. For
                            // example, com.example.test3d.GLActivity yields test3d.GLActivity,
                            // which contains glactivity and is added with a label such as App:
                            // test3d.GLActivity.
                            int start = 0;
                            if (activityNameLowerCase.contains("test3d."))
                            {
                                start = activityNameLowerCase.indexOf("test3d.");
                            }
                            else if (activityNameLowerCase.contains("test2d."))
                            {
                                start = activityNameLowerCase.indexOf("test2d.");
                            }
                            else if (activityNameLowerCase.contains("gl2."))
                            {
                                start = activityNameLowerCase.indexOf("gl2.");
                            }
                            final String artName = antuActivityName.substring(start);
                            final String artNameLowerCase = artName.toLowerCase();

                            if (antuAppLabel != null)
                            {
                                // Only activities whose shortened name contains one of these four
                                // keywords are reported; the package's other activities are
                                // ignored.
                                if (artNameLowerCase.contains("glactivity")
                                        || artNameLowerCase.contains("ogre")
                                        || artNameLowerCase.contains("particle")
                                        || artNameLowerCase.contains("sprite"))
                                {
                                    final StringBuilder label = new StringBuilder(antuAppLabel);
                                    label.append(": ").append(artName);
                                    // Uses the launcher activity's label but the matched
                                    // activity's own name and application flags.
                                    array.offer(new ActivityData(
                                            antuActivityName,
                                            label,
                                            packageName,
                                            testInfo.applicationInfo.flags));
                                }
                            }
                        }
                    }
                }
            }

            // Every launcher activity with a label is reported, including those of packages
            // handled above.
            final CharSequence label = activityInfo.loadLabel(pm);
            if (label != null)
            {
                array.offer(new ActivityData(
                        activityInfo.name,
                        label,
                        packageName,
                        activityInfo.applicationInfo.flags));
            }
        }

        return array;
    }

    /**
     * Copies a raw resource byte for byte into a world-readable file of the given name in
     * app-private storage, replacing any existing file, and returns that file's path.
     */
    private File installResourceFile(final int resourceID, final String fileName)
            throws IOException
    {
        final BufferedInputStream fromInputStream = new BufferedInputStream(getResources()
                .openRawResource(resourceID));
        final BufferedOutputStream toOutputStream = new BufferedOutputStream(openFileOutput(
                fileName, MODE_WORLD_READABLE));
        final ReadableByteChannel inputChannel = Channels.newChannel(fromInputStream);
        final WritableByteChannel outputChannel = Channels.newChannel(toOutputStream);
        int bytesTransferred;
        final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFF_CAPACITY);
        // read returns -1 only at end of stream. Each pass narrows the buffer to the bytes just
        // read: a 300-byte read sets position 0 and limit 300, then writing repeats until all 300
        // are out, since a channel write may take fewer.
        while ((bytesTransferred = inputChannel.read(buffer)) >= 0)
        {
            buffer.rewind();
            buffer.limit(bytesTransferred);
            while (bytesTransferred > 0)
            {
                bytesTransferred -= outputChannel.write(buffer);
            }
            // Restoring the full capacity lets the next read fill up to 1024 bytes again.
            buffer.rewind();
            buffer.limit(buffer.capacity());
        }
        // Closing the channels closes the wrapped streams, which flushes the buffered output into
        // the file.
        inputChannel.close();
        outputChannel.close();
        return getFileStreamPath(fileName);
    }

    /**
     * Prefixes a timestamp (year, abbreviated month, day, hours, minutes, seconds), formats text
     * with args, and prints the line to standard output. Once the log is open, the line also goes
     * to the log file, flushed each time so entries survive a later exception.
     */
    private void log(final String text, final Object... args) throws IOException
    {
        final StringBuilder logText = new StringBuilder();
        final Formatter formatter = new Formatter(logText);
        final Date current = new Date();
        formatter.format("[GPA at %tY:%tb:%td:%tH:%tM:%tS] ",
                current, current, current, current, current, current);
        formatter.format(text, args);
        logText.append("\n");

        final String logString = logText.toString();
        System.out.print(logString);
        if (this.logFileWriter != null)
        {
            this.logFileWriter.write(logString);
            this.logFileWriter.flush();
        }
    }

    /**
     * Opens the log in append mode, so lines accumulate across runs instead of replacing earlier
     * ones.
     */
    private void openLogFile() throws IOException
    {
        this.logFileWriter = new OutputStreamWriter(new BufferedOutputStream(openFileOutput(
                LOG_FILE_NAME,
                Context.MODE_WORLD_READABLE | Context.MODE_APPEND)));
    }

    /**
     * Returns the writer still open: the text stays in its buffers until the caller closes it,
     * which also closes outputStream.
     */
    private static Closeable write(final OutputStream outputStream, final String text)
            throws IOException
    {
        Writer writer = new OutputStreamWriter(new BufferedOutputStream(outputStream));
        writer.write(text);
        return writer;
    }

    /**
     * Always launches GlesInfo for version 1, and again for version 2 when the device reports at
     * least that; the second putExtra replaces the first value under the same key.
     */
    private void startGlesInfoActivities()
    {
        final Intent intent = new Intent("com.intel.gpa.packageinfo.action.GLES_INFO");
        intent.setClass(this, GlesInfo.class);
        intent.putExtra(GlesInfo.GLES_VERSION, 1);
        startActivity(intent);
        final ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // 0x20000 is OpenGL ES 2.0.
        if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000)
        {
            intent.putExtra(GlesInfo.GLES_VERSION, 2);
            startActivity(intent);
        }
    }

    /**
     * Extracts every entry of a zip resource under destination, keeping entry paths. Files become
     * world-readable and owner-writable, and executable only if their path contains bin32;
     * directories get all three. Since directories are made with mkdir, each directory entry must
     * follow its parent and precede its files, and one that already exists fails the extraction.
     */
    private void unpackArchiveFromResource(int resourceID, File destination)
            throws IOException
    {
        InputStream is = new BufferedInputStream(getResources().openRawResource(resourceID));
        ZipInputStream zis = new ZipInputStream(is);

        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null)
        {
            File out = new File(destination, ze.getName());

            if (!ze.isDirectory())
            {
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                int numberOfBytesRead = 0;
                byte[] data = new byte[BUFF_CAPACITY];
                // ZipInputStream returns -1 here at the end of the current entry, not of the whole
                // archive.
                while ((numberOfBytesRead = zis.read(data, 0, BUFF_CAPACITY)) >= 0)
                {
                    os.write(data, 0, numberOfBytesRead);
                }
                os.close();

                addFilePermission(out, FilePermission.READ);
                addFilePermission(out, FilePermission.WRITE);
                if(ze.getName().contains("bin32"))
                {
                    addFilePermission(out, FilePermission.EXECUTE);
                }
            }
            else
            {
                if (!out.mkdir())
                {
                    throw new IOException("Failed to create directory " + out.getAbsolutePath());
                }
                addFilePermission(out, FilePermission.READ);
                addFilePermission(out, FilePermission.WRITE);
                addFilePermission(out, FilePermission.EXECUTE);
            }
            zis.closeEntry();
        }
        zis.close();
        is.close();
    }

    /**
     * Unpacks the archive resource into the files directory only when the directory named
     * amplifierxe does not yet exist, including when an earlier run stopped midway. Exceptions are
     * logged rather than rethrown, so a failed unpack does not stop the rest of the installation.
     */
    private void installAmplifierXE() throws IOException
    {
        try
        {
            final File amplifierRootDir = new File(getFilesDir(), "amplifierxe");

            if (!amplifierRootDir.exists())
            {
                if (!amplifierRootDir.mkdir())
                {
                    throw new IOException("Failed to create directory " + amplifierRootDir.getAbsolutePath());
                }
                addFilePermission(amplifierRootDir, FilePermission.READ);
                addFilePermission(amplifierRootDir, FilePermission.WRITE);
                addFilePermission(amplifierRootDir, FilePermission.EXECUTE);

                // Extracts into the files directory itself, not into the directory just created.
                unpackArchiveFromResource(R.raw.amplifierxe, getFilesDir());
            }
        }
        catch (Exception e)
        {
            log("Install Amplifier XE package failed: %s", e.toString());
        }
    }
}
