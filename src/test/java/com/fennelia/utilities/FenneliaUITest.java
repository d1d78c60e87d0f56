/*
 * A Robolectric test of FenneliaUI.showAlertDialog, which builds an AlertDialog from a JSON spec.
 * Clicking a button sends an empty message to that button's target and function through Host. The
 * test first covers a dialog with only the cancel button, then one with three extra buttons.
 */
package com.fennelia.utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fennelia.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FenneliaUITest {

    @Test
    public void showsTheDialogAndSendsTheClickedButton() {
        Host.launch();
        FenneliaUI.showAlertDialog("{\"title\":\"Quit\",\"message\":\"Leave?\","
                + "\"cancelButtonTitle\":\"OK\",\"cancelTarget\":\"Menu\",\"cancelFunction\":\"Stay\"}");
        // With no otherButtons in the spec, the cancel title lands on the negative button.
        AlertDialog alone = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", alone.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        alone.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs queued main-thread work, so the click's message is recorded before the assertion.
        Host.idle();
        assertEquals(singletonList(""), Host.sent("Menu", "Stay"));

        FenneliaUI.showAlertDialog("{\"title\":\"Quit\",\"message\":\"Leave the game?\","
                + "\"cancelButtonTitle\":\"No\",\"cancelTarget\":\"Menu\",\"cancelFunction\":\"Stay\","
                + "\"otherButtons\":[{\"title\":\"Yes\",\"target\":\"Menu\",\"function\":\"Leave\"},"
                + "{\"title\":\"Later\",\"target\":\"Menu\",\"function\":\"Remind\"},"
                + "{\"title\":\"Never\",\"target\":\"Menu\",\"function\":\"Never\"}]}");
        // AlertDialog has three standard buttons; the cancel button is negative, the first other
        // button is positive and the second is neutral, so the test checks no slot for "Never".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit", shadowOf(dialog).getTitle());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals(singletonList(""), Host.sent("Menu", "Remind"));
        // asList() with no arguments is an empty list; Leave receives nothing, which shows that
        // the neutral click fired only Remind.
        assertEquals(asList(), Host.sent("Menu", "Leave"));
    }
}
