/*
 * Builds and manages a full-screen donation overlay on top of PipActivity.mainView, plus the
 * bitmaps drawn for it. handleLink parses a link and posts ShowDonationDialog to the UI thread,
 * which calls show. show first removes any earlier overlay, then adds either an error text or a QR
 * code with transfer details and a save button, and records the new root in the static overlay
 * field. The save button starts SaveImageTask on a new thread; that task draws createShareBitmap
 * and reports back through showToast. dismiss, isOverlayShowing and isOverlayOnTop read and write
 * the same static field without locking.
 */
package com.tordetix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetix.android.PipActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.UiHelper;

public final class DonationDialog {

    private DonationDialog() {
    }

    public static final String LAYOUT_TAG = "mcg-ung-ho";

    /**
     * The overlay root that is currently attached, or null. It is set only at the end of show and
     * is cleared at the start of dismiss.
     */
    private static FrameLayout overlay;
    /**
     * These three values are used only in show's log line. They are reset to 0, -1 and 0 on each
     * call, so the error path logs those defaults.
     */
    private static long amount;
    private static long qrMillis;
    private static int gridSize;

    static void show(PipActivity activity, DonationRequest info, long t0) {
        // Dismissing first means the static field never tracks more than one overlay.
        dismiss();
        amount = 0;
        qrMillis = -1;
        gridSize = 0;
        FrameLayout host = activity.mainView;
        // Without a host view nothing is added, and overlay stays null from the dismiss above.
        if (host == null) return;
        float scale = UiHelper.getScale(activity);
        FrameLayout root = new FrameLayout(activity);
        root.setTag(LAYOUT_TAG);
        // Semi-transparent black backdrop. Making it clickable makes it take the touches, so they
        // don't reach the views underneath.
        root.setBackgroundColor(0x73000000);
        root.setClickable(true);
        // The returned array is read by position: index 0 is the outer dialog that later gets the
        // button section, and index 2 is the body that gets the content.
        Object[] panel = UiHelper.createDialogPanel(activity, scale, VietQrHelper.getMessage("tieu_de"));
        LinearLayout dialog = (LinearLayout) panel[0];
        LinearLayout body = (LinearLayout) panel[2];
        View.OnClickListener dismissClick = new DismissDonationClickListener();
        List<View> topButtons = new ArrayList<View>();
        List<View> bottomButtons = new ArrayList<View>();
        topButtons.add(UiHelper.createActionButton(activity, scale, "Đóng", false, dismissClick));
        String accountError = info.errorMessage;
        // An explicit message takes priority. Otherwise a missing receiving account shows a fixed
        // text. In either case no QR code or save button is added.
        if (accountError == null && info.bankAccount == null) accountError = VietQrHelper.getMessage("chua_stk");
        if (accountError != null) {
            TextView missing = createSizedTextView(activity, scale, accountError, 20.0F, 0xFFF2E2B4, false);
            missing.setPadding(0, UiHelper.scaledPixels(scale, 6.0F), 0, UiHelper.scaledPixels(scale, 12.0F));
            body.addView(missing);
        } else {
            // Times QR encoding plus rendering, in whole milliseconds, for the log line.
            long tQr = System.nanoTime();
            boolean[][] grid = VietQrHelper.encodeQrMatrix(VietQrHelper.buildQrPayload(info), -1);
            int qrPixels = UiHelper.scaledPixels(scale, 260.0F);
            // Math.max keeps the bitmap size at least 1, because createBitmap rejects a zero width
            // or height.
            Bitmap qrBitmap = renderQr(grid, Math.max(qrPixels, 1));
            long msQr = (System.nanoTime() - tQr) / 1000000L;
            LinearLayout qrRow = new LinearLayout(activity);
            qrRow.setOrientation(LinearLayout.HORIZONTAL);
            qrRow.setGravity(Gravity.CENTER_VERTICAL);
            ImageView qrImage = new ImageView(activity);
            qrImage.setImageBitmap(qrBitmap);
            qrImage.setContentDescription("Mã QR chuyển khoản");
            GradientDrawable qrFrame = new GradientDrawable();
            qrFrame.setColor(0xFFFFFFFF);
            qrFrame.setCornerRadius(6.0F * scale);
            qrImage.setBackground(qrFrame);
            // The ImageView gets the same qrPixels square that the bitmap was rendered at.
            qrRow.addView(qrImage, new LinearLayout.LayoutParams(qrPixels, qrPixels));
            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(UiHelper.scaledPixels(scale, 18.0F), 0, 0, 0);
            // Each row is a label and value pair: index 0 is drawn smaller and muted, and index 1
            // larger and bold with space below it.
            String[][] rows = VietQrHelper.buildDetailRows(info);
            for (int i = 0; i < rows.length; i++) {
                details.addView(createSizedTextView(activity, scale, rows[i][0], 17.0F, 0xFFD9C48F, false));
                TextView value = createSizedTextView(activity, scale, rows[i][1], 21.0F, 0xFFFFF3C4, true);
                value.setPadding(0, 0, 0, UiHelper.scaledPixels(scale, 9.0F));
                details.addView(value);
            }
            // Zero width with weight 1 lets the details column take whatever width the QR image
            // leaves.
            qrRow.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(qrRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView notes = createSizedTextView(activity, scale, VietQrHelper.getInstructions(info), 17.0F, 0xFFE8D6A4, false);
            notes.setPadding(0, UiHelper.scaledPixels(scale, 12.0F), 0, UiHelper.scaledPixels(scale, 8.0F));
            body.addView(notes);
            // The encoded grid goes to the save button, so the saved image reuses this matrix and
            // does not encode it again.
            bottomButtons.add(UiHelper.createActionButton(activity, scale, "Lưu ảnh", true, new SaveImageClickListener(activity, info, grid)));
            // Stats are recorded only on the QR path; the error path keeps the reset values.
            amount = info.amount;
            qrMillis = msQr;
            gridSize = grid.length;
        }
        UiHelper.addSection(dialog, scale, UiHelper.buildButtonGroup(activity, scale, topButtons, bottomButtons));
        int dialogWidth = UiHelper.scaledPixels(scale, 680.0F);
        // Width is 680 scaled pixels, capped at 96% of the host once the host has a width. For
        // example, a 600 px host caps it at 576 px.
        if (host.getWidth() > 0) dialogWidth = Math.min(dialogWidth, (int) (host.getWidth() * 0.96F));
        root.addView(dialog, new FrameLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        host.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The field is set only after the root is attached, so an exception before this point
        // leaves overlay null.
        overlay = root;
        System.out.println("[ungho] mo hop so=" + amount + " qr=" + qrMillis
                + " ms hien=" + ((System.nanoTime() - t0) / 1000000L) + " ms co=" + gridSize);
    }

    /** Ve anh de luu/chia se: tieu de, ma QR va cac dong thong tin chuyen khoan. */
    static Bitmap createShareBitmap(DonationRequest info, boolean[][] grid) {
        // The image is always 720 px wide, and its height is 780 plus 64 for each detail row. For
        // example, 4 rows give 1036 px.
        String[][] rows = VietQrHelper.buildDetailRows(info);
        int width = 720, padding = 30, lineHeight = 64, qrSize = 520;
        int height = rows.length * lineHeight + 780;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF2D120B);
        Paint paint = new Paint();
        paint.setColor(0xFFECE2B2);
        // Filling dark and then drawing a light rectangle inset by 8 px leaves an 8 px dark
        // border.
        canvas.drawRect(8.0F, 8.0F, width - 8, height - 8, paint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawText(canvas, textPaint, VietQrHelper.getMessage("tieu_de"), width / 2.0F, 40.0F, 44.0F, true, 0xFF5B2E0E, Paint.Align.CENTER);
        drawText(canvas, textPaint, "Sao Mai Studio", width / 2.0F, 96.0F, 26.0F, false, 0xFF5B2E0E, Paint.Align.CENTER);
        Bitmap qr = renderQr(grid, qrSize);
        // The QR is centred horizontally, (720 - 520) / 2 = 100 px from the left, and placed 150
        // px from the top.
        canvas.drawBitmap(qr, (width - qrSize) / 2.0F, 150.0F, null);
        // Rows start 40 px under the QR, at y = 710. Each row draws its label and, 28 px lower,
        // its value.
        int top = 150 + qrSize + 40;
        for (int i = 0; i < rows.length; i++) {
            int y = top + i * lineHeight;
            drawText(canvas, textPaint, rows[i][0], padding + 30, y, 24.0F, false, 0xFF7A5A33, Paint.Align.LEFT);
            drawText(canvas, textPaint, rows[i][1], padding + 30, y + 28, 30.0F, true, 0xFF3A1C06, Paint.Align.LEFT);
        }
        top += rows.length * lineHeight + 14;
        textPaint.setTextSize(20);
        textPaint.setTypeface(Typeface.DEFAULT);
        // The caption is measured at 20 px. If it is wider than 672 px it is scaled down in
        // proportion; for example, a measured 840 px gives 20 × 672 / 840 = 16 px.
        float measured = textPaint.measureText(VietQrHelper.getMessage("anh_chu"));
        String caption = VietQrHelper.getMessage("anh_chu");
        float size = 20;
        float maxWidth = width - 48;
        // Thu nho chu khi dong chu thich rong hon khung
        if (measured > maxWidth) size = size * maxWidth / measured;
        drawText(canvas, textPaint, caption, width / 2.0F, top, size, false, 0xFF7A5A33, Paint.Align.CENTER);
        return bitmap;
    }

    private static void drawText(Canvas canvas, Paint paint, String text, float x, float y, float size, boolean bold, int color, Paint.Align align) {
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setColor(color);
        paint.setTextAlign(align);
        // The y passed in is treated as the top of the text. Subtracting the negative ascent moves
        // the baseline down, so the glyphs start at y.
        canvas.drawText(text, x, y - paint.getFontMetrics().ascent, paint);
    }

    /** Ve ma QR vuong {@code pixels} x {@code pixels}, vien trang 4 o quanh ma. */
    static Bitmap renderQr(boolean[][] grid, int pixels) {
        // Adds a 4-cell quiet zone on every side. For example, a 25-cell grid in 260 px gives 33
        // cells of 7 px (231 px) and a 14 px offset to centre it.
        int cells = grid.length + 8;
        // Each cell is at least 1 px, even when pixels is smaller than the cell count.
        int cellPx = Math.max(1, pixels / cells);
        int offset = (pixels - cellPx * cells) / 2;
        Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        // One block of dark pixels is reused for every set cell and copied in with setPixels.
        int[] darkCell = new int[cellPx * cellPx];
        Arrays.fill(darkCell, 0xFF000000);
        // Both loops use grid.length, so the grid is treated as square.
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid.length; c++) {
                if (grid[r][c]) bitmap.setPixels(darkCell, 0, cellPx,
                        offset + (c + 4) * cellPx, offset + (r + 4) * cellPx, cellPx, cellPx);
            }
        }
        return bitmap;
    }

    /**
     * The save runs on a new named thread, so bitmap drawing and file writing don't block the UI
     * thread.
     */
    static void startSave(PipActivity activity, DonationRequest info, boolean[][] grid) {
        new Thread(new SaveImageTask(info, grid, activity), "ung-ho-luu").start();
    }

    /**
     * Posts the toast to the UI thread, which lets SaveImageTask report from its worker thread.
     */
    static void showToast(PipActivity activity, String message) {
        activity.runOnUiThread(new ShowToastRunnable(activity, message));
    }

    /**
     * Relative path used for MediaStore saves on API 29 and up.
     */
    static final String SAVE_FOLDER = "Pictures/Sao Mai Studio";
    /**
     * When true, SaveImageTask uses the cache-and-share path even on API 29 and up. It is volatile
     * because it is read on the save thread.
     */
    public static volatile boolean legacyStorage = false;

    /**
     * Returns true when the link is handled here and must not be opened elsewhere. If parsing
     * throws, true is returned only for links containing /nhan-nguyen-bao. A parsed request shows
     * the dialog, or is dropped with true when there is no usable activity. An unparsed link that
     * carries a transfer marker is blocked, and any other link returns false.
     */
    public static boolean handleLink(String link) {
        DonationRequest info = null;
        try {
            info = VietQrHelper.parseDonationUrl(link);
        } catch (Throwable err) {
            return link != null && link.indexOf("/nhan-nguyen-bao") >= 0;
        }
        if (info != null) {
            PipActivity activity = PipActivity.DEFAULT_ACTIVITY;
            if (activity == null || activity.isFinishing()) return true;
            // t0 is taken before posting, so the logged show time includes the wait in the UI
            // thread queue.
            final long t0 = System.nanoTime();
            activity.runOnUiThread(new ShowDonationDialog(activity, info, t0));
            return true;
        }
        if (VietQrHelper.hasTransferMarker(link)) {
            System.out.println("[ungho] chan link co so tai khoan (khong mo trinh duyet)");
            return true;
        }
        return false;
    }

    public static boolean isOverlayShowing() {
        PipActivity activity = PipActivity.DEFAULT_ACTIVITY;
        // Showing means the overlay is still attached to the main view of the current default
        // activity, not merely non-null. An overlay left in an older activity's view counts as not
        // showing.
        return overlay != null && activity != null && overlay.getParent() == activity.mainView && overlay.isAttachedToWindow();
    }

    public static boolean isOverlayOnTop() {
        if (!isOverlayShowing()) return false;
        ViewGroup parent = (ViewGroup) overlay.getParent();
        // On top means no other child was added to the parent after the overlay.
        return parent.getChildAt(parent.getChildCount() - 1) == overlay;
    }

    public static void dismiss() {
        // The field is cleared before the view is removed, so a second call finds nothing to
        // remove.
        View closing = overlay;
        overlay = null;
        if (closing != null && closing.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) closing.getParent();
            parent.removeView(closing);
            // Focus moves to the new top child. When several children remain and the top one is a
            // non-empty FrameLayout, its first child gets focus instead.
            if (parent.getChildCount() > 0) {
                View top = parent.getChildAt(parent.getChildCount() - 1);
                if (parent.getChildCount() > 1 && top instanceof FrameLayout && ((FrameLayout) top).getChildCount() > 0) {
                    top = ((FrameLayout) top).getChildAt(0);
                }
                top.requestFocus();
            }
        }
    }

    private static int dp(PipActivity activity, float value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5F);
    }

    private static TextView createTextView(PipActivity activity, String text, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Unlike createTextView's sp sizing, the text size here comes from UiHelper.setScaledTextSize
     * with the dialog's scale, matching the other scaled views.
     */
    private static TextView createSizedTextView(PipActivity activity, float scale, String text, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        UiHelper.setScaledTextSize(view, scale, size);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private static TextView createButton(PipActivity activity, String text, int color, View.OnClickListener click) {
        TextView view = createTextView(activity, text, 17.0F, 0xFFFFFFFF, true);
        view.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, 6.0F));
        drawable.setStroke(dp(activity, 1.0F), 0xFFD9C48F);
        view.setBackground(drawable);
        view.setPadding(dp(activity, 22.0F), 0, dp(activity, 22.0F), 0);
        view.setMinWidth(dp(activity, 128.0F));
        view.setClickable(true);
        view.setOnClickListener(click);
        return view;
    }
}
