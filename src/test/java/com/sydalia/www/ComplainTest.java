/*
 * Tests the complaint dialog opened from an ad's detail screen through DetailTest.open, and what
 * the stub server stores for it. A complaint needs either a chosen reason or some text; without
 * one the dialog stays open and only a toast appears. Stored complaints carry the ad id, the
 * device id, the reason id and the trimmed text.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The complaint dialog of an ad's detail. */
public class ComplainTest extends AppTestBase {
    /**
     * Opens the detail for the ad id and presses complain, checking the dialog's title before
     * returning it.
     */
    static AlertDialog complain(int id) throws Exception {
        DetailTest.open(id).findViewById(R.id.btnComplain).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("شکایت", text(dialog.getWindow().getDecorView(), R.id.title));
        return dialog;
    }

    @Test
    public void aReasonIsStoredOnTheServer() throws Exception {
        startMain();
        AlertDialog dialog = complain(36);
        // Choosing the radio button at index 1 is stored as ReasonID 3.
        RadioGroup reasons = (RadioGroup) dialog.findViewById(R.id.radGroupComplain);
        ((RadioButton) reasons.getChildAt(1)).setChecked(true);
        dialog.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("شکایت شما ثبت شد.", ShadowToast.getTextOfLatestToast());
        Map<String, String> stored = StubServer.complaints().get(0);
        assertEquals("36", stored.get("KalaID"));
        assertEquals(DEVICE_ID, stored.get("DeviceID"));
        assertEquals("3", stored.get("ReasonID"));
        // With no text typed, the stored text is empty.
        assertEquals("", stored.get("Text"));
    }

    @Test
    public void aComplaintNeedsAReasonOrAText() throws Exception {
        startMain();
        AlertDialog dialog = complain(35);
        // Neither a reason nor text is given, so only a toast shows and the dialog stays open.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("لطفا مورد شکایت را انتخاب و یا توضیح دهید", ShadowToast.getTextOfLatestToast());
        // The padded text is stored trimmed, and ReasonID is "1" when no reason is chosen.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txtDescription)).setText(" شماره تماس اشتباه است ");
        dialog.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, StubServer.complaints().size()); // the first tap sent nothing
        Map<String, String> stored = StubServer.complaints().get(0);
        assertEquals("1", stored.get("ReasonID"));
        assertEquals("شماره تماس اشتباه است", stored.get("Text"));
    }
}
