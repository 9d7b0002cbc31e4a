/*
 * Exercises the main ad grid by scrolling, pulling and pressing buttons through AppTestBase
 * helpers, then reads MainActivity's statics such as kalaList, pageNo, loading and noMoreData
 * directly. Each load is awaited with waitFor until loading clears before anything is checked. The
 * stub server supplies the ads, and one test stops it to force a failed page and then restarts it
 * for the retry.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The main list, its pages, the specials among them, pull for newest, retry and home. */
public class BrowseTest extends AppTestBase {
    @Test
    public void pagesFollowAtTheBottomWithASpecialAfterEveryFourAdsUntilNoMoreAds() throws Exception {
        startMain();
        // Pages 2 to 5 are requested; page 5 brings nothing, so pageNo stays at 4 and the no-more
        // toast shows.
        for (int page = 2; page <= 5; page++) {
            scrollToBottom();
            waitFor(() -> !MainActivity.loading);
        }
        assertEquals("آگهی بیشتری یافت نشد", toastText());
        assertTrue(MainActivity.noMoreData);
        assertEquals(4, MainActivity.pageNo);
        // the 36 public ads newest first, one special after every four, the specials in turn and again from the first
        List<Integer> ads = new ArrayList<Integer>(), inserted = new ArrayList<Integer>();
        // Every fifth entry (i % 5 == 4) is an inserted special, so the 36 ads form nine groups of
        // four with nine specials among them.
        for (int i = 0; i < MainActivity.kalaList.size(); i++) {
            (i % 5 == 4 ? inserted : ads).add(MainActivity.kalaList.get(i).ID);
        }
        for (int i = 0; i < 36; i++) assertEquals(36 - i, (int) ads.get(i));
        assertEquals(36, ads.size());
        // The specials cycle through their list of seven and then start again from 33.
        assertEquals(Arrays.asList(33, 27, 21, 14, 8, 3, 1, 33, 27), inserted);

        MainActivity.mainActivity.findViewById(R.id.btnAll).performClick(); // home: page 1 again
        waitFor(() -> !MainActivity.loading);
        // Home reloads only the first page: 12 items, newest first, with noMoreData cleared.
        assertEquals(12, MainActivity.gridView.getAdapter().getCount());
        assertEquals(36, MainActivity.kalaList.get(0).ID);
        assertFalse(MainActivity.noMoreData);
    }

    @Test
    public void pullAtTheTopSaysNoNewerAdsOrShowsTheNewest() throws Exception {
        startMain();
        scrollToBottom();
        waitFor(() -> !MainActivity.loading);
        MainActivity.gridView.setSelection(0); // back at the top
        waitFor(() -> true);
        pullDown();
        waitFor(() -> !MainActivity.loading);
        assertEquals("آگهی جدیدتری یافت نشد", toastText());
        // With nothing newer, the pull leaves the 25 entries and does not rewind the page count.
        assertEquals(25, MainActivity.kalaList.size());
        assertEquals(2, MainActivity.pageNo); // the next page at the bottom is page 3, not page 2 again

        // Setting status 3 on the server makes ad 37 public, so the next pull finds it.
        StubServer.kala(37).Status = 3; // confirmed meanwhile: now the newest public ad
        pullDown();
        waitFor(() -> !MainActivity.loading);
        assertEquals(37, MainActivity.kalaList.get(0).ID);
        assertEquals(36, MainActivity.kalaList.get(1).ID);
        // The list now restarts from the newest ad, so paging resets to 1.
        assertEquals(1, MainActivity.pageNo);
    }

    @Test
    public void aFailedPageShowsTheRetryBarAndRetryLoadsAgain() throws Exception {
        startMain();
        final View retryBar = MainActivity.rootView.findViewById(R.id.bottomRetryNavgation);
        // With the server stopped, the next page request fails.
        StubServer.stop();
        scrollToBottom();
        waitFor(() -> retryBar.getVisibility() == View.VISIBLE);
        // A failed page does not advance pageNo or add items.
        assertEquals(1, MainActivity.pageNo);
        assertEquals(12, MainActivity.kalaList.size());

        StubServer.start();
        MainActivity.rootView.findViewById(R.id.btnBottomRetry).performClick();
        waitFor(() -> !MainActivity.loading);
        assertEquals(View.GONE, retryBar.getVisibility());
        scrollToBottom();
        waitFor(() -> !MainActivity.loading);
        assertEquals(2, MainActivity.pageNo);
        assertEquals(25, MainActivity.kalaList.size());
    }

    @Test
    public void aRowReusedForAnAdWithoutPhotoDropsThePhotoLoading() throws Exception {
        startMain();
        // Both searches start at index 1; each finds the first ad from there with or without a
        // first photo.
        int withPhoto = 1, withoutPhoto = 1;
        while (MainActivity.kalaList.get(withPhoto).ImageList[0].isEmpty()) withPhoto++;
        while (!MainActivity.kalaList.get(withoutPhoto).ImageList[0].isEmpty()) withoutPhoto++;
        View row = MainActivity.kalaAdapter.getView(withPhoto, null, MainActivity.gridView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility());
        // Reusing the row that had photo loading for an ad with no photo must hide its progress
        // bar.
        MainActivity.kalaAdapter.getView(withoutPhoto, row, MainActivity.gridView);
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
    }

    /** Shows the grid's last item, as a user scrolling down does. */
    static void scrollToBottom() throws Exception {
        // Selecting the last item is what triggers loading of the next page.
        MainActivity.gridView.setSelection(MainActivity.gridView.getAdapter().getCount() - 1);
        waitFor(() -> true);
    }

    /** A finger pulling the grid down at its top. */
    static void pullDown() {
        // Goes down at y 100, moves to 200 and 300, and lifts at 300; the last point is repeated
        // so the up lands where the last move did.
        stroke(100, 100, 100, 200, 100, 300, 100, 300);
    }

    /** The text of the app's custom toast. */
    static String toastText() {
        // The app uses its own toast layout, so the text is read from its view rather than from
        // the plain toast text.
        return text(ShadowToast.getLatestToast().getView(), R.id.text);
    }
}
