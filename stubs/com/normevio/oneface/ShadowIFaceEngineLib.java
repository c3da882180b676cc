/*
 * Enrolment keeps a 151 x 151 normalized face in normalImage until jniFaceRelease clears it.
 * Matching reads several features end to end at multiples of FEATURE_LEN and compares only their
 * 63 x 63 thumbnail parts. Detection needs a brightness span of at least 40 and a box at least 8
 * pixels each way; otherwise it reports no face (-4).
 */
package com.normevio.oneface;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the native face engine "faceapi", which cannot be had here: a Robolectric shadow
 * of the native methods of IFaceEngineLib that the library calls. It is plain image arithmetic,
 * not face recognition. The face is the bounding box of the pixels brighter than the midpoint of
 * the image's darkest and brightest pixel; a feature is that box resampled to 63 x 63; two
 * features score their Pearson correlation. There is no licence here, so initialization and
 * licence acceptance always refuse.
 */
@Implements(IFaceEngineLib.class)
public class ShadowIFaceEngineLib {
    static final int THUMB = 63;
    static final int NORMAL = 151;
    static final int NO_FACE = -4;

    byte[] normalImage = null;

    /** One gray byte a pixel: bpp 8 as it is, bpp 32 the mean of each pixel's first three bytes. */
    static byte[] gray(byte[] image, int cx, int cy, int bpp) {
        if (bpp == 8)
            return image;
        byte[] g = new byte[cx * cy];
        for (int i = 0; i < cx * cy; i++)
            g[i] = (byte) (((image[4 * i] & 0xff) + (image[4 * i + 1] & 0xff) + (image[4 * i + 2] & 0xff)) / 3);
        return g;
    }

    /** Fills box with left, top, right, bottom (right and bottom exclusive); false for no face. */
    static boolean detect(byte[] g, int cx, int cy, int[] box) {
        int min = 255, max = 0;
        for (int i = 0; i < cx * cy; i++) {
            min = Math.min(min, g[i] & 0xff);
            max = Math.max(max, g[i] & 0xff);
        }
        if (max - min < 40)
            return false;
        int mid = (min + max) / 2, l = cx, t = cy, r = -1, b = -1;
        for (int y = 0; y < cy; y++)
            for (int x = 0; x < cx; x++)
                if ((g[y * cx + x] & 0xff) > mid) {
                    l = Math.min(l, x);
                    t = Math.min(t, y);
                    r = Math.max(r, x);
                    b = Math.max(b, y);
                }
        if (r + 1 - l < 8 || b + 1 - t < 8)
            return false;
        box[0] = l;
        box[1] = t;
        box[2] = r + 1;
        box[3] = b + 1;
        return true;
    }

    static byte[] resample(byte[] g, int cx, int offset, int[] box, int size) {
        int w = box[2] - box[0], h = box[3] - box[1];
        byte[] crop = new byte[w * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(g, offset + (box[1] + y) * cx + box[0], crop, y * w, w);
        byte[] out = new byte[size * size];
        Utils.ImageStretch(crop, w, h, out, size, size);
        return out;
    }

    static void writeFeature(byte[] g, int cx, int offset, int[] box, byte[] feature) {
        Arrays.fill(feature, 0, IFaceEngineLib.FEATURE_LEN, (byte) 0);
        System.arraycopy(resample(g, cx, offset, box, THUMB), 0, feature, 0, THUMB * THUMB);
    }

    /** The feature of the image's face, its box in box; null for no face. */
    static byte[] featureOf(byte[] g, int cx, int cy, int[] box) {
        if (!detect(g, cx, cy, box))
            return null;
        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
        writeFeature(g, cx, 0, box, feature);
        return feature;
    }

    /** Pearson correlation of the two thumbnails at the given offsets, below 0 taken as 0. */
    static float similarity(byte[] f1, int o1, byte[] f2, int o2) {
        int n = THUMB * THUMB;
        double s1 = 0, s2 = 0, s11 = 0, s22 = 0, s12 = 0;
        for (int i = 0; i < n; i++) {
            int a = f1[o1 + i] & 0xff, b = f2[o2 + i] & 0xff;
            s1 += a;
            s2 += b;
            s11 += a * a;
            s22 += b * b;
            s12 += a * b;
        }
        double v = (s11 - s1 * s1 / n) * (s22 - s2 * s2 / n);
        if (v <= 0)
            return 0;
        return (float) Math.max(0, (s12 - s1 * s2 / n) / Math.sqrt(v));
    }

    @Implementation
    protected int jniFaceAPIInitialize(Context console, String license) {
        return -1;
    }

    @Implementation
    protected int jniAcceptLicense(Context console, String code) {
        return -1;
    }

    @Implementation
    protected void jniFaceRelease() {
        normalImage = null;
    }

    @Implementation
    protected byte[] jniGetFaceNormalImage() {
        return normalImage;
    }

    @Implementation
    protected int jniDetectFace(byte[] image, int cx, int cy, int bpp, int nFlag, int[] landmark) {
        int[] box = new int[4];
        if (!detect(gray(image, cx, cy, bpp), cx, cy, box))
            return NO_FACE;
        System.arraycopy(box, 0, landmark, 0, 4);
        return 0;
    }

    @Implementation
    protected int jniFaceEnrollProc(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature) {
        byte[] g = gray(image, cx, cy, bpp);
        int[] box = new int[4];
        if (!detect(g, cx, cy, box))
            return NO_FACE;
        writeFeature(g, cx, 0, box, feature);
        normalImage = resample(g, cx, 0, box, NORMAL);
        return 0;
    }

    /** The record is a FaceData with the 24-byte header: width, height, then the face box. */
    @Implementation
    protected int jniExtractFeatureForClient(byte[] image, byte[] feature) {
        int w = FaceData.getIntValueToByteArray(image, 0), h = FaceData.getIntValueToByteArray(image, 4);
        int[] box = new int[4];
        for (int i = 0; i < 4; i++)
            box[i] = FaceData.getIntValueToByteArray(image, 8 + 4 * i);
        if (box[0] < 0 || box[1] < 0 || box[2] > w || box[3] > h || box[2] <= box[0] || box[3] <= box[1])
            return -1;
        writeFeature(image, w, FaceScanner.HEADER_SIZE, box, feature);
        return 0;
    }

    @Implementation
    protected float jniFaceMatchFeature(byte[] feature1, byte[] feature2, int nFlag) {
        return similarity(feature1, 0, feature2, 0);
    }

    @Implementation
    protected float jniMatchFeature(byte[] feat1, byte[] feat2) {
        return similarity(feat1, 0, feat2, 0);
    }

    /** The 1-based index of the best of the n features when it reaches the match threshold, else 0. */
    @Implementation
    protected int jniMatchFaceOneToN(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature, int mnDBIdx, int[] pLandmark) {
        int[] box = new int[4];
        byte[] face = featureOf(gray(image, cx, cy, bpp), cx, cy, box);
        if (face == null)
            return NO_FACE;
        System.arraycopy(box, 0, pLandmark, 0, 4);
        int best = 0;
        float bestScore = 0;
        for (int i = 0; i < mnDBIdx; i++) {
            float s = similarity(face, 0, feature, i * IFaceEngineLib.FEATURE_LEN);
            if (s > bestScore) {
                bestScore = s;
                best = i + 1;
            }
        }
        return bestScore >= FaceManager.THRESHOLD_MATCH_VAL ? best : 0;
    }

    @Implementation
    protected float jniMatchFaceOneToOne(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature, int mnDBIdx) {
        byte[] face = featureOf(gray(image, cx, cy, bpp), cx, cy, new int[4]);
        if (face == null)
            return 0;
        float best = 0;
        for (int i = 0; i < mnDBIdx; i++)
            best = Math.max(best, similarity(face, 0, feature, i * IFaceEngineLib.FEATURE_LEN));
        return best;
    }

    @Implementation
    protected int jniStretchImage(byte[] src, int scx, int scy, int bpp, int nFlag, byte[] dest, int dcx, int dcy) {
        Utils.ImageStretch(src, scx, scy, dest, dcx, dcy);
        return 0;
    }
}
