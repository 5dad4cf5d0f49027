/*
 * Each test gets its own matchings server on a port the system picks, and stops it afterwards. The
 * media provider installed before each test records every sound a screen plays. Tests drive
 * screens through configure, type and showToCamera. They then call awaitToast to run the main
 * looper until answers arriving on other threads have been posted back and toasted.
 */
package com.veltelio.iscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matchings.MatchingsServer;

/**
 * Host set-up shared by the scan screens' tests: the matchings server stand-in on a free loopback
 * port, media the host can play, and the scanner and camera played by the test.
 */
public abstract class ScanTestSupport {
    /**
     * Built with port 0, so port() gives the real port; each test gets a new server.
     */
    protected MatchingsServer server;
    /** Data sources of the sounds played, in order. */
    protected final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new MatchingsServer(0);
        // The provider is asked about each data source a MediaPlayer is given, which records the
        // sounds in the order they are set; an empty MediaInfo lets any source be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges in progress.
        server.stop();
    }

    /** Saves the stand-in's domain through the configuration screen. */
    protected void configure(String path) {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.txtDomain)).setText("localhost:" + server.port() + path);
        // Saving also shows a toast, which callers' toast counts must include.
        config.findViewById(R.id.buttonSave).performClick();
    }

    /** Types a code into the scan field and ends it with ENTER, as a keyboard-wedge scanner does. */
    protected static void type(Activity activity, String code) {
        EditText scan = activity.findViewById(R.id.txt_scan);
        scan.setText(code);
        // Only the key-down event is sent, and the scan field acts on it.
        scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Shows a CODE_128 (or, for null, a blank frame) to the activity's current detector from a
     * worker thread, as a camera's frame thread does, then runs what it posted to the main looper.
     */
    protected static void showToCamera(Activity activity, String code) throws Exception {
        int width = 400;
        int height = 100;
        // NV21 holds width x height luminance bytes followed by half as many chroma bytes: 400 x
        // 100 x 3 / 2 = 60000.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, which leaves a grey-scale image once the luminance is written.
        Arrays.fill(nv21, (byte) 128);
        // A blank BitMatrix has no bars set, so the whole frame comes out white.
        BitMatrix bits = code == null ? new BitMatrix(width, height) : new Code128Writer().encode(code, BarcodeFormat.CODE_128, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // In the luminance plane a bar pixel is black (0) and a space is white (255).
                nv21[y * width + x] = bits.get(x, y) ? 0 : (byte) 255;
            }
        }
        Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21).build();
        // This is the activity's own detector, read by reflection, so detections go to the
        // processor the activity set.
        Detector<Object> detector = ReflectionHelpers.getField(activity, "barcodeDetector");
        Throwable[] thrown = new Throwable[1];
        // A separate thread lets the processor run off the main thread, as with a real camera.
        Thread camera = new Thread(() -> detector.receiveFrame(frame));
        // An exception on that thread would not fail the test by itself, so it is kept and
        // rethrown after join.
        camera.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        camera.start();
        camera.join();
        if (thrown[0] != null) {
            throw new AssertionError("camera thread", thrown[0]);
        }
        // Runs what the processor posted to the main looper, such as field updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the count of toasts reaches shown, for 10 s at most. */
    protected static String awaitToast(int shown) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s; each round runs whatever answers from other threads
        // have posted by then.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the latest text even when the count was not reached, so a timeout shows up as a
        // wrong text in the caller's assertion.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static DataSource sound(int raw) {
        // Recorded sounds equal this only when the player got the same android.resource URI for
        // the raw id.
        return DataSource.toDataSource("android.resource://com.veltelio.iscanner/" + raw);
    }
}
