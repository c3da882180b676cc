/*
 * Round-trips FaceData records through their byte form. Each record is a 24-byte little-endian
 * header of width, height and the face box's left, top, right and bottom, followed by the pixels.
 * The test also covers packing three records into one array and splitting them back.
 */
package com.normevio.oneface;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 12: face records. */
@RunWith(RobolectricTestRunner.class)
public class FaceDataTest {
    /**
     * Returns n bytes counting up from first, wrapping past 255 as the byte cast does.
     */
    static byte[] pixels(int n, int first) {
        byte[] p = new byte[n];
        for (int i = 0; i < n; i++)
            p[i] = (byte) (first + i);
        return p;
    }

    @Test
    public void recordWithFaceBoxReadsBack() {
        // The arguments are width 300, height 1 and box 7, 0, 250, 1. Header ints are
        // little-endian, so 300 = 0x012C begins with 0x2C, 0x01.
        byte[] raw = FaceData.toRawBytes(new FaceData(300, 1, 7, 0, 250, 1, pixels(300, 0)));
        assertEquals(24 + 300, raw.length);
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 0}, Arrays.copyOf(raw, 4));
        FaceData back = FaceData.fromRawBytes(raw);
        assertEquals(300, back.getWidth());
        assertEquals(1, back.getHeight());
        // Left is read at offset 8 and right at offset 16 of the header.
        assertEquals(7, FaceData.getIntValueToByteArray(raw, 8));
        assertEquals(250, FaceData.getIntValueToByteArray(raw, 16));
        // Pixel 255 sits 255 bytes past the header and holds 255, which reads back as the signed
        // byte -1.
        assertEquals((byte) 255, raw[24 + 255]);
        assertArrayEquals(pixels(300, 0), back.getFaceBytes());
    }

    @Test
    public void threeRecordsJoinAndFewerGiveNull() {
        ArrayList<FaceData> faces = new ArrayList<>();
        // Record i is i x 2 pixels counting from 10 * i, so the four records hold 2, 4, 6 and 8
        // pixels.
        for (int i = 1; i <= 4; i++)
            faces.add(new FaceData(i, 2, 0, 0, i, 2, pixels(2 * i, 10 * i)));
        byte[] joined = FaceData.fourFaceDataToRawBytes(faces);
        // Only the first three records are joined, back to back with no extra framing. Record 3
        // starts at 26 + 28, after 24 + 2 and 24 + 4 bytes, and its first pixel 30 follows its own
        // 24-byte header.
        assertEquals(3 * 24 + 2 + 4 + 6, joined.length);
        assertEquals(3, FaceData.getIntValueToByteArray(joined, 26 + 28));
        assertEquals(30, joined[26 + 28 + 24]);
        // Fewer than three records give null.
        assertNull(FaceData.fourFaceDataToRawBytes(new ArrayList<>(faces.subList(0, 2))));
    }

    @Test
    public void threeRecordsSplitBack() {
        ArrayList<FaceData> faces = new ArrayList<>();
        for (int i = 1; i <= 3; i++)
            faces.add(new FaceData(i, 3, 0, 0, i, 3, pixels(3 * i, 10 * i)));
        // Splitting the joined bytes gives the three records back in order, each with its own
        // width and pixels.
        ArrayList<FaceData> back = FaceData.rawBytesToFourFaceData(FaceData.fourFaceDataToRawBytes(faces));
        assertEquals(3, back.size());
        for (int i = 1; i <= 3; i++) {
            assertEquals(i, back.get(i - 1).getWidth());
            assertArrayEquals(pixels(3 * i, 10 * i), back.get(i - 1).getFaceBytes());
        }
    }
}
