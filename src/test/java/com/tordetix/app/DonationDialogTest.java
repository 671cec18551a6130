/*
 * Tests the donation overlay and the other links the game hands to WebHost.openLink. Links are
 * opened the way the game opens them, and then an empty main-thread task flushes what was posted.
 * The overlay is found by its layout tag, its QR image is decoded with VietQrHelperTest's ZXing
 * helper and CRC-checked, and buttons are clicked by label. The first test covers valid, bad and
 * foreign links and the debug intent hook. The second covers saving through MediaStore and sharing
 * through the content provider behind a debug flag.
 */
package com.tordetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordetix.android.PipActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.DisplayStandIn;
import unnamed.WebHost;

/** The donation overlay and the links the game opens through WebHost.openLink. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class DonationDialogTest {
    /**
     * The base ends in `&`, so each test appends its own amount, token, bank and account.
     */
    static final String DONATE = "https://donate-portal.example/nhan-nguyen-bao?nv=1&";
    /**
     * Amount 100000, token abc_1, bank vib and a ten-digit account: the valid case.
     */
    static final String VIB = DONATE + "so=100000&tk=abc_1&nh=vib&stk=0123456789";

    /** Opens the link as the game does (platformRequest from its own thread), then lets the main thread run what it posted. */
    static void open(String link) throws Exception {
        WebHost.wHost.openLink(link);
        // An empty task on the main thread returns only after tasks posted before it have run.
        AppHost.onMain(() -> null);
    }

    static View overlay(PipActivity a) {
        // findViewWithTag searches the whole mainView tree; null means no overlay is shown.
        return AppHost.onMain(() -> a.mainView.findViewWithTag(DonationDialog.LAYOUT_TAG));
    }

    static String texts(View v) {
        return AppHost.onMain(() -> AppHost.texts(v));
    }

    static void click(View root, String text) {
        AppHost.onMain(() -> {
            for (TextView t : AppHost.find(root, TextView.class, new ArrayList<>())) {
                // getText is a CharSequence that may be styled, so the label is compared by
                // content.
                if (text.contentEquals(t.getText())) return t.performClick();
            }
            // Fails when no TextView carries the label.
            throw new AssertionError("no button " + text);
        });
    }

    /** The payload the overlay's QR image decodes to; its last four characters are the CRC of the rest. */
    static String qrText(View overlay) throws Exception {
        // The first ImageView in the overlay is the QR code.
        Bitmap b = ((BitmapDrawable) AppHost.find(overlay, ImageView.class, new ArrayList<>()).get(0).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The helper takes one side length, so the bitmap must be square.
        String text = VietQrHelperTest.decode(b.getWidth(), px).getText();
        // The CRC is four hex characters over everything before it, including the `6304` header.
        assertEquals(VietQrHelper.crc16(text.substring(0, text.length() - 4)), text.substring(text.length() - 4));
        return text;
    }

    static void newIntent(PipActivity a, Intent i) {
        AppHost.onMain(() -> { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i); return null; });
    }

    @Test
    public void linksFromTheGame() throws Exception {
        try (AppHost.Running app = AppHost.launchGame()) {
            PipActivity a = app.activity;

            // A valid link shows the overlay with a QR code of its VietQR payload and the transfer details.
            open(VIB);
            View shown = overlay(a);
            String vib = qrText(shown);
            // Each field is a two-digit id, a two-digit length, then the value. `00 06 970441` is
            // vib's BIN, `01 10 0123456789` is the account, and `54 06 100000` is the amount.
            assertTrue(vib, vib.contains("0006970441" + "01100123456789") && vib.contains("5406100000"));
            assertTrue(texts(shown).contains("MCG abc_1"));
            // The amount is shown with dots between thousands.
            assertTrue(texts(shown).contains("100.000"));
            // Close removes it; a second link gives its own payload; Back removes that one.
            click(shown, "Đóng");
            assertNull(overlay(a));
            open(DONATE + "so=250000&tk=Xy_9&nh=vpb&stk=987654");
            String vpb = qrText(overlay(a));
            assertNotEquals(vib, vpb);
            // Here the account field is `01 06 987654`, with length 06, and the amount field is
            // `54 06 250000`.
            assertTrue(vpb, vpb.contains("0006970432" + "0106987654") && vpb.contains("5406250000"));
            AppHost.onMain(() -> { a.sendBackKeyDown(); return null; });
            assertNull(overlay(a));

            // Bad links show their error text and no code.
            String[][] bad = {
                    { "so=120000&tk=abc_1&nh=vib&stk=0123456789", "lien_ket" },
                    { "so=100000&tk=abc%20def&nh=vib&stk=0123456789", "dang_nhap_lai" },
                    { "so=100000&tk=abc_1&nh=acb&stk=0123456789", "chua_stk" } };
            // The three rows are a refused amount (lien_ket), a token with a space (dang_nhap_lai)
            // and bank acb, which has no account (chua_stk).
            for (String[] b : bad) {
                open(DONATE + b[0]);
                View o = overlay(a);
                // getMessage maps each key to the text the overlay should show.
                assertTrue(b[1], texts(o).contains(VietQrHelper.getMessage(b[1])));
                // No ImageView means no QR code was drawn.
                assertTrue(AppHost.find(o, ImageView.class, new ArrayList<>()).isEmpty());
            }
            // Closes the overlay the last bad link left open before the non-donation links are
            // tried.
            click(overlay(a), "Đóng");

            // Other links: an allowed one opens the browser, one carrying an account number and
            // one on another host open nothing.
            shadowOf(a).clearNextStartedActivities();
            // An allowed link starts an ACTION_VIEW intent for its own address.
            open("https://news.portal.example/tin-tuc");
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://news.portal.example/tin-tuc", view.getDataString());
            open("https://portal.example/chuyen?stk=0123456789");
            open("https://elsewhere.test/");
            // One null check covers both refused links, since neither started anything.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertNull(overlay(a));

            // The debug hook hands its link to openLink.
            newIntent(a, new Intent(a, PipActivity.class).putExtra("mcg_thu_ung_ho", VIB));
            // Polled, because the hook reaches openLink through the activity's intent handling.
            assertTrue(AppHost.waitFor(10000, () -> a.mainView.findViewWithTag(DonationDialog.LAYOUT_TAG) != null));
            // The hook gives the same payload as the direct open.
            assertEquals(vib, qrText(overlay(a)));
        }
    }

    @Test
    public void saveImage() throws Exception {
        try (AppHost.Running app = AppHost.launchGame()) {
            PipActivity a = app.activity;
            open(VIB);

            // API 29 and up: a PNG in Pictures through MediaStore, then the toast.
            click(overlay(a), "Lưu ảnh");
            // The expected toast names DonationDialog.SAVE_FOLDER.
            String saved = "Đã lưu ảnh vào Thư viện (" + DonationDialog.SAVE_FOLDER + ").";
            // Saving completes some time after the click, so the toast is polled for.
            assertTrue(AppHost.waitFor(20000, () -> saved.equals(ShadowToast.getTextOfLatestToast())));
            ShadowContentResolver resolver = shadowOf(a.getContentResolver());
            // The first insert is the image row.
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            // The file name ends with the link's amount.
            assertEquals("ung-ho-100000.png", insert.getContentValues().getAsString("_display_name"));
            // The image goes into a folder under Pictures.
            assertEquals("Pictures/Sao Mai Studio", insert.getContentValues().getAsString("relative_path"));
            // Setting is_pending to 0 after writing publishes the MediaStore item.
            assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

            // The share path (debug flag mcg_thu_chia_se): a file in the cache and the chooser on its content Uri.
            newIntent(a, new Intent(a, PipActivity.class).putExtra("mcg_thu_chia_se", true));
            // Cleared so only the chooser started by this click is seen.
            shadowOf(a).clearNextStartedActivities();
            click(overlay(a), "Lưu ảnh");
            // peek leaves the intent queued for the get that follows.
            assertTrue(AppHost.waitFor(20000, () -> shadowOf(a).peekNextStartedActivity() != null));
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/png", send.getType());
            // The shared Uri is the provider's Uri for the cached file, as in AnhUngHoTest.
            assertEquals(Uri.parse("content://com.minhchaugame.game.anh-ung-ho/ung-ho-100000.png"),
                    send.getParcelableExtra(Intent.EXTRA_STREAM));
            // The read grant lets the receiving app open the Uri.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File png = new File(AnhUngHo.imageDir(a), "ung-ho-100000.png");
            // The cache file must have been written, not just named.
            assertTrue(png.length() > 0);
            newIntent(a, new Intent(a, PipActivity.class));
            // After an intent without the share flag, legacyStorage must read false.
            assertFalse(DonationDialog.legacyStorage);
        }
    }
}
