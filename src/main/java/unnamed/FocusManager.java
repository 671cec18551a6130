package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.tordetix.android.PipActivity;

import java.util.Hashtable;

/**
 * A singleton class per host that manages the focus and draw focus UI
 */
public class FocusManager {
    // The states
    public final static int STATE_NORMAL = 0, STATE_FOCUSED = 1, STATE_PRESSED = 2, STATE_DISABLED = 3,
            STATE_SELECTED = 4, STATE_HOVER = 5;
    // The style kinds
    public final static int KIND_PLAIN = 0, KIND_ACTIVE = 1, KIND_LINK = 2;
    // The levels
    public final static int LEVEL_ONE = 1, LEVEL_TWO = 2;
    // One instance per host
    private static final Hashtable<WebHost, FocusManager> instances = new Hashtable<WebHost, FocusManager>(1);
    WebHost host;
    private Widget current;

    private FocusManager(WebHost host) {
        this.host = host;
    }

    // This is a method to get the instance
    public static FocusManager forHost(WebHost host) {
        // The manager for a host is created on first request and kept in the table; nothing here
        // ever removes it, so later calls with the same host always get the same instance.
        FocusManager instance = instances.get(host);
        if (instance == null) {
            instance = new FocusManager(host);
            instances.put(host, instance);
        }
        return instance;
    }

    // Distance to shift the starting point to draw focus
    public int getLeftPadding(int state) {
        // The padding is the same for every state; the argument is ignored.
        return 48;
    }

    // Distance to shift the end point to draw focus
    public int getRightPadding(int state) {
        return 48;
    }

    /**
     * Colors are 24-bit values with no alpha byte. An unknown state falls through to the default
     * value.
     */
    public int getColor(int state) {
        switch (state) {
            case STATE_NORMAL:
                return 0x000000;
            case FocusManager.STATE_FOCUSED:
                return 0xFFFFFF;
            case FocusManager.STATE_PRESSED:
                return 0x888888;
            case FocusManager.STATE_DISABLED:
                return 0xFF8000;
            case FocusManager.STATE_SELECTED:
                return 0x000000;
            case FocusManager.STATE_HOVER:
                return 0xAAAAAA;
            default:
                return 0xFF0000;
        }
    }

    // Get current focused widget
    public Widget getCurrent() {
        return current;
    }

    public WebHost getHost() {
        return host;
    }

    /**
     * Re-applies wd as current before handing the popup to a ScreenShowTask. setCurrent passes the
     * existing current widget here, so that call changes nothing.
     */
    public void showDialogOnUi(AlertPopup alertPopup, final Widget wd) {
        setCurrent(wd);
        ((PipActivity) WebHost.defaultActivity).invokeAndWait(new ScreenShowTask(FocusManager.this, alertPopup));
    }

    // Set active widget
    public void setCurrent(Widget wd) {

        // A null widget is ignored, and the current widget stays as it is.
        if (wd == null) {
            return;
        }
        // A popup never becomes current itself. It is shown over the widget that is current now.
        if (wd instanceof AlertPopup) {
            showDialogOnUi((AlertPopup) wd, this.current);
            return;
        }
        // Setting the widget that is already current does nothing, so no switch task runs.
        if (wd != this.current) {
            final Widget last = current;
            // The previous widget becomes the new widget's parent before the switch.
            wd.parent = last;
            // Moving from a form page to the game view hides the soft keyboard first, through the
            // window's token: getCurrentFocus is null when no view holds the focus.
            if (wd instanceof GameView && last instanceof FormPage) {
                InputMethodManager inm = (InputMethodManager) WebHost.defaultActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(WebHost.defaultActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // current is updated before the switch task runs. getCurrent already returns the new
            // widget while the task gets both the old and the new one.
            current = wd;
            host.runOnUiAndWait(new ScreenSwitchTask(FocusManager.this, last, wd));
        }

    }
}
