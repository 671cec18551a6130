package unnamed;

import android.view.MenuItem;

/**
 * The menu item handler that holds the callback of the menu
 */
class MenuItemHandler implements MenuItem.OnMenuItemClickListener {
    final Widget owner;
    private ActionItem item;

    public MenuItemHandler(final Widget owner, ActionItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The owner's command listener gets the item. Returning false when there is none leaves the
        // click unconsumed.
        final Listener l = owner.commandListener;
        if (l != null) {
            l.onChanged(item, owner);
            return true;
        }
        return false;
    }
}
