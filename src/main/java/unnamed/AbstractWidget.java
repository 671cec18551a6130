/*
 * Abstract base combining ViewPanel and CheckList; both constructors forward straight to
 * ViewPanel.
 */
package unnamed;

/**
 * A Widget base class.
 */
public abstract class AbstractWidget extends ViewPanel implements CheckList {
    protected AbstractWidget() {
        super();
    }

    protected AbstractWidget(String label) {
        super(label);
    }
}
