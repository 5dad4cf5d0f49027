/*
 * Reads barcodes from the camera and sends each one to the API controller for dissociation, with
 * no text field or stored pair. On the detector thread, the first barcode of a detection is
 * stored, sendData(data) is posted to the UI thread, and the thread then sleeps two seconds with
 * locked set, so detections in that time are skipped. sendData(data) calls sendDataDissociate and
 * shows a ConfigException's message in a toast. The camera starts when the preview surface is
 * created, if the permission is granted, and stops when the surface is destroyed.
 */
package com.veltelio.iscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.veltelio.iscanner.controller.ApiController;
import com.veltelio.iscanner.exception.ConfigException;

import java.io.IOException;

public class DissociationActivity extends AbsctractSannerAppCompatActivity {
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;
    /**
     * Latest read, written on the detector thread and read by the Runnable on the UI thread.
     */
    private String barcodeData;
    /**
     * True during the two-second pause after a read; checked before each new detection is used.
     */
    private boolean locked;
    private ApiController apiController;
    /**
     * Request code passed with the camera permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dissociation);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        this.apiController = new ApiController(this);
        this.surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        this.locked = false;
        initialiseDetectorsAndSources();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.association_1_button:
                startActivity(new Intent(this, AssociationSimple.class));
                return true;
            case R.id.association_2_button:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.config_button:
                startActivity(new Intent(this, ConfigActivity.class));
                return true;
            // This item is the current screen, so it is consumed without starting anything.
            case R.id.dissociation_button:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initialiseDetectorsAndSources() {
        // Same setup as the association screen: all formats, a 1920x1080 preview with autofocus
        // feeding this detector.
        this.barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        this.cameraSource = new CameraSource.Builder(this, this.barcodeDetector).setRequestedPreviewSize(1920, 1080).setAutoFocusEnabled(true).build();
        this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without the permission the preview is not started and access is requested
                    // with code 201.
                    if (ActivityCompat.checkSelfPermission(DissociationActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        DissociationActivity.this.cameraSource.start(DissociationActivity.this.surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(DissociationActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera when the preview surface goes away.
                DissociationActivity.this.cameraSource.stop();
            }
        });
        this.barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detected barcode is used, and nothing happens while locked is
                // set.
                if (barcodes.size() != 0 && !DissociationActivity.this.locked) {
                    DissociationActivity.this.barcodeData = barcodes.valueAt(0).displayValue;
                    // Called on the detector's thread: the request and its toast start on the UI
                    // thread.
                    DissociationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read when the Runnable runs on the UI thread, not when
                            // it is posted.
                            DissociationActivity.this.sendData(DissociationActivity.this.barcodeData);
                        }
                    });
                    // locked stays true while this thread sleeps, so camera detections seen during
                    // that window are skipped.
                    DissociationActivity.this.locked = true;
                    DissociationActivity.this.sleep();
                    DissociationActivity.this.locked = false;
                }
            }
        });
    }

    /**
     * Two seconds here, twice the pause used on the association screen; an interruption is logged
     * and ends the wait early.
     */
    private void sleep() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearFields() {
    }

    @Override
    public void sendData() {
    }

    @Override
    public void sendData(String data) {
        try {
            this.apiController.sendDataDissociate(data);
        } catch (ConfigException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
