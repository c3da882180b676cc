/*
 * Runs FaceManager's live identification against one enrolled user, 7, holding person 1's
 * enrolment, with frames pushed through the preview callback. A matching face reports
 * onFaceDetected with the user, then onMatchedFaceData with the frame size and box. An unknown
 * face reports user 0, and a faceless frame reports nothing. A temporary face from a photo counts
 * only after repeated sightings, and then moves to the enrolled table.
 */
package com.normevio.oneface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Job 10: live identification with FaceManager. */
@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {
    /**
     * Portrait frames reach the engine upright, so the size is 480 x 640 and the box is that of
     * upright().
     */
    static final String MATCHED = "matched 480 640 140 220 340 420";
    Faces.Recorder recorder = new Faces.Recorder();
    FaceManager manager;

    @Before
    public void setUp() {
        Faces.setUpHost();
        Faces.clearTables();
        // The enrolment gets a recorder of its own, so only the manager's match calls reach
        // recorder.
        Faces.Recorder scans = new Faces.Recorder();
        FaceScanner scanner = Faces.scanner(scans);
        manager = Faces.manager();
        manager.addFace(7, Faces.enrolment(scanner, scans, 1));
        // usuable is forced as for the scanner, since init refuses.
        manager.usuable = true;
        manager.setOnFaceMatchedListener(recorder);
    }

    @Test
    public void enrolledPersonIsIdentified() {
        assertTrue(manager.startScan());
        Faces.frame(manager.camera, 1);
        assertEquals(Arrays.asList("detected 7", MATCHED), recorder.calls);
    }

    @Test
    public void unknownFaceGivesZeroAndNoFaceNothing() {
        assertTrue(manager.startScan());
        Camera camera = manager.camera;
        Faces.frame(camera, 2);
        Faces.frame(camera, 0);
        // Person 2 gives detected 0 and no box, and the empty frame adds nothing.
        assertEquals(Arrays.asList("detected 0"), recorder.calls);
        manager.stopScan();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void temporaryFaceIsPromotedOnItsThirdFrame() throws Exception {
        assertTrue(manager.addTempFace(8, Faces.photo(2)));
        assertTrue(manager.startScan());
        Faces.frame(manager.camera, 2);
        Faces.frame(manager.camera, 2);
        // Two sightings of the temporary face are not yet reported.
        assertEquals(Collections.emptyList(), recorder.calls);
        Faces.frame(manager.camera, 2);
        assertEquals(Arrays.asList("detected 8", MATCHED), recorder.calls);
        // On the third sighting the user is reported and the row moves from tblFaceTemp to
        // tblFace, so a fourth frame matches as an enrolled user.
        assertEquals(1, Faces.rows("tblFace", 8));
        assertEquals(0, Faces.rows("tblFaceTemp", 8));
        Faces.frame(manager.camera, 2);
        assertEquals(Arrays.asList("detected 8", MATCHED, "detected 8", MATCHED), recorder.calls);
    }

    @Test
    public void landscapeFramesAreNotTurned() {
        // In landscape the 640 x 480 frame reaches the engine unturned, so the box is the drawn
        // one: 300 + 200 = 500 and 100 + 200 = 300.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(manager.startScan());
        shadowOf(manager.camera).invokePreviewCallback(Faces.draw(640, 480, 300, 100, 200, 1));
        Faces.idle();
        assertEquals(Arrays.asList("detected 7", "matched 640 480 300 100 500 300"), recorder.calls);
    }
}
