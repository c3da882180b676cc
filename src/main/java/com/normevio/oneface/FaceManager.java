/*
 * Runs camera-based face identification and keeps enrolled face features in SQLite tables. init
 * loads the native engine on a background thread and sets usuable, and startScan needs that flag
 * before it opens a camera, loads every tblFace feature into flat in-memory arrays and starts the
 * preview. Each preview frame is rotated in portrait mode and handed to a single
 * FaceIdentificationTask, which matches it one-to-N against the loaded features. If that finds no
 * match, the task collects three frames' features, compares them with tblFaceTemp rows and moves a
 * matching user into tblFace; results reach OnFaceMatchedListener on the main thread. The add,
 * update and remove methods turn images or feature sets into single feature rows, and stopScan
 * releases the camera.
 */
package com.normevio.oneface;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import com.normevio.oneface.env.DBHelper;

import java.io.File;
import java.util.ArrayList;

public class FaceManager implements Camera.PreviewCallback {

    private static String TAG = FaceManager.class.getSimpleName();

    Context context;
    Camera camera = null;
    SurfaceView cameraPreview = null;
    /**
     * Starts as the front camera; startScan switches it to the back camera only when opening the
     * front camera throws, and it then stays on the back camera.
     */
    int currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    int cameraWidth, cameraHeight;

    /**
     * Minimum jniFaceMatchFeature score for two features to count as the same person:
     * matchCharacter accepts scores at or above it, and temp-face promotion rejects a best score
     * below it.
     */
    public static final float THRESHOLD_MATCH_VAL = 0.45f;

    /**
     * Flat buffer holding FEATURE_LEN bytes per tblFace row; slice i belongs to
     * enrolledUserIds[i]. loadAllFaces rebuilds it and the background task reads it, and
     * numOfEnrolledFeatures also decides whether frames are scanned at all.
     */
    byte[] enrolledFeatures = null;
    int[] enrolledUserIds = null;
    int numOfEnrolledFeatures = 0;

    /**
     * Same layout for tblFaceTemp rows, but loaded lazily by the task when first needed and
     * cleared after every three-frame round, so each round reads the table again.
     */
    byte[] enrolledTempFeatures = null;
    int[] enrolledTempUserIds = null;
    int numOfEnrolledTempFeatures = 0;

    /**
     * Holds up to three features from successive unmatched frames; numOfTempFeatures is -1 while
     * the slots are not allocated and otherwise counts the filled slots.
     */
    byte[][] tempFeatures = null;
    int numOfTempFeatures = -1;

    /**
     * Set only by init's onPostExecute when the engine reports success; startScan and
     * onPreviewFrame do nothing until it is true.
     */
    public boolean usuable = false;
    IFaceEngineLib faceEngine = null;

    /**
     * At most one identification task is tracked; onPreviewFrame skips frames while it is running.
     */
    FaceIdentificationTask scanTask = null;

    OnFaceMatchedListener listener = null;

    String pathOfDic, pathOfSd;
    boolean haveSd;

    public FaceManager(Context ctx) {
        this.context = ctx;
        scanTask = null;
    }

    public boolean canUse() {
        return usuable;
    }

    public void setOnFaceMatchedListener(OnFaceMatchedListener listener) {
        this.listener = listener;
    }

    /**
     * Engine setup runs in doInBackground; onPostExecute then sets usuable and calls onCompleted
     * on the main thread. A second call after faceEngine is set leaves res at -1, so it yields
     * false and onCompleted is not called again.
     */
    public void init(SurfaceView view, final OnInitListener listener) {
        this.cameraPreview = view;
        final Context ctx = context;

        AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Integer... params) {
                int res = -1;
                if (faceEngine == null) {
                    // Must come before Initialize, because it sets pathOfDic and copies the data
                    // assets there.
                    init();
                    faceEngine = new IFaceEngineLib();
                    res = faceEngine.Initialize(ctx, FaceManager.this, pathOfDic, listener);
                }
                return res == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    usuable = true;
                    if (listener != null)
                        listener.onCompleted();
                }
            }
        };
        task.execute(0);
    }

    /**
     * Returns false when there is no preview view or init has not completed, without touching the
     * camera.
     */
    public boolean startScan() {
        if (cameraPreview == null || !usuable)
            return false;

        if (camera == null) {
            // Tries the front camera first; if that throws, currentCameraId becomes the back
            // camera and the second block opens that one, and startScan returns false if both
            // fail.
            try {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } catch (Exception e) {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                camera = null;
            }
            if (camera == null) {
                try {
                    camera = Camera.open(currentCameraId);
                } catch (Exception e) {
                    return false;
                }
            }
        }

        // Cached because onPreviewFrame takes the frame width and height from these fields, not
        // from the buffer it receives.
        cameraWidth = camera.getParameters().getPreviewSize().width;
        cameraHeight = camera.getParameters().getPreviewSize().height;

        // Clearing before the reload means an empty tblFace leaves numOfEnrolledFeatures at 0, and
        // onPreviewFrame then never starts a task.
        numOfEnrolledFeatures = 0;

        enrolledFeatures = null;

        enrolledUserIds = null;
        enrolledTempUserIds = null;

        enrolledTempFeatures = null;
        numOfEnrolledTempFeatures = 0;

        loadAllFaces();

        try {
            camera.setPreviewDisplay(cameraPreview.getHolder());
            // Registers a repeating callback; the first onPreviewFrame replaces it with one-shot
            // callbacks, which are re-armed one frame at a time.
            camera.setPreviewCallback(this);
            // Only the on-screen preview is turned here; setDisplayOrientation does not change the
            // frame bytes, so onPreviewFrame rotates the data itself.
            if (DisplayUtils.getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            camera.startPreview();
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
            return false;
        }
        return true;
    }

    public void stopScan() {
        // Only a running task is cancelled and forgotten; a finished task stays referenced, which
        // is harmless because onPreviewFrame checks its status.
        if (scanTask != null && scanTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            scanTask.cancel(true);
            scanTask = null;
        }
        if (camera == null) {
            return;
        }
        // The callback is cleared before release so that no frame arrives for a released camera.
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    /**
     * Direct pass-through to the engine's detector; faceRect receives the detected box.
     */
    public int scanFace(byte[] imageData, int cx, int cy, int bc, int rotateFlag, int[] faceRect) {
        return faceEngine.jniDetectFace(imageData, cx, cy, bc, rotateFlag, faceRect);
    }

    private int extractFeature(byte[] imageData, int cx, int cy, int bc, int rotateFlag, byte[] feature) {
        return faceEngine.jniFaceEnrollProc(imageData, cx, cy, bc, rotateFlag, feature);
    }

    /**
     * Returns the index whose summed match score against all n features, itself included, is
     * largest. For example, sums of 2.1, 2.4 and 1.9 give index 1; ties keep the earlier index,
     * and if every sum is 0 or less, index 0 is returned.
     */
    private int estimateFeatures(byte[][] f, int n) {
        int i, j;
        float c, c0, c1;

        c = 0.0f;
        int maxIndex = 0;

        for (i = 0; i < n; i++) {
            c0 = 0.0f;
            for (j = 0; j < n; j++) {
                c1 = faceEngine.jniFaceMatchFeature(f[i], f[j], 1);
                c0 += c1;
            }

            if (c < c0) {
                maxIndex = i;
                c = c0;
            }
        }
        return maxIndex;
    }

    /**
     * Splits fourFeatures into ENROLL_FEATURE_COUNT slices of FEATURE_LEN bytes, picks the slice
     * with the largest summed score against all slices (the rule used by estimateFeatures), and
     * copies it into feature before returning 0.
     */
    private int selectFeature(byte[] fourFeatures, byte[] feature) {
        byte[][] f = new byte[FaceScanner.ENROLL_FEATURE_COUNT][];

        int i, j;

        for (i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++) {
            f[i] = new byte[IFaceEngineLib.FEATURE_LEN];
            System.arraycopy(fourFeatures, i * IFaceEngineLib.FEATURE_LEN, f[i], 0, IFaceEngineLib.FEATURE_LEN);
        }

        float c, c0, c1;

        c = 0.0f;
        int maxIndex = 0;

        for (i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++) {
            c0 = 0.0f;
            for (j = 0; j < FaceScanner.ENROLL_FEATURE_COUNT; j++) {
                c1 = faceEngine.jniFaceMatchFeature(f[i], f[j], 1);
                c0 += c1;
            }

            if (c < c0) {
                maxIndex = i;
                c = c0;
            }
        }
        System.arraycopy(f[maxIndex], 0, feature, 0, IFaceEngineLib.FEATURE_LEN);
        return 0;
    }

    /**
     * Unpacks the raw buffer into face images, extracts one feature per image and stops with -1 at
     * the first failure, then keeps the feature most similar to the others by the same
     * summed-score rule.
     */
    private int extractFeature(byte[] fourFaces, byte[] feature) {
        ArrayList<FaceData> faces = FaceData.rawBytesToFourFaceData(fourFaces);
        byte[][] f = new byte[FaceScanner.ENROLL_FEATURE_COUNT][];

        int i, j, r;

        for (i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++) {
            f[i] = new byte[IFaceEngineLib.FEATURE_LEN];
            FaceData faceData = faces.get(i);
            r = extractFeature(faceData.getFaceBytes(), faceData.getWidth(),
                    faceData.getHeight(), 8, 0, f[i]);
            if (r != 0) {
                Log.e(TAG, String.format("extracting feature is failed!!! -> %d", i));
                return -1;
            }
        }

        float c, c0, c1;

        c = 0.0f;
        int maxIndex = 0;

        for (i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++) {
            c0 = 0.0f;
            for (j = 0; j < FaceScanner.ENROLL_FEATURE_COUNT; j++) {
                c1 = faceEngine.jniFaceMatchFeature(f[i], f[j], 1);
                c0 += c1;
            }

            if (c < c0) {
                maxIndex = i;
                c = c0;
            }
        }
        System.arraycopy(f[maxIndex], 0, feature, 0, IFaceEngineLib.FEATURE_LEN);
        return 0;
    }

    public int matchFaceOneToN(byte[] imageData, int cx, int cy, int bc, int rotateFlag, byte[] features, int numOfFeatures, int[] faceRect) {
        return faceEngine.jniMatchFaceOneToN(imageData, cx, cy, bc, rotateFlag, features, numOfFeatures, faceRect);
    }


    /**
     * Creates pathOfDic if it is missing, then copies the "data" asset folder into it on every
     * call, even when the directory already existed.
     */
    private boolean checkAndProcessFirstLaunch() {
        if (!new File(pathOfDic).exists())
            new File(pathOfDic).mkdirs();

        Utils.copyAssetToSDCard(context, "data", pathOfDic);
        return true;
    }

    private void init() {
        // pathOfDic is under the app's internal files directory, so it is assigned whatever
        // external storage reports.
        haveSd = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // Both paths sit under the app's internal files directory; haveSd is recorded but plays no
        // part in choosing them.
        pathOfSd = context.getFilesDir().getAbsolutePath();
        Log.e("FaceManager.init", String.format("SDPath=%s", pathOfSd));

        pathOfDic = pathOfSd + "/SmartFace/data";
        Utils.logToFile(context, "Face Manager - copy data file!");

        checkAndProcessFirstLaunch();
    }

    /**
     * Static, so it is shared by every instance; it is allocated once at the first portrait
     * frame's w*h and then reused, which assumes the preview size stays the same.
     */
    static byte[] rotatedData = null;

    /**
     * Drops frames until the engine is usable, skips frames while a task runs, rotates portrait
     * frames, starts a task only when enrolled features exist, and always re-arms a one-shot
     * callback for the next frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.i(TAG, "onPreviewFrame");
        if (!canUse())
            return;

        if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Re-arming before the early return keeps frames arriving; without it, preview
            // callbacks would stop after the first skipped frame.
            camera.setOneShotPreviewCallback(this);
            return;
        }

        int w = cameraWidth;
        int h = cameraHeight;

        if (DisplayUtils.getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && data != null) {
            Log.i("Camera", " portrate mode ");
            if (rotatedData == null)
                rotatedData = new byte[w * h];
            // Copies only the first w*h bytes, one per pixel, and rotates them a quarter turn
            // counter-clockwise: pixel (x, y) goes to row w-x-1, column y of an image h wide. With
            // w=4 and h=2, pixel (0,0) lands at index 3*2+0=6, the start of the last row.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++)
                    rotatedData[(w - x - 1) * h + y] = data[x + y * w];
            }
            // After the rotation, width and height swap, so the task gets dimensions that match
            // the rotated buffer.
            int tmp = w;
            w = h;
            h = tmp;

            data = rotatedData;
        }

        // With no enrolled tblFace rows no task starts, so the temp-face path also needs at least
        // one enrolled face.
        if (numOfEnrolledFeatures > 0) {
            scanTask = new FaceIdentificationTask(data, w, h);
            scanTask.execute(0);
        }
        this.camera.setOneShotPreviewCallback(this);
    }

    /**
     * Holds one frame and its size; rect receives the detected face box (left, top, right, bottom)
     * in that frame's coordinates and is read back in onPostExecute.
     */
    class FaceIdentificationTask extends AsyncTask<Integer, Void, Integer> {

        byte[] data;
        int width, height;
        int[] rect = null;

        public FaceIdentificationTask(byte[] data, int w, int h) {
            this.data = data;
            this.width = w;
            this.height = h;
            rect = new int[4];
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int bc = 8;

            int rotateFlag = 0;

            // Zeroed so that a frame with no detection leaves an all-zero box, which onPostExecute
            // uses to tell "no face" apart from "face but no match".
            rect[3] = rect[2] = rect[1] = rect[0] = 0;

            int r = matchFaceOneToN(data, width, height, bc, rotateFlag, enrolledFeatures, numOfEnrolledFeatures, rect);
            // A result from 1 to numOfEnrolledFeatures is a 1-based index into enrolledUserIds; a
            // result of -4 ends the frame with 0 and skips the temp-face comparison.
            if (r > 0 && r <= numOfEnrolledFeatures) {
                return enrolledUserIds[r - 1];
            } else if (r == -4) {
                return 0;
            }

            // No enrolled match: collect features of the detected face and compare them with the temporary faces
            if (numOfEnrolledTempFeatures <= 0 && !loadAllTempFaces())
                return 0;

            // Slots are allocated lazily and the counter starts at 0 here; every finished round
            // sets tempFeatures back to null, so the next round allocates again.
            if (tempFeatures == null) {
                tempFeatures = new byte[3][];
                for (int i = 0; i < 3; i++)
                    tempFeatures[i] = new byte[IFaceEngineLib.FEATURE_LEN];
                numOfTempFeatures = 0;
            }

            // Enlarges the detected box by 1.6 around its centre and clamps it to the frame. For
            // box (100,80,200,200): centre (150,140), half sizes 50 and 60, giving left 70, right
            // 230, top 44, bottom 236, so the crop is 160 by 192.
            float ratio = 1.6f;
            int ccx = (rect[0] + rect[2]) / 2;
            int ccy = (rect[1] + rect[3]) / 2;
            int half_wid = Math.abs(rect[0] - rect[2]) / 2;
            int half_hei = Math.abs(rect[1] - rect[3]) / 2;

            int left = Math.max(0, (int) (ccx - ratio * half_wid));
            int right = Math.min(width - 1, (int) (ccx + ratio * half_wid));
            int top = Math.max(0, (int) (ccy - ratio * half_hei));
            int bottom = Math.min(height - 1, (int) (ccy + ratio * half_hei));

            int cx = right - left;
            int cy = bottom - top;

            Log.e(TAG, String.format("Face Scanned --- width = %d, height = %d, l = %d, t = %d, r = %d, b = %d", cx, cy, left, top, right, bottom));
            // Rejects crops that are negative or as wide or tall as the whole frame before any
            // buffer is allocated from cx*cy.
            if (cx < 0 || cy < 0 || cx >= width || cy >= height) {
                return -1;
            }

            byte[] scanedFaceData = new byte[cx * cy];
            int i;
            // Copies rows top to bottom-1, each cx bytes starting at column left of frame row i,
            // into a packed cx-wide buffer.
            for (i = top; i < bottom; i++)
                System.arraycopy(data, i * width + left, scanedFaceData, (i - top) * cx, cx);

            byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
            if (extractFeature(scanedFaceData, cx, cy, bc, rotateFlag, feature) != 0) {
                return -1;
            }

            // Each call fills one slot; while fewer than three are filled it returns -1, which
            // onPostExecute ignores, so the listener hears nothing until the third frame.
            System.arraycopy(feature, 0, tempFeatures[numOfTempFeatures++], 0, IFaceEngineLib.FEATURE_LEN);
            if (numOfTempFeatures < 3)
                return -1;
            else {
                numOfTempFeatures = -1;

                float fMax = 0, fVal;

                byte[] f = new byte[IFaceEngineLib.FEATURE_LEN];

                // The most representative of the three frame features is the one compared against
                // the temp rows.
                int fi = estimateFeatures(tempFeatures, 3);

                int index = 0;
                // Finds the best-scoring temp row, keeping the earlier row on ties; fMax starts at
                // 0, so if every score is 0 or less, index stays 0 and the threshold check rejects
                // it.
                for (i = 0; i < numOfEnrolledTempFeatures; i++) {
                    System.arraycopy(enrolledTempFeatures, i * IFaceEngineLib.FEATURE_LEN, f, 0, IFaceEngineLib.FEATURE_LEN);
                    fVal = faceEngine.jniFaceMatchFeature(f, tempFeatures[fi], 1);
                    if (fVal > fMax) {
                        index = i;
                        fMax = fVal;
                    }
                }
                // A weak best match discards the round and the cached temp rows, so the next round
                // starts from fresh frames and a fresh table read.
                if (fMax < THRESHOLD_MATCH_VAL) {
                    tempFeatures = null;
                    numOfEnrolledTempFeatures = 0;
                    enrolledTempUserIds = null;
                    enrolledTempFeatures = null;
                    return 0;
                } else {
                    int userId = enrolledTempUserIds[index];

                    // Promote the matched temporary user: insert the feature into tblFace, then
                    // delete the temp row and reload so later frames match it directly.
                    if (addFaceByFeature(userId, tempFeatures[fi])) {
                        removeTempFace(userId);
                        loadAllFaces();
                    } else {
                        tempFeatures = null;
                        numOfEnrolledTempFeatures = 0;
                        enrolledTempUserIds = null;
                        enrolledTempFeatures = null;
                        return 0;
                    }
                    // After a successful promotion the round and the temp cache are cleared too;
                    // loadAllFaces has already rebuilt the enrolled arrays, so later frames match
                    // this user directly.
                    tempFeatures = null;
                    numOfEnrolledTempFeatures = 0;
                    enrolledTempUserIds = null;
                    enrolledTempFeatures = null;
                    return userId;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer userId) {
            if (userId > 0) {
                Log.i(TAG, String.format("Face Matched with %d, Face Rect - left = %d, top = %d, right = %d, bottom = %d",
                        userId, rect[0], rect[1], rect[2], rect[3]));
                if (listener != null) {
                    listener.onFaceDetected(userId);
                }
                if (listener != null) {
                    listener.onMatchedFaceData(width, height, rect[0], rect[1], rect[2], rect[3]);
                }
            } else if (userId == 0 && (rect[0] > 0 || rect[1] > 0 || rect[2] > 0 || rect[3] > 0)) {
                Log.i(TAG, String.format("Face Unmatched but detected, Face Rect - left = %d, top = %d, right = %d, bottom = %d",
                        rect[0], rect[1], rect[2], rect[3]));
                if (listener != null) {
                    listener.onFaceDetected(0);
                }
            }
        }
    }

    /**
     * Counts the rows first to size both arrays, then fills them from a second query in cursor
     * order. It returns false and leaves the arrays unallocated when the table is empty.
     */
    private boolean loadAllTempFaces() {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        cursor = db.rawQuery("SELECT COUNT(userId) FROM tblFaceTemp", null);

        if (cursor.moveToFirst())
            numOfEnrolledTempFeatures = cursor.getInt(0);

        cursor.close();

        if (numOfEnrolledTempFeatures == 0) {
            return false;
        }

        enrolledTempFeatures = new byte[numOfEnrolledTempFeatures * IFaceEngineLib.FEATURE_LEN];
        enrolledTempUserIds = new int[numOfEnrolledTempFeatures];
        int i = 0;

        cursor = db.rawQuery("SELECT userId, face FROM tblFaceTemp", null);
        if (cursor.moveToFirst()) {
            do {
                byte[] regTempFeature = cursor.getBlob(1);

                // Each blob is taken to hold at least FEATURE_LEN bytes; only the first
                // FEATURE_LEN are copied into slot i.
                System.arraycopy(regTempFeature, 0, enrolledTempFeatures, i * IFaceEngineLib.FEATURE_LEN, IFaceEngineLib.FEATURE_LEN);
                enrolledTempUserIds[i++] = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (numOfEnrolledTempFeatures <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Same two-query scheme as loadAllTempFaces for tblFace; with zero rows it returns false and
     * leaves the arrays as startScan cleared them.
     */
    private boolean loadAllFaces() {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        cursor = db.rawQuery("SELECT COUNT(userId) FROM tblFace", null);

        if (cursor.moveToFirst())
            numOfEnrolledFeatures = cursor.getInt(0);

        cursor.close();

        if (numOfEnrolledFeatures == 0)
            return false;

        enrolledFeatures = new byte[numOfEnrolledFeatures * IFaceEngineLib.FEATURE_LEN];
        enrolledUserIds = new int[numOfEnrolledFeatures];
        int i = 0, userId;

        cursor = db.rawQuery("SELECT userId, face FROM tblFace", null);
        if (cursor.moveToFirst()) {
            do {
                userId = cursor.getInt(0);
                enrolledUserIds[i] = userId;

                byte[] regFeature = cursor.getBlob(1);

                System.arraycopy(regFeature, 0, enrolledFeatures, i*IFaceEngineLib.FEATURE_LEN, IFaceEngineLib.FEATURE_LEN);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    /**
     * Extracts a feature from the client-supplied image and checks it against that user's stored
     * feature; ids of 0 or less are refused at once.
     */
    public boolean matchFace(int userId, byte[] faceData) {
        if (userId <= 0) {
            return false;
        }

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];

        faceEngine.jniExtractFeatureForClient(faceData, feature);
        return matchCharacter(userId, feature);
    }

    /**
     * Inserts one tblFace row for the user inside a transaction and reports true whenever userId
     * is positive.
     */
    private boolean addFaceByFeature(int userId, byte[] feature) {
        if (userId <= 0)
            return false;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("face", feature);

        db.insert("tblFace", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * Compares only the first tblFace row returned for the user; it returns false if the user has
     * no row, or if the score is below THRESHOLD_MATCH_VAL.
     */
    public boolean matchCharacter(int userId, byte[] faceCharacter) {
        if (userId <= 0)
            return false;

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        byte[] regFeature = null;
        cursor = db.rawQuery("SELECT userId, face FROM tblFace WHERE userId=" + userId, null);

        if (cursor.moveToFirst()) {
            regFeature = cursor.getBlob(1);
        }
        cursor.close();

        if (regFeature == null)
            return false;

        float fMatchVal = faceEngine.jniFaceMatchFeature(regFeature, faceCharacter, 1);

        if (fMatchVal >= THRESHOLD_MATCH_VAL)
            return true;
        return false;
    }

    public boolean addCharacter(int userId, byte[] characterData) {
        // Needs exactly ENROLL_FEATURE_COUNT features packed back to back; any other length is
        // refused before the engine is used.
        if (userId <= 0 || characterData.length != IFaceEngineLib.FEATURE_LEN * FaceScanner.ENROLL_FEATURE_COUNT)
            return false;

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
        // Only the most central of the supplied features is stored, so each call adds a single
        // row.
        if (selectFeature(characterData, feature) != 0) {
            return false;
        }

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("face", feature);

        db.insert("tblFace", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * faceData holds ENROLL_FEATURE_COUNT records one after another, each starting with an int
     * width at offset and an int height at offset+4, with a total size of w*h + HEADER_SIZE. Each
     * record is copied into pImg, turned into a feature, and the feature set goes to addCharacter.
     */
    public boolean addFace(int userId, byte[] faceData) {
        if (userId <= 0)
            return false;

        byte[] pImg = new byte[FaceScanner.maxStretchWidth * FaceScanner.maxStretchWidth + FaceScanner.HEADER_SIZE];
        int i, nOffset = 0, w, h;

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN * FaceScanner.ENROLL_FEATURE_COUNT];
        byte[] featureOne = new byte[IFaceEngineLib.FEATURE_LEN];

        for (i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++) {
            // Computed in long so that an offset near Integer.MAX_VALUE cannot wrap and pass the
            // header check.
            if ((long) nOffset + 8 > faceData.length)
                return false;
            w = FaceData.getIntValueToByteArray(faceData, nOffset);
            h = FaceData.getIntValueToByteArray(faceData, nOffset + 4);

            if (!isFaceImageInBounds(faceData, nOffset, w, h, pImg.length))
                return false;

            System.arraycopy(faceData, nOffset, pImg, 0, w * h + FaceScanner.HEADER_SIZE);

            faceEngine.jniExtractFeatureForClient(pImg, featureOne);

            System.arraycopy(featureOne, 0, feature, i * IFaceEngineLib.FEATURE_LEN, IFaceEngineLib.FEATURE_LEN);
            // Moves to the next record; for example, a first record of 120 by 150 puts the second
            // at 18000 + HEADER_SIZE.
            nOffset += w * h + FaceScanner.HEADER_SIZE;
        }
        addCharacter(userId, feature);

        pImg = null;
        featureOne = null;
        feature = null;
        return true;
    }

    public void removeFace(int userId) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Deletes every tblFace row for the user; the in-memory arrays keep the old features until
        // the next loadAllFaces.
        db.execSQL("DELETE FROM tblFace WHERE userId = " + userId + ";");
    }

    public void removeAllFaces() {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("DELETE FROM tblFace;");
    }

    /**
     * Replaces the face of every existing tblFace row for the user with the selected feature; if
     * the user has no row, nothing is written, yet the result is still true.
     */
    public boolean updateCharacter(int userId, byte[] characterData) {
        if (userId <= 0 || characterData.length != IFaceEngineLib.FEATURE_LEN * FaceScanner.ENROLL_FEATURE_COUNT)
            return false;

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
        if (selectFeature(characterData, feature) != 0) {
            return false;
        }

        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("face", feature);
        db.update("tblFace", values, "userId" + " = ?", new String[]{String.valueOf(userId)});

        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * Parses and validates faceData exactly as addFace does, then overwrites the stored feature
     * through updateCharacter.
     */
    public boolean updateFace(int userId, byte[] faceData) {
        if (userId <= 0)
            return false;

        byte[] pImg = new byte[FaceScanner.maxStretchWidth * FaceScanner.maxStretchWidth + FaceScanner.HEADER_SIZE];
        int i, nOffset = 0, w, h;

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN * FaceScanner.ENROLL_FEATURE_COUNT];
        byte[] featureOne = new byte[IFaceEngineLib.FEATURE_LEN];

        for (i = 0; i < FaceScanner.ENROLL_FEATURE_COUNT; i++) {
            if ((long) nOffset + 8 > faceData.length)
                return false;
            w = FaceData.getIntValueToByteArray(faceData, nOffset);
            h = FaceData.getIntValueToByteArray(faceData, nOffset + 4);

            if (!isFaceImageInBounds(faceData, nOffset, w, h, pImg.length))
                return false;

            System.arraycopy(faceData, nOffset, pImg, 0, w * h + FaceScanner.HEADER_SIZE);

            faceEngine.jniExtractFeatureForClient(pImg, featureOne);

            System.arraycopy(featureOne, 0, feature, i * IFaceEngineLib.FEATURE_LEN, IFaceEngineLib.FEATURE_LEN);
            nOffset += w * h + FaceScanner.HEADER_SIZE;
        }
        updateCharacter(userId, feature);
        feature = null;
        featureOne = null;
        pImg = null;
        return true;
    }

    /**
     * Rejects negative sizes and computes w*h + HEADER_SIZE in long, so a large w*h cannot
     * overflow. The record must fit both pImg's capacity and the bytes left after offset.
     */
    private static boolean isFaceImageInBounds(byte[] faceData, int offset, int w, int h, int capacity) {
        if (w < 0 || h < 0)
            return false;
        long size = (long) w * h + FaceScanner.HEADER_SIZE;
        return size <= capacity && offset + size <= faceData.length;
    }

    /**
     * Builds a grayscale image from the file, extracts one feature with the same bc and rotate
     * values as frame scanning, and inserts it into tblFaceTemp. Only id 0 is refused here, not
     * negative ids.
     */
    public boolean addTempFace(int userId, File faceImageFile) {
        if (userId == 0)
            return false;

        if (faceImageFile == null)
            return false;

        String imagePath = faceImageFile.getAbsolutePath();

        if (imagePath == null || imagePath.trim().equals(""))
            return false;

        Bitmap bitmap = Utils.decodeImageFile(imagePath);
        if (bitmap == null)
            return false;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pixels = new int[w * h];

        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The pixels have already been copied out, so the bitmap's memory is released before the
        // conversion.
        bitmap.recycle();

        // One gray byte per pixel, the same one-byte-per-pixel layout that the frame path passes
        // to the engine.
        byte[] grays = new byte[w*h];
        Utils.rgb2Gray(pixels, grays, w, h);

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
        if (extractFeature(grays, w, h, 8, 0, feature) != 0) {
            return false;
        }
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("face", feature);

        db.insert("tblFaceTemp", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();

        pixels = null;
        grays = null;
        feature = null;

        return true;
    }

    /**
     * Deletes every tblFaceTemp row for the user; FaceIdentificationTask calls it after moving a
     * matched user into tblFace.
     */
    public void removeTempFace(int userId) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("DELETE FROM tblFaceTemp WHERE userId = " + userId + ";");
    }

    /**
     * Same image-to-feature steps as addTempFace, but it overwrites existing tblFaceTemp rows for
     * the user and inserts nothing when none exist.
     */
    public boolean updateTempFace(int userId, File faceImageFile) {
        if (userId == 0)
            return false;

        if (faceImageFile == null)
            return false;

        String imagePath = faceImageFile.getAbsolutePath();

        if (imagePath == null || imagePath.trim().equals(""))
            return false;

        Bitmap bitmap = Utils.decodeImageFile(imagePath);
        if (bitmap == null)
            return false;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pixels = new int[w * h];

        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();

        byte[] grays = new byte[w*h];
        Utils.rgb2Gray(pixels, grays, w, h);

        byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
        if (extractFeature(grays, w, h, 8, 0, feature) != 0) {
            return false;
        }
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("face", feature);
        db.update("tblFaceTemp", values, "userId" + " = ?", new String[]{String.valueOf(userId)});

        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }


    /**
     * Called on the main thread: onFaceDetected gets a positive id on a match or 0 for a detected
     * but unknown face, and onMatchedFaceData follows a match with the frame size and the face box
     * in that frame's coordinates.
     */
    public interface OnFaceMatchedListener {
        public void onFaceDetected(int userId);

        public void onMatchedFaceData(int imgWidth, int imgHeight, int x1, int y1, int x2, int y2);
    }

    /**
     * onCompleted is called from init's onPostExecute after the engine initializes successfully;
     * the same listener is also passed to the engine's Initialize call.
     */
    public interface OnInitListener {
        void onCompleted();

        void onFailed();
    }

}
