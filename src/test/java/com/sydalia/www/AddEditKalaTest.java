/*
 * Drives the ad form end to end under Robolectric: the main screen's add button, the agreement
 * dialog, the two-level choosers, the photo picker and the save dialog, and then checks what the
 * stub server stored. The tests share the static helpers at the bottom of the class, and
 * BuySpecialTest uses them too. `open` sets the agreement flag and follows the started form.
 * `fill` enters a valid ad, `pick` presses a chooser item by its id, `awaitSaved` waits for the
 * save dialog and `newest` returns the highest-id ad on the server. `pick` must follow the click
 * that opens a chooser, and `awaitSaved` must follow the confirm click.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sydalia.www.Classes.Kala;
import com.sydalia.www.Classes.Selector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class AddEditKalaTest extends AppTestBase {
    @Test
    public void postANewAd() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.addKala).performClick();
        assertNull(shadowOf(main).peekNextStartedActivity()); // the agreement comes first
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        // The agreement is kept under "AddKalaAgreement", which open() sets directly so other
        // tests skip the dialog.
        assertTrue(prefs().getBoolean("AddKalaAgreement", false));
        // follow fails unless the main screen's next started intent targets AddEditKala, so this
        // passes only if agreeing launched the form.
        AddEditKala form = follow(main, AddEditKala.class);
        type(form, R.id.txtTitle, "اجاره آپارتمان ۶۰ متری");
        form.findViewById(R.id.btnKalaCategory).performClick();
        // Category and city choosers are two-level: the second chooser appears only after the
        // first pick, and pick drains the looper first so it finds it.
        pick(1);
        pick(102);
        assertEquals("املاک / اجاره مسکونی", text(form, R.id.txtSelectedKalaCategoryTitle));
        type(form, R.id.txtPrice, "1200");
        // Once negotiable is checked the typed 1200 is not sent; the server stores Price -1, as
        // asserted below.
        form.findViewById(R.id.chkPrice).performClick(); // negotiable
        assertFalse(form.findViewById(R.id.txtPrice).isEnabled());
        type(form, R.id.txtName, "رضا رضایی");
        type(form, R.id.txtMobile, "09125555555");
        form.findViewById(R.id.btnSelectIranState).performClick();
        pick(8); // then the city chooser opens, and for Tehran the area chooser
        pick(91);
        pick(3);
        assertEquals("تجریش", text(form, R.id.txtSelectedMahdodehTitle));
        // The form's started activity is answered with the photo's file Uri, as a gallery app
        // would.
        addFromGallery(form, jpeg());
        form.findViewById(R.id.btnConfirm).performClick();
        // The save dialog is recognised by its buy button, which awaitSaved waits for.
        Dialog saved = awaitSaved();
        assertEquals("آگهی کالای شما ثبت شد و پس از تایید، در سایت نمایش داده می‌شود.", text(saved.getWindow().getDecorView(), R.id.message));
        // The buy button is hidden because no special ad was requested.
        assertEquals(View.GONE, saved.findViewById(R.id.btnBuyFromBazaar).getVisibility());

        StubServer.Ad ad = newest();
        assertEquals("اجاره آپارتمان ۶۰ متری", ad.Title);
        assertEquals(102, ad.Category);
        assertEquals(-1, ad.Price);
        assertEquals(91, ad.City);
        assertEquals(3, ad.Mahdodeh);
        assertEquals(1, ad.Status); // Progress: under review
        assertEquals(1, StubServer.uploadedPhotoCount());
        assertFalse(ad.ImageList[0].isEmpty());
        // A 10-character password of digits and capitals is created, kept in preferences and sent
        // with the ad; the edit test seeds its own instead.
        assertTrue(prefs().getString("DevicePassword", "").matches("[0-9A-Z]{10}"));
        assertEquals(prefs().getString("DevicePassword", ""), ad.DevicePassword);

        // Closing the save dialog finishes the form; the next form starts with an empty title but
        // keeps the advertiser's name and area.
        saved.findViewById(R.id.btnRightArrow).performClick();
        assertTrue(form.isFinishing());
        main.findViewById(R.id.addKala).performClick(); // agreement and the advertiser are remembered
        form = follow(main, AddEditKala.class);
        assertEquals("", text(form, R.id.txtTitle));
        assertEquals("رضا رضایی", text(form, R.id.txtName));
        assertEquals("تجریش", text(form, R.id.txtSelectedMahdodehTitle));
    }

    @Test
    public void fieldChecksShowTheirMessages() throws Exception {
        AddEditKala form = open(startMain());
        form.findViewById(R.id.btnConfirm).performClick();
        // An empty confirm shows every required-field error; the category and state errors appear
        // as text in their title labels, not in error views.
        shown(form, true, R.id.txtTitleError, R.id.txtPriceError, R.id.txtNameError, R.id.txtMobileError);
        assertEquals("انتخاب موضوع آگهی الزامی است", text(form, R.id.txtSelectedKalaCategoryTitle));
        assertEquals("انتخاب استان الزامی است", text(form, R.id.txtSelectedIranStateTitle));
        assertTrue(form.findViewById(R.id.btnConfirm).isShown()); // nothing sent
        type(form, R.id.txtTitle, "میز");
        shown(form, false, R.id.txtTitleError); // checked as typed

        // Each value here is rejected: price 0, a 10-digit mobile, a 7-digit telephone and an
        // email without a dot after the domain.
        type(form, R.id.txtPrice, "0");
        type(form, R.id.txtMobile, "0912555555"); // 10 digits
        type(form, R.id.txtTelephone, "1234567");
        type(form, R.id.txtEmail, "reza@mail");
        form.findViewById(R.id.btnSelectIranState).performClick();
        pick(8);
        pick(91);
        // Draining the looper lets the area chooser open, so the dismiss closes it and not the
        // city chooser.
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().dismiss(); // no area for Tehran
        form.findViewById(R.id.btnConfirm).performClick();
        shown(form, true, R.id.txtPriceError, R.id.txtMobileError, R.id.txtTelephoneError, R.id.txtEmailError);
        assertEquals("انتخاب محدوده برای شهر تهران الزامی است", text(form, R.id.txtSelectedMahdodehTitle));

        // Price 12000 and a full email now pass, while an 08 mobile and a 14-digit telephone still
        // fail.
        type(form, R.id.txtPrice, "12000");
        type(form, R.id.txtMobile, "08125555555");
        type(form, R.id.txtTelephone, "12345678901234");
        type(form, R.id.txtEmail, "reza@mail.com");
        form.findViewById(R.id.btnConfirm).performClick();
        shown(form, true, R.id.txtMobileError, R.id.txtTelephoneError); // must start 09; 8 to 13 long
        shown(form, false, R.id.txtPriceError, R.id.txtEmailError);
        // The server's ad count is unchanged, so none of the three failed confirms posted
        // anything.
        assertEquals(41, StubServer.kalas().size());
    }

    @Test
    public void draftIsKeptOnCloseAndRestored() throws Exception {
        MainActivity main = startMain();
        AddEditKala form = open(main);
        type(form, R.id.txtTitle, "مبل راحتی");
        type(form, R.id.txtPrice, "900000");
        form.findViewById(R.id.btnKalaCategory).performClick();
        pick(4);
        pick(401);
        form.findViewById(R.id.chkRequestSpecialByUser).performClick(); // the special-ad info, closed again
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        waitFor(() -> true);
        // The right arrow saves the draft before finishing, which the toast confirms.
        form.findViewById(R.id.btnRightArrow).performClick();
        assertTrue(form.isFinishing());
        assertEquals("اطلاعات آگهی شما به صورت پیش‌نویس ذخیره گردید.", ShadowToast.getTextOfLatestToast());

        // Reopening loads the draft, including the two-level category label.
        form = open(main);
        assertEquals("اطلاعات پیش نویس بارگذاری شد", ShadowToast.getTextOfLatestToast());
        assertEquals("مبل راحتی", text(form, R.id.txtTitle));
        assertEquals("900000", text(form, R.id.txtPrice));
        assertEquals("لوازم خانگی / مبلمان", text(form, R.id.txtSelectedKalaCategoryTitle));
        type(form, R.id.txtTitle, "مبل نو");
        // Both the down and the up of the back key are sent; this also saves the edited title,
        // seen on the next open.
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());

        form = open(main);
        assertEquals("مبل نو", text(form, R.id.txtTitle));
        // Cancel finishes without keeping the draft, so the next form has an empty title.
        form.findViewById(R.id.btnCancel).performClick(); // cancel drops the draft
        assertEquals("", text(open(main), R.id.txtTitle));
    }

    @Test
    public void upToThreePhotosFromCameraOrGalleryReducedAndRemovable() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE with the default category, so a
        // capture intent resolves in the test's package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(camera, capture);
        AddEditKala form = open(startMain());
        File photo = jpeg();
        // The photo must be over 100 KB so that the reduction checked below has something to do.
        assertTrue(photo.length() > 100 * 1024);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no bitmap
        form.findViewById(R.id.btnAddImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery, from a provider that gives no file path
        // A content Uri that maps to no file cannot be read, so the form shows its image-access
        // error and adds no photo.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("بروز اشکال در دسترسی به تصویر", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));

        form.findViewById(R.id.btnAddImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
        Intent shot = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The form chooses the output file through EXTRA_OUTPUT, so the test writes the JPEG there
        // itself, as a camera would, and then returns OK with no data.
        File taken = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        taken.getParentFile().mkdirs();
        ImageIO.write(ImageIO.read(photo), "jpg", taken);
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        // Two gallery picks after the camera shot bring the total to three.
        for (int i = 0; i < 2; i++) {
            form.findViewById(R.id.btnAddImage).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        assertEquals(View.GONE, form.findViewById(R.id.btnAddImage).getVisibility()); // three at most
        // Each photo is saved as Camera1..3.jpg in the external files dir; 1600x1200 scales to
        // 640x480, keeping 4:3, and the file is at most 100 KB.
        for (int i = 1; i <= 3; i++) {
            File reduced = new File(form.getExternalFilesDir(null), "Camera" + i + ".jpg");
            BufferedImage small = ImageIO.read(reduced);
            assertTrue(reduced.length() <= 100 * 1024 && small.getWidth() == 640 && small.getHeight() == 480);
        }

        ViewGroup images = form.findViewById(R.id.imageSelectionArea);
        images.getChildAt(1).findViewById(R.id.txtDeleteImage).performClick(); // the camera's photo
        // The view with id 1 is hidden, and the add button returns because fewer than three photos
        // remain.
        assertEquals(View.GONE, form.findViewById(1).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnAddImage).getVisibility());
        fill(form, "کمد چوبی");
        form.findViewById(R.id.btnConfirm).performClick();
        awaitSaved();
        // Only the two remaining photos upload, and they fill ImageList slots 0 and 1 while slot 2
        // stays an empty string.
        assertEquals(2, StubServer.uploadedPhotoCount());
        StubServer.Ad ad = newest();
        assertFalse(ad.ImageList[1].isEmpty());
        assertEquals("", ad.ImageList[2]);
    }

    @Test
    public void editAnAdFromMyAds() throws Exception {
        // Seeding the password makes my-ads list this device's ads, and seeding the agreement
        // skips its dialog.
        prefs().edit().putString("DevicePassword", "A1B2C3D4E5").putBoolean("AddKalaAgreement", true).commit();
        MainActivity main = startMain();
        main.findViewById(R.id.myKalas).performClick();
        // Device A owns ads 1, 5, 12 and 36-40, so the my-ads grid holds 8 items.
        waitFor(() -> MainActivity.myKalas && MainActivity.gridView.getAdapter() != null && MainActivity.gridView.getAdapter().getCount() == 8);
        GridView grid = MainActivity.gridView;
        // Scans the grid for ad 5, since its position depends on the list order.
        int position = 0;
        while (((Kala) grid.getItemAtPosition(position)).ID != 5) position++;
        grid.performItemClick(null, position, position);
        MainActivity.popup.getContentView().findViewById(R.id.btnEdit).performClick();
        // The start intent is kept so the form's result can be delivered back to the main screen
        // later.
        Intent started = shadowOf(main).peekNextStartedActivity();
        AddEditKala form = follow(main, AddEditKala.class);
        assertEquals("تصحیح آگهی", text(form.getActionBar().getCustomView(), R.id.title));
        assertEquals("گوشی سامسونگ گلکسی S6", text(form, R.id.txtTitle));
        assertEquals("لوازم الکترونیکی / موبایل و تبلت", text(form, R.id.txtSelectedKalaCategoryTitle));
        // When editing, the advertiser details and the images area are hidden.
        assertEquals(View.GONE, form.findViewById(R.id.userInfoAndImagesArea).getVisibility());

        type(form, R.id.txtTitle, "گوشی سامسونگ گلکسی S6 نو");
        form.findViewById(R.id.btnConfirm).performClick();
        awaitSaved().findViewById(R.id.btnRightArrow).performClick();
        assertEquals("گوشی سامسونگ گلکسی S6 نو", StubServer.kala(5).Title);
        assertEquals(2, StubServer.kala(5).Status); // Editted
        // The form's result is fed back by hand; the main screen then updates the open popup and
        // the grid item in place.
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("گوشی سامسونگ گلکسی S6 نو", text(MainActivity.popup.getContentView(), R.id.kalaTitle));
        assertEquals("گوشی سامسونگ گلکسی S6 نو", ((Kala) grid.getItemAtPosition(position)).Title);
    }

    // the user's and the host's part, shared with BuySpecialTest

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** The form for a new ad, through the main screen's add button (agreement already given). */
    static AddEditKala open(MainActivity main) {
        // commit writes synchronously, so the click that follows already sees the agreement.
        prefs().edit().putBoolean("AddKalaAgreement", true).commit();
        main.findViewById(R.id.addKala).performClick();
        return follow(main, AddEditKala.class);
    }

    /** A valid new ad in Isfahan. */
    static void fill(AddEditKala form, String title) throws Exception {
        type(form, R.id.txtTitle, title);
        form.findViewById(R.id.btnKalaCategory).performClick();
        pick(4);
        pick(401);
        type(form, R.id.txtPrice, "350000");
        type(form, R.id.txtName, "مریم");
        type(form, R.id.txtMobile, "09126666666");
        form.findViewById(R.id.btnSelectIranState).performClick();
        pick(4);
        pick(41);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void shown(Activity activity, boolean shown, int... ids) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        for (int id : ids) assertEquals(shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        // Focus is requested before setText and cleared after it, as a user moving through the
        // field would do.
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    /** Presses the item of that id in the chooser on top (after the app's posted steps have run). */
    static void pick(int itemId) throws Exception {
        // Draining the looper first lets a chooser opened by a posted step exist before the latest
        // dialog is read.
        waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gv_selector_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Selector) grid.getAdapter().getItem(i)).ItemID == itemId) {
                // A fresh row from getView is clicked, so this does not depend on the grid having
                // laid out its children.
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.btnTitle).performClick();
                return;
            }
        }
        // Fails at once when no chooser item has that id, rather than passing with nothing picked.
        throw new AssertionError("no item " + itemId);
    }

    static void addFromGallery(AddEditKala form, File photo) {
        form.findViewById(R.id.btnAddImage).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    static Dialog awaitSaved() throws Exception {
        // The save dialog is the one with the buy button; other dialogs shown earlier lack it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnBuyFromBazaar) != null);
        return ShadowDialog.getLatestDialog();
    }

    static StubServer.Ad newest() {
        StubServer.Ad newest = null;
        // Returns null on an empty server list; otherwise it returns the ad with the highest ID,
        // which is the one just posted.
        for (StubServer.Ad ad : StubServer.kalas()) if (newest == null || ad.ID > newest.ID) newest = ad;
        return newest;
    }

    /** A 1600x1200 camera-sized photo, well over 100 KB. */
    static File jpeg() throws Exception {
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        // A colour gradient OR-ed with seeded random bits compresses poorly, which keeps the file
        // over 100 KB; seed 1 makes every run give the same image.
        for (int y = 0; y < 1200; y++) for (int x = 0; x < 1600; x++) image.setRGB(x, y, (x * 191 / 1600) << 16 | (y * 191 / 1200) << 8 | random.nextInt(0x404040));
        File file = File.createTempFile("photo", ".jpg");
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
