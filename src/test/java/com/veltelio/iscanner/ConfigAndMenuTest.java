/*
 * Robolectric tests of the configuration screen and the shared menu. They check when the domain
 * field's Save button is enabled, what it stores and reloads, and that every screen's four menu
 * items open the other screens.
 */
package com.veltelio.iscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndMenuTest {

    @Test
    public void savedDomainIsTrimmedAndLoadedAgain() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        EditText domain = config.findViewById(R.id.txtDomain);
        Button save = config.findViewById(R.id.buttonSave);
        // No domain is stored when the screen first opens in a test, so the field starts empty.
        assertEquals("", domain.getText().toString());

        domain.setText("   ");
        // Spaces alone count as empty and keep Save disabled.
        assertFalse(save.isEnabled());
        domain.setText("  scan.local:8080 ");
        assertTrue(save.isEnabled());
        // Saving shows the save_config toast.
        save.performClick();
        assertEquals(config.getString(R.string.save_config), ShadowToast.getTextOfLatestToast());

        ConfigActivity reopened = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // A new instance reads back the domain without its outer spaces.
        assertEquals("scan.local:8080", ((EditText) reopened.findViewById(R.id.txtDomain)).getText().toString());
    }

    @Test
    public void eachScreenMenuOpensTheOtherScreens() {
        // screens[i] is the activity that items[i] opens, so the two arrays must stay in the same
        // order.
        Class<?>[] screens = {AssociationSimple.class, MainActivity.class, ConfigActivity.class, DissociationActivity.class};
        int[] items = {R.id.association_1_button, R.id.association_2_button, R.id.config_button, R.id.dissociation_button};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            ShadowActivity shadow = shadowOf(Robolectric.buildActivity((Class<Activity>) screen).setup().get());
            for (int i = 0; i < items.length; i++) {
                // Each screen's menu handles all four items.
                assertTrue(shadow.clickMenuItem(items[i]));
                if (screens[i] == screen) {
                    // The current screen's own item starts nothing.
                    assertNull(shadow.getNextStartedActivity());
                } else {
                    assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
    }
}
