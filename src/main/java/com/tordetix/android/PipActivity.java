/*
 * Hosts the game on Android: it waits for the first landscape layout, syncs game data into a
 * MirrorCache on a background thread behind a progress and retry screen, then starts the
 * SanguoMIDlet and shows its screens inside an AspectFrameLayout. As the UiHost it gives the game
 * a logical 1520x720 screen, resource lookup, inflation and main-thread execution. The running
 * game and its shown screen are kept in static fields, so a recreated activity in the same process
 * reattaches to them instead of starting a new game. Lifecycle callbacks pause and resume sound
 * and the game, keep the window fullscreen and maintain the gesture exclusion strips.
 */
package com.tordetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordetix.app.DonationDialog;
import com.tordetix.sanguo.SanguoMIDlet;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import unnamed.Context2;
import unnamed.FormPage;
import unnamed.GameState;
import unnamed.GameView;
import unnamed.MirrorCache;
import unnamed.SaveFileReset;
import unnamed.SoundManager;
import unnamed.UiHelper;
import unnamed.UiHost;
import unnamed.WebHost;
import unnamed.WsBridgeClient;
import unnamed.Widget;

public class PipActivity extends Activity implements UiHost {
    /**
     * Game host attached to this instance; null until startMidletOnce, so the lifecycle callbacks
     * skip it before then.
     */
    private WebHost midlet;
    public FrameLayout mainView;
    /**
     * Screen most recently passed to setCurrentDisplay; dispatchKeyEvent checks it for a rendered
     * FormPage.
     */
    public Widget curDisplay;
    /**
     * Makes startMidletOnce run at most once per activity instance; onResume restarts the game
     * only when it is set.
     */
    private boolean midletStarted;
    /**
     * Bound to the main looper in onCreate; every cross-thread UI update is posted through it.
     */
    Handler handler;

    /**
     * Loading-screen widgets built by hienManTai; null until that screen is first shown, which
     * baoTienDo and baoLoiTai check.
     */
    private TextView chuTai;
    private ProgressBar thanhTai;
    private Button nutThuLai;
    /**
     * One per process and reused by later activity instances; created in batDau and read by
     * DownloadTask on the sync thread.
     */
    static MirrorCache kho;
    /**
     * True while a sync thread runs; set in batDau before the thread starts and cleared on the
     * main thread by DownloadDoneTask.
     */
    boolean dangTai;
    /**
     * Set by LayoutChangeListener on the first landscape layout so loading is posted only once.
     */
    boolean daTuBatDau;
    /**
     * Logical screen size, zero until startMidletOnce sets it to LOGIC_W and LOGIC_H;
     * getScreenWidth and getScreenHeight report it.
     */
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Fixed logical resolution; full-screen game surfaces get a buffer of this size whatever the
     * device screen is.
     */
    public static final int LOGIC_W = 1520;
    public static final int LOGIC_H = 720;
    /**
     * Static so the running game and its shown screen outlive activity recreation; startMidletOnce
     * reattaches them when both are set.
     */
    private static WebHost sMidletDangChay;
    private static Widget sManDangHien;
    /**
     * Read from the app.properties asset once per process, on the first batDau that gets past its
     * guards.
     */
    private static Properties cauHinh;
    /**
     * Cleared in onPause; set in onResume and when the game starts or is reattached.
     */
    public static boolean isActive;
    public static int maxVolume;
    public static File baseDir;
    /**
     * Set in onCreate to the newest instance; static helpers such as thoatApp and
     * hoiThoatNeuManChinh act on it.
     */
    public static PipActivity DEFAULT_ACTIVITY;

    /**
     * Called from onCreate and again whenever the window regains focus, so the bars are hidden
     * again after the system shows them; failures are only logged.
     */
    private void anCuChiHeThong() {
        try {
            // Immersive sticky fullscreen: hide status and navigation bars.
        	getWindow().getDecorView().setSystemUiVisibility(5894);
        } catch (Throwable ex) {
            System.out.println("[shim] an thanh he thong that bai: " + ex);
        }
    }

    /**
     * Shows the failure text and the retry button, building the loading screen first if it was
     * never shown; the progress bar keeps its last value.
     */
    void baoLoiTai() {
        if (chuTai == null) {
            hienManTai();
        }
        chuTai.setText("Không tải được dữ liệu game. Kiểm tra kết nối mạng rồi thử lại.");
        nutThuLai.setVisibility(View.VISIBLE);
    }

    /**
     * The bar uses a 0..1000 scale to match setMax(1000). When soConThieu is 0 it shows the done
     * text and a full bar, whatever the byte counts are.
     */
    void baoTienDo(long daLuu, long tong, int trangThaiKho, int soConThieu) {
        // Updates that arrive before hienManTai has built the widgets are dropped.
        if (chuTai == null) return;
        if (soConThieu == 0) {
            chuTai.setText("Dữ liệu game đã đủ");
            thanhTai.setProgress(1000);
            return;
        }
        chuTai.setText("Đang tải dữ liệu game "
                + mb(daLuu) + " / " + mb(tong) + " MB");
        // Example: 3,000,000 of 12,000,000 bytes gives 3,000,000 * 1000 / 12,000,000 = 250; a zero
        // total gives 0 instead of dividing by zero.
        thanhTai.setProgress(tong > 0 ? (int) (daLuu * 1000L / tong) : 0);
    }

    /**
     * Starts loading. Calls are ignored while the game runs or a sync is in flight, and when an
     * earlier instance left a running game and screen it reattaches at once without syncing.
     */
    void batDau() {
        if (midletStarted || dangTai) return;
        if (sMidletDangChay != null && sManDangHien != null) {
            startMidletOnce();
            return;
        }
        // The configuration is read only on the first pass in the process; when MCG-IM-LOG is "1",
        // System.out is replaced for the rest of the process.
        if (cauHinh == null) {
            cauHinh = loadJadProperties();
            if ("1".equals(cauHinh.getProperty("MCG-IM-LOG"))) {
                System.setOut(new PrintStream(new NullOutputStream(this)));
            }
            GameView.logFrames = "1".equals(cauHinh.getProperty("MCG-DEM-KHUNG"));
        }
        String nguonKho = cauHinh.getProperty("MCG-KHO", "");
        File gocGame = new File(getFilesDir(), "kho");
        // The cache object is kept, so a retry reuses it; its source comes from MCG-KHO and is
        // empty when unset.
        if (kho == null) {
            kho = new MirrorCache(gocGame, nguonKho);
        }
        SaveFileReset.saveFile = gocGame;
        SoundManager.resourceLoader = kho;
        hienManTai();
        // Set before the thread starts so a second call, such as a quick retry tap, returns early
        // until DownloadDoneTask clears it.
        dangTai = true;
        new Thread(new DownloadTask(this), "kho-dong-bo").start();
    }

    /**
     * Replaces everything in mainView with the loading screen: status text, a horizontal bar on
     * the 1000 scale that baoTienDo uses, and a hidden retry button. The bar is half the display
     * width in pixels, for example 1200 on a 2400-pixel-wide screen.
     */
    private void hienManTai() {
        LinearLayout hop = new LinearLayout(this);
        hop.setOrientation(LinearLayout.VERTICAL);
        hop.setGravity(Gravity.CENTER);
        hop.setBackgroundColor(Color.BLACK);
        chuTai = new TextView(this);
        chuTai.setTextColor(Color.WHITE);
        chuTai.setTextSize(18);
        chuTai.setGravity(Gravity.CENTER);
        chuTai.setText("Đang kiểm tra dữ liệu game…");
        thanhTai = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        thanhTai.setMax(1000);
        nutThuLai = new Button(this);
        nutThuLai.setText("Thử lại");
        nutThuLai.setVisibility(View.GONE);
        nutThuLai.setOnClickListener(new RetryClickListener(this));
        int rongThanh = (int) (getResources().getDisplayMetrics().widthPixels * 0.5f);
        hop.addView(chuTai, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lpThanh = new LinearLayout.LayoutParams(
                rongThanh, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpThanh.topMargin = 24;
        hop.addView(thanhTai, lpThanh);
        LinearLayout.LayoutParams lpNut = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpNut.topMargin = 24;
        hop.addView(nutThuLai, lpNut);
        mainView.removeAllViews();
        mainView.addView(hop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Asks for exit confirmation only while a game state exists and the main screen is showing.
     * Returns true only when the dialog was shown, and false in every other case, including an
     * exception from the checks or from showing it.
     */
    public static boolean hoiThoatNeuManChinh() {
        try {
            if (GameState.instance == null) return false;
            if (!Context2.isMainScreen(true)) return false;
        } catch (Throwable ex) {
            return false;
        }
        Activity a = DEFAULT_ACTIVITY;
        if (a == null || a.isFinishing()) return false;
        try {
            new AlertDialog.Builder(a)
                    .setMessage("Xác nhận thoát game?")
                    .setPositiveButton("Xác nhận", new ExitClickListener())
                    .setNegativeButton("Hủy", null)
                    .show();
            System.out.println("[shim] hoi thoat game");
            return true;
        } catch (Throwable ex) {
            System.out.println("[shim] khong hien duoc hop thoat: " + ex);
            return false;
        }
    }

    /**
     * A missing or unreadable asset yields an empty Properties, so every lookup falls back to its
     * default.
     */
    private Properties loadJadProperties() {
        Properties p = new Properties();
        try {
            InputStream in = getAssets().open("app.properties");
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Excludes two bottom-corner strips of mainView from system edge gestures, one per side, each
     * 32 dp wide and up to 200 dp tall; the call exists only from API 29. Example at density 2 on
     * a 1520x720 view: (0,320,64,720) and (1456,320,1520,720).
     */
    void loaiTruCuChiCanh() {
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            View v = mainView;
            if (v == null) return;
            int rong = v.getWidth();
            int cao = v.getHeight();
            // Before the first layout the size is zero and nothing is set; the layout listener
            // calls this again once sizes are known.
            if (rong <= 0 || cao <= 0) return;
            int sau = (int) (200 * getResources().getDisplayMetrics().density);
            // On a view shorter than the strip height, each strip is clamped to the full height.
            if (sau > cao) sau = cao;
            int rongMep = (int) (32 * getResources().getDisplayMetrics().density);
            java.util.ArrayList<Rect> bo = new java.util.ArrayList<Rect>();
            bo.add(new Rect(0, cao - sau, rongMep, cao));
            bo.add(new Rect(rong - rongMep, cao - sau, rong, cao));
            v.setSystemGestureExclusionRects(bo);
        } catch (Throwable ex) {
            System.out.println("[shim] loai tru cu chi that bai: " + ex);
        }
    }

    /**
     * Requests the mode closest to 60 Hz: among modes with the current physical resolution it
     * keeps the highest rate from 59 to 61 Hz, so with 59.94 and 60.0 available it picks 60.0. A
     * modeId of 0 means none matched, and the window then keeps its current rate.
     */
    private void lockRefreshRate60() {
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode hienTai = d.getMode();
            android.view.Display.Mode[] cac = d.getSupportedModes();
            int modeId = 0;
            float tanSo = 0f;
            for (int i = 0; i < cac.length; i++) {
                android.view.Display.Mode m = cac[i];
                if (m.getPhysicalWidth() != hienTai.getPhysicalWidth()
                        || m.getPhysicalHeight() != hienTai.getPhysicalHeight()) {
                    continue;
                }
                float hz = m.getRefreshRate();
                if (hz >= 59f && hz <= 61f && hz > tanSo) {
                    tanSo = hz;
                    modeId = m.getModeId();
                }
            }
            if (modeId != 0) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredDisplayModeId = modeId;
                getWindow().setAttributes(lp);
                System.out.println("[BOOT] khoa 60Hz OK: modeId=" + modeId + " rate=" + tanSo
                        + " (truoc do " + hienTai.getRefreshRate() + ")");
            } else {
                System.out.println("[BOOT] khong co mode 60Hz cung do phan giai, giu " + hienTai.getRefreshRate());
            }
        } catch (Throwable ex) {
            System.out.println("[BOOT] khoa 60Hz that bai: " + ex);
        }
    }

    // Bytes to megabytes, rounded to one decimal with a comma separator.
    private static String mb(long bytes) {
        // Works in tenths of 1048576 bytes and adds half a tenth before dividing, to round:
        // 3,000,000 bytes gives (30,000,000 + 524,288) / 1,048,576 = 29, shown as 2,9.
        long d10 = (bytes * 10L + 524288L) / 1048576L;
        return (d10 / 10) + "," + (d10 % 10);
    }

    /**
     * Starts the game once per instance on the main thread. It publishes this activity as the
     * game's activity, UI runner and property source. It then reattaches a game left by an earlier
     * instance, or creates and starts a new SanguoMIDlet; a new game that fails to start throws.
     */
    void startMidletOnce() {
        if (midletStarted) return;
        midletStarted = true;
        displayWidth = LOGIC_W;
        displayHeight = LOGIC_H;
        System.out.println("[shim] startMidlet logic=" + displayWidth + "x" + displayHeight
                + " man=" + mainView.getWidth() + "x" + mainView.getHeight());
        WebHost.defaultActivity = this;
        WebHost.defaultUiRunner = this;
        // When batDau has not loaded the configuration, the asset is read here instead.
        WebHost.defaultProperties = cauHinh != null ? cauHinh : loadJadProperties();
        if (sMidletDangChay != null && sManDangHien != null) {
            midlet = sMidletDangChay;
            midlet.setActivity(this);
            midlet.setUiRunner(this);
            if (ganLaiMan(sManDangHien)) {
                isActive = true;
                return;
            }
            System.out.println("[shim] gan lai man THAT BAI -> thoat process de mo lai sach");
            // If reattaching fails, the process is killed so the next launch starts with empty
            // statics.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        try {
            midlet = SanguoMIDlet.class.newInstance();
            // Stored statically before doStartApp so a later activity instance can find and
            // reattach the running game.
            sMidletDangChay = midlet;
            midlet.doStartApp();
            System.out.println("[shim] doStartApp OK, curDisplay=" + curDisplay);
        } catch (Exception e) {
            throw new RuntimeException("khong khoi dong duoc SanguoMIDlet", e);
        }
        isActive = true;
    }

    /**
     * Moves the screen view still held from an earlier activity into this one. The view is first
     * detached from its old parent, because a view that has a parent cannot be added again, and is
     * then shown through setCurrentDisplay. Returns false when the screen has no view or anything
     * throws.
     */
    private boolean ganLaiMan(Widget d) {
        try {
            View v = d.getView();
            if (v == null) {
                System.out.println("[shim] gan lai man: Displayable khong con view");
                return false;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }
            setCurrentDisplay(d);
            System.out.println("[shim] gan lai man OK: " + d + " view=" + v);
            return true;
        } catch (Throwable t) {
            System.out.println("[shim] gan lai man loi: " + t);
            return false;
        }
    }

    /**
     * Ends the app. When the cache's trash directory exists it first relaunches the app in a fresh
     * task; otherwise it finishes and removes the task. In both cases the process is killed
     * afterwards, even if a null launch intent or another failure stops the relaunch.
     */
    public static void thoatApp() {
        PipActivity a = DEFAULT_ACTIVITY;
        boolean moLai = false;
        if (a != null) {
            try {
                File rac = MirrorCache.trashDirOf(new File(a.getFilesDir(), "kho"));
                moLai = rac.exists();
            } catch (Throwable ignored) {
            }
        }
        System.out.println("[shim] thoatApp moLai=" + moLai);
        if (a != null && moLai) {
            try {
                Intent mo = a.getPackageManager()
                        .getLaunchIntentForPackage(a.getPackageName());
                mo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(mo);
            } catch (Throwable ex) {
                System.out.println("[shim] khong mo lai duoc: " + ex);
            }
        } else if (a != null) {
            try {
                // finishAndRemoveTask exists only from API 21; any failure falls back to finish.
                a.finishAndRemoveTask();
            } catch (Throwable ex) {
                a.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Consumes the back key in two cases and acts only on ACTION_UP, so one press acts once. An
     * open donation overlay is dismissed. A rendered FormPage floating over the game, which makes
     * mainView hold a second child, submits its default. Everything else goes to the normal
     * dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && DonationDialog.isOverlayOnTop()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                DonationDialog.dismiss();
            }
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && curDisplay instanceof FormPage
                && ((FormPage) curDisplay).rendered
                && mainView.getChildCount() > 1) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ((FormPage) curDisplay).submitDefault();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public View getDefaultView() {
        return mainView;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Splits the name at its last dot into resource type and entry, with id as the default type:
     * "drawable.icon" looks up type drawable, entry icon, and "ok" looks up id ok. A leading dot
     * counts as no type. Returns 0 for a null name, an unknown resource or a failure.
     */
    public int getResourceId(String name) {
        if (name == null) {
            return 0;
        }
        int dot = name.lastIndexOf('.');
        String type = dot > 0 ? name.substring(0, dot) : "id";
        String entry = dot > 0 ? name.substring(dot + 1) : name;
        try {
            return getResources().getIdentifier(entry, type, getPackageName());
        } catch (Throwable t) {
            System.out.println("[shim] getResourceId(" + name + ") loi: " + t);
            return 0;
        }
    }

    /**
     * Reports the logical height, not the device's.
     */
    public int getScreenHeight() {
        return displayHeight;
    }

    public int getScreenWidth() {
        return displayWidth;
    }

    /**
     * Inflates with no parent; returns null for id 0 or when inflation fails, so callers must
     * handle null.
     */
    public View inflate(int layoutId) {
        if (layoutId == 0) {
            return null;
        }
        try {
            return getLayoutInflater().inflate(layoutId, null);
        } catch (Throwable t) {
            System.out.println("[shim] inflate(0x" + Integer.toHexString(layoutId) + ") that bai: " + t);
            return null;
        }
    }

    /**
     * Always queues r on the main thread, even when called there, so it runs after the current
     * message.
     */
    public void invoke(Runnable r) {
        handler.post(r);
    }

    /**
     * Runs r on the main thread and blocks the caller until it has run. On the main thread r runs
     * directly, because waiting there would block the thread that has to run it. An interrupt ends
     * the wait and returns at once.
     */
    public void invokeAndWait(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        java.util.concurrent.CountDownLatch xong = new java.util.concurrent.CountDownLatch(1);
        handler.post(new LatchedRunnable(this, r, xong));
        try {
            xong.await();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Sets the static default activity and the main-thread handler first, because other methods
     * and static helpers rely on them. It then sets up a fullscreen, always-on 60 Hz window, the
     * shared user agent, the music volume range and the content frame. Loading starts later, from
     * the layout listener.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DEFAULT_ACTIVITY = this;
        handler = new Handler(Looper.getMainLooper());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lockRefreshRate60();
        try {
            String pkg = getPackageName();
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
            // The cache and the bridge client send the same agent string, of the form
            // MCG-Android/version (package).
            MirrorCache.userAgent = WsBridgeClient.userAgent = "MCG-Android/"
                    + pi.versionName + " (" + pkg + ")";
        } catch (Throwable t) {
            System.out.println("[shim] khong doc duoc ten goi: " + t);
        }
        baseDir = getFilesDir();
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // maxVolume is the music stream's top index, and the hardware volume keys adjust that
        // stream.
        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mainView = new AspectFrameLayout(this);
        setContentView(mainView);
        anCuChiHeThong();
        mainView.addOnLayoutChangeListener(new LayoutChangeListener(this));
    }

    /**
     * Test hook, active only in debuggable builds. It reads extras from the new intent and sets
     * two static switches. When mcg_thu_ung_ho is present and the game is running, it starts a
     * TestFormOpener on its own thread.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            System.out.println("[thu] bo moc: ban khong debuggable");
            return;
        }
        String thuSdt;
        boolean mofom;
        try {
            thuSdt = intent == null ? null : intent.getStringExtra("mcg_thu_ung_ho");
            mofom = intent != null && intent.getBooleanExtra("mcg_thu_form", false);
            // In debuggable builds both switches are set by every new intent, even without
            // mcg_thu_ung_ho; a missing extra resets them to false.
            DonationDialog.legacyStorage = intent != null
                    && intent.getBooleanExtra("mcg_thu_chia_se", false);
            FormPage.disableNewLayout = intent != null
                    && intent.getBooleanExtra("mcg_thu_form_cu", false);
        } catch (Throwable bad) {
            System.out.println("[thu] extras hong: " + bad.getClass().getName());
            return;
        }
        if (thuSdt == null) return;
        final WebHost mlNgam = midlet;
        if (mlNgam == null) {
            System.out.println("[thu] bo moc mcg_thu_ung_ho: midlet chua chay");
            return;
        }
        new Thread(new TestFormOpener(this, mlNgam, thuSdt, mofom), "thu-ung-ho").start();
    }

    /**
     * Pauses sound and the game on every pause; exceptions from doPauseApp are ignored.
     */
    protected void onPause() {
        super.onPause();
        isActive = false;
        SoundManager.setPaused(true);
        if (midlet != null) {
            try {
                midlet.doPauseApp();
            } catch (Exception ignored) {
            }
        }
    }

    protected void onResume() {
        super.onResume();
        SoundManager.setPaused(false);
        // The game is resumed through doStartApp only after startMidletOnce; on the first resume
        // no game exists yet.
        if (midlet != null && midletStarted) {
            try {
                midlet.doStartApp();
            } catch (Exception ignored) {
            }
        }
        isActive = true;
    }

    /**
     * On gaining focus it hides the system bars again and refreshes the gesture strips; on losing
     * focus it cancels any active pointers on the shown GameView.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            anCuChiHeThong();
            loaiTruCuChiCanh();
        } else {
            Widget m = sManDangHien;
            if (m instanceof GameView) {
                ((GameView) m).cancelAllPointers("mat focus");
            }
        }
    }

    /**
     * recreate builds a new instance in the same process; the static game and screen fields let
     * its startMidletOnce reattach instead of starting a new game.
     */
    public void restart() {
        recreate();
    }

    /**
     * Sends a down and up pair, so the back rules in dispatchKeyEvent apply exactly as for a real
     * press.
     */
    public void sendBackKeyDown() {
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Shows a screen in one of three ways, chosen by whether a SurfaceView is child 0 of mainView.
     * A non-surface view floats over that surface in a clickable scrim. The surface itself only
     * loses its overlays and regains focus. Anything else replaces every child. The screen is also
     * stored statically so a later instance can reattach it.
     */
    public void setCurrentDisplay(Widget displayable) {
        System.out.println("[shim] setCurrentDisplay " + displayable
                + " view=" + (displayable == null ? null : displayable.getView()));
        this.curDisplay = displayable;
        sManDangHien = displayable;
        View newMidletView = displayable == null ? null : displayable.getView();
        View currentGameView = mainView.getChildCount() > 0 && mainView.getChildAt(0) instanceof android.view.SurfaceView
                ? mainView.getChildAt(0) : null;
        // A non-surface screen shown while the game surface exists floats over it as a dialog.
        if (currentGameView != null && newMidletView != null && !(newMidletView instanceof android.view.SurfaceView)) {
            goLopPhu();
            // A view can have only one parent, so it is detached before being added to the scrim.
            if (newMidletView.getParent() instanceof ViewGroup)
                ((ViewGroup) newMidletView.getParent()).removeView(newMidletView);
            FrameLayout kinhMo = new FrameLayout(this);
            kinhMo.setBackgroundColor(0x73000000);
            // Clickable, so taps on the scrim stop there and do not reach the game beneath.
            kinhMo.setClickable(true);
            int w;
            // A rendered FormPage gets 680 scaled units capped at 96 percent of the frame width;
            // other screens get 62 percent. On a 1000-pixel frame, 800 scaled stays 800, and other
            // screens get 620. A width of zero or less, as before layout, becomes MATCH_PARENT.
            if (displayable instanceof FormPage && ((FormPage) displayable).rendered) {
                w = UiHelper.scaledPixels(UiHelper.getScale(this), 680.0F);
                if (mainView.getWidth() > 0)
                    w = Math.min(w, (int) (mainView.getWidth() * 0.96f));
            } else {
                GradientDrawable nen = new GradientDrawable();
                float dp = getResources().getDisplayMetrics().density;
                nen.setColor(0xF0202020);
                nen.setCornerRadius(6 * dp);
                nen.setStroke((int) (2 * dp), 0xFF8A8A8A);
                newMidletView.setBackground(nen);
                w = (int) (mainView.getWidth() * 0.62f);
            }
            kinhMo.addView(newMidletView, new FrameLayout.LayoutParams(w <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mainView.addView(kinhMo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            newMidletView.setFocusable(true);
            newMidletView.setFocusableInTouchMode(true);
            newMidletView.requestFocus();
            System.out.println("[shim] form noi tren game: " + displayable);
            return;
        }
        if (currentGameView != null && newMidletView == currentGameView) {
            goLopPhu();
            currentGameView.setFocusable(true);
            currentGameView.setFocusableInTouchMode(true);
            currentGameView.requestFocus();
            return;
        }
        mainView.removeAllViews();
        if (displayable != null && displayable.getView() != null) {
            mainView.addView(displayable.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            displayable.getView().setFocusable(true);
            displayable.getView().setFocusableInTouchMode(true);
            displayable.getView().requestFocus();
            // The surface buffer is fixed at the logical 1520x720, whatever the view's size on
            // screen.
            if (displayable.getView() instanceof android.view.SurfaceView)
                ((android.view.SurfaceView) displayable.getView()).getHolder()
                        .setFixedSize(LOGIC_W, LOGIC_H);
        }
    }

    // Removes every overlay above the game surface except the donation view.
    private void goLopPhu() {
        // Walks from the last child down to index 1, so a removal never shifts a child not yet
        // visited, and child 0, the game surface, stays.
        for (int i = mainView.getChildCount() - 1; i >= 1; i--) {
            View child = mainView.getChildAt(i);
            if (!"mcg-ung-ho".equals(child.getTag()))
                mainView.removeViewAt(i);
        }
    }

    /**
     * Leaves the text view's typeface unchanged.
     */
    public void setDefualTypeface(TextView text) {
    }
}
