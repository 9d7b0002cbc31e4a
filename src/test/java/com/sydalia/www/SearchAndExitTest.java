/*
 * Tests for the search box and for how the back key is handled. openSearch opens the box and sets
 * txtSearch as the current focus, and back sends a single key-down BACK event. A search is checked
 * by the IDs in MainActivity.kalaList, in order, once loading clears. The exit dialog is tested
 * through all three of its buttons: no and the arrow only close it, while yes opens the home
 * screen.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sydalia.www.Classes.Kala;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search box, and back with the exit dialog. */
public class SearchAndExitTest extends AppTestBase {
    @Test
    public void searchBoxListsMatchesUnderSearchResult() throws Exception {
        MainActivity main = startMain();
        View box = main.findViewById(R.id.searchBox);
        EditText txtSearch = (EditText) main.findViewById(R.id.txtSearch);
        View title = main.getActionBar().getCustomView().findViewById(R.id.title);
        openSearch(main);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, title.getVisibility());

        // an empty keyword only hides the keyboard
        InputMethodManager imm = main.getSystemService(InputMethodManager.class);
        // The keyboard is shown first, so that hiding it can be observed.
        imm.showSoftInput(txtSearch, 0);
        // The current list is kept so that its identity can be compared afterwards.
        List<Kala> shown = MainActivity.kalaList;
        main.findViewById(R.id.btnDoSearch).performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(MainActivity.loading); // no request
        // assertSame requires the list object itself to be unchanged, not merely equal.
        assertSame(shown, MainActivity.kalaList);
        assertEquals(View.VISIBLE, box.getVisibility());

        txtSearch.setText("آیفون");
        // btnBackspace empties the whole box, not just the last character.
        main.findViewById(R.id.btnBackspace).performClick();
        assertEquals("", txtSearch.getText().toString());

        txtSearch.setText("موبایل");
        main.findViewById(R.id.btnDoSearch).performClick();
        waitFor(() -> !MainActivity.loading);
        // The matches are listed in server order, 24 then 5.
        assertEquals(Arrays.asList(24, 5), ids());
        // A search that runs closes the box and titles the list as a search result.
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("نتیجه جستجو", text(main.getActionBar().getCustomView(), R.id.title));

        openSearch(main);
        txtSearch.setText("لنوو");
        // The keyboard's search action runs the same search as btnDoSearch.
        txtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key
        waitFor(() -> !MainActivity.loading);
        assertEquals(Arrays.asList(36, 6), ids());

        openSearch(main);
        // The back arrow closes the box without running a search.
        main.getActionBar().getCustomView().findViewById(R.id.btnRightArrow).performClick();
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void backClosesTheSearchBoxElseAsksToExit() throws Exception {
        MainActivity main = startMain();
        openSearch(main);
        // Holds whichever alert dialog was the latest before back, so that back can be shown to
        // add none.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        back(main);
        assertEquals(View.GONE, main.findViewById(R.id.searchBox).getVisibility());
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog()); // no exit dialog

        back(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the box already closed, back now opens a new dialog.
        assertNotSame(loading, dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());

        back(main);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        // The arrow also closes the dialog, and neither finishes the activity nor starts another.
        again.findViewById(R.id.btnRightArrow).performClick();
        assertFalse(again.isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        back(main);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        // Yes sends the user to the home screen through ACTION_MAIN with CATEGORY_HOME, and the
        // dialog closes.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** btnShowSearch; the window then gives the focused box to getCurrentFocus, as a device does. */
    static void openSearch(MainActivity main) {
        main.findViewById(R.id.btnShowSearch).performClick();
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.txtSearch));
    }

    static void back(MainActivity main) {
        // Only a key-down event is sent, with no matching key-up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Kala kala : MainActivity.kalaList) ids.add(kala.ID);
        return ids;
    }
}
