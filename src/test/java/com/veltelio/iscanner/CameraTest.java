/*
 * Robolectric tests of the camera path. showToCamera draws a CODE_128 into a frame and hands it to
 * the activity's own barcode detector on a worker thread. It then runs the main looper, so what
 * the detector's processor posted takes effect. The tests check dissociation, a label read by the
 * camera, and the CAMERA permission that gates the preview, counting toasts and sounds across each
 * test.
 */
package com.veltelio.iscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.veltelio.iscanner.exception.ConfigException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends ScanTestSupport {

    @Test
    public void detectedCodeIsDissociatedAndAnUnknownOneGetsTheError() throws Exception {
        // The pairing is put straight into the server's map so there is one to dissociate.
        server.pairings().put("12345678", Collections.singletonList("3017620422003"));
        DissociationActivity activity = Robolectric.buildActivity(DissociationActivity.class).setup().get();
        showToCamera(activity, "12345678");
        // Before any domain is saved, a detected code gives the configuration error as toast 1.
        assertEquals(new ConfigException().getMessage(), awaitToast(1));

        // configure adds its save confirmation as toast 2, so the success is toast 3 and the next
        // error is toast 4.
        configure("");
        showToCamera(activity, "12345678");
        assertEquals(activity.getString(R.string.dissociation_reussie), awaitToast(3));
        // The dissociation removed the pairing from the server's map.
        assertFalse(server.pairings().containsKey("12345678"));

        // No pairing exists for this code, so the server answers 404 and the screen reports the
        // error.
        showToCamera(activity, "99999999");
        assertEquals(activity.getString(R.string.dissociation_error), awaitToast(4));
        // Only two sounds play, because the unconfigured attempt played none.
        assertEquals(Arrays.asList(sound(R.raw.plucky), sound(R.raw.ko)), sounds);
    }

    @Test
    public void cameraLabelCompletesTypedProductsAndABlankFrameDoesNothing() throws Exception {
        for (Activity activity : new Activity[]{Robolectric.buildActivity(AssociationSimple.class).setup().get(), Robolectric.buildActivity(MainActivity.class).setup().get()}) {
            // Toasts are reset for each screen so that awaitToast(1) waits for this screen's
            // toast, not for one left by the previous screen.
            ShadowToast.reset();
            type(activity, "PRODUIT-1");
            type(activity, "PRODUIT-2");
            TextView etiquette = activity.findViewById(R.id.txt_etiquette);
            // A blank frame decodes to nothing, so no detection reaches the screen and the label
            // stays empty.
            showToCamera(activity, null);
            assertEquals("", etiquette.getText().toString());
            // As with typed scans, the "$$" prefix is dropped from a label read by the camera.
            showToCamera(activity, "$$12345678");
            assertEquals("12345678", etiquette.getText().toString());
            // With no domain saved in this test, the send started by the label fails with the
            // configuration error.
            assertEquals(new ConfigException().getMessage(), awaitToast(1));
        }
    }

    @Test
    public void previewStartsOnlyWithTheCameraPermission() {
        // Without the permission, creating the surface asks for CAMERA with request code 201.
        ShadowActivity.PermissionsRequest request = createSurface(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(201, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // Once the permission is granted, a new activity starts the preview without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(createSurface(granted));
        // The camera source keeps the holder it was started on, so a non-null preview field shows
        // that start was called.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(granted, "cameraSource"), "preview"));
    }

    /** Creates the preview surface as the window does, and gives the permission request it led to. */
    private static ShadowActivity.PermissionsRequest createSurface(Activity activity) {
        SurfaceView surfaceView = activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated, as when the window's surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // This is null when the activity asked for no permission.
        return shadowOf(activity).getLastRequestedPermission();
    }
}
