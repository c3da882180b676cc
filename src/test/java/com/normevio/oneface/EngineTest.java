/*
 * Checks that FaceScanner and FaceManager stay unusable when the engine's licence call refuses,
 * with or without mounted storage. It also drives IFaceEngineLib directly on drawn faces through
 * enrolment, the normalized image, one-to-N and one-to-one matching, and release. Init results
 * arrive only after Faces.idle() drains the main looper.
 */
package com.normevio.oneface;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/** Job 1, the engine start behind its licence gate, and job 11, the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Bytes of one feature. Several features are passed laid end to end at multiples of this
     * length.
     */
    static final int LEN = IFaceEngineLib.FEATURE_LEN;

    @Before
    public void setUp() {
        Faces.setUpHost();
    }

    @Test
    public void initRefusesWithoutLicence() {
        Faces.Recorder recorder = new Faces.Recorder();
        FaceScanner scanner = new FaceScanner(RuntimeEnvironment.getApplication());
        scanner.init(new SurfaceView(RuntimeEnvironment.getApplication()), recorder);
        // Init posts its result to the main looper, so the recorder stays empty until the looper
        // is idled.
        Faces.idle();
        // Exactly one onFailed and no onCompleted. With init refused, scanning is refused too.
        assertEquals(Arrays.asList("failed"), recorder.calls);
        assertFalse(scanner.canUse());
        assertFalse(scanner.startScanToEnroll());
        // The data folder under the app's files directory exists even after the refusal, so init
        // makes it whatever the licence answer.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "SmartFace/data").isDirectory());

        FaceManager manager = new FaceManager(RuntimeEnvironment.getApplication());
        manager.init(new SurfaceView(RuntimeEnvironment.getApplication()), recorder);
        Faces.idle();
        assertFalse(manager.canUse());
        assertFalse(manager.startScan());
        // The list still holds only the scanner's entry, so the manager's refused init adds no
        // call to this listener.
        assertEquals(Arrays.asList("failed"), recorder.calls);
    }

    @Test
    public void initWithoutMountedStorageStillReachesTheLicence() {
        // With external storage unmounted, init must still get as far as the licence call and
        // report onFailed. The data folder still lands in internal storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Faces.Recorder recorder = new Faces.Recorder();
        Faces.scanner(recorder);
        Faces.manager();
        assertEquals(Arrays.asList("failed"), recorder.calls);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "SmartFace/data").isDirectory());
    }

    @Test
    public void engineCallsWorkOnDrawnFaces() {
        IFaceEngineLib engine = Faces.scanner(new Faces.Recorder()).faceEngine;
        byte[] first = new byte[LEN], second = new byte[LEN], both = new byte[2 * LEN];
        // This is the Bitmap overload with flag 0. It writes the feature into first and returns 0
        // when a face is found.
        assertEquals(0, engine.EnrollProc(Faces.bitmap(Faces.upright(1), 480, 640), 0, first));
        Bitmap normal = engine.GetFaceNormalImage();
        // The normalized face is the 200 x 200 face box resampled to 151 x 151. (5, 5) falls on
        // the bright face (200). (45, 50) scales back to about (60, 66) of the box, inside person
        // 1's first mark at 40..79, 50..89, which is drawn at 60.
        assertEquals(151, normal.getWidth());
        assertEquals(151, normal.getHeight());
        assertEquals(200, Color.red(normal.getPixel(5, 5)));
        assertEquals(60, Color.red(normal.getPixel(45, 50)));

        assertEquals(0, engine.EnrollProc(Faces.upright(2), 480, 640, 8, 0, second));
        System.arraycopy(first, 0, both, 0, LEN);
        System.arraycopy(second, 0, both, LEN, LEN);
        int[] rect = new int[4];
        // The result is the 1-based index of the best stored feature, here 2 for the second of
        // two. rect gets left, top, right and bottom of the face: 140 + 200 = 340 and 220 + 200 =
        // 420.
        assertEquals(2, engine.MatchFaceOneToN(Faces.bitmap(Faces.upright(2), 480, 640), both, 2, rect));
        assertArrayEquals(new int[]{140, 220, 340, 420}, rect);
        // Person 3 resembles neither stored face closely enough, so the result is 0. A frame with
        // no face gives -4.
        assertEquals(0, engine.MatchFaceOneToN(Faces.upright(3), 480, 640, 8, both, 2, rect));
        assertEquals(-4, engine.MatchFaceOneToN(Faces.upright(0), 480, 640, 8, both, 2, rect));

        // Person 1 is redrawn smaller (120) and elsewhere (50, 40) in a 300 x 300 image. It still
        // scores above the threshold against the first feature, because the marks sit at the same
        // fractions of the face. The trailing arguments are flag 0 and a count of one feature.
        Bitmap person1 = Faces.bitmap(Faces.draw(300, 300, 50, 40, 120, 1), 300, 300);
        assertTrue(engine.MatchFaceOneToOne(person1, 0, first, 1) > FaceManager.THRESHOLD_MATCH_VAL);
        assertTrue(engine.MatchFaceOneToOne(person1, 0, second, 1) < FaceManager.THRESHOLD_MATCH_VAL);

        engine.UnInitialize();
        assertNull(engine.GetFaceNormalImage());
    }

    @Test
    public void managerScanFaceGivesTheFaceBox() {
        FaceManager manager = new FaceManager(RuntimeEnvironment.getApplication());
        manager.init(new SurfaceView(RuntimeEnvironment.getApplication()), null);
        Faces.idle();
        int[] rect = new int[4];
        // scanFace reports the same box as the engine's one-to-N call: 0 with rect filled, or -4
        // for a faceless frame.
        assertEquals(0, manager.scanFace(Faces.upright(1), 480, 640, 8, 0, rect));
        assertArrayEquals(new int[]{140, 220, 340, 420}, rect);
        assertEquals(-4, manager.scanFace(Faces.upright(0), 480, 640, 8, 0, rect));
    }
}
