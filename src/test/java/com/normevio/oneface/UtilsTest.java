/*
 * Checks the image and file helpers of Utils: writing gray pixels as a BMP file and as a Bitmap,
 * decoding and shrinking image files, gray conversion and stretching, and copying assets to a
 * folder. Expected values are worked out by hand from small gradients and pixel arrays.
 */
package com.normevio.oneface;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** Job 13: image and file helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    Context context = RuntimeEnvironment.getApplication();

    /** An 8 x 4 gray image whose value is 10 * row + column. */
    static byte[] gradient() {
        byte[] g = new byte[32];
        for (int i = 0; i < 32; i++)
            g[i] = (byte) (10 * (i / 8) + i % 8);
        return g;
    }

    static void assertGradient(Bitmap bitmap) {
        assertEquals(8, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        assertEquals(0, Color.red(bitmap.getPixel(0, 0)));
        assertEquals(37, Color.green(bitmap.getPixel(7, 3)));
        assertEquals(12, Color.blue(bitmap.getPixel(2, 1)));
    }

    @Test
    public void grayBitmapsComeOutTheRightWayUp() {
        File file = new File(context.getCacheDir(), "gray.bmp");
        // BMP rows run bottom-up in the file unless the height is negative, so decoding checks
        // WriteBmp's row order; a reversed order would put 37 on the top row. 0 means written.
        assertEquals(0, Utils.WriteBmp(file.getPath(), gradient(), 8, 4));
        assertGradient(BitmapFactory.decodeFile(file.getPath()));
        assertGradient(Utils.bytes2Bitmap(gradient(), 8, 4));
        // A directory as the target path gives -100.
        assertEquals(-100, Utils.WriteBmp(context.getCacheDir().getPath(), gradient(), 8, 4));
    }

    @Test
    public void decodeImageFileKeepsHeightWithin480() throws Exception {
        File file = new File(context.getCacheDir(), "tall.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap bitmap = Utils.decodeImageFile(file.getPath());
        // A 100 x 1000 picture must come back between 240 and 480 rows high, for instance 250
        // after reducing by four. An empty path or a missing file gives null.
        assertTrue(bitmap.getHeight() <= 480);
        assertTrue(bitmap.getHeight() >= 240);
        assertNull(Utils.decodeImageFile(""));
        assertNull(Utils.decodeImageFile(new File(context.getCacheDir(), "none.png").getPath()));
    }

    @Test
    public void grayAndStretch() {
        byte[] gray = new byte[2];
        Utils.rgb2Gray(new int[]{0xffffff, 0x102030}, gray, 2, 1);
        // White gives 254 here, not 255. The second expected value is written as per-channel
        // parts, 4 + 19 + 4 = 27, for 0x10, 0x20 and 0x30.
        assertEquals(254, gray[0] & 0xff);
        assertEquals(4 + 19 + 4, gray[1]);

        byte[] out = new byte[16];
        // A 2 x 2 source is stretched to 4 x 4. out[1] lies halfway between 0 and 100, and out[4]
        // halfway between 0 and 200 down the first column. out[2] lands on the source's 100, and
        // the last pixel keeps the corner value 250.
        Utils.ImageStretch(new byte[]{0, 100, (byte) 200, (byte) 250}, 2, 2, out, 4, 4);
        assertEquals(0, out[0]);
        assertEquals(50, out[1]);
        assertEquals(100, out[4]);
        assertEquals(100, out[2]);
        assertEquals(250, out[15] & 0xff);
    }

    @Test
    public void assetsAreCopiedAndExistingFilesKept() throws Exception {
        String[] names = context.getAssets().list("images");
        assertTrue(names.length > 1);
        File dir = context.getFilesDir();
        File kept = new File(dir, names[0]);
        // A three-byte file already sits under the first asset's name.
        Files.write(kept.toPath(), new byte[]{1, 2, 3});

        Utils.copyAssetToSDCard(context, "images", dir.getPath());
        // The folder copy leaves an existing file untouched and copies every other asset in full.
        assertEquals(3, kept.length());
        for (int i = 1; i < names.length; i++)
            assertEquals(assetSize("images/" + names[i]), new File(dir, names[i]).length());

        Utils.copyAssetFileToSDCard(context, "images/" + names[0], kept.getPath());
        // The single-file copy overwrites the existing file.
        assertEquals(assetSize("images/" + names[0]), kept.length());
    }

    long assetSize(String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            return in.readAllBytes().length;
        }
    }
}
