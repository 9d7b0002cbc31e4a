/*
 * Tests for the drawer's information entries and for the detail's special-ad help screen.
 * drawerItem clicks drawer rows by ItemID and returns the latest alert dialog, so each check reads
 * whichever dialog the click opened. The help dialog's title must end with the installed
 * versionName. The edit-help WebView must be given exactly the text of the How2EditKalaHelp.htm
 * asset, read as UTF-8.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sydalia.www.Classes.NavigationMenuItem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer's help, how-to-edit, agreement and contact-us dialogs; the detail's special-ad help screen. */
public class InfoScreensTest extends AppTestBase {
    static AlertDialog drawerItem(int itemId) throws Exception {
        ListView drawer = (ListView) MainActivity.mNavigationDrawerFragment.getView();
        // Clicks every row that has the ItemID, not just the first one, and sends a null view as
        // DetailTest.open does.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavigationMenuItem) drawer.getAdapter().getItem(i)).ItemID == itemId) drawer.performItemClick(null, i, i);
        }
        waitFor(() -> true); // the fragment transaction
        // If the click opened no alert dialog, the dialog returned here is an earlier one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void drawerInfoItemsOpenTheirDialogs() throws Exception {
        MainActivity main = startMain();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        AlertDialog help = drawerItem(20001);
        assertEquals("راهنما - نسخه: " + version, text(help.getWindow().getDecorView(), R.id.title));
        help.findViewById(R.id.btnRightArrow).performClick();
        // The dialog's back arrow closes it.
        assertFalse(help.isShowing());
        AlertDialog how2Edit = drawerItem(20002);
        assertEquals("ویرایش یا حذف آگهی", text(how2Edit.getWindow().getDecorView(), R.id.title));
        WebView page = (WebView) how2Edit.findViewById(R.id.webview);
        try (InputStream in = main.getAssets().open("How2EditKalaHelp.htm")) {
            // Compares against the data handed to loadDataWithBaseURL, so the page must be loaded
            // from the asset's text rather than from a URL.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shadowOf(page).getLastLoadDataWithBaseURL().data);
        }
        assertEquals("قوانین و مقررات", text(drawerItem(20003).getWindow().getDecorView(), R.id.title));
        assertEquals("تماس با ما", text(drawerItem(20004).getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void detailOpensHowToGetASpecialAd() throws Exception {
        MainActivity main = startMain();
        DetailTest.open(36).findViewById(R.id.btnHow2Special).performClick();
        How2SpecialHelp help = follow(main, How2SpecialHelp.class);
        assertEquals("چگونگی ثبت آگهی ویژه", text(help.getActionBar().getCustomView(), R.id.title));
        help.getActionBar().getCustomView().findViewById(R.id.btnRightArrow).performClick();
        // The back arrow in the help screen's action bar finishes that activity.
        assertTrue(help.isFinishing());
    }
}
