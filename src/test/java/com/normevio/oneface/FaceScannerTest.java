/*
 * Drives FaceScanner through the Robolectric camera, pushing frames in through the preview
 * callback while the recorder collects box and scanned callbacks. Enrolment needs three face
 * frames, then delivers three records at once; matching delivers one record per frame. Features
 * are then taken from those records and compared. A camera that cannot be opened must refuse every
 * scan.
 */
package com.normevio.oneface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/** Jobs 2 to 4: capture with FaceScanner and the features of captured faces. */
@RunWith(RobolectricTestRunner.class)
public class FaceScannerTest {
    /**
     * The upright frame size 480 x 640, then the face box: 140 + 200 = 340 and 220 + 200 = 420.
     */
    static final String BOX = "box 480 640 140 220 340 420";
    Faces.Recorder recorder = new Faces.Recorder();
    FaceScanner scanner;

    @Before
    public void setUp() {
        Faces.setUpHost();
        scanner = Faces.scanner(recorder);
        // Drops the onFailed left by the refused init, so each test sees only its own calls.
        recorder.calls.clear();
    }

    @Test
    public void enrolmentCollectsThreeFaces() {
        assertTrue(scanner.startScanToEnroll());
        Camera camera = scanner.camera;
        for (int i = 0; i < 3; i++)
            Faces.frame(camera, 1);
        // After the third face, all three records arrive in one onFaceScanned with flag 0. The
        // faceless fourth frame only reports an all-zero box.
        Faces.frame(camera, 0);
        assertEquals(Arrays.asList(BOX, BOX, BOX, "scanned 0", "box 480 640 0 0 0 0"), recorder.calls);

        // The 320 x 320 crop around the face is stretched to 300 x 300.
        byte[] faces = recorder.scanned.get(0);
        // Three records, each a 24-byte header plus 300 x 300 pixels; 90024 is where the second
        // record starts.
        assertEquals(3 * (24 + 300 * 300), faces.length);
        assertEquals(300, FaceData.getIntValueToByteArray(faces, 90024 + 4));
        // The 200-pixel face sits 60 pixels inside the 320 crop, and 60 * 300 / 320 = 56.25 is
        // kept as 56.
        assertEquals(56, FaceData.getIntValueToByteArray(faces, 90024 + 8));

        scanner.stopScan();
        // stopScan releases the camera and forgets it.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(scanner.camera);
    }

    @Test
    public void matchingReportsEveryFace() {
        assertTrue(scanner.startScan());
        Faces.frame(scanner.camera, 2);
        // Matching mode sends each face as soon as it is seen, with flag 1.
        assertEquals(Arrays.asList(BOX, "scanned 1"), recorder.calls);
        byte[] record = recorder.scanned.get(0);
        assertEquals(24 + 300 * 300, record.length);
        // Left and top are 56 as in enrolment. Right and bottom are 260 * 300 / 320 = 243.75, kept
        // as 243.
        assertEquals(Arrays.asList(56, 56, 243, 243), Arrays.asList(FaceData.getIntValueToByteArray(record, 8),
                FaceData.getIntValueToByteArray(record, 12), FaceData.getIntValueToByteArray(record, 16),
                FaceData.getIntValueToByteArray(record, 20)));
    }

    @Test
    public void featuresOfCapturedFaces() {
        byte[] enrolled = scanner.retrieveCharacter(Faces.enrolment(scanner, recorder, 1), FaceScanner.MODE_ENROLL);
        // The enrolment bytes give three features of 4016 bytes each.
        assertEquals(3 * 4016, enrolled.length);
        byte[] same = scanner.retrieveCharacter(Faces.matchingRecord(scanner, recorder, 1), FaceScanner.MODE_MATCHING);
        byte[] other = scanner.retrieveCharacter(Faces.matchingRecord(scanner, recorder, 2), FaceScanner.MODE_MATCHING);
        assertEquals(4016, same.length);
        byte[] first = Arrays.copyOf(enrolled, 4016);
        // The same person's live feature scores above FaceManager's threshold, and another
        // person's below it.
        assertTrue(scanner.matchFeature(first, same) > FaceManager.THRESHOLD_MATCH_VAL);
        assertTrue(scanner.matchFeature(first, other) < FaceManager.THRESHOLD_MATCH_VAL);
    }

    /** A camera that another app holds: every open fails. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraRefusesTheScan() {
        assertFalse(scanner.startScanToEnroll());
        assertFalse(scanner.startScan());
        FaceManager manager = Faces.manager();
        // usuable is forced so that the refusal can only come from the camera failing to open.
        manager.usuable = true;
        assertFalse(manager.startScan());
    }
}
