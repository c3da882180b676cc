/*
 * Wraps the native faceapi library, which is loaded when the class is first used, and adapts
 * Bitmaps and license checks to its jni calls. Initialize stores the listener and manager object
 * in static fields and starts native initialization. AcceptLicense then asks a license server for
 * a code on a background thread, passes it to native acceptance, marks the manager usable and
 * reports through the listener. The Bitmap overloads copy pixels into a byte array with 4 bytes
 * per pixel and pass bpp 32, while the byte-array overloads hand caller data straight through.
 * Because the listener and manager are static, every instance shares them: AcceptLicense relies on
 * Initialize having set them, and the latest Initialize decides whom it updates.
 */
package com.normevio.oneface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class IFaceEngineLib {
    final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    public static final int FEATURE_LEN = 4016;

    /**
     * Shared by all instances; written by Initialize and read later by the AcceptLicense
     * background task, so a newer Initialize redirects any pending license result.
     */
    static FaceManager.OnInitListener g_listener = null;
    static Object g_manager = null;

    static {
        // Every jni method below binds to this library, so a missing library makes class
        // initialization fail before any call can run.
        System.loadLibrary("faceapi");
    }

    /**
     * The listener and manager are stored before the native call so that a later AcceptLicense can
     * report to them; the native result is returned unchanged.
     */
    public int Initialize(Context console, Object obj, String license, FaceManager.OnInitListener listener) {
        g_listener = listener;
        g_manager = obj;
        return jniFaceAPIInitialize(console, license);
    }

    public void AcceptLicense(Object console, String license) {
        Log.i("Java", "call accepted = " + license );
        final String scode = license;
        final Object activity = console;
        // The request runs on the shared AsyncTask executor, so this method returns at once and
        // the outcome arrives only through g_listener callbacks, made on that background thread.
        AsyncTask.execute(new Runnable(){
            @Override
            public void run() {
                URL myEndpoint = null;
                try{
                    // The code is appended to the query, followed directly by LICENSE_KEY, with no
                    // separator or URL encoding.
                    myEndpoint = new URL("https://license.vendor.example/?code="+scode+LICENSE_KEY);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                HttpURLConnection myConnection = null;
                try {
                    myConnection = (HttpURLConnection) myEndpoint.openConnection();
                    myConnection.setConnectTimeout(5000);
                    // Only the connect timeout is set; any status other than 200 reports failure
                    // without reading the body.
                    if (myConnection.getResponseCode() != 200) {
                        Log.e("error", "can't connect license server.");
                        g_listener.onFailed();
                        return;
                    }
                    Log.i("Authentication", "Connect Ok");
                    InputStream responseBody = myConnection.getInputStream();

                    InputStreamReader responseBodyReader =
                            new InputStreamReader(responseBody, "UTF-8");

                    JsonReader jsonReader = new JsonReader(responseBodyReader);
                    jsonReader.beginObject(); // Start processing the JSON object
                    // An empty JSON object ends the task without calling either listener method.
                    if (!jsonReader.hasNext()) {
                        return;
                    }
                    // Only the first key is examined: if it is code, its string value decides the
                    // result; otherwise the value is skipped and failure is reported without
                    // reading later keys.
                    String key = jsonReader.nextName(); // Fetch the first key
                    if (key.equals("code")) { // Check if desired key
                        // Fetch the value as a String
                        String value = jsonReader.nextString();
                        // Native acceptance returns 0 on success; the manager is marked usable
                        // before onCompleted, so the listener already sees it as usable.
                        if(jniAcceptLicense((Context)activity, value) == 0){
                            Log.i("checking license", "OK");
                            // g_manager is handled as either a FaceManager or a FaceScanner, each
                            // with its own usuable flag.
                            if(g_manager instanceof FaceManager) {
                                FaceManager tmp = ((FaceManager) g_manager);
                                tmp.usuable = true;
                            }
                            else {
                                FaceScanner tmp = ((FaceScanner) g_manager);
                                tmp.usuable = true;
                            }
                            g_listener.onCompleted();
                        }
                        else {
                            Log.i("checking license", "failed");
                            g_listener.onFailed();
                        }
                        return;
                    }
                    jsonReader.skipValue(); // Skip the value of another key
                    g_listener.onFailed();
                }
                catch (IOException e)
                {
                    // Network and JSON read errors both end in onFailed.
                    e.printStackTrace();
                    g_listener.onFailed();
                }
            }
        });
    }

    public void UnInitialize() {
        jniFaceRelease();
    }

    /**
     * Expands 8-bit gray values into ARGB_8888 pixels by copying each byte into the three colour
     * bytes and setting alpha to 0xff, e.g. 0x80 becomes 0x80, 0x80, 0x80, 0xff. Height is
     * temp.length / cx, so 100 bytes with cx 10 give a 10×10 image; null input gives null.
     */
    public static Bitmap getBitmapFromByte(byte[] temp,int cx) {
        if (temp == null) return null;
        byte[] img32 = new byte[4*temp.length];

        for(int i=0;i<temp.length;i++)
        {
            img32[3 + 4 * i] = (byte) 0xff;
            int b = temp[i];
            img32[2 + 4 * i] = (byte) b;img32[1 + 4 * i] = (byte) b;img32[4 * i] = (byte) b;
        }
        Bitmap img = Bitmap.createBitmap(cx, temp.length/cx, Bitmap.Config.ARGB_8888);
        img.copyPixelsFromBuffer(ByteBuffer.wrap(img32));
        return img;
    }

    /**
     * Copies the pixels into a heap buffer of width*height*4 bytes and passes its backing array
     * with bpp 32, which matches the layout of ARGB_8888 bitmaps.
     */
    public int EnrollProc(Bitmap image, int nFlag, byte[] feature) {
        int cx = image.getWidth(), cy = image.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(cx * 4 * cy);
        image.copyPixelsToBuffer(buffer);

        Log.e("EnrollProc", "jniFaceEnrollProc start");
        int res = jniFaceEnrollProc(buffer.array(), cx, cy, 32, nFlag, feature);
        Log.e("EnrollProc", "jniFaceEnrollProc end");
        buffer.clear();
        return res;
    }

    public int EnrollProc(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature) {
        return jniFaceEnrollProc(image, cx, cy, bpp, nFlag, feature);
    }

    public Bitmap GetFaceNormalImage() {
        byte[] tmp = jniGetFaceNormalImage();
        // The native image is converted with a fixed width of 151; a null array from native gives
        // a null Bitmap.
        return getBitmapFromByte(tmp, 151);
    }

    public native int jniFaceAPIInitialize(Context console, String license);
    public native void jniFaceRelease();
    public native byte[] jniGetFaceNormalImage();
    public native int jniFaceEnrollProc(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature);
    public native int jniMatchFaceOneToN(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature, int mnDBIdx, int[] pLandmark);
    public native int jniDetectFace(byte[] image, int cx, int cy, int bpp, int nFlag, int[] landmark);
    public native int jniMatchFaceOneToNFromDetector(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature, int mnDBIdx, int[] pLandmark);
    public native float jniMatchFaceOneToOne(byte[] image, int cx, int cy, int bpp, int nFlag, byte[] feature, int mnDBIdx);
    public native float jniFaceMatchFeature(byte[] feature1, byte[] feature2, int nFlag);
    public native int jniAcceptLicense(Context console, String code);
    public native int jniStretchImage(byte[] src, int scx, int scy, int bpp, int nFlag, byte[] dest, int dcx, int dcy);
    public native int jniExtractFeatureForClient(byte[] image, byte[] feature);
    public native float jniMatchFeature(byte[] feat1, byte[] feat2);

    public int MatchFaceOneToN(byte[] image, int cx, int cy, int bpp, byte[] feature, int mnDBIdx, int[] pLandmark){
        // Caller bytes pass through with nFlag fixed at 0.
        return  jniMatchFaceOneToN(image, cx, cy, bpp, 0, feature, mnDBIdx, pLandmark);
    }

    public int MatchFaceOneToN(Bitmap image, byte[] feature, int mnDBIdx, int[] pLandmark) {
        int cx = image.getWidth(), cy = image.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(cx * 4 * cy);
        image.copyPixelsToBuffer(buffer);

        int nResult = jniMatchFaceOneToN(buffer.array(), cx, cy, 32, 0, feature, mnDBIdx, pLandmark);
        Log.i("MatchFaceOneToN", "Matching is done");
        buffer.clear();
        return nResult;
    }

    /**
     * Copies pixels the same way as EnrollProc(Bitmap, ...), but forwards the caller's nFlag and
     * returns the native float score.
     */
    public float MatchFaceOneToOne(Bitmap image, int nFlag, byte[] feature, int mnDBIdx) {
        int cx = image.getWidth(), cy = image.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(cx * 4 * cy);
        image.copyPixelsToBuffer(buffer);

        float fScore = jniMatchFaceOneToOne(buffer.array(), cx, cy, 32, nFlag, feature, mnDBIdx);
        buffer.clear();
        return fScore;
    }
}
