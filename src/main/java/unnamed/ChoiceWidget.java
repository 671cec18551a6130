/*
 * Wraps a list widget chosen by choice type inside a panel. Each constructor validates and stores
 * the type through setChoiceType, then builds the matching delegate. Every list, focus, selection
 * and view call is passed straight to that delegate. setChoiceType only updates choiceType and
 * does not rebuild the delegate, so calling it later can leave the two out of step.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards every CheckList call to a delegate list. Types 1 and 4 (the popup, also exclusive)
 * build a RadioList and type 2 a CheckBoxList. For any other type the delegate stays null.
 */
public class ChoiceWidget extends ViewPanel implements CheckList {
	private WebHost host;
    /**
     * Receives every forwarded call. When it is null, as for an unrecognized type built with
     * validate false, each forwarding method throws NullPointerException.
     */
    private AbstractWidget delegate;

    public ChoiceWidget(String label, int choiceType) {
        // Public constructors always pass validate as true, so callers outside the package cannot
        // create a widget with an unrecognized type.
        this(label, choiceType, true);
    }

    public ChoiceWidget(String label, int choiceType, String[] items, Image[] images) {
        this(label, choiceType, items, images, true);
    }

    /**
     * When validate is true, types other than 1, 2 and 4 throw before any delegate is created. When
     * validate is false, any value is stored.
     */
    ChoiceWidget(String label, int choiceType, boolean validate) {
        super(label);
        // The type is stored before the switch, but the switch reads the argument rather than the
        // field, so the stored value and the delegate kind agree.
        this.setChoiceType(choiceType, validate);
        switch (choiceType) {
            case POPUP:
            case EXCLUSIVE:
                this.delegate = new RadioList(label);
                break;
            case MULTIPLE:
                // The missing break only falls into the empty default, so nothing more is done for
                // this type.
                this.delegate = new CheckBoxList(label);
            default:
        }

    }

    ChoiceWidget(String label, int choiceType, String[] items, Image[] images, boolean validate) {
        super(label);
        this.setChoiceType(choiceType, validate);
        switch (choiceType) {
            case POPUP:
            case EXCLUSIVE:
                // The items and images arrays are handed to the list constructor, which decides
                // how they are paired and stored.
                this.delegate = new RadioList(label, items, images);
                break;
            case MULTIPLE:
                this.delegate = new CheckBoxList(label, items, images);
            default:
        }

    }

    @Override
    public Image getItemData(int elementNum) {
        return this.delegate.getItemData(elementNum);
    }

    @Override
    public void clear() {
        this.delegate.clear();
    }

    @Override
    public void setItemText(int elementNum, String text, Image icon) {
        this.delegate.setItemText(elementNum, text, icon);
    }

    @Override
    public boolean isItemChecked(int elementNum) {
        return this.delegate.isItemChecked(elementNum);
    }

    @Override
    public void setFocusIndex(int focus) {
        this.delegate.setFocusIndex(focus);
    }

    @Override
    public String getItemText(int elementNum) {
        return this.delegate.getItemText(elementNum);
    }

    @Override
    public void restoreSelection(boolean[] selections) {
        this.delegate.restoreSelection(selections);
    }

    @Override
    public int copySelection(boolean[] selections) {
        return this.delegate.copySelection(selections);
    }

    @Override
    public int firstCheckedIndex() {
        return this.delegate.firstCheckedIndex();
    }

    @Override
    public void setItemChecked(int elementNum, boolean checkState) {
        this.delegate.setItemChecked(elementNum, checkState);
    }

    @Override
    public void insertItem(int pos, String stringPart, Image imagePart) {
        this.delegate.insertItem(pos, stringPart, imagePart);
    }

    @Override
    public int appendItem(String stringPart, Image imagePart) {
        return this.delegate.appendItem(stringPart, imagePart);
    }

    @Override
    public void removeItem(int itemNum) {
        this.delegate.removeItem(itemNum);
    }

    @Override
    public FontMetrics getItemInfo(int index) {
        return this.delegate.getItemInfo(index);
    }

    @Override
    public void setItemInfo(int index, FontMetrics itemContainer) {
        this.delegate.setItemInfo(index, itemContainer);
    }

    @Override
    public int getFocusIndex() {
        return this.delegate.getFocusIndex();
    }

    @Override
    public void releaseViews() {
        this.delegate.releaseViews();
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public View getView() {
        // The delegate supplies the Android view, so the panel's own view is neither returned nor
        // shown here.
        return this.delegate.getView();
    }

    @Override
    public void show(WebHost screen, ViewGroup group) {
        // Showing is done entirely by the delegate, which places its own view into the given
        // group.
        this.delegate.show(screen, group);
    }

    /**
     * With validate false, no check is made and choiceType is kept as given.
     */
    void setChoiceType(int choiceType, boolean validate) {
        // Because the checks are nested, the throw happens only when the type matches none of the
        // three constants.
        if (validate) {
            if (choiceType != POPUP) {
                if (choiceType != MULTIPLE) {
                    if (choiceType != EXCLUSIVE) {
                        throw new IllegalArgumentException("Illegal choice type");
                    }
                }
            }
        }
        // Assigned only after validation passes, so a throw leaves the previous value in place.
        this.choiceType = choiceType;
    }

    int choiceType;
}
