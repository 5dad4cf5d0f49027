/*
 * Robolectric tests of the association screens, fed through ScanTestSupport the way a
 * keyboard-wedge scanner would feed them. Each test types codes into the scan field and waits for
 * toasts by running the main looper. It then checks the pairings held by the local matchings
 * server, the emptied fields and the sounds recorded. Toast counts include the confirmation that
 * configure shows, so a test that configures the domain waits for one toast more than it sends.
 */
package com.veltelio.iscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.veltelio.iscanner.controller.ApiController;
import com.veltelio.iscanner.exception.ConfigException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AssociationTest extends ScanTestSupport {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void twoProductAssociationReachesTheServer() throws Exception {
        // An empty path saves "localhost:" plus the server's port, so the saved domain is the
        // server's address alone.
        configure("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three typed scans are timed: if the send started by the third one held the main
        // thread while waiting for the answer, typing would take 2 s or more and fail here.
        long start = System.currentTimeMillis();
        type(activity, "12345678");
        type(activity, "3017620422003");
        type(activity, "5449000000996");
        assertTrue("typed scans hold the main thread", System.currentTimeMillis() - start < 2000);

        // Two toasts are awaited: the first is configure's save confirmation, the second is the
        // association result.
        assertEquals(activity.getString(R.string.association_reussie), awaitToast(2));
        // The first code typed becomes the pairing's key and the two products become its items,
        // kept in scan order.
        assertEquals(Arrays.asList("3017620422003", "5449000000996"), server.pairings().get("12345678"));
        // Joining the three fields gives "" only when all three were emptied after the success.
        assertEquals("", text(activity, R.id.txt_etiquette) + text(activity, R.id.txt_prod_1) + text(activity, R.id.txt_prod_2));
        // Exactly one sound plays, the success sound plucky, and no ko.
        assertEquals(Collections.singletonList(sound(R.raw.plucky)), sounds);
    }

    /**
     * AssociationSimple pairs one product with a label; here the product is typed first and the
     * label second, with a 1 s limit for the two scans.
     */
    @Test
    public void simpleAssociationReachesTheServer() throws Exception {
        configure("");
        AssociationSimple activity = Robolectric.buildActivity(AssociationSimple.class).setup().get();
        long start = System.currentTimeMillis();
        type(activity, "3017620422003");
        type(activity, "87654321");
        assertTrue("typed scans hold the main thread", System.currentTimeMillis() - start < 1000);

        assertEquals(activity.getString(R.string.association_reussie), awaitToast(2));
        // The stored list holds the lone product under the label's code.
        assertEquals(Collections.singletonList("3017620422003"), server.pairings().get("87654321"));
        assertEquals(Collections.singletonList(sound(R.raw.plucky)), sounds);
    }

    /**
     * Calls the controller directly to show that a one-product send after a two-product one
     * carries only its own product; the third argument is null here.
     */
    @Test
    public void oneProductMatchingAfterATwoProductOneSendsOneItem() throws Exception {
        configure("");
        ApiController controller = new ApiController(Robolectric.buildActivity(AssociationSimple.class).setup().get());
        controller.sendDataMatchings("12345678", "3017620422003", "5449000000996");
        // Waiting for toast 2 (after configure's confirmation) keeps the two sends from
        // overlapping.
        awaitToast(2);
        controller.sendDataMatchings("87654321", "3017620422003", null);
        awaitToast(3);
        // The second pairing would have two items if anything from the first send carried over.
        assertEquals(Collections.singletonList("3017620422003"), server.pairings().get("87654321"));
    }

    /**
     * No domain is saved in this test, so the send fails with the configuration error and that is
     * the only toast counted.
     */
    @Test
    public void scansAreRoutedThenUnconfiguredSendToastsTheConfigError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity, "PRODUIT-1");
        // A "$$" prefix marks a label: the prefix is dropped and the code is shown in the label
        // field, while the product typed before it stays in the first product field.
        type(activity, "$$12345678");
        assertEquals("12345678", text(activity, R.id.txt_etiquette));
        assertEquals("PRODUIT-1", text(activity, R.id.txt_prod_1));
        assertEquals("", text(activity, R.id.txt_prod_2));

        // The third code fills the second product field and completes the set, which starts the
        // send.
        type(activity, "PRODUIT-2");
        assertEquals("PRODUIT-2", text(activity, R.id.txt_prod_2));
        assertEquals(new ConfigException().getMessage(), awaitToast(1));
        // The server stored no pairing.
        assertTrue(server.pairings().isEmpty());
    }

    /**
     * "/inconnu" is appended to the saved domain, so the server answers the send with an error.
     */
    @Test
    public void errorAnswerToastsTheErrorAndPlaysKo() throws Exception {
        configure("/inconnu");
        AssociationSimple activity = Robolectric.buildActivity(AssociationSimple.class).setup().get();
        // The label comes first here and the product first in the success test, so either order
        // completes a pair.
        type(activity, "87654321");
        type(activity, "3017620422003");

        // Toast 2 again follows the save confirmation.
        assertEquals(activity.getString(R.string.association_error), awaitToast(2));
        // The fields are emptied after a failed send too.
        assertEquals("", text(activity, R.id.txt_etiquette) + text(activity, R.id.txt_prod_1));
        // On failure the ko sound plays in place of plucky.
        assertEquals(Collections.singletonList(sound(R.raw.ko)), sounds);
    }

    /**
     * The product clear buttons empty their field and send focus back to the scan field. The
     * label's clear button empties the label only when it is clicked soon after it took focus.
     */
    @Test
    public void labelClearButtonOnlyRefocusesAfterHoldingFocus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView etiquette = activity.findViewById(R.id.txt_etiquette);
        TextView product1 = activity.findViewById(R.id.txt_prod_1);
        TextView product2 = activity.findViewById(R.id.txt_prod_2);
        TextView button = activity.findViewById(R.id.btn_clear_etiquette);
        etiquette.setText("12345678");
        product1.setText("PRODUIT-1");
        product2.setText("PRODUIT-2");

        activity.findViewById(R.id.btn_clear_prod1).performClick();
        activity.findViewById(R.id.btn_clear_prod2).performClick();
        assertEquals("", product1.getText().toString() + product2.getText().toString());
        // Focus is back on the scan field, so the next wedge scan lands there.
        assertTrue(activity.findViewById(R.id.txt_scan).hasFocus());

        assertTrue(button.requestFocus());
        // After 1.6 s of focus, a click keeps the label and only moves focus back to the scan
        // field.
        Thread.sleep(1600);
        button.performClick();
        assertEquals("12345678", etiquette.getText().toString());
        assertTrue(activity.findViewById(R.id.txt_scan).hasFocus());

        // When the same button takes focus again and is clicked at once, it clears the label.
        button.requestFocus();
        button.performClick();
        assertEquals("", etiquette.getText().toString());
    }
}
