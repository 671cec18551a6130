/*
 * Builds forms and choice lists inside a bare PipActivity, set as WebHost's default activity and
 * UI runner, and checks where item views land in the layout, that password text stays hidden, and
 * how selections are kept. FormPage.disableNewLayout is static, so tests that switch to the legacy
 * layout rely on the After method to reset it. Views are read right after show(host), with no game
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.tordetix.android.PipActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Form items and a form's layout, in an activity of their own (no running game). */
@RunWith(RobolectricTestRunner.class)
public class FormItemsTest {
    WebHost host;

    @Before public void host() {
        PipActivity a = Robolectric.buildActivity(PipActivity.class).get();
        WebHost.defaultActivity = a;
        WebHost.defaultUiRunner = a;
        host = new WebHost() {
            @Override protected void onDestroyApp(boolean fresh) {}
            @Override protected void onPauseApp() {}
            @Override protected void onStartApp() {}
        };
    }

    @After public void newLayout() {
        // Runs after every test, even a failing one, so the legacy flag never carries into the
        // next test.
        FormPage.disableNewLayout = false;
    }

    static void assertInOrder(FormPage f, int first) {
        for (int i = 0; i < 3; i++) {
            View v = f.getItem(i).getView();
            // Each item's view must sit at first + i among its parent's children, so an insert
            // must reach the view tree and not only the item list.
            assertEquals(first + i, ((android.view.ViewGroup) v.getParent()).indexOfChild(v));
        }
    }

    @Test public void passwordWithAnotherFlagStaysSecret() {
        int constraints = TextFieldItem.PASSWORD | TextFieldItem.NUMERIC;
        EditText box = TextFieldItem.createEditText(constraints, WebHost.defaultActivity);
        assertTrue(box.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The variation bits must be the password variation even though NUMERIC is also set.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType() & InputType.TYPE_MASK_VARIATION);
        new TextFieldItem("Mã", "", 8, constraints).setString("4321");
        // ShadowLog keeps what the code logged; no entry may contain the secret text set on the
        // field.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("4321"));
        }
    }

    @Test public void insertedItemTakesItsPlace() {
        for (boolean legacy : new boolean[] { false, true }) {
            FormPage.disableNewLayout = legacy;
            FormPage f = new FormPage("Đổi tên");
            f.addItem(new LabelValueItem("A", "1"));
            f.addItem(new LabelValueItem("C", "3"));
            f.show(host);
            // Inserting at 1 after show must place B between A and C on screen, on both layouts.
            f.insertItem(1, new LabelValueItem("B", "2"));
            // The legacy layout has the title above the items.
            assertInOrder(f, legacy ? 1 : 0);
        }
    }

    @Test public void removedChoiceStripLeavesTheForm() {
        FormPage f = new FormPage("Đổi tên");
        f.addItem(new ChoiceWidget("Phe", 1, new String[] { "Ngụy", "Thục" }, null));
        f.addItem(new LabelValueItem("A", "1"));
        f.show(host);
        f.removeItem(0);
        View v = f.getItem(0).getView();
        // Only A's view is left in the container, so removing the choice took its views out as
        // well.
        assertEquals(1, ((android.view.ViewGroup) v.getParent()).getChildCount());
    }

    @Test public void legacyFormShowsAgainAfterRelease() {
        FormPage.disableNewLayout = true;
        FormPage f = new FormPage("Đổi tên");
        f.addItem(new LabelValueItem("A", "1"));
        f.show(host);
        f.release();
        f.show(host);
        // release() then show() must build the legacy view again, with the item two levels inside
        // it.
        assertEquals(f.getView(), f.getItem(0).getView().getParent().getParent());
    }

    @Test public void choicesKeepTheirSelection() {
        RadioList r = new RadioList("Phe", new String[] { "Ngụy", "Thục", "Ngô" }, null);
        r.removeItem(0);
        // After the removal the list is Thục, Ngô; appending makes three, so index 2 is the new
        // item.
        r.appendItem("Tấn", null);
        r.setItemChecked(2, true);
        assertTrue(r.isItemChecked(2));
        assertFalse(r.isItemChecked(1));
        // restoreSelection replaces the checked state, moving the single check from 2 to 1.
        r.restoreSelection(new boolean[] { false, true, false });
        assertEquals(1, r.firstCheckedIndex());
        r.setItemChecked(0, true);
        // Checking 0 in this exclusive list still leaves one item checked, which copySelection
        // reports.
        assertEquals(1, r.copySelection(new boolean[3]));

        CheckBoxList c = new CheckBoxList("Tùy chọn", new String[] { "Âm thanh", "Rung", "Tự đánh" }, null);
        c.restoreSelection(new boolean[] { true, false, true });
        assertTrue(c.isItemChecked(0) && c.isItemChecked(2));
        // An all-false array clears every box, so no index is checked.
        c.restoreSelection(new boolean[3]);
        assertEquals(-1, c.firstCheckedIndex());
    }
}
