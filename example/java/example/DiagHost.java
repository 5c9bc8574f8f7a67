/*
 * Plays both the host app and Android for one diagnosis under Robolectric. Each DiagCallBack call
 * is appended to events and optionally printed; success keeps the mode and message, and failure
 * keeps the message and step. ended() turns true once either has arrived. runUntil repeats step,
 * which advances the main looper by real elapsed time, tears down or creates the DiagnoseService
 * as the app requested, and builds each started activity. Before startDiag, buildPackage zips a
 * folder into a package and install unpacks it through UnZipFileUtils, waiting for its callback.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renvenix.golo.inspection.diag.DiagnoseService;
import com.renvenix.golo.inspection.interfaces.DiagCallBack;
import com.renvenix.golo.inspection.interfaces.UnZipFileCallBack;
import com.renvenix.golo.inspection.main.UnZipFileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host app's side of a diagnosis under Robolectric: it receives the library's callbacks and
 * plays Android's part, building the services and activities the library asks for.
 */
public final class DiagHost implements DiagCallBack {
    /**
     * The list is synchronized and the result fields below are volatile, so the test thread
     * polling ended() sees values written by whichever thread delivers the callbacks.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile String result;
    public volatile int resultMode;
    public volatile String failure;
    public volatile int failureCode;
    /**
     * Holds every activity the library started, built and set up by step in start order; tests
     * take the instance with get().
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Holds the single DiagnoseService controller. It is null before the first start and after a
     * stop, and repeated starts reuse it.
     */
    private ServiceController<DiagnoseService> service;
    private final boolean print;
    /**
     * Wall-clock time of the previous step. It stays 0 until the first step, so that step idles
     * the looper for zero milliseconds.
     */
    private long lastStep;

    public DiagHost(boolean print) {
        this.print = print;
    }

    private void record(String event) {
        events.add(event);
        if (print) {
            System.out.println("callback " + event);
        }
    }

    @Override
    public void diagProgress(int activeProgress, String strMsg, String strProgress, int diagStep) {
        // For example, diagProgress(40, "Step", "Engine", 1) is recorded as "diagProgress 40 Step
        // | Engine 1".
        record("diagProgress " + activeProgress + " " + strMsg + " | " + strProgress + " " + diagStep);
    }

    @Override
    public void diagSuccess(int mode, String msg) {
        record("diagSuccess " + mode + " " + msg);
        // resultMode is written before the volatile result, so a reader that sees result non-null
        // also sees the mode. failureCode below is written before failure for the same reason.
        resultMode = mode;
        result = msg;
    }

    @Override
    public void diagFailed(String msg, int diagStep) {
        record("diagFailed " + msg + " " + diagStep);
        failureCode = diagStep;
        failure = msg;
    }

    @Override
    public void diagDialogShow(String msg, int activeProgress) {
        record("diagDialogShow " + msg + " " + activeProgress);
    }

    @Override
    public void diagDialogDismiss() {
        record("diagDialogDismiss");
    }

    @Override
    public void diagBackPressed() {
        record("diagBackPressed");
    }

    /**
     * Never reset, so one DiagHost serves a single session.
     */
    public boolean ended() {
        return result != null || failure != null;
    }

    /**
     * Idles the main looper and builds what the library asked Android for, until done holds or
     * the time is up. Returns whether done holds.
     */
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        // done is checked before the deadline, so a condition that already holds returns true
        // without stepping. The 10 ms sleep lets other threads run between turns.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * One turn of the host: Android's clock moves on by the real time since the last turn, so that
     * delayed messages come due, and the main looper runs what is due.
     */
    @SuppressWarnings("unchecked")
    public void step() throws Exception {
        long now = System.currentTimeMillis();
        // The first call runs only what is already due. Later calls move the clock by the gap
        // since the last turn, for example about 10 ms plus the loop's own work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastStep == 0 ? 0 : now - lastStep));
        lastStep = now;
        // A stop is handled before a start, so a stop followed by a start in the same turn gives a
        // freshly created service. Each turn takes at most one stopped, one started and one
        // activity intent; the rest wait for later turns.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        if (stopped != null && service != null) {
            service.destroy();
            service = null;
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            if (service == null) {
                service = Robolectric.buildService(DiagnoseService.class, started).create();
            }
            service.startCommand(0, 1);
        }
        Intent activity = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents without an explicit component are skipped. The class is loaded by the
        // component's name, and that cast is the unchecked one the annotation covers.
        if (activity != null && activity.getComponent() != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity.getComponent().getClassName());
            activities.add(Robolectric.buildActivity(type, activity).setup());
        }
    }

    /**
     * Installs a vehicle package as a host does, with UnZipFileUtils.unZipFiles, and returns the
     * directory it finished with.
     */
    public static String install(File zip, String destDir, String tuid, Context context) throws Exception {
        // The latch opens on both finish and failure. finished stays null on failure, which the
        // check below uses to tell the two apart; a one-element array is used because the
        // anonymous class can only capture effectively final locals.
        CountDownLatch done = new CountDownLatch(1);
        String[] finished = new String[1];
        UnZipFileUtils.unZipFiles(zip.getAbsolutePath(), destDir, tuid, context, new UnZipFileCallBack() {
            @Override
            public void onUnZipFileFinish(String zipPath, String dirPath) {
                finished[0] = dirPath;
                done.countDown();
            }

            @Override
            public void onUnZipFileFailed() {
                done.countDown();
            }

            @Override
            public void onUnZipFileing() {
            }
        });
        // A 30 s timeout and a reported failure both end in the same IOException naming the zip.
        if (!done.await(30, TimeUnit.SECONDS) || finished[0] == null) {
            throw new IOException("install failed: " + zip);
        }
        return finished[0];
    }

    /**
     * Builds a vehicle package from a folder of plain files: the outer zip takes the folder's
     * name (the serial), files are stored as they are, and each sub-folder becomes an inner zip
     * of its name.
     */
    public static File buildPackage(File folder, File outDir) throws IOException {
        // A folder named 98765432 gives 98765432.zip in outDir. Only the folder's direct children
        // become entries; a sub-folder x is written as entry "x.zip" holding the zipTree bytes.
        File zip = new File(outDir, folder.getName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File child : sorted(folder)) {
                out.putNextEntry(new ZipEntry(child.isDirectory() ? child.getName() + ".zip" : child.getName()));
                out.write(child.isDirectory() ? zipTree(child) : Files.readAllBytes(child.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Walks root breadth-first through pending: directories are expanded, not written, and files
     * are named by their path relative to root with '/' separators, so root/a/b.txt becomes
     * "a/b.txt". Empty directories leave no entry.
     */
    private static byte[] zipTree(File root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            List<File> pending = new ArrayList<>(sorted(root));
            while (!pending.isEmpty()) {
                File file = pending.remove(0);
                if (file.isDirectory()) {
                    pending.addAll(sorted(file));
                    continue;
                }
                out.putNextEntry(new ZipEntry(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * listFiles gives null for a non-directory or an I/O error, which yields an empty list here.
     * Sorting by File's natural order, the path, makes the entry order repeatable.
     */
    private static List<File> sorted(File folder) {
        File[] files = folder.listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            Collections.addAll(list, files);
        }
        Collections.sort(list);
        return list;
    }
}
