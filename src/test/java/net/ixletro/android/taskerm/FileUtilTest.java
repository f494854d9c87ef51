package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import net.ixletro.android.taskerm.FileUtil.SortMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION, WRITE = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File dir = new File(ctx.getCacheDir(), "t");

    private File write(String path, String text) {
        File f = new File(dir, path);
        assertTrue(FileUtil.writeStringToFile(ctx, text, f, false, true));
        return f;
    }

    @Test
    public void copyListReadDelete() {
        write("src/a.txt", "hello").setLastModified(1_000_000_000_000L);
        File dst = new File(dir, "dst");
        assertTrue(FileUtil.copyFiles(ctx, new File(dir, "src"), dst, true));
        assertArrayEquals(new String[] {"a.txt"}, FileUtil.listFiles(ctx, dst, null));
        File copy = new File(dst, "a.txt");
        assertEquals("hello", FileUtil.readFileToString(ctx, copy));
        // lazy carries the source's time over
        assertEquals(1_000_000_000_000L, FileUtil.getFileLastModified(ctx, copy));
        assertTrue(FileUtil.deleteRecursively(ctx, dst));
        assertFalse(FileUtil.fileExists(ctx, dst));
    }

    @Test
    public void appendRenameAndBytes() {
        File f = write("w/x.txt", "ab");
        assertTrue(FileUtil.writeStringToFile(ctx, "cd", f, true, false));
        assertEquals(4, FileUtil.getFileLength(ctx, f));
        File moved = new File(dir, "other/deeper/y.txt");
        assertTrue(FileUtil.renameFile(ctx, f, moved));
        assertFalse(FileUtil.fileExists(ctx, f));
        assertEquals("abcd", FileUtil.readFileToString(ctx, moved));
        assertTrue(FileUtil.writeBytesToFile(ctx, new byte[] {1, 2}, f));
        assertArrayEquals(new byte[] {1, 2}, FileUtil.readFileBytes(ctx, f));
    }

    @Test
    public void archiveRoundTrips() throws Exception {
        File a = write("pics/a.txt", "alpha");
        write("pics/sub/b.txt", "beta");
        File gz = new File(dir, "a.gz"), back = new File(dir, "a.back");
        assertTrue(FileUtil.gzipFile(ctx, a, gz));
        assertTrue(FileUtil.gunzipFile(ctx, gz, back));
        assertEquals("alpha", FileUtil.readFileToString(ctx, back));

        File zip = new File(dir, "out/p.zip");
        assertTrue(zip.getParentFile().mkdirs());
        assertTrue(FileUtil.zipFiles(ctx, new File[] {new File(dir, "pics"), a}, zip, 9));
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "pics/", "pics/a.txt", "pics/sub/", "pics/sub/b.txt"), names);
        assertTrue(FileUtil.unzipFile(ctx, zip));
        assertEquals("beta", FileUtil.readFileToString(ctx, new File(dir, "out/pics/sub/b.txt")));
        assertEquals("alpha", FileUtil.readFileToString(ctx, new File(dir, "out/a.txt")));
        assertFalse(FileUtil.unzipFile(ctx, a)); // no zip
    }

    @Test
    public void unzipSkipsEntryOutsideFolder() throws Exception {
        File zip = new File(dir, "in/evil.zip");
        assertTrue(zip.getParentFile().mkdirs());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"../escaped.txt", "ok.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write('x');
                zos.closeEntry();
            }
        }
        assertTrue(FileUtil.unzipFile(ctx, zip));
        assertFalse(new File(dir, "escaped.txt").exists());
        assertEquals("x", FileUtil.readFileToString(ctx, new File(dir, "in/ok.txt")));
    }

    @Test
    public void sortModes() {
        File s = new File(dir, "s");
        String[] names = {"b.txt", "a.zip", "C", "d"};
        String[] content = {"bbb", "a", null, "dd"};
        for (int i = 0; i < names.length; i++) {
            File f = (content[i] == null) ? new File(s, names[i]) : write("s/" + names[i], content[i]);
            f.mkdirs();
            f.setLastModified(new long[] {3, 1, 4, 2}[i] * 1_000_000L);
        }
        String[][] expected = {
            {"a.zip", "b.txt", "C", "d"},   // Alpha
            {"d", "C", "b.txt", "a.zip"},   // AlphaReverse
            {"C", "a.zip", "b.txt", "d"},   // DirectoryFile
            {"C", "d", "b.txt", "a.zip"},   // Extension: none first
            {"a.zip", "b.txt", "C", "d"},   // ExtensionReverse
            {"a.zip", "b.txt", "d", "C"},   // FileDirectory
            {"a.zip", "d", "b.txt", "C"},   // ModifyDate: oldest first
            {"C", "b.txt", "d", "a.zip"},   // ModifyDateReverse
            {"b.txt", "d", "a.zip", "C"},   // Size: largest first, folders count 0
            {"C", "a.zip", "d", "b.txt"},   // SizeReverse
        };
        for (SortMode m : SortMode.values())
            assertArrayEquals(m.name(), expected[m.ordinal()], FileUtil.sortFiles(ctx, s, names.clone(), m));
        // one extension: by name, ignoring case
        assertArrayEquals(new String[] {"Docs", "music", "readme", "Zebra.png", "alpha.txt", "notes.txt"},
                FileUtil.sortFiles(ctx, s, new String[] {"readme", "notes.txt", "music", "Zebra.png", "alpha.txt", "Docs"}, SortMode.Extension));
        assertEquals("Size Reverse", FileUtil.getSortLabels(ctx.getResources())[SortMode.SizeReverse.ordinal()]);
    }

    @Test
    public void fromFileMakesMissingFoldersAndLeaf() {
        File f = new File(dir, "x/y/z.txt");
        assertNotNull(FileUtil.fromFile(ctx, f, true, "text/plain", "test"));
        assertTrue(f.isFile());
        // an existing leaf or folder is found, not refused
        assertNotNull(FileUtil.fromFile(ctx, f, true, "text/plain", "test"));
        assertNotNull(FileUtil.fromFile(ctx, f.getParentFile(), true, "vnd.android.document/directory", "test"));
    }

    @Test
    public void viewIntentServesFileWithItsType() throws Exception {
        File f = write("v/note.txt", "seen");
        Intent view = FileUtil.getViewFileIntent(ctx, f, null, false);
        assertEquals("text/plain", view.getType());
        assertEquals(READ, view.getFlags() & (READ | WRITE));
        assertEquals("seen", CommonUtil.readString(new InputStreamReader(ctx.getContentResolver().openInputStream(view.getData()))));
    }

    @Test
    public void grantedTreeGivesAccessBelowItsPath() {
        File internal = new File(dir, "emulated"), sd = new File(dir, "sd");
        StorageManager sm = ctx.getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("int", internal, "Internal", UserHandle.SYSTEM, "mounted").setIsPrimary(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD", UserHandle.SYSTEM, "mounted").setFsUuid("AB12-CD34").build());
        String auth = "com.android.externalstorage.documents";
        Uri music = DocumentsContract.buildTreeDocumentUri(auth, "AB12-CD34:Music");
        File song = new File(sd, "Music/a/b.mp3");

        FileUtil.handleDocPermResult(ctx, Activity.RESULT_CANCELED, new Intent().setData(music).addFlags(READ | WRITE));
        assertFalse(FileUtil.haveAccess(ctx, song, true, false));
        FileUtil.handleDocPermResult(ctx, Activity.RESULT_OK, new Intent().setData(music).addFlags(READ | WRITE));
        assertTrue(FileUtil.haveAccess(ctx, song, true, true));
        assertFalse(FileUtil.haveAccess(ctx, new File(sd, "Pictures/c.jpg"), true, false));

        // "primary" names the primary volume; a read-only request keeps no write grant
        FileUtil.persistUriPermission(ctx.getContentResolver(), DocumentsContract.buildTreeDocumentUri(auth, "primary:Download"), READ | WRITE, true);
        File download = new File(internal, "Download/f.pdf");
        assertTrue(FileUtil.haveAccess(ctx, download, true, false));
        assertFalse(FileUtil.haveAccess(ctx, download, true, true));
    }

    @Test
    public void docTreeRequestAsksFirst() {
        Intent pick = FileUtil.createOpenDocTreeIntent(true);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));

        boolean[] told = {false};
        FileUtil.requestDocTreeAccess(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { told[0] = true; }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
    }
}
