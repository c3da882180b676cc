/*
 * Builds synthetic gray faces and the camera frames, bitmaps and PNG photos made from them. It
 * also wraps the steps every test repeats: host set-up, a scanner or manager after its refused
 * init, feeding frames and collecting what listeners receive, and reading or clearing the face
 * tables. The Recorder given to scanner() must be the one passed to enrolment() and
 * matchingRecord(), because those read its last scanned bytes.
 */
package com.normevio.oneface;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.normevio.oneface.env.DBHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helpers: synthetic faces (a dark ground, a bright face, darker marks placed per person) and a listener that records. */
final class Faces {
    /** Mark positions, in per cent of the face size, of persons 1 to 3. */
    static final int[][] MARKS = {{20, 25, 60, 25, 40, 65}, {10, 65, 70, 65, 40, 10}, {40, 40, 5, 5, 75, 75}};

    /** A w x h gray image with a face of person (1 to 3) of size s at (x, y); person 0 draws none. */
    static byte[] draw(int w, int h, int x, int y, int s, int person) {
        // One byte per pixel, row-major, with the background at 20.
        byte[] g = new byte[w * h];
        Arrays.fill(g, (byte) 20);
        if (person > 0) {
            // The face square is 200 bright, and each of the three marks is a square a fifth of
            // the face size, drawn at 60. For upright(1) the marks fall at (180, 270), (260, 270)
            // and (220, 350), each 40 pixels wide.
            fill(g, w, x, y, s, 200);
            for (int i = 0; i < 6; i += 2)
                fill(g, w, x + s * MARKS[person - 1][i] / 100, y + s * MARKS[person - 1][i + 1] / 100, s / 5, 60);
        }
        return g;
    }

    static void fill(byte[] g, int w, int x, int y, int s, int value) {
        // The square must fit the image. A row wider than w runs into the next row, and one past
        // the end makes Arrays.fill throw.
        for (int j = y; j < y + s; j++)
            Arrays.fill(g, j * w + x, j * w + x + s, (byte) value);
    }

    /** Person's face in an upright 480 x 640 picture. */
    static byte[] upright(int person) {
        return draw(480, 640, 140, 220, 200, person);
    }

    /** The 640 x 480 camera frame that the library turns, in portrait, into upright(person). */
    static byte[] cameraFrame(int person) {
        byte[] up = upright(person), data = new byte[640 * 480];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                data[x + y * 640] = up[(639 - x) * 480 + y];
        return data;
    }

    static Bitmap bitmap(byte[] g, int w, int h) {
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++)
            colors[i] = 0xff000000 | (g[i] & 0xff) * 0x010101;
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    /** upright(person) written as a PNG photo. */
    static File photo(int person) throws Exception {
        // Written to the cache directory and overwritten on each call for the same person.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face" + person + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(upright(person), 480, 640).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Tasks run where they are started; their results reach the main looper at idle(). */
    static void setUpHost() {
        // Storage is reported mounted unless a test changes it afterwards. The AsyncTask executor
        // runs each task's background work at once on the calling thread.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs whatever is queued on the paused main looper, such as task results and init
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A FaceScanner after init has refused, with usuable set by the test as a licensed app would have it. */
    static FaceScanner scanner(Recorder recorder) {
        FaceScanner scanner = new FaceScanner(RuntimeEnvironment.getApplication());
        scanner.init(new SurfaceView(RuntimeEnvironment.getApplication()), recorder);
        idle();
        // Init leaves usuable false here; setting it lets the test start scans.
        scanner.usuable = true;
        scanner.setOnOnFaceScannedListener(recorder);
        return scanner;
    }

    /** Delivers person's camera frame to the open camera and lets its task finish. */
    static void frame(Camera camera, int person) {
        // The preview callback starts the scanner's work, and idle delivers the resulting listener
        // calls.
        shadowOf(camera).invokePreviewCallback(cameraFrame(person));
        idle();
    }

    /** The three-face bytes that FaceScanner delivers when person is enrolled. */
    static byte[] enrolment(FaceScanner scanner, Recorder recorder, int person) {
        scanner.startScanToEnroll();
        // One face frame per needed feature, so the last bytes received are this enrolment's
        // delivery.
        for (int i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++)
            frame(scanner.camera, person);
        // stopScan releases the camera so the next helper call can open it again.
        scanner.stopScan();
        return recorder.scanned.get(recorder.scanned.size() - 1);
    }

    /** The record that FaceScanner delivers for one frame of person in matching mode. */
    static byte[] matchingRecord(FaceScanner scanner, Recorder recorder, int person) {
        scanner.startScan();
        frame(scanner.camera, person);
        scanner.stopScan();
        return recorder.scanned.get(recorder.scanned.size() - 1);
    }

    /** A FaceManager whose init has made the engine (and been refused). */
    static FaceManager manager() {
        FaceManager manager = new FaceManager(RuntimeEnvironment.getApplication());
        manager.init(new SurfaceView(RuntimeEnvironment.getApplication()), null);
        idle();
        return manager;
    }

    /** Empties both face tables: the DBHelper singleton outlives each test. */
    static void clearTables() {
        SQLiteDatabase db = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("tblFace", null, null);
        db.delete("tblFaceTemp", null, null);
    }

    static int rows(String table, int userId) {
        try (Cursor cursor = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + table + " WHERE userId = ?", new String[]{String.valueOf(userId)})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Records every listener call as text, and the bytes that onFaceScanned delivers. */
    static class Recorder implements FaceManager.OnInitListener, FaceScanner.OnFaceScannedListener, FaceManager.OnFaceMatchedListener {
        /**
         * calls keeps every listener call in order as text for the tests to compare, and scanned
         * keeps the delivered bytes.
         */
        final List<String> calls = new ArrayList<>();
        final List<byte[]> scanned = new ArrayList<>();

        public void onCompleted() { calls.add("completed"); }
        public void onFailed() { calls.add("failed"); }
        public void onFaceScanned(byte[] faceData, int flag) { scanned.add(faceData); calls.add("scanned " + flag); }
        public void onScannedFaceData(int w, int h, int l, int t, int r, int b) { calls.add(String.format("box %d %d %d %d %d %d", w, h, l, t, r, b)); }
        public void onFaceDetected(int userId) { calls.add("detected " + userId); }
        public void onMatchedFaceData(int w, int h, int l, int t, int r, int b) { calls.add(String.format("matched %d %d %d %d %d %d", w, h, l, t, r, b)); }
    }
}
