/*
 * Base for an app host that holds the Android activity, menu, settings and UI runner, and exposes
 * them to subclasses that implement the start, pause and destroy callbacks. A new instance takes
 * its activity, runner and properties from the static defaults and makes itself the static wHost,
 * so the defaults must be set before construction. UI work is passed to the runner. Links go
 * through a filter and a normalizer before being opened on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.view.Menu;

import com.tordetix.android.PipActivity;
import com.tordetix.app.DonationDialog;

import java.util.Properties;

/**
 * Abstract host whose lifecycle calls are final and forward to onDestroyApp, onPauseApp and
 * onStartApp. Its fields start from the static defaults.
 */
public abstract class WebHost {
    private Activity activity;
    private Menu menu;
    private Properties properties;
    private UiHost uiRunner;

    public static final String HTTPS_PREFIX = "https://";
    public static final String SMS_PREFIX = "sms:";
    public static final String TEL_PREFIX = "tel:";
    public static final String HTTP_PREFIX = "http://";
    public static final String EMAIL_PREFIX = "email:";

	/**
	 * These entry points are final, so subclasses customize only the protected callbacks.
	 */
	public final void doDestroyApp(boolean fresh) throws GameException {
		onDestroyApp(fresh);
	}	
	
	public final void doPauseApp() throws GameException {
		onPauseApp();
	}

	public final void doStartApp() throws GameException {
		onStartApp();
	}

    public Activity getActivity() {
        return this.activity;
    }

    public String getSetting(String key) {
        // Reads from the current Properties. If none was set or given as a default, this throws
        // NullPointerException.
        return this.properties.getProperty(key);
    }

    public Properties getProperties() {
        return this.properties;
    }

    public Handler getHandler() {
        return this.uiRunner.getHandler();
    }

    public Menu getMenu() {
        return this.menu;
    }

    public UiHost getUiRunner() {
        return this.uiRunner;
    }

    public void runOnUi(Runnable r) {
        this.uiRunner.invoke(r);
    }

    public void runOnUiAndWait(Runnable r) {
        this.uiRunner.invokeAndWait(r);
    }

    public final void exitApp() {
        PipActivity.thoatApp();
    }

    protected WebHost() {
        this.activity = defaultActivity;
        this.uiRunner = defaultUiRunner;
        this.properties = defaultProperties;
        // Each construction overwrites wHost, so it refers to the most recently created host.
        wHost = this;
    }

    public void onLoad() {
    }

    /**
     * Returns false on every path. A link is opened only when it is not blocked and normalizes to
     * a non-null URL.
     */
    public boolean openLink(String link) throws LinkException {
        boolean blocked;
        try {
            blocked = DonationDialog.handleLink(link);
        } catch (Throwable e) {
            // fall back to matching blocked link patterns directly
            String lowerLink;
            // Any throwable from the dialog check leads to matching fixed substrings in the
            // lowercased link. A null link becomes empty and matches none of them.
            if (link == null) {
                lowerLink = "";
            } else {
                lowerLink = link.toLowerCase();
            }
            blocked = lowerLink.indexOf("tran-van-minh") >= 0
                    || lowerLink.indexOf("stk=") >= 0
                    || lowerLink.indexOf("stk%3d") >= 0;
        }
        if (blocked) {
            return false;
        }

        String normalized = UrlNormalizer.normalizeUrl(link);
        if (normalized == null) {
            System.out.println("[web] bo link: " + link);
            return false;
        }
        Activity act = getActivity();
        // Opening is posted to the activity's UI thread, so this method returns before the link is
        // handled.
        act.runOnUiThread(new UrlOpener(this, normalized, act));
        return false;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setProperties(java.util.Properties properties) {
        this.properties = properties;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        // After a menu change, the focused widget re-attaches its parts through the host's focus
        // manager. With no current widget nothing more happens.
        FocusManager fm = FocusManager.forHost(this);
        Widget current = fm.getCurrent();

        if (current != null) {
            current.attachAll(fm);
        }

    }

    public void setUiRunner(UiHost uiRunner) {
        this.uiRunner = uiRunner;
    }

    protected abstract void onDestroyApp(boolean fresh) throws GameException;

    protected abstract void onPauseApp() throws GameException;

    protected abstract void onStartApp() throws GameException;

    /**
     * Set by the constructor. The defaults below are read only at construction, so changing them
     * later does not affect existing hosts.
     */
    public static WebHost wHost;
    public static Activity defaultActivity;
    public static Properties defaultProperties;
    public static UiHost defaultUiRunner;
}
