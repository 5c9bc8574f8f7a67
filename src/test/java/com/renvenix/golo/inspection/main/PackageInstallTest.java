/*
 * Checks package installs by UnZipFileUtils. Each test writes a zip built in memory, runs
 * unZipFiles or unZipSingleFiles with an Install callback and waits on its latch. It then checks
 * the unpacked files, the serial record stored for the tuid, and that the zip file is no longer
 * held open. unZipFiles takes an outer zip holding dpusys.ini and inner package zips, while
 * unZipSingleFiles takes one package; its overload without a Context records nothing. The failure
 * cases are a package name without model and version, and an entry whose path climbs out of the
 * destination.
 */
package com.renvenix.golo.inspection.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvenix.golo.inspection.interfaces.UnZipFileCallBack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallTest {
    /**
     * Path inside a package from its root down to the version folder. Installs are expected under
     * dest, then a folder name, then this path.
     */
    private static final String VEHICLE = "CR_VII/VEHICLES/VW/V20.10";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Context context;
    private String dest;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The trailing slash matters because the expected paths below are built by appending to
        // dest.
        dest = temp.newFolder("dest").getAbsolutePath() + "/";
    }

    /** Records the callbacks of one install; finish or failure ends it. */
    static final class Install implements UnZipFileCallBack {
        /**
         * Released once by either end callback, so await returns after the first finish or
         * failure.
         */
        final CountDownLatch done = new CountDownLatch(1);
        boolean started;
        /**
         * Null until an end callback arrives: true on finish, false on failure.
         */
        Boolean finished;
        String zip;
        String dir;

        @Override
        public void onUnZipFileing() {
            started = true;
        }

        @Override
        public void onUnZipFileFinish(String zipPath, String dirPath) {
            zip = zipPath;
            dir = dirPath;
            finished = true;
            done.countDown();
        }

        @Override
        public void onUnZipFileFailed() {
            finished = false;
            done.countDown();
        }

        Install await() throws InterruptedException {
            // Fails if no end callback comes within 20 seconds, and also checks that the start
            // callback came.
            assertTrue("install ended", done.await(20, TimeUnit.SECONDS));
            assertTrue(started);
            return this;
        }
    }

    /**
     * Arguments alternate entry name and text, so an odd count throws on the missing text.
     * ISO-8859-1 turns each char into exactly one byte.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Whether this process still holds the file open, from its descriptors in /proc. */
    private static boolean held(File file) throws IOException {
        // toRealPath resolves links, so the result can equal the targets of the descriptor links.
        Path path = file.toPath().toRealPath();
        // On Linux, each entry of /proc/self/fd is a link to the file that descriptor holds open.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(descriptor.toPath()).equals(path)) {
                    return true;
                }
            } catch (IOException e) {
                // closed while listing
            }
        }
        return false;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unZipFilesInstallsEachInnerPackageAndRecordsTheTuid() throws Exception {
        // The inner package zip is carried as a String so that zip() can nest it. ISO-8859-1 maps
        // bytes to chars one to one, so its bytes come back unchanged.
        String inner = new String(zip(VEHICLE + "/VW_EN.GGP", "1\t00000101\tEngine\n"), StandardCharsets.ISO_8859_1);
        // The outer zip holds dpusys.ini and the inner package.
        File zip = write("98765432.zip", zip("dpusys.ini", "[dpu]\nserial=98765432\n", "VW_V20_10_x.zip", inner));

        Install install = new Install();
        UnZipFileUtils.unZipFiles(zip.getAbsolutePath(), dest, "tuid-1", context, install);

        install.await();
        assertEquals(Boolean.TRUE, install.finished);
        // The install folder is named 98765432, the same as both the zip name and the serial in
        // dpusys.ini.
        String baseDir = dest + "98765432/";
        assertEquals(zip.getAbsolutePath(), install.zip);
        assertEquals(baseDir, install.dir);
        assertEquals("1\t00000101\tEngine\n", read(baseDir + VEHICLE + "/VW_EN.GGP"));
        // dpusys.ini from the outer zip ends up in the vehicle folder next to the package files.
        assertEquals("[dpu]\nserial=98765432\n", read(baseDir + VEHICLE + "/dpusys.ini"));
        // The licence stand-in refuses, so no licence is written; the temporary folder is gone.
        assertFalse(new File(baseDir + VEHICLE + "/LICENSE.DAT").exists());
        // Only the CR_VII tree is left in the install folder.
        assertEquals(1, new File(baseDir).list().length);
        // The record for the tuid is the serial and the vehicle folder, joined by a comma.
        assertEquals("98765432," + baseDir + VEHICLE, UnZipFileUtils.getSNbyTuid(context, "tuid-1"));
        // The zip must be closed once the install has ended.
        assertFalse(held(zip));
    }

    @Test
    public void unZipSingleFilesRecordsTheNameAndFinishesWithTheVehicleDir() throws Exception {
        File zip = write("VW_V20_10_x.zip", zip(VEHICLE + "/VW_EN.GGP", "ggp"));

        Install install = new Install();
        UnZipFileUtils.unZipSingleFiles(zip.getAbsolutePath(), dest, "lic1", context, install);

        install.await();
        // Here the folder under dest is named after the tuid argument, lic1, not after the zip.
        String vehicleDir = dest + "lic1/" + VEHICLE;
        assertEquals(Boolean.TRUE, install.finished);
        assertEquals(vehicleDir, install.dir);
        assertEquals("ggp", read(vehicleDir + "/VW_EN.GGP"));
        assertEquals("lic1," + vehicleDir, UnZipFileUtils.getSNbyTuid(context, "lic1"));
        assertFalse(held(zip));
    }

    @Test
    public void unZipSingleFilesWithAFilterRecordsNothing() throws Exception {
        File zip = write("VW_V20_10_x.zip", zip(VEHICLE + "/VW_EN.GGP", "ggp"));

        Install install = new Install();
        // The overload without a Context, given "only".
        UnZipFileUtils.unZipSingleFiles(zip.getAbsolutePath(), dest, "only", install);

        install.await();
        String vehicleDir = dest + "only/" + VEHICLE;
        assertEquals(Boolean.TRUE, install.finished);
        assertEquals(vehicleDir, install.dir);
        assertEquals("ggp", read(vehicleDir + "/VW_EN.GGP"));
        // No serial file is created in the app's files folder.
        assertFalse(new File(context.getFilesDir(), "serialNo.txt").exists());
    }

    @Test
    public void aPackageNameWithoutModelAndVersionFails() throws Exception {
        // "plain.zip" has none of the underscore-separated parts that the other package names
        // carry.
        File zip = write("plain.zip", zip("a.txt", "a"));

        Install install = new Install();
        UnZipFileUtils.unZipSingleFiles(zip.getAbsolutePath(), dest, "only", install);

        assertEquals(Boolean.FALSE, install.await().finished);
    }

    @Test
    public void anEntryLeavingItsFolderFailsTheInstall() throws Exception {
        // The "../../" prefix would put the file above the install folder.
        File zip = write("98765432.zip", zip("../../escaped.txt", "x"));

        Install install = new Install();
        UnZipFileUtils.unZipFiles(zip.getAbsolutePath(), dest, "tuid-2", context, install);

        assertEquals(Boolean.FALSE, install.await().finished);
        // Neither dest nor the temporary root may receive the file.
        assertFalse(new File(dest, "escaped.txt").exists());
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
        // A failed install records nothing, so the lookup returns an empty string.
        assertEquals("", UnZipFileUtils.getSNbyTuid(context, "tuid-2"));
        assertFalse(held(zip));
    }

    @Test
    public void reinstallingATuidReplacesItsEntry() throws Exception {
        File first = write("VW_V20_10_x.zip", zip(VEHICLE + "/a.GGP", "a"));
        Install install = new Install();
        UnZipFileUtils.unZipSingleFiles(first.getAbsolutePath(), dest, "lic", context, install);
        install.await();
        // A second package of another make, installed under the same tuid.
        File second = write("BMW_V1_02_x.zip", zip("CR_VII/VEHICLES/BMW/V1.02/b.GGP", "b"));
        Install again = new Install();
        UnZipFileUtils.unZipSingleFiles(second.getAbsolutePath(), dest, "lic", context, again);
        again.await();

        assertEquals("lic," + dest + "lic/CR_VII/VEHICLES/BMW/V1.02", UnZipFileUtils.getSNbyTuid(context, "lic"));
        // The record is replaced, not added: the serial list holds a single entry.
        assertEquals(1, UnZipFileUtils.readSerialNo(UnZipFileUtils.getSerialNoPath()).size());
    }
}
