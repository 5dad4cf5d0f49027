/*
 * Collects one 8-character label code and up to two product codes, from either the camera or a
 * text field that a keyboard-style scanner fills and ends with Enter, and hands them to
 * ApiController once all three views hold text. Camera frames go through a BarcodeDetector whose
 * processor passes the first value found to validateScan on the UI thread and then holds the
 * detector thread so the same code is not read again at once. validateScan routes each value into
 * a view by its length and triggers sendData. The camera and detector are built in
 * initialiseDetectorsAndSources, released in onPause and rebuilt in onResume. The menu opens the
 * other screens.
 */
package com.veltelio.iscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import java.util.Calendar;

/**
 * Implements clearFields and sendData from AbsctractSannerAppCompatActivity; ApiController calls
 * clearFields back after each response.
 */
public class MainActivity extends AbsctractSannerAppCompatActivity {

    private SurfaceView surfaceView;
    private EditText scan;
    private TextView txtEtiquette;
    private TextView txtProduct1;
    private TextView txtProduct2;
    private Button btnClearEtiquette;
    private Button btnClearProd1;
    private Button btnClearProd2;

    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;

    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Written on the detector thread and read later inside the UI runnable, so it holds the most
     * recent camera value, not a per-detection copy.
     */
    private String barcodeData;
    /**
     * True during the 2 s pause after a camera detection; camera detections that arrive meanwhile
     * are dropped.
     */
    private boolean locked;
    /**
     * Time in milliseconds when the clear-label button last gained focus; null when unset. It is
     * reset when a scan is entered or the delayed-click branch fires.
     */
    private Long startFocus;

    private ApiController apiController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        apiController = new ApiController(this);

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        scan = (EditText) findViewById(R.id.txt_scan);
        txtEtiquette = (TextView) findViewById(R.id.txt_etiquette);
        txtProduct1 = (TextView) findViewById(R.id.txt_prod_1);
        txtProduct2 = (TextView) findViewById(R.id.txt_prod_2);
        btnClearEtiquette = (Button) findViewById(R.id.btn_clear_etiquette);
        btnClearProd1 = (Button) findViewById(R.id.btn_clear_prod1);
        btnClearProd2 = (Button) findViewById(R.id.btn_clear_prod2);

        btnClearEtiquette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click more than 1500 ms after the button gained focus only sends focus back to
                // the scan field. With focus at 10000 and a click at 11600, the delta is 1600, so
                // the label is kept. A click at 11000 gives a delta of 1000, so the label is
                // cleared.
                if (startFocus != null) {
                    Long currentFocus = Calendar.getInstance().getTimeInMillis();
                    long deltaFocus = currentFocus - startFocus;
                    if (deltaFocus > 1500){
                        scan.requestFocus();
                        startFocus = null;
                        return;
                    }
                }
                clear(txtEtiquette);
            }
        });
        btnClearEtiquette.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startFocus = Calendar.getInstance().getTimeInMillis();
                }
            }
        });
        btnClearProd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear(txtProduct1);
            }
        });
        btnClearProd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear(txtProduct2);
            }
        });

        scan.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so one press validates once.
                // Returning true consumes it, and returning false lets every other key reach the
                // EditText as typed input.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    validateScan(scan.getText().toString().trim());
                    // Emptying the field and taking focus back means the next scanner burst starts
                    // from empty text.
                    scan.setText("");
                    scan.requestFocus();
                    startFocus = null;
                    return true;
                }
                return false;
            }
        });

        locked = false;

        // onResume also calls this, so a fresh detector and camera source replace these after
        // every pause.
        initialiseDetectorsAndSources();
    }

    /**
     * Empties one view and puts focus back on the scan field, so further scanner input lands there
     * and not on the button.
     */
    private void clear(TextView txt) {
        txt.setText("");
        scan.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.association_1_button:
                startActivity(new Intent(this, AssociationSimple.class));
                return true;
            case R.id.association_2_button:
                return true;
            case R.id.dissociation_button:
                startActivity(new Intent(this, DissociationActivity.class));
                return true;
            case R.id.config_button:
                startActivity(new Intent(this, ConfigActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a detector for every barcode format and a 1920x1080 autofocus camera source on it.
     * The camera starts only when the preview surface exists and the camera permission is held,
     * and it stops when the surface is destroyed.
     */
    private void initialiseDetectorsAndSources() {
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(1920, 1080).setAutoFocusEnabled(true).build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        // Without permission the camera is not started here; the surface must be
                        // created again after permission is granted before the preview runs.
                        ActivityCompat.requestPermissions(MainActivity.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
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
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first item of the detection set is used; empty frames and frames that
                // arrive while locked are ignored.
                if (barcodes.size() != 0 && !locked) {
                    barcodeData = barcodes.valueAt(0).displayValue;
                    // The detector calls back on its own thread; the views are changed on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (barcodeData.startsWith("$$")) {
                                validateScan(barcodeData.replaceAll("$", ""));
                            } else {
                                validateScan(barcodeData);
                            }
                        }
                    });
                    // Blocks the detector thread for 2000 ms.
                    locked = true;
                    sleep();
                    locked = false;
                }
            }
        });

    }

    /**
     * Strips a leading "$$", then sends a value of exactly 8 characters to the label view. Any
     * other length fills product 1 if it is empty and otherwise overwrites product 2. For example,
     * "$$AB12CD34" becomes "AB12CD34", which has a length of 8 and goes to the label. A 13-digit
     * code goes to product 1 first and to product 2 after that.
     */
    private void validateScan(String scan) {
        System.out.println("Scanned : " + scan);
        if (scan.startsWith("$$"))
            scan = scan.substring(2);
        System.out.println("Scan : " + scan);
        if (scan.length() == 8) {
            txtEtiquette.setText(scan);
        } else {
            if (txtProduct1.getText().toString().isEmpty()) {
                txtProduct1.setText(scan);
            } else {
                txtProduct2.setText(scan);
            }
        }

        // Sends only when all three views are non-empty, so from here a matching always carries
        // two products.
        if (!txtEtiquette.getText().toString().isEmpty() && !txtProduct1.getText().toString().isEmpty() && !txtProduct2.getText().toString().isEmpty()) {
            sendData();
        }
    }

    /**
     * Blocks the calling thread for 2 s. An interrupt ends the wait early and is only printed.
     */
    private void sleep() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from ApiController's response listeners after success or error, so each attempt
     * starts the next set from empty views, with focus on the label.
     */
    @Override
    public void clearFields() {
        txtEtiquette.setText("");
        txtProduct1.setText("");
        txtProduct2.setText("");
        txtEtiquette.requestFocus();
    }

    @Override
    public void sendData(String scan) {

    }

    /**
     * Sends the trimmed texts of the three views. A ConfigException, raised when the server domain
     * cannot be resolved, is shown as a long toast, and nothing is queued.
     */
    @Override
    public void sendData() {
        try {
            apiController.sendDataMatchings(txtEtiquette.getText().toString().trim(), txtProduct1.getText().toString().trim(), txtProduct2.getText().toString().trim());
        } catch (ConfigException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the screen is not in front; onResume builds a new source
        // because this one is released.
        cameraSource.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }
}
