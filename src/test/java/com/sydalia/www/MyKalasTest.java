/*
 * Tests for the my-ads mode, where the grid lists this device's ads and each detail shows its
 * status and the edit commands. showMyKalas stores a DevicePassword in the "Preferences" file
 * before tapping myKalas. command taps a button, confirms the dialog, and takes a new toast as the
 * sign that the server has answered. Each change is checked on both sides: the Status number in
 * StubServer's record and the text in kalaStatusTile.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;

import com.sydalia.www.Classes.Kala;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** This device's ads, their status and the Sold / Withdraw / Re-activate commands. */
public class MyKalasTest extends AppTestBase {
    MainActivity showMyKalas(String devicePassword) throws Exception {
        MainActivity main = startMain();
        // apply() updates the in-memory preferences at once, so the password is already readable
        // when myKalas is tapped.
        main.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("DevicePassword", devicePassword).apply();
        main.findViewById(R.id.myKalas).performClick();
        // Waits for both the mode flag and the grid adapter, because the list loads
        // asynchronously.
        waitFor(() -> MainActivity.myKalas && MainActivity.gridView.getAdapter() != null);
        return main;
    }

    /** Taps the button, answers "yes" and waits for the server's answer. */
    static void command(View detail, int button) throws Exception {
        // Counting toasts before the tap lets the wait end on a new toast even when its text
        // repeats an earlier one.
        int toasts = ShadowToast.shownToastCount();
        detail.findViewById(button).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("آیا مطمئن هستید؟", text(sure.getWindow().getDecorView(), R.id.message));
        sure.findViewById(R.id.btnYes).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void myAdsOfEveryStatusAreListedAndChangedOnTheServer() throws Exception {
        showMyKalas("A1B2C3D4E5");
        ListAdapter adapter = MainActivity.gridView.getAdapter();
        Set<Integer> ids = new TreeSet<Integer>();
        // A TreeSet sorts the IDs and drops repeats, so the check ignores the order of the grid.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((Kala) adapter.getItem(i)).ID);
        assertEquals("[1, 5, 12, 36, 37, 38, 39, 40]", ids.toString());
        View detail = DetailTest.open(36);
        // For one's own ad, the complaint button is hidden and the edit area is shown.
        assertEquals(View.GONE, detail.findViewById(R.id.btnComplain).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.editButtonArea).getVisibility());
        assertEquals("وضعیت آگهی: تایید شده", text(detail, R.id.kalaStatusTile));
        command(detail, R.id.btnCanceled);
        assertEquals("انصراف شما از نمایش این آگهی ثبت شد", ShadowToast.getTextOfLatestToast());
        // Each command sets a status on the server: withdrawing gives 5, re-activating gives 1 and
        // marking as sold gives 6.
        assertEquals(5, StubServer.kala(36).Status);
        assertEquals("وضعیت آگهی: منصرف شده‌اید", text(detail, R.id.kalaStatusTile));
        // After each command, the button for the status just reached is hidden. After a sale,
        // re-activate is offered again.
        assertEquals(View.GONE, detail.findViewById(R.id.btnCanceled).getVisibility());
        command(detail, R.id.btnReActivate);
        assertEquals(1, StubServer.kala(36).Status);
        assertEquals("وضعیت آگهی: در حال بررسی", text(detail, R.id.kalaStatusTile));
        assertEquals(View.GONE, detail.findViewById(R.id.btnReActivate).getVisibility());
        command(detail, R.id.btnSold);
        assertEquals(6, StubServer.kala(36).Status);
        assertEquals("وضعیت آگهی: فروخته‌اید", text(detail, R.id.kalaStatusTile));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnReActivate).getVisibility());
    }

    @Test
    public void aRefusedCommandChangesNothing() throws Exception {
        // A wrong password brings a refusal toast and leaves both the server's Status of 1 and the
        // shown text unchanged.
        showMyKalas("WRONG00000");
        View detail = DetailTest.open(37);
        command(detail, R.id.btnSold);
        assertEquals("کلمه عبور صحیح نیست. درخواست شما اجرا نشد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.kala(37).Status);
        assertEquals("وضعیت آگهی: در حال بررسی", text(detail, R.id.kalaStatusTile));
        // Changing the ID on the shared kala2Show makes the next command ask about an ad that the
        // server does not have.
        MainActivity.kala2Show.ID = 9999; // the shown ad, as if gone from the server
        command(detail, R.id.btnSold);
        assertEquals("کد این کالا در سرور پیدا نشد", ShadowToast.getTextOfLatestToast());
        assertEquals("وضعیت آگهی: در حال بررسی", text(detail, R.id.kalaStatusTile));
    }

    @Test
    public void withoutTheDevicePasswordThereAreNoEditButtons() throws Exception {
        // With an empty password, neither the edit area nor the contact opener is shown.
        showMyKalas("");
        View detail = DetailTest.open(38);
        assertEquals(View.GONE, detail.findViewById(R.id.editButtonArea).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btnOpenContactList).getVisibility());
    }
}
