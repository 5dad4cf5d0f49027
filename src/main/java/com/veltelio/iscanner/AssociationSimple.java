/*
 * Pairs a label code with a product code and sends the pair once both are known. Codes come either
 * from the camera, through a barcode detector, or from a scan field submitted with Enter. Both
 * inputs go through validateScan, which strips a leading "$$", puts 8-character codes in the label
 * view and other codes in the product view, then calls sendData when both views hold text. The
 * detector runs on its own thread and hands each accepted read to the UI thread, while the locked
 * flag and a one-second sleep space reads apart. The options menu moves between this screen and
 * the other screens.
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

public class AssociationSimple extends AbsctractSannerAppCompatActivity {
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;
    /**
     * Latest camera read, written on the detector thread and read later by the Runnable posted to
     * the UI thread.
     */
    private String barcodeData;
    private boolean locked;
    private ApiController apiController;
    private EditText txtScan;
    private TextView txtEtiquette;
    private TextView txtProduct1;
    private Button btnClearEtiquette;
    private Button btnClearProd1;
    /**
     * Time in milliseconds when the clear-label button last gained focus, or null when none is
     * pending; Enter in the scan field and a late click both reset it to null.
     */
    private Long startFocus;
    /**
     * Request code passed with the camera permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_association_simple);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        this.apiController = new ApiController(this);
        this.surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        this.txtScan = (EditText) findViewById(R.id.txt_scan);
        // Enter on key-down submits the trimmed field text, empties the field and keeps focus on
        // it so the next entry lands there.
        this.txtScan.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AssociationSimple.this.validateScan(AssociationSimple.this.txtScan.getText().toString().trim());
                    AssociationSimple.this.txtScan.setText("");
                    AssociationSimple.this.txtScan.requestFocus();
                    AssociationSimple.this.startFocus = null;
                    // Returning true consumes the Enter so the field does not handle it as well;
                    // other keys return false and reach the field normally.
                    return true;
                }
                return false;
            }
        });
        this.txtEtiquette = (TextView) findViewById(R.id.txt_etiquette);
        this.txtProduct1 = (TextView) findViewById(R.id.txt_prod_1);
        this.btnClearEtiquette = (Button) findViewById(R.id.btn_clear_etiquette);
        this.btnClearProd1 = (Button) findViewById(R.id.btn_clear_prod1);
        this.btnClearEtiquette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click arriving long after the button got focus sends focus back to the scan field
                if (AssociationSimple.this.startFocus != null && Calendar.getInstance().getTimeInMillis() - AssociationSimple.this.startFocus > 1500) {
                    // Example: focus at 10000 ms and a click at 11000 ms gives 1000, not over
                    // 1500, so the label is cleared; a click at 12000 ms gives 2000 and only moves
                    // focus.
                    AssociationSimple.this.txtScan.requestFocus();
                    AssociationSimple.this.startFocus = null;
                } else {
                    AssociationSimple.this.clear(AssociationSimple.this.txtEtiquette);
                }
            }
        });
        this.btnClearEtiquette.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Recorded on each focus gain; losing focus leaves the value in place until
                    // Enter or a late click sets it back to null.
                    AssociationSimple.this.startFocus = Calendar.getInstance().getTimeInMillis();
                }
            }
        });
        // The product clear button has no focus timing and clears on every click.
        this.btnClearProd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssociationSimple.this.clear(AssociationSimple.this.txtProduct1);
            }
        });
        this.locked = false;
        initialiseDetectorsAndSources();
    }

    /**
     * Empties one result view and hands focus back to the scan field so the next code is entered
     * there.
     */
    private void clear(TextView t) {
        t.setText("");
        this.txtScan.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This item is the current screen, so it is consumed without starting anything.
            case R.id.association_1_button:
                return true;
            case R.id.association_2_button:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.config_button:
                startActivity(new Intent(this, ConfigActivity.class));
                return true;
            case R.id.dissociation_button:
                startActivity(new Intent(this, DissociationActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initialiseDetectorsAndSources() {
        // The detector accepts every barcode format; the camera asks for a 1920x1080 preview with
        // autofocus and feeds its frames to this detector.
        this.barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        this.cameraSource = new CameraSource.Builder(this, this.barcodeDetector).setRequestedPreviewSize(1920, 1080).setAutoFocusEnabled(true).build();
        // The camera can only start once the preview surface exists, because start draws into its
        // holder.
        this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without the permission the preview is not started and access is requested
                    // with code 201.
                    if (ActivityCompat.checkSelfPermission(AssociationSimple.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        AssociationSimple.this.cameraSource.start(AssociationSimple.this.surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(AssociationSimple.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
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
                // Stops the camera when the surface goes away, since it has nowhere left to draw.
                AssociationSimple.this.cameraSource.stop();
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
                if (barcodes.size() != 0 && !AssociationSimple.this.locked) {
                    AssociationSimple.this.barcodeData = barcodes.valueAt(0).displayValue;
                    // Called on the detector's thread: the views are changed on the UI thread.
                    AssociationSimple.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both branches hand the read to validateScan, which removes a leading
                            // "$$" on its own.
                            if (AssociationSimple.this.barcodeData.startsWith("$$")) {
                                AssociationSimple.this.validateScan(AssociationSimple.this.barcodeData.replaceAll("$", ""));
                            } else {
                                AssociationSimple.this.validateScan(AssociationSimple.this.barcodeData);
                            }
                        }
                    });
                    // locked stays true while the detector thread sleeps one second, so camera
                    // detections seen during that window are skipped.
                    AssociationSimple.this.locked = true;
                    AssociationSimple.this.sleep();
                    AssociationSimple.this.locked = false;
                }
            }
        });
    }

    /**
     * Example: "$$12345678" loses its prefix, is 8 characters long and fills the label view; a
     * 13-character code fills the product view. A new code of the same kind overwrites the one
     * shown before.
     */
    private void validateScan(String scanned) {
        System.out.println("Scanned : " + scanned);
        if (scanned.startsWith("$$")) {
            scanned = scanned.substring(2);
        }
        // 8-character codes are labels, anything else is a product
        if (scanned.length() == 8) {
            this.txtEtiquette.setText(scanned);
        } else {
            this.txtProduct1.setText(scanned);
        }
        // The first code of a pair only fills its view; data is sent only once both views are
        // filled. The label is checked after trimming, the product as it is.
        if (!this.txtEtiquette.getText().toString().trim().isEmpty() && !this.txtProduct1.getText().toString().isEmpty()) {
            sendData();
        }
    }

    /**
     * Blocks the calling thread, which is the detector thread when called from receiveDetections;
     * an interruption is logged and ends the wait early.
     */
    private void sleep() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearFields() {
        this.txtEtiquette.setText("");
        this.txtProduct1.setText("");
        this.txtEtiquette.requestFocus();
    }

    @Override
    public void sendData() {
        try {
            this.apiController.sendDataMatchings(this.txtEtiquette.getText().toString().trim(), this.txtProduct1.getText().toString().trim(), null);
        } catch (ConfigException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void sendData(String data) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.cameraSource.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }
}
