/*
 * Abstract base for widgets that keep a Vector of ActionItem children, an optional parent, a
 * command listener and a FocusManager host. Adding or removing a child while a host is set runs
 * the attach or detach hook for that item, and setHost detaches every child from the old host
 * before attaching all of them to the new one. Both hooks are empty here. Display size is read
 * from PipActivity's static fields.
 */
package unnamed;

import android.view.View;

import com.tordetix.android.PipActivity;

import java.util.Vector;

public abstract class Widget {
	protected Listener commandListener;
	Vector children = new Vector();
	protected FocusManager host;
	private int reserved;
	Widget parent;

	public void addChild(ActionItem item) {
		this.children.addElement(item);
		if (this.host != null) {
			onAttach(item, this.host);
		}
	}
	private void onAttach(ActionItem item, FocusManager host) {
	}
	private void onDetach(ActionItem item, FocusManager host) {
	}
	private void detachAll(FocusManager host) {
		for (ActionItem item : (Vector<ActionItem>) this.children) {
			onDetach(item, host);
		}
	}
	public abstract void update();
	public void attachAll(FocusManager host) {
		for (ActionItem item : (Vector<ActionItem>) this.children) {
			onAttach(item, host);
		}
	}
	public abstract void show(WebHost host);

	public abstract View getView();

	public Listener getCommandListener() {
		return this.commandListener;
	}
	/**
	 * Returns the live Vector, so changes made through it skip the attach and detach hooks.
	 */
	public Vector getChildren() {
		return this.children;
	}
	public FocusManager getHost() {
		return this.host;
	}
	public int getDisplayHeight() {
		return PipActivity.displayHeight;
	}

	public Widget getParent() {
		return this.parent;
	}
	public int getDisplayWidth() {
		return PipActivity.displayWidth;
	}
	public boolean isVisible() {
		return getView().isShown();
	}

	public void removeChild(ActionItem item) {
		this.children.removeElement(item);
		if (this.host != null) {
			onDetach(item, this.host);
		}
	}
	public void setCommandListener(Listener commandListener) {
		this.commandListener = commandListener;
	}

	/**
	 * Children are detached from the old host before the field changes, so each hook sees the host
	 * it was attached to; passing null only detaches.
	 */
	public void setHost(FocusManager host) {
		if (this.host != null) {
			detachAll(this.host);
		}
		this.host = host;
		if (host != null) {
			attachAll(host);
		}
	}
	public void setParent(Widget parent) {
		this.parent = parent;
	}
}
