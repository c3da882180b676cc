/*
 * Static helpers for copying assets, converting 8-bit gray images and decoding scaled files.
 * copyAssetToSDCard walks an asset folder recursively and treats any entry that fails to open as a
 * directory. bytes2Bitmap and WriteBmp build the same in-memory 8-bit BMP with a 256-level gray
 * palette and bottom-up rows; the first decodes it to a Bitmap and the second writes it to disk.
 * decodeImageFile raises the sample size until the decoded height is within 480 and a trial
 * allocation succeeds. ImageStretch resizes a gray buffer in 10-bit fixed point through
 * Interpolation, and rgb2Gray turns packed RGB ints into gray bytes.
 */
package com.normevio.oneface;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    private static String TAG = "Utils";

    /**
     * Files that already exist are skipped rather than overwritten, so a repeated run copies only
     * new entries; every IOException is silently dropped.
     */
    public static void copyAssetToSDCard(Context context, String assetPath, String sdCardPath) {
        AssetManager assetMng = context.getAssets();
        if (assetMng == null) return;

        try {
            String[] files = assetMng.list(assetPath);
            for(int i=0;i<files.length;i++) {
                String strOutPath, strAssetFile;
                InputStream is = null; FileOutputStream fos = null;
                strOutPath = sdCardPath + "/" +files[i];
                strAssetFile = assetPath + "/" + files[i];
                // Despite its name, logToFile only writes to logcat.
                logToFile(context, String.format("Copying, outputPath=%s", strOutPath));
                try {
                    is = assetMng.open(strAssetFile);
                    if (is == null){ new File(strOutPath).mkdirs(); copyAssetToSDCard(context, strAssetFile, strOutPath); continue; }

                    File file = new File(strOutPath); if (file.exists()) continue;
                    fos = new FileOutputStream(strOutPath);
                    // Copies in 2048-byte chunks until read returns -1.
                    byte[] buff = new byte[2048]; int nLen = 0;
                    while((nLen = is.read(buff)) > -1) fos.write(buff, 0, nLen);
                }
                // Opening fails for directories, so descend into them
                catch (Exception ex) { new File(strOutPath).mkdirs(); copyAssetToSDCard(context, strAssetFile, strOutPath);}
                finally
                { try {if (is != null) is.close(); if (fos != null) fos.close();} catch (Exception ex2) {} }
            }
        }
        catch (IOException e) {}
    }
    /**
     * Unlike copyAssetToSDCard, this overwrites filePath unconditionally; any error is swallowed,
     * and a failure partway leaves a partial file.
     */
    public static void copyAssetFileToSDCard(Context context, String assetPath, String filePath) {
        AssetManager assetMng = context.getAssets();
        InputStream is = null; FileOutputStream fos = null;
        try {
            is = assetMng.open(assetPath); if (is == null) return;
            fos = new FileOutputStream(filePath);
            byte[] buff = new byte[2048]; int nLen = 0;
            while( (nLen=is.read(buff))> -1 ) fos.write(buff, 0, nLen);
        }
        catch (Exception ex) {}
        finally
        { try {if (is != null) is.close(); if (fos != null) fos.close();} catch (Exception ex) {} }
    }

    public static void logToFile(Context context, String msg) {
        Log.i("facesdk jar", msg);
    }

    /**
     * Builds an 8-bit BMP in memory, 54 header bytes and a 1024-byte palette followed by cx*cy
     * pixel bytes, and lets BitmapFactory decode it. imput must hold at least cx*cy bytes stored
     * top-down, one row after another.
     */
    public static Bitmap bytes2Bitmap(byte[] imput, int cx, int cy) {
        Bitmap bmImage;
        byte[] temp_head = {
                0x42, 0x4D, 0, 0, 0, 0, 0, 0, 0, 0,
                0x36, 0x4, 0, 0, 0x28, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0x1, 0, 8, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};//bmp文件文件头54字节数组
        byte[] head = new byte[1024 + 54];
        byte[] newbmp = new byte[1024 + 54 + cx * cy];
        System.arraycopy(temp_head, 0, head, 0, temp_head.length);

        // Width is written little-endian at offsets 0x12 to 0x15, low byte first; e.g. cx 640
        // (0x280) gives 0x80, 0x02, 0, 0.
        long data = cx;
        head[0x12] = (byte) (data & 0xff);
        head[0x13] = (byte) ((data >>= 8) & 0xff);
        head[0x14] = (byte) ((data >>= 8) & 0xff);
        head[0x15] = (byte) ((data >>= 8) & 0xff);

        // Height goes to offsets 0x16 to 0x19 the same way; a positive height marks the BMP rows
        // as stored bottom-up.
        data = cy;
        head[0x16] = (byte) (data & 0xff);
        head[0x17] = (byte) ((data >>= 8) & 0xff);
        head[0x18] = (byte) ((data >>= 8) & 0xff);
        head[0x19] = (byte) ((data >>= 8) & 0xff);

        int i, j;
        // Grayscale palette: 256 entries
        for (j = 0x36, i = 0; j < 0x436; j += 4, i++) {
            // Entry i sits at 0x36 + 4*i and gets blue, green and red all equal to i plus a zero
            // reserved byte, so pixel value i shows as gray level i; the loop stops at 0x436,
            // which is 0x36 + 256*4.
            head[j + 2] = (byte) i;
            head[j + 1] = (byte) i;
            head[j] = (byte) i;
            head[j + 3] = 0x00;
        }
        System.arraycopy(head, 0, newbmp, 0, head.length);//合并文件头和BMP信息
        // BMP rows are stored bottom-up
        for (i = 0; i < cy; i++)
            System.arraycopy(imput, (cy - 1 - i) * cx, newbmp, 1024 + 54 + i * cx, cx);

        // decodeByteArray returns null when the bytes can't be decoded, and that null is passed
        // back to the caller.
        bmImage = BitmapFactory.decodeByteArray(newbmp, 0, newbmp.length);
        return bmImage;
    }

    private final static int Gr = 4899;
    private final static int Gg = 1868;
    private final static int Gb = 9617;
    private final static int Shift = 14;

    /**
     * Decodes with a growing inSampleSize N until the height is at most 480, then checks headroom
     * by allocating and freeing an RGB_565 bitmap twice as wide and twice as high. An allocation
     * Error at either stage raises N and decodes again. BitmapFactory treats N 0 and 1 alike, so a
     * 900-pixel-high image is decoded at full size twice and accepted at N 2 with height 450. A
     * null or empty path, or a null decode, gives null.
     */
    public static Bitmap decodeImageFile(String path){
        if(path == null || path.equals(""))
            return null;

        final int maxHeight = 480;
        boolean repeatDecoding = true;
        int N = 0;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        while(repeatDecoding){
            repeatDecoding = true;
            try{
                if(bitmap != null){
                    bitmap.recycle();
                    bitmap = null;
                }
                options.inSampleSize = N;
                bitmap = BitmapFactory.decodeFile(path, options);
                // If decodeFile returns null, getHeight throws, the Exception catch ends the loop
                // and the null check below returns null.
                int nowH = bitmap.getHeight();
                if(nowH > maxHeight){
                    ++N;
                    continue;
                }
                else
                    repeatDecoding = false;
            }catch(Exception ex){
                ex.printStackTrace();
                repeatDecoding = false;
            }catch(Error err){
                Log.e(TAG, "decodeFileByWidth: OutOfMemory with options.inSampleSize: " + N);
                ++N;
                continue;
            }

            if(bitmap != null)
                Log.i(TAG, "H:" + bitmap.getHeight() + " with inSampleSize: " + N);
            else {
                Log.e(TAG, "decodeFileByWidth failed with inSampleSize: " + N);
                return null;
            }

            // Make sure there is still memory left for further processing
            repeatDecoding = true;
            Bitmap b = null;
            try {
                // The trial bitmap only tests for free memory; it is recycled at once and never
                // returned. If the allocation fails, N grows and the loop decodes again.
                b = Bitmap.createBitmap(2 * bitmap.getWidth(), 2 * bitmap.getHeight(), Bitmap.Config.RGB_565);
            }catch (Error err){
                b = null;
                ++N;
            }

            if(b != null){
                b.recycle();
                b = null;
                repeatDecoding = false;
            }
        }
        return bitmap;
    }

    /**
     * Writes the same BMP as bytes2Bitmap to filename and returns 0 on success, -100 if the file
     * can't be opened, -101 if the write fails (after closing the stream) and -102 if closing
     * fails.
     */
    public static int WriteBmp(String filename, byte[] imput, int cx, int cy) {
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(filename);
        } catch (FileNotFoundException e2) { return -100; }

        byte[] temp_head = {
                0x42, 0x4D, 0, 0, 0, 0, 0, 0, 0, 0,
                0x36, 0x4, 0, 0, 0x28, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0x1, 0, 8, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0};//bmp文件文件头54字节数组
        byte[] head = new byte[1024 + 54];
        byte[] newbmp = new byte[1024 + 54 + cx * cy];
        System.arraycopy(temp_head, 0, head, 0, temp_head.length);
        long data = cx;
        head[0x12] = (byte) (data & 0xff);
        head[0x13] = (byte) ((data >>= 8) & 0xff);
        head[0x14] = (byte) ((data >>= 8) & 0xff);
        head[0x15] = (byte) ((data >>= 8) & 0xff);

        data = cy;
        head[0x16] = (byte) (data & 0xff);
        head[0x17] = (byte) ((data >>= 8) & 0xff);
        head[0x18] = (byte) ((data >>= 8) & 0xff);
        head[0x19] = (byte) ((data >>= 8) & 0xff);

        int i, j;
        for (j = 0x36, i = 0; j < 0x436; j += 4, i++)
        {
            head[j + 2] = (byte) i;
            head[j + 1] = (byte) i;
            head[j] = (byte) i;
            head[j + 3] = 0x00;
        }

        System.arraycopy(head, 0, newbmp, 0, head.length);
        // BMP rows are stored bottom-up
        for(i=0;i<cy;i++)
            System.arraycopy(imput, (cy-1-i)*cx, newbmp, 1024+54+i*cx, cx);

        try { fout.write(newbmp); } catch (IOException e1) { try { fout.close(); } catch (IOException e) {} return -101; }
        try { fout.close(); } catch (IOException e) { return -102; }
        return 0;
    }

    /**
     * Samples a gray image at a point given in units of 1/1024 pixel: the integer part picks the
     * pixel and the remainders xr and yr, each 0 to 1023, blend it with its right, lower and
     * diagonal neighbours. For example, x1024 2560 gives xq 2 and xr 512, an even blend of columns
     * 2 and 3. Points outside the image give 0, and the last row or column returns the pixel
     * unblended.
     */
    static int Interpolation(byte[] Im, int cx, int cy, int x1024, int y1024) {
        int val = 0, n, m, pVal;
        int xq, xr, yq, yr;

        xq = x1024 >> 10;
        xr = x1024 - (xq << 10);
        yq = y1024 >> 10;
        n = (yq) * cx + xq;
        yr = y1024 - (yq << 10);
        if(xq < 0 || xq >= cx) val |= 0x10;
        if(yq < 0 || yq >= cy) val |= 0x20;
        if(val == 0 && xr >= 0 && yr >= 0)
        {
            if(xq + 1 >= cx || yq + 1 >= cy)
                return Im[n];
            // The four weights sum to 1024*1024, so m >> 20 scales the result back to 0 to 255;
            // the largest sum, 255 * 2^20, still fits in an int.
            m = (Im[n + 1] & 0xff) * (1024 - yr) * xr + (Im[n + cx + 1] & 0xff) * yr * xr +
                    (Im[n     + cx] & 0xff) * (1024 - xr) * yr +
                    (Im[n       ] & 0xff) * (1024 - xr) * (1024 - yr);
            if(m < 0)
                m += 1024*1024-1;
            pVal = m>>20;
            return pVal;
        }
        return 0;
    }

    /**
     * Maps each output pixel back to the input with 10-bit fixed-point ratios: cxIn 200 and cxOut
     * 100 give x_ratio 2048, so output column i samples input column 2i. imgOut must hold
     * cxOut*cyOut bytes, and a cxOut or cyOut of 0 throws ArithmeticException.
     */
    static void ImageStretch(byte[] imgIn, int cxIn, int cyIn, byte[] imgOut, int cxOut, int cyOut)
    {
        int     x_ratio = (cxIn << 10) / (cxOut);
        int     y_ratio = (cyIn << 10) / (cyOut);
        int i, j, adr, yy;

        for(j=0;j<cyOut;j++)
        {
            adr = j * cxOut; yy = j * y_ratio;
            for(i=0;i<cxOut;i++)
            {
                imgOut[adr + i] = (byte) Interpolation(imgIn, cxIn, cyIn, i * x_ratio, yy);
            }
        }
    }

    /**
     * Reads each int as 0xRRGGBB with any alpha ignored and weights red, green and blue by 0.3,
     * 0.6 and 0.1, truncating each term. For example, 0xFF8040 gives 76 + 76 + 6 = 158. Output is
     * row-major, cx*cy bytes.
     */
    public static void rgb2Gray(int[] rgbBuff, byte[] grayBuff, int cx, int cy) {
        int adr = 0, x, y, r, g, b, t;

        for(y=0;y<cy;y++) {
            for (x = 0; x < cx; x++) {
                r = (rgbBuff[y*cx+x]>>16) & 255;
                g = (rgbBuff[y*cx+x]>> 8) & 255;
                b = (rgbBuff[y*cx+x]>> 0) & 255;
                t = (int) (0.3f * r) + (int) (0.6f * g) + (int) (0.1f * b);
                grayBuff[adr++] = (byte) t;
            }
        }
    }
}
