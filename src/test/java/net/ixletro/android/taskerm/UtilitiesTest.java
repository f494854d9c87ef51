/*
 * Robolectric tests covering several groups of app helpers: EXIF-based bitmap rotation, bitmap
 * scaling and encoding, a throttling text sender, duration sorting of records, the shared Gson
 * instance and a system-settings round trip. Image tests build their inputs with the jpeg helper,
 * which writes a blank JPEG into the temporary folder. The sender test drives the main looper by
 * hand to control when throttled messages are delivered.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.fenvolia.taskerm.display.SystemSettings;
import com.fenvolia.taskerm.gson.GsonHolder;
import com.fenvolia.taskerm.image.ImageUtilsKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * The JUnit rule gives each test fresh files under a folder it deletes after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a blank 40x20 JPEG; a non-null orientation is written as the EXIF orientation tag,
     * while null leaves the tag absent for the missing-tag case.
     */
    private File jpeg(String orientation) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return f;
    }

    @Test
    public void rotateByExifTurnsAnOrientationSixJpeg() throws Exception {
        // EXIF orientation 6 is a quarter turn, so the 40x20 image is expected to come back as
        // 20x40.
        File f = jpeg("6");
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        Bitmap turned = ImageUtilsKt.rotateByExif(bitmap, f.getPath());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    @Test
    public void exifOrientationsAndMissingTag() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Orientation 1 and a missing tag both return the very same bitmap instance, not a copy.
        assertSame(bitmap, ImageUtilsKt.rotateByExif(bitmap, jpeg("1").getPath()));
        assertSame(bitmap, ImageUtilsKt.rotateByExif(bitmap, jpeg(null).getPath()));
        assertEquals(180f, ImageUtilsKt.getExifRotation(new ExifInterface(jpeg("3").getPath())), 0f);
        assertEquals(270f, ImageUtilsKt.getExifRotation(new ExifInterface(jpeg("8").getPath())), 0f);
        // Orientation 2 is a mirror rather than a rotation, so no angle is reported.
        assertEquals(0f, ImageUtilsKt.getExifRotation(new ExifInterface(jpeg("2").getPath())), 0f);
    }

    @Test
    public void scaleBitmapRules() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // landscape target keeps the target height, width follows the aspect
        Bitmap scaled = ImageUtilsKt.scaleBitmap(bitmap, 100, 10);
        // With height fixed at 10, width is 40 * 10 / 20 = 20.
        assertEquals(20, scaled.getWidth());
        assertEquals(10, scaled.getHeight());
        // portrait target keeps the target width
        scaled = ImageUtilsKt.scaleBitmap(bitmap, 10, 100);
        assertEquals(10, scaled.getWidth());
        // With width fixed at 10, height is 20 * 10 / 40 = 5.
        assertEquals(5, scaled.getHeight());
        // A null or zero target dimension, or a target equal to the current size, returns the
        // input unchanged.
        assertSame(bitmap, ImageUtilsKt.scaleBitmap(bitmap, null, 10));
        assertSame(bitmap, ImageUtilsKt.scaleBitmap(bitmap, 40, 20));
        assertSame(bitmap, ImageUtilsKt.scaleBitmap(bitmap, 0, 10));
        assertNull(ImageUtilsKt.scaleBitmap(null, 10, 10));
        // Recycling comes last because the earlier asserts still need a usable bitmap.
        bitmap.recycle();
        assertNull(ImageUtilsKt.scaleBitmap(bitmap, 10, 10));
    }

    @Test
    public void toByteArrayGivesPngThatDecodes() {
        // For PNG the quality argument is ignored by Bitmap.compress, so 0 loses nothing.
        byte[] png = ImageUtilsKt.toByteArray(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, 0);
        Bitmap back = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(7, back.getWidth());
        assertEquals(5, back.getHeight());
    }

    @Test
    public void delayedTextSenderThrottles() {
        List<String> got = new ArrayList<>();
        // The one-slot array lets the handler, created first, reach the sender built afterwards;
        // it records the pending text at delivery time, not the message contents.
        DelayedTextSender[] holder = new DelayedTextSender[1];
        Handler receiver = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { got.add(holder[0].getPendingText()); }
        };
        DelayedTextSender sender = holder[0] = new DelayedTextSender(receiver, 300, 500);
        sender.postText("a");
        // Idling runs only messages already due, so the first post is delivered at once.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("a"), got);
        // inside the interval: the later post replaces the earlier one, sent once after the delay
        sender.postText("b");
        sender.postText("c");
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        // Advancing the clock 300 ms releases the held post, which reads the latest text, so "b"
        // is never seen.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("a", "c"), got);
    }

    @Test
    public void sortByDurationIsStableAndAscending() {
        // a and c tie at 10, so a stable sort must keep a before c.
        TimedRecord a = record("a", 10), b = record("b", 5), c = record("c", 10);
        List<TimedRecord> list = new ArrayList<>(Arrays.asList(a, b, c));
        TimedRecord.sortByDuration(list);
        assertEquals(Arrays.asList(b, a, c), list);
        // An empty title is expected to be stored as null.
        assertNull(new TimedRecord("", null, "", 0, 0, "").title);
        assertNull(new TimedRecord("a", null, null, 0, 0, null).note);
    }

    private static TimedRecord record(String title, long duration) {
        TimedRecord r = new TimedRecord(title, "", "", 1, 2, "");
        // All records share the other constructor values, so only endTime differs between them.
        r.endTime = duration;
        return r;
    }

    @Test
    public void gsonIsSharedAndSerialises() {
        // Repeated calls must return the same instance.
        assertSame(GsonHolder.getGson(), GsonHolder.getGson());
        assertEquals("[1,2]", GsonHolder.getGson().toJson(new int[]{1, 2}));
    }

    @Test
    public void systemIntPutThenRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // putSystemInt reports success with true before the value is read back.
        assertTrue(SystemSettings.putSystemInt(context, Settings.System.SCREEN_OFF_TIMEOUT, 1234));
        assertEquals(1234, SystemSettings.getSystemInt(context, Settings.System.SCREEN_OFF_TIMEOUT));
    }
}
