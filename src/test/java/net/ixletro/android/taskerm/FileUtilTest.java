/*
 * Robolectric tests of FileUtil's file operations on a scratch folder in the app cache: writing,
 * copying, renaming, listing, sorting, gzip and zip round trips, view intents, and access to
 * folders on a secondary volume through granted document trees. The volume tests register a
 * primary and an SD volume whose filesystem id AB12-CD34 names it in document ids; a tree grant is
 * handed to FileUtil as an activity result, and later checks ask FileUtil whether a path below it
 * is reachable. TreeProvider serves a real folder as a documents provider and records each create
 * and open, so the order of calls FileUtil makes can be asserted.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import net.ixletro.android.taskerm.FileUtil.SortMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
    /**
     * The two URI grant flags, combined as READ | WRITE for full tree grants and masked out of
     * intents to check which were set.
     */
    private static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION, WRITE = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Scratch root below the cache dir; every path in these tests is relative to it.
     */
    private final File dir = new File(ctx.getCacheDir(), "t");

    /**
     * Writes text to a path below dir and fails the test on error; the third argument false
     * replaces any content, and callers pass paths whose folders do not exist yet, so the write is
     * expected to create them.
     */
    private File write(String path, String text) {
        File f = new File(dir, path);
        assertTrue(FileUtil.writeStringToFile(ctx, text, f, false, true));
        return f;
    }

    @Test
    public void copyListReadDelete() {
        // A fixed time in milliseconds, so the copy's time can be compared exactly.
        write("src/a.txt", "hello").setLastModified(1_000_000_000_000L);
        File dst = new File(dir, "dst");
        assertTrue(FileUtil.copyFiles(ctx, new File(dir, "src"), dst, true));
        assertArrayEquals(new String[] {"a.txt"}, FileUtil.listFiles(ctx, dst, null));
        File copy = new File(dst, "a.txt");
        assertEquals("hello", FileUtil.readFileToString(ctx, copy));
        // lazy carries the source's time over
        assertEquals(1_000_000_000_000L, FileUtil.getFileLastModified(ctx, copy));
        // Deleting the copied folder together with its file must leave nothing behind.
        assertTrue(FileUtil.deleteRecursively(ctx, dst));
        assertFalse(FileUtil.fileExists(ctx, dst));
    }

    @Test
    public void appendRenameAndBytes() {
        File f = write("w/x.txt", "ab");
        // The third argument true appends: ab plus cd gives four bytes.
        assertTrue(FileUtil.writeStringToFile(ctx, "cd", f, true, false));
        assertEquals(4, FileUtil.getFileLength(ctx, f));
        File moved = new File(dir, "other/deeper/y.txt");
        // The target's folders other/deeper do not exist yet; the rename must create them and
        // leave the old path empty.
        assertTrue(FileUtil.renameFile(ctx, f, moved));
        assertFalse(FileUtil.fileExists(ctx, f));
        assertEquals("abcd", FileUtil.readFileToString(ctx, moved));
        // The old path is free again, so raw bytes are written there and must read back unchanged.
        assertTrue(FileUtil.writeBytesToFile(ctx, new byte[] {1, 2}, f));
        assertArrayEquals(new byte[] {1, 2}, FileUtil.readFileBytes(ctx, f));
    }

    @Test
    public void archiveRoundTrips() throws Exception {
        File a = write("pics/a.txt", "alpha");
        write("pics/sub/b.txt", "beta");
        File gz = new File(dir, "a.gz"), back = new File(dir, "a.back");
        // gzip then gunzip must give the original text back in a new file.
        assertTrue(FileUtil.gzipFile(ctx, a, gz));
        assertTrue(FileUtil.gunzipFile(ctx, gz, back));
        assertEquals("alpha", FileUtil.readFileToString(ctx, back));

        File zip = new File(dir, "out/p.zip");
        // The zip's folder is created by hand before zipping into it.
        assertTrue(zip.getParentFile().mkdirs());
        // Zips the pics folder with its subfolder plus a.txt on its own at level 9; the folder
        // keeps its name as a prefix and gets its own entries ending in a slash, while the loose
        // file sits at the top, so a.txt appears twice under different paths.
        assertTrue(FileUtil.zipFiles(ctx, new File[] {new File(dir, "pics"), a}, zip, 9));
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        // Entry order is not asserted, so the names are sorted before comparing.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "pics/", "pics/a.txt", "pics/sub/", "pics/sub/b.txt"), names);
        // unzipFile extracts next to the zip, into out, rebuilding the folder paths.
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
            // One entry name climbs out of the zip's folder with .., the other is plain; the unzip
            // must still report success, skip the first and extract the second into in.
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
        // Four entries: b.txt of 3 bytes, a.zip of 1 byte, C a folder, d of 2 bytes, with modify
        // times of 3, 1, 4 and 2 million ms.
        File s = new File(dir, "s");
        String[] names = {"b.txt", "a.zip", "C", "d"};
        String[] content = {"bbb", "a", null, "dd"};
        for (int i = 0; i < names.length; i++) {
            // A null content makes a folder; mkdirs on a file that already exists changes nothing,
            // so one loop handles both kinds.
            File f = (content[i] == null) ? new File(s, names[i]) : write("s/" + names[i], content[i]);
            f.mkdirs();
            f.setLastModified(new long[] {3, 1, 4, 2}[i] * 1_000_000L);
        }
        // Rows follow SortMode's declaration order, since each is picked by ordinal; a new mode
        // needs a row at its position. Example: ModifyDate orders by the times above, 1 a.zip, 2
        // d, 3 b.txt, 4 C, and Size orders by 3, 2 and 1 bytes, then 0 for the folder.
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
        // Each mode gets its own copy of the unsorted names, so one mode's result never becomes
        // the next one's input.
        for (SortMode m : SortMode.values())
            assertArrayEquals(m.name(), expected[m.ordinal()], FileUtil.sortFiles(ctx, s, names.clone(), m));
        // one extension: by name, ignoring case
        assertArrayEquals(new String[] {"Docs", "music", "readme", "Zebra.png", "alpha.txt", "notes.txt"},
                FileUtil.sortFiles(ctx, s, new String[] {"readme", "notes.txt", "music", "Zebra.png", "alpha.txt", "Docs"}, SortMode.Extension));
        // Labels are indexed the same way, by ordinal.
        assertEquals("Size Reverse", FileUtil.getSortLabels(ctx.getResources())[SortMode.SizeReverse.ordinal()]);
    }

    @Test
    public void fromFileMakesMissingFoldersAndLeaf() {
        File f = new File(dir, "x/y/z.txt");
        // fromFile with true must create the missing folders x and y and the empty file z.txt.
        assertNotNull(FileUtil.fromFile(ctx, f, true, "text/plain", "test"));
        assertTrue(f.isFile());
        // an existing leaf or folder is found, not refused
        assertNotNull(FileUtil.fromFile(ctx, f, true, "text/plain", "test"));
        // A folder is asked for with the document folder MIME type.
        assertNotNull(FileUtil.fromFile(ctx, f.getParentFile(), true, "vnd.android.document/directory", "test"));
    }

    @Test
    public void viewIntentServesFileWithItsType() throws Exception {
        File f = write("v/note.txt", "seen");
        // The type comes from the .txt extension, and false is expected to leave only the read
        // grant on the intent.
        Intent view = FileUtil.getViewFileIntent(ctx, f, null, false);
        assertEquals("text/plain", view.getType());
        assertEquals(READ, view.getFlags() & (READ | WRITE));
        // Reading the intent's content URI through the resolver must give the file's text.
        assertEquals("seen", CommonUtil.readString(new InputStreamReader(ctx.getContentResolver().openInputStream(view.getData()))));
    }

    @Test
    public void grantedTreeGivesAccessBelowItsPath() {
        File internal = new File(dir, "emulated"), sd = new File(dir, "sd");
        StorageManager sm = ctx.getSystemService(StorageManager.class);
        // Two volumes: the primary internal one and an SD one whose filesystem id AB12-CD34 is the
        // volume part of document ids, so AB12-CD34:Music names sd/Music.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("int", internal, "Internal", UserHandle.SYSTEM, "mounted").setIsPrimary(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD", UserHandle.SYSTEM, "mounted").setFsUuid("AB12-CD34").build());
        String auth = "com.android.externalstorage.documents";
        Uri music = DocumentsContract.buildTreeDocumentUri(auth, "AB12-CD34:Music");
        File song = new File(sd, "Music/a/b.mp3");

        // A cancelled result must grant nothing even though its intent carries a URI and flags;
        // only the RESULT_OK one takes effect.
        FileUtil.handleDocPermResult(ctx, Activity.RESULT_CANCELED, new Intent().setData(music).addFlags(READ | WRITE));
        assertFalse(FileUtil.haveAccess(ctx, song, true, false));
        FileUtil.handleDocPermResult(ctx, Activity.RESULT_OK, new Intent().setData(music).addFlags(READ | WRITE));
        assertTrue(FileUtil.haveAccess(ctx, song, true, true));
        // The grant covers only the Music folder and what lies below it; Pictures on the same
        // volume stays out of reach.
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
        // requestDocTreeAccess is expected to show a dialog first; pressing its positive button
        // must send a message to the handler, recorded in told.
        FileUtil.requestDocTreeAccess(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { told[0] = true; }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
    }

    /** A context whose second storage folder is on the volume sd (Robolectric's getExternalFilesDirs gives only one). */
    private Context sdContext(File sd) {
        shadowOf(ctx.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD", UserHandle.SYSTEM, "mounted").setFsUuid("AB12-CD34").build());
        // Returns the app's usual external files folder plus one on the sd volume as a second
        // entry, so FileUtil sees a secondary volume.
        return new ContextWrapper(ctx) {
            @Override
            public File[] getExternalFilesDirs(String type) { return new File[] {ctx.getExternalFilesDir(type), new File(sd, "Android/data/x/files")}; }
        };
    }

    @Test
    public void secondaryVolumeWritesNeedATreeGrant() {
        File song = new File(dir, "sd/Music/a.mp3");
        Context sdCtx = sdContext(new File(dir, "sd"));
        // Without a tree grant a write to the secondary volume fails, and a document access
        // request is reported needed.
        assertFalse(FileUtil.copyFile(sdCtx, write("a.txt", "x"), song, false));
        assertTrue(FileUtil.needsDocAccessRequest(sdCtx, song, true, true, false));

        Uri music = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "AB12-CD34:Music");
        // A read-only grant on Music is not enough: a request is still reported needed until the
        // handled result grants read and write.
        FileUtil.persistUriPermission(sdCtx.getContentResolver(), music, READ, true);
        assertTrue(FileUtil.needsDocAccessRequest(sdCtx, song, false, true, false));
        FileUtil.handleDocPermResult(sdCtx, Activity.RESULT_OK, new Intent().setData(music).addFlags(READ | WRITE));
        assertFalse(FileUtil.needsDocAccessRequest(sdCtx, song, true, true, false));
    }

    /**
     * PreOQuery routes the resolver's older query form to the provider's Bundle form, so
     * TreeProvider's overrides are reached.
     */
    @Test
    @Config(shadows = TreeProvider.PreOQuery.class)
    public void unzipOnSecondaryVolumeWritesThroughGrantedTree() throws Exception {
        File sd = new File(dir, "sd"), zip = new File(sd, "Music/p.zip");
        Context sdCtx = sdContext(sd);
        ProviderInfo info = new ProviderInfo();
        // The provider is registered under the external storage documents authority, so tree URIs
        // built with that authority reach TreeProvider.
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        TreeProvider tree = Robolectric.buildContentProvider(TreeProvider.class).create(info).get();
        // root is set after creation; every document id is resolved against it.
        tree.root = sd;
        assertTrue(zip.getParentFile().mkdirs());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"a.txt", "sub/b.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so the files can be told apart after
                // extraction.
                zos.write(name.getBytes());
                zos.closeEntry();
            }
        }
        FileUtil.handleDocPermResult(sdCtx, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(info.authority, "AB12-CD34:Music")).addFlags(READ | WRITE));
        assertTrue(FileUtil.unzipFile(sdCtx, zip));
        // Expected call order: open the zip for reading, then for each entry create and write
        // through the provider, with the folder sub created before the file inside it.
        assertEquals(Arrays.asList("r Music/p.zip", "create Music/a.txt", "w Music/a.txt", "create Music/sub", "create Music/sub/b.txt", "w Music/sub/b.txt"), tree.calls);
        assertEquals("sub/b.txt", FileUtil.readFileToString(ctx, new File(sd, "Music/sub/b.txt")));
        assertEquals("a.txt", FileUtil.readFileToString(ctx, new File(sd, "Music/a.txt")));
    }

    // test documents provider over the folder root (ids "AB12-CD34:<path>") logging creates and opens; PreOQuery passes Robolectric's pre-O query on as the Bundle one
    static class TreeProvider extends DocumentsProvider {
        /**
         * Log of provider calls as "create <path>" or "<mode> <path>", with the volume part of the
         * id removed.
         */
        final List<String> calls = new ArrayList<>();
        File root;

        @Implements(DocumentsProvider.class)
        public static class PreOQuery {
            @RealObject
            private DocumentsProvider real;

            @Implementation
            protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // The selection, its args and the sort order are dropped; only the uri and
                // projection go through.
                return real.query(uri, projection, (Bundle) null, null);
            }
        }

        /**
         * Strips everything up to the first colon, the volume id, leaving the path below root.
         */
        private static String path(String id) { return id.substring(id.indexOf(':') + 1); }

        private File file(String id) { return new File(root, path(id)); }

        /**
         * Builds one row per file with id, name and MIME type; the id is the volume prefix plus
         * the path relative to root, so it maps back to the same file through file().
         */
        private Cursor rows(String[] projection, File... files) {
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : files)
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, "AB12-CD34:" + f.getPath().substring(root.getPath().length() + 1))
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return c;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

        @Override
        public Cursor queryDocument(String id, String[] projection) { return rows(projection, file(id)); }

        @Override
        public Cursor queryChildDocuments(String id, String[] projection, String sortOrder) { return rows(projection, file(id).listFiles()); }

        /**
         * A child id extends its parent's id with a slash, so any deeper path counts as a child
         * too.
         */
        @Override
        public boolean isChildDocument(String parentId, String id) { return id.startsWith(parentId + "/"); }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            // The call is logged before creation, so failed attempts also appear in calls.
            String id = parentId + "/" + name;
            calls.add("create " + path(id));
            try {
                // Folders are made with mkdir and other types as an empty file; false from either,
                // or an IOException, ends in FileNotFoundException.
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? file(id).mkdir() : file(id).createNewFile())
                    return id;
            } catch (IOException ignored) {
            }
            throw new FileNotFoundException(id);
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // mode is logged as passed, giving entries such as "r Music/p.zip".
            calls.add(mode + " " + path(id));
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
