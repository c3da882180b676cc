/*
 * Feeds camera preview frames through a native face engine to produce FaceData records for
 * matching or enrollment. init sets up the engine off the UI thread and sets the usuable flag.
 * startScan or startScanToEnroll then opens a camera and registers this object as the preview
 * callback. Each onPreviewFrame may rotate the frame for portrait, then starts a FaceScanTask that
 * detects a face, crops an enlarged box around it, shrinks the crop to at most maxStretchWidth per
 * side and reports to the listener on the UI thread. In enroll mode, crops collect in scannedFaces
 * until ENROLL_FEATURE_COUNT are gathered and are then delivered as one packed array.
 */
package com.normevio.oneface;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;

public class FaceScanner implements Camera.PreviewCallback {
	private static String TAG = "FaceScanner";
	Context context = null;
	Camera camera = null;

	public static final int MODE_ENROLL = 0;
	public static final int MODE_MATCHING = 1;
	public static final int ENROLL_FEATURE_COUNT = 3;

	int mode = MODE_MATCHING;

	SurfaceView cameraPreview = null;
	int currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
	int cameraWidth, cameraHeight;
	byte[] scanedFaceData = null;
	/**
	 * Upper bound on either side of a stored face crop; larger crops are scaled down to fit.
	 */
	public static int maxStretchWidth = 300;
	/**
	 * Evaluates to 24: two ints for width and height plus four ints for the face rectangle.
	 */
	public static int HEADER_SIZE = (4  * 2) + (4 * 4);
	byte[] stretchFaceData = null;

	/**
	 * Non-null only during enrollment: startScanToEnroll creates it, and it is set to null after a
	 * full set is delivered or when startScan switches to matching.
	 */
	ArrayList<FaceData> scannedFaces = null;

	boolean usuable = false;
	IFaceEngineLib faceEngine = null;

	FaceScanTask scanTask = null;

	/**
	 * Each instance handles one frame; onPreviewFrame starts a new one only when no task exists or
	 * the previous one has finished.
	 */
	class FaceScanTask extends AsyncTask<Integer, Void, FaceData> {
		byte[] data;
		int width, height;
		int[] rect = null;

		public FaceScanTask(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
			rect = new int[4];
		}

		@Override
		protected FaceData doInBackground(Integer... params) {
			int bc = 8;
			int rotateFlag = 0;
			// rect receives the detected face box as left, top, right, bottom; a nonzero return
			// yields null.
			int r = scanFace(data, width, height, bc, rotateFlag, rect);

			Log.e(TAG, String
					.format("Face Scanned background --- left = %d, top = %d, right = %d, bottom = %d",
							rect[0], rect[1], rect[2], rect[3]));

			if (r != 0)
				return null;

			Log.e(TAG, String
					.format("Face Scanned --- left = %d, top = %d, right = %d, bottom = %d",
							rect[0], rect[1], rect[2], rect[3]));

			// Grows the face box by 1.6 about its centre and clamps it to the frame. Box
			// (100,80)-(200,200) in a 480x640 frame has centre (150,140) and half sizes 50 and 60,
			// giving crop (70,44)-(230,236), i.e. 160x192.
			float ratio = 1.6f;

			int ccx = (rect[0] + rect[2]) / 2;
			int ccy = (rect[1] + rect[3]) / 2;
			int half_wid = Math.abs(rect[0] - rect[2]) / 2;
			int half_hei = Math.abs(rect[1] - rect[3]) / 2;
			int left = Math.max(0, (int) (ccx - ratio * half_wid));
			int right = Math.min(width - 1, (int) (ccx + ratio * half_wid));
			int top = Math.max(0, (int) (ccy - ratio * half_hei));
			int bottom = Math.min(height - 1, (int) (ccy + ratio * half_hei));

			// Makes the face box relative to the crop's origin; in the example above it becomes
			// (30,36)-(130,156).
			int rLeft = rect[0] - left;
			int rTop = rect[1] - top;
			int rRight = rect[2] - left;
			int rBottom = rect[3] - top;

			int cx = right - left;
			int cy = bottom - top;

			Log.e(TAG, String
					.format("Face Scanned --- width = %d, height = %d, l = %d, t = %d, r = %d, b = %d",
							cx, cy, left, top, right, bottom));

			if ((cx >= 0) && (cy >= 0) && (cx < width) && (cy < height)) {
				scanedFaceData = new byte[cx * cy];

				if (scanedFaceData != null) {
					// Copies rows top..bottom-1, each cx bytes starting at column left, so the
					// buffer is exactly cx*cy bytes.
					for (int i = top; i < bottom; i++) {
						System.arraycopy(data, i * width + left, scanedFaceData,
								(i - top) * cx, cx);
					}

					// Scales so the longer side becomes maxStretchWidth while keeping the aspect
					// ratio. A 400x320 crop gets ratio 0.75, becoming 300x240, and the relative
					// face box shrinks by the same factor.
					if (cx > maxStretchWidth || cy > maxStretchWidth) {
						float ratio_stretch = 1.0f;
						if (cx > cy)
							ratio_stretch = (float) maxStretchWidth / cx;
						else
							ratio_stretch = (float) maxStretchWidth / cy;
						int stretch_cx = (int) (cx * ratio_stretch);
						int stretch_cy = (int) (cy * ratio_stretch);

						stretchFaceData = new byte[stretch_cx * stretch_cy];

						rLeft = (int) (rLeft * ratio_stretch);
						rTop  = (int) (rTop * ratio_stretch);
						rRight = (int) (rRight * ratio_stretch);
						rBottom = (int) (rBottom * ratio_stretch);
						
						faceEngine.jniStretchImage(scanedFaceData, cx, cy, bc,
								rotateFlag, stretchFaceData, stretch_cx,
								stretch_cy);
						scanedFaceData = stretchFaceData;

						cx = stretch_cx;
						cy = stretch_cy;
					}

					// In matching mode every successful crop is returned. In enroll mode a crop is
					// kept only while fewer than ENROLL_FEATURE_COUNT are stored; once the set is
					// full or the list is null, the task yields null.
					FaceData faceData = new FaceData(cx, cy, rLeft, rTop, rRight, rBottom,
							scanedFaceData);
					if (mode == MODE_MATCHING)
						return faceData;

					if (scannedFaces != null && scannedFaces.size() < ENROLL_FEATURE_COUNT) {
						Utils.logToFile(context,
								"scanned index=" + scannedFaces.size());
						scannedFaces.add(faceData);
						return faceData;
					}

				} else
					return null;

			} else {
				Log.e(TAG,
						String.format(
								"Face Scanned --- WOW!!!, width = %d, height = %d",
								cx, cy));
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(FaceData faceData) {
			if (faceData != null) {
				// The reported rectangle is the detection in full-frame coordinates, not the
				// crop-relative one stored in the record.
				if (listener != null)
					listener.onScannedFaceData(width, height, rect[0], rect[1],
							rect[2], rect[3]);

				if (mode == MODE_ENROLL) {
					Utils.logToFile(context,
							"scanned = " + scannedFaces.size());

					// Once the set is complete it is packed and delivered, then dropped, so later
					// enroll frames produce nothing until startScanToEnroll runs again.
					if (scannedFaces != null && scannedFaces.size() == ENROLL_FEATURE_COUNT) {
						if (listener != null) {
							byte[] faces = FaceData
									.fourFaceDataToRawBytes(scannedFaces);
							listener.onFaceScanned(faces, FaceScanner.MODE_ENROLL);
						}

						scannedFaces.clear();
						scannedFaces = null;
					}
				} else {
					byte[] face = FaceData.toRawBytes(faceData);
					if (listener != null) {
						listener.onFaceScanned(face, FaceScanner.MODE_MATCHING);
					}
				}

				scanedFaceData = null;
			} else {
				// Failed detection still reports the frame size, with an all-zero rectangle.
				if (listener != null)
					listener.onScannedFaceData(width, height, 0, 0, 0, 0);
			}
		}
	}

	public FaceScanner(Context context) {
		this.context = context;
		scanTask = null;
	}

	public boolean canUse() {
		return usuable;
	}

	public interface OnFaceScannedListener {
		void onFaceScanned(byte[] faceData, int flag);

		void onScannedFaceData(int width, int height, int left, int top,
				int right, int bottom);
	}

	OnFaceScannedListener listener = null;

	public void setOnOnFaceScannedListener(OnFaceScannedListener listener) {
		this.listener = listener;
	}

	/**
	 * The engine is created only once; a second call finds faceEngine already set, leaves res at
	 * -1 and ends in onFailed.
	 */
	public void init(SurfaceView cameraPreview,
			final FaceManager.OnInitListener listener) {
		this.cameraPreview = cameraPreview;
		final Context ctx = context;

		AsyncTask<Integer, Void, Boolean> task = new AsyncTask<Integer, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... params) {
				int res = -1;
				if (faceEngine == null) {
					// Must run before Initialize because it sets pathOfDic and copies the data
					// assets there.
					init();
					faceEngine = new IFaceEngineLib();
					res = faceEngine.Initialize(ctx, FaceScanner.this, pathOfDic,
							listener);
				}

				return (res == 0);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// usuable is set only here, on the UI thread after success; until then the start
				// methods return false and frames are ignored.
				if (result == true) {
					usuable = true;
					if (listener != null)
						listener.onCompleted();
				} else {
					if (listener != null)
						listener.onFailed();
				}
			}
		};

		task.execute(0);
	}

	/**
	 * mode is set before the checks, so even a false return leaves the scanner in enroll mode. Any
	 * partial set from an earlier enrollment is discarded for a fresh list.
	 */
	public boolean startScanToEnroll() {
		mode = MODE_ENROLL;
		if (cameraPreview == null || usuable == false) {
			return false;
		}

		// An already open camera is reused; currentCameraId stays at the back camera once the
		// front one has failed.
		if (camera == null) {
			try {
				// Tries the front camera first and falls back to the back camera only when that throws.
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

		if (scannedFaces != null) {
			scannedFaces.clear();
			scannedFaces = null;
		}
		scannedFaces = new ArrayList<FaceData>();
		scannedFaces.clear();

		// This preview size is what onPreviewFrame uses to interpret every frame's bytes.
		cameraWidth = camera.getParameters().getPreviewSize().width;
		cameraHeight = camera.getParameters().getPreviewSize().height;

		try {
			camera.setPreviewDisplay(cameraPreview.getHolder());
			camera.setPreviewCallback(this);
			// In portrait only the displayed preview is turned 90 degrees; onPreviewFrame rotates
			// the frame bytes to match.
			if (DisplayUtils.getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				camera.setDisplayOrientation(90);
			}
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Same camera setup as startScanToEnroll, but in matching mode, and any partial enrollment
	 * list is dropped.
	 */
	public boolean startScan() {
		Utils.logToFile(context, "startScan");
		mode = MODE_MATCHING;
		if (cameraPreview == null || usuable == false) {
			return false;
		}

		if (camera == null) {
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

		if (scannedFaces != null) {
			scannedFaces.clear();
			scannedFaces = null;
		}

		cameraWidth = camera.getParameters().getPreviewSize().width;
		cameraHeight = camera.getParameters().getPreviewSize().height;
		try {
			camera.setPreviewDisplay(cameraPreview.getHolder());
			camera.setPreviewCallback(this);
			if (DisplayUtils.getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				camera.setDisplayOrientation(90);
			}
			camera.startPreview();

			Utils.logToFile(context, "startPreview");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

		return true;
	}

	public void stopScan() {
		if (scanTask != null) {
			// Only a running task is cancelled; a pending or finished task is left as is.
			if (scanTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				scanTask.cancel(true);
				scanTask = null;
			}
		}

		if (camera == null)
			return;

		Utils.logToFile(context, "stopScan");

		// Releasing and nulling the camera means the next start call opens it again.
		camera.stopPreview();
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
	}

	public int scanFace(byte[] imageData, int cx, int cy, int bc,
			int rotateFlag, int[] faceRect) {
		return faceEngine.jniDetectFace(imageData, cx, cy, bc, rotateFlag,
				faceRect);
	}

	/**
	 * In enroll mode faceData must be a packed array of ENROLL_FEATURE_COUNT records. Each record
	 * is copied into pImg, which only fits records up to maxStretchWidth square, i.e. w*h of at
	 * most 90000. One feature per record is written, in order, at offsets 0, FEATURE_LEN, and so
	 * on. In matching mode the whole array is passed as one record.
	 */
	public byte[] retrieveCharacter(byte[] faceData, int mode) {
		if (mode == MODE_ENROLL) {
			byte[] pImg = new byte[maxStretchWidth * maxStretchWidth
					+ HEADER_SIZE];
			int nOffset = 0;
			byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN * ENROLL_FEATURE_COUNT];
			byte[] feature_one = new byte[IFaceEngineLib.FEATURE_LEN];
			for (int i = 0; i < ENROLL_FEATURE_COUNT; ++i) {
				int w = FaceData.getIntValueToByteArray(faceData, nOffset);
				int h = FaceData.getIntValueToByteArray(faceData, nOffset + 4);
				System.arraycopy(faceData, nOffset, pImg, 0, w * h
						+ HEADER_SIZE);

				faceEngine.jniExtractFeatureForClient(pImg, feature_one);
				System.arraycopy(feature_one, 0, feature, i * IFaceEngineLib.FEATURE_LEN, IFaceEngineLib.FEATURE_LEN);

				nOffset += (w * h + HEADER_SIZE);
			}

			return feature;
		}

		byte[] feature = new byte[IFaceEngineLib.FEATURE_LEN];
		faceEngine.jniExtractFeatureForClient(faceData, feature);
		return feature;
	}

	// local feature
	public float matchFeature(byte[] feature1, byte[] feature2) {
		return faceEngine.jniMatchFeature(feature1, feature2);
	}

	private boolean checkAndProcessFirstLaunch() {
		// Creates the directory when absent, then copies the "data" asset folder into it on every
		// call.
		if (!new File(pathOfDic).exists()) {
			new File(pathOfDic).mkdirs();
		}

		Utils.copyAssetToSDCard(context, "data", pathOfDic);
		return true;
	}

	private void init() {
		haveSd = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		// pathOfDic is under the app's internal files directory, so it is set whatever external
		// storage reports.
		pathOfSd = context.getFilesDir().getAbsolutePath();
		Log.e("FaceScanner.init", String.format("SDPath=%s", pathOfSd));
		pathOfDic = pathOfSd + "/SmartFace/data";

		Utils.logToFile(context, "FaceScanner - copy data file!");
		checkAndProcessFirstLaunch();
	}

	String pathOfDic, pathOfSd;
	boolean haveSd;

	static byte[] rotatedData = null;

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (canUse() == false)
			return;
		if (scanTask != null) {
			// While the previous task is still busy, this frame is dropped and a one-shot callback
			// is requested so a later frame gets tried.
			if (scanTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.i(TAG, "onPreviewFrame");
				camera.setOneShotPreviewCallback(this);
				return;
			}
		}

		int w = cameraWidth;
		int h = cameraHeight;
		// Rotates the frame 90 degrees counterclockwise: source pixel (x, y) lands at row w-1-x,
		// column y of an h-wide image. Only the first w*h bytes of the frame are rotated and kept.
		// The buffer is allocated on the first portrait frame and reused for later ones.
		if (DisplayUtils.getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& data != null) {
			// rotate data
			if (rotatedData == null) {
				rotatedData = new byte[w * h];
				Utils.logToFile(context, String.format(
						"onPreviewFrame, Portrat Mode width=%d, height=%d",
						h, w));
			}

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++)
					rotatedData[(w - x - 1) * h + y] = data[x + y * w];
			}

			// Swaps the dimensions to match the rotated buffer, so a 640x480 preview becomes
			// 480x640.
			int tmp = w;
			w = h;
			h = tmp;
			data = rotatedData;
		}

		scanTask = new FaceScanTask(data, w, h);
		scanTask.execute(0);
		// From here on, frames arrive through one-shot callbacks, re-armed each time a frame is
		// handled or dropped.
		this.camera.setOneShotPreviewCallback(this);
	}
}
