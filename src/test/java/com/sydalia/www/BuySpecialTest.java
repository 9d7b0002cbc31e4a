/*
 * Checks the special-ad flow after saving an ad, from the info dialog that guards the checkbox to
 * the buy button in the save dialog. The first test keeps the form's own billing helper and
 * expects an error toast and no server change. The second swaps in PaidHelper, which answers a
 * paid purchase at once and records what is consumed, so the server's transaction and the ad's
 * special flag can be checked.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import util.IabHelper;
import util.IabResult;
import util.Purchase;

public class BuySpecialTest extends AppTestBase {
    @Test
    public void billingStandInAnswersUnpaid() throws Exception {
        AddEditKala form = AddEditKalaTest.open(startMain());
        AddEditKalaTest.fill(form, "ماشین لباسشویی");
        CheckBox special = form.findViewById(R.id.chkRequestSpecialByUser);
        special.performClick();
        // The click opens the info dialog instead of checking the box; cancelling it leaves the
        // box unchecked.
        assertFalse(special.isChecked()); // the special-ad info comes first
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(special.isChecked());
        special.performClick();
        // Only btnDoSpecial in the info dialog checks the box.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDoSpecial).performClick();
        assertTrue(special.isChecked());
        form.findViewById(R.id.btnConfirm).performClick();
        View buy = AddEditKalaTest.awaitSaved().findViewById(R.id.btnBuyFromBazaar);
        StubServer.Ad ad = AddEditKalaTest.newest();
        // The request for a special ad is sent with the ad itself.
        assertTrue(ad.RequestSpecialByUser);

        // With the form's own billing helper, buying ends in a billing-error toast, and the ad
        // stays ordinary with no transaction stored.
        buy.performClick();
        assertTrue(text(ShadowToast.getLatestToast().getView(), R.id.text).startsWith("در ارتباط با اپ کافه‌بازار مشکلی بروز نموده."));
        assertFalse(ad.Special);
        assertTrue(StubServer.transactions().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndMakesTheAdSpecial() throws Exception {
        AddEditKala form = AddEditKalaTest.open(startMain());
        AddEditKalaTest.fill(form, "یخچال ساید بای ساید");
        form.findViewById(R.id.chkRequestSpecialByUser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDoSpecial).performClick();
        form.findViewById(R.id.btnConfirm).performClick();
        View buy = AddEditKalaTest.awaitSaved().findViewById(R.id.btnBuyFromBazaar);
        final StubServer.Ad ad = AddEditKalaTest.newest();
        // The helper is replaced and bazaarIsOK is set so that the buy press starts a purchase
        // flow.
        PaidHelper helper = new PaidHelper(form);
        form.mHelper = helper;
        form.bazaarIsOK = true;

        buy.performClick();
        // The server marks the ad special only after the purchase has been consumed and reported.
        waitFor(() -> StubServer.kala(ad.ID).Special);
        // The developer payload carries the ad id, which links the payment to the ad.
        assertEquals("" + ad.ID, helper.consumed.getDeveloperPayload());
        Map<String, String> transaction = StubServer.transactions().get(0);
        assertEquals("Special01", transaction.get("hdnSKU"));
        assertEquals("" + ad.ID, transaction.get("hdnDeveloperPayload"));
        // The save dialog is replaced by a result dialog that has no buy button.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnBuyFromBazaar) == null);
        assertEquals("خرید با موفقیت انجام شد. آگهی «یخچال ساید بای ساید» ویژه شد.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
    }

    /** Cafe Bazaar as it answers once the user paid: the purchase of the asked SKU carrying the ad id. */
    static class PaidHelper extends IabHelper {
        Purchase consumed;

        PaidHelper(Context context) {
            super(context, "");
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
            try {
                // Calls back at once with response 0 and a purchase whose productId and
                // developerPayload echo the requested sku and extraData.
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("inapp", "{\"orderId\":\"ORDER-7\",\"productId\":\"" + sku
                        + "\",\"developerPayload\":\"" + extraData + "\",\"purchaseToken\":\"TOKEN-7\"}", "SIGNATURE-7"));
            } catch (JSONException e) {
                // A JSON error fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // The purchase is recorded before delegating, so the test can check which payload was
            // consumed.
            consumed = purchase;
            super.consumeAsync(purchase, listener);
        }
    }
}
