/*
 * Tests for the ad detail pop-up. The tests drive MainActivity's static gridView, popup and
 * viewPager the way a user taps them, and check the results against the ad records in StubServer.
 * open finds an ad in the grid by ID and clicks it. shown confirms that the pop-up shows that ad
 * and waits until both of its loading indicators are gone. rows and tapRow read and tap the
 * detail's lists, whose children alternate between row and spacer. Every test calls startMain
 * first, because open reads the grid that the main screen fills.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.sydalia.www.Classes.Kala;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** An ad's detail, contacting the seller and sharing, favourites. */
public class DetailTest extends AppTestBase {
    /** Taps the ad in the main grid as the user would and returns the detail pop-up's content. */
    static View open(int id) throws Exception {
        // The adapter's items are Kala objects, and the loop matches on ID rather than position,
        // so the test does not depend on the order of the grid.
        ListAdapter adapter = MainActivity.gridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Kala) adapter.getItem(i)).ID == id) {
                // The click is sent with a null view and with position i as both position and id,
                // so the grid's item-click listener works from the position alone.
                MainActivity.gridView.performItemClick(null, i, i);
                return shown(id);
            }
        }
        // Reached only when no item in the adapter has the ID. The test then fails with that ID in
        // the message.
        throw new AssertionError("ad " + id + " not in the grid");
    }

    /** The pop-up shows the ad; its other-ads and specials requests have answered (my ads sends neither). */
    static View shown(int id) throws Exception {
        // Kept final so that the waitFor lambdas below can read it.
        final View detail = MainActivity.popup.getContentView();
        assertTrue(MainActivity.popup.isShowing());
        // Checked before any waiting, so the title must already be set when the tap returns, while
        // the detail's lists arrive later.
        assertEquals(StubServer.kala(id).Title, text(detail, R.id.kalaTitle));
        // The myKalas flag makes the condition true at once. Without it, a my-ads detail could
        // wait on an indicator that is never hidden.
        waitFor(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE || MainActivity.myKalas);
        waitFor(() -> detail.findViewById(R.id.loadingSpecial).getVisibility() == View.GONE || MainActivity.myKalas);
        return detail;
    }

    /** The titles of the rows in one of the detail's lists (rows and spacers alternate). */
    static List<String> rows(View detail, int listId) {
        ViewGroup list = (ViewGroup) detail.findViewById(listId);
        List<String> titles = new ArrayList<String>();
        // Stepping by 2 reads only the rows at even indices. For example, 5 children give 3
        // titles, from children 0, 2 and 4.
        for (int i = 0; i < list.getChildCount(); i += 2) titles.add(text(list.getChildAt(i), R.id.kalaTitle));
        return titles;
    }

    /** Taps the row of the ad in one of the detail's lists and returns the detail it opens. */
    static View tapRow(View detail, int listId, int id) throws Exception {
        ViewGroup list = (ViewGroup) detail.findViewById(listId);
        // The title's index is doubled to reach its child, so the title at index 1 is child 2. An
        // absent title gives indexOf -1, getChildAt(-2) returns null, and performClick then throws
        // a NullPointerException.
        list.getChildAt(2 * rows(detail, listId).indexOf(StubServer.kala(id).Title)).performClick();
        return shown(id);
    }

    /**
     * Compares the dot's solid fill with the opaque ARGB value 0xFF00BCD4. The tests use this to
     * tell which dot marks the current photo. A background that is not a GradientDrawable fails
     * the cast.
     */
    static boolean cyan(View dot) {
        return ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor() == 0xFF00BCD4;
    }

    @Test
    public void tappingAnAdShowsItsDetailOtherAdsAndPhotos() throws Exception {
        startMain();
        StubServer.Ad ad = StubServer.kala(36);
        View detail = open(36);
        assertEquals("6,000,000 تومان", text(detail, R.id.kalaPrice));
        assertEquals(ad.Description, text(detail, R.id.kalaDescription));
        assertEquals(ad.UpdateDateTime, text(detail, R.id.kalaUpdateDateTime));
        assertEquals("ثبت: " + ad.FarsiInsertDateTime, text(detail, R.id.KalaInsertDateTime));
        assertEquals("علی رضایی", text(detail, R.id.kalaName));
        assertEquals(ad.Address, text(detail, R.id.kalaAddress));
        assertEquals("09121111111", text(detail, R.id.mobile));
        assertEquals("02188776655", text(detail, R.id.kalaTelephone));
        assertEquals("تهران/ونک", text(detail, R.id.stateCityMahdodeh));
        // The record in StubServer must reach exactly 1, so a single opening reports a single
        // click. waitFor is needed because the report reaches the server asynchronously.
        waitFor(() -> StubServer.kala(36).ClickedByUserCount == 1);
        // the advertiser's other ads, without this one; no special in its category: the invitation
        assertEquals(Arrays.asList(StubServer.kala(12).Title, StubServer.kala(5).Title, StubServer.kala(1).Title), rows(detail, R.id.otherKalaList));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.inviteUser2OrderSpecial).getVisibility());
        // The photo pager belongs to MainActivity, not to the pop-up's view. Its page count
        // follows the ad's photos.
        assertEquals(1, MainActivity.viewPager.getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.smallCircleWrapper).getVisibility()); // one photo: no dots
        // another ad of the list opens its own detail: ad 1 has 3 photos, the dots follow the page
        detail = tapRow(detail, R.id.otherKalaList, 1);
        // Ad 1's count also rises, so opening an ad from a row counts the same as tapping it in
        // the grid.
        waitFor(() -> StubServer.kala(1).ClickedByUserCount == 1);
        assertEquals(3, MainActivity.viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.smallCircleWrapper).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.smallCircle02).getVisibility());
        // Page 2 is the third photo. Among the dots smallCircle00 to smallCircle02, only
        // smallCircle02 must then be cyan.
        MainActivity.viewPager.setCurrentItem(2);
        assertTrue(cyan(detail.findViewById(R.id.smallCircle02)));
        assertTrue(!cyan(detail.findViewById(R.id.smallCircle00)) && !cyan(detail.findViewById(R.id.smallCircle01)));
    }

    @Test
    public void specialsOfTheCategoryAreAtMostTwoAndNeverTheAdItself() throws Exception {
        startMain();
        View detail = open(27); // category 401 has the specials 27 and 8
        // Ad 27 is left out of its own specials, so only ad 8 is listed.
        assertEquals(Arrays.asList(StubServer.kala(8).Title), rows(detail, R.id.specialKalaWrapper));
        // Setting the flags on the server records directly makes ads 28 and 34 specials in
        // category 401 as well. The category then has four specials: 27, 8, 28 and 34.
        for (int id : new int[] {28, 34}) {
            StubServer.kala(id).Special = true;
            StubServer.kala(id).Category = 401;
        }
        detail = tapRow(detail, R.id.specialKalaWrapper, 8); // the server now returns 34, 28, 27
        // Of the three ads returned, only the first two are shown, in server order: 34, then 28.
        // Ad 27 falls beyond the limit of two.
        assertEquals(Arrays.asList(StubServer.kala(34).Title, StubServer.kala(28).Title), rows(detail, R.id.specialKalaWrapper));
        // Once any special is shown, the invitation to order one is hidden, which is the opposite
        // of ad 36's case.
        assertEquals(View.GONE, detail.findViewById(R.id.inviteUser2OrderSpecial).getVisibility());
    }

    @Test
    public void negotiablePriceAndPlaceLine() throws Exception {
        startMain();
        assertEquals("توافقی", text(open(31), R.id.kalaPrice));
        View detail = open(32);
        assertEquals("فارس/شیراز", text(detail, R.id.stateCityMahdodeh)); // no area: no trailing "/"
        // Locates the row in the same way as tapRow, but without clicking it.
        View row = ((ViewGroup) detail.findViewById(R.id.otherKalaList)).getChildAt(2 * rows(detail, R.id.otherKalaList).indexOf(StubServer.kala(24).Title));
        assertEquals("قیمت توافقی", text(row, R.id.kalaPrice)); // a negotiable ad among the advertiser's others
    }

    @Test
    public void contactButtonsCallSmsEmailAndShare() throws Exception {
        MainActivity main = startMain();
        View detail = open(36);
        // The contact buttons sit behind btnOpenContactList. Tapping it swaps which of the two
        // wrappers is visible.
        detail.findViewById(R.id.btnOpenContactList).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.contactListWrapper).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.openContactListWrapper).getVisibility());
        detail.findViewById(R.id.btnCall).performClick();
        // getNextStartedActivity takes each started intent off the queue in turn, so each click's
        // intent is read right after that click.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL only fills the number into the dialer; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:09121111111", intent.getDataString());
        detail.findViewById(R.id.btnSMS).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:09121111111", intent.getDataString());
        detail.findViewById(R.id.btnEmail).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        // The email intent arrives wrapped in a chooser, and the real intent is carried in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent email = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("ali.rezaei@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        detail.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the buttons slide back
        assertEquals(View.GONE, detail.findViewById(R.id.contactListWrapper).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.openContactListWrapper).getVisibility());
        detail.findViewById(R.id.btnShare).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is only required to contain the ad's title, not to match it exactly.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(StubServer.kala(36).Title));
    }

    @Test
    public void favouritesAreMarkedUnmarkedAndListed() throws Exception {
        MainActivity main = startMain();
        // Marking two ads means that unmarking one of them later leaves exactly one favourite.
        for (int id : new int[] {36, 34}) {
            View detail = open(id);
            // btnNotFavorite is the button shown while an ad is not a favourite. Tapping it shows
            // a toast and brings up btnFavorite.
            detail.findViewById(R.id.btnNotFavorite).performClick();
            assertEquals("این آگهی به لیست علاقه‌مندی‌های شما اضافه شد", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, detail.findViewById(R.id.btnFavorite).getVisibility());
        }
        // Reopening ad 34 must show it as a favourite again, so the mark outlives the pop-up.
        View detail = open(34);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnFavorite).getVisibility()); // remembered
        detail.findViewById(R.id.btnFavorite).performClick();
        assertEquals("این آگهی از لیست علاقه‌مندی‌های شما حذف شد", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnNotFavorite).getVisibility());
        // Favourites are stored in the "Preferences" file under "MyFavorites" as a bracketed list
        // of IDs. After ad 34 is removed, only "[36]" remains.
        assertEquals("[36]", main.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("MyFavorites", ""));
        // Closes the detail before switching the grid to favourites.
        MainActivity.popup.dismiss();
        main.findViewById(R.id.myFavorite).performClick();
        // Waits for both the mode flag and a grid adapter, because the favourites list is loaded
        // asynchronously.
        waitFor(() -> MainActivity.myFavorites && MainActivity.gridView.getAdapter() != null);
        assertEquals(1, MainActivity.gridView.getAdapter().getCount());
        assertEquals(36, ((Kala) MainActivity.gridView.getAdapter().getItem(0)).ID);
    }
}
