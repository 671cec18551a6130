/*
 * Launches the whole game through AppHost and drives forms, choices and an alert over it, reading
 * state through the engine's FocusManager and the activity's mainView. Every view action runs
 * through AppHost.onMain, and the record listener collects each fired command's label into got,
 * which sections clear before their own checks. Each section makes the game current again before
 * the next starts, so layers and listeners of one part don't leak into the next. The legacy layout
 * is switched on and back off by intent extras on the same running activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.SanguoMIDlet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.DisplayStandIn;

/** Forms and alerts shown over the running game, and the debug form hook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class FormsTest {
    final List<String> got = new ArrayList<>();
    /**
     * Records the label of every fired command, in firing order.
     */
    final Listener record = (item, widget) -> got.add(item.getLabel());

    static TextView withText(View root, String text) {
        for (TextView t : AppHost.find(root, TextView.class, new ArrayList<>())) {
            // contentEquals compares the characters of any CharSequence, so styled text matches
            // too.
            if (text.contentEquals(t.getText())) return t;
        }
        throw new AssertionError("no view reads " + text);
    }

    static void newIntent(PipActivity a, Intent i) {
        // Intents go to the running activity as new intents, delivered on the main thread through
        // the instrumentation.
        AppHost.onMain(() -> { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i); return null; });
    }

    static FormPage sampleForm() {
        FormPage f = new FormPage("Đổi tên");
        // The width 6 and NUMERIC decide the filtering checked later; types 1 and 2 give an
        // exclusive and a multiple choice.
        f.addItem(new TextFieldItem("Số lượng", "", 6, TextFieldItem.NUMERIC));
        f.addItem(new LabelValueItem("Vàng", "120"));
        f.addItem(new ChoiceWidget("Phe", 1, new String[] { "[ Ngụy ]", "Thục", "Ngô" }, null));
        f.addItem(new ChoiceWidget("Tùy chọn", 2, new String[] { "Âm thanh", "Rung" }, null));
        f.addChild(new ActionItem("OK", 4, 1));
        f.addChild(new ActionItem("Back", 2, 1));
        return f;
    }

    @Test
    public void formsAndAlertsOverTheGame() throws Exception {
        try (AppHost.Running app = AppHost.launchGame()) {
            PipActivity a = app.activity;
            FocusManager fm = SanguoMIDlet.engine;
            Widget game = fm.getCurrent();

            // The debug hook: the intent opens TestFormOpener's form; Back closes it again.
            newIntent(a, new Intent(a, PipActivity.class).putExtra("mcg_thu_ung_ho", "https://elsewhere.test/")
                    .putExtra("mcg_thu_form", true));
            // mainView holds the game and the form's layer, so two children mean the form is on
            // screen.
            assertTrue("test form", AppHost.waitFor(10000, () -> fm.getCurrent() instanceof FormPage
                    && a.mainView.getChildCount() == 2));
            FormPage test = (FormPage) fm.getCurrent();
            assertTrue(test.rendered);
            // Back on the test form must return to the game and leave one child in mainView.
            AppHost.onMain(() -> { a.sendBackKeyDown(); return null; });
            assertTrue("test form closed", AppHost.waitFor(10000, () -> fm.getCurrent() == game
                    && a.mainView.getChildCount() == 1));

            // A form with every item kind, over the game on the scrim at the width PipActivity computes.
            FormPage f = sampleForm();
            f.setCommandListener(record);
            fm.setCurrent(f);
            View scrim = AppHost.onMain(() -> a.mainView.getChildAt(1));
            // The scrim is mainView's second child and holds the panel.
            assertEquals(0x73000000, ((ColorDrawable) scrim.getBackground()).getColor());
            View panel = f.getView();
            assertSame(scrim, panel.getParent());
            int w = AppHost.onMain(() -> a.mainView.getWidth());
            // The expected width is 680 scaled for the display or 96% of mainView's width,
            // whichever is smaller.
            assertEquals(Math.min(Math.round(680 * UiHelper.getScale(a)), (int) (w * 0.96f)),
                    ((FrameLayout.LayoutParams) panel.getLayoutParams()).width);
            AppHost.onMain(() -> {
                EditText field = AppHost.find(panel, EditText.class, new ArrayList<>()).get(0);
                // Letters and the dash are dropped and the digits cut to the field's 6 characters,
                // which gives 123456.
                field.setText("12a-3456789");
                withText(panel, "Thục").performClick();
                // The ListView of the multiple choice sits in a scroll view, which gives it one row's
                // height: its second box is reached through the list's adapter.
                ((CheckBox) AppHost.find(panel, ListView.class, new ArrayList<>()).get(0).getAdapter().getItem(1)).performClick();
                return null;
            });
            assertEquals("123456", ((TextFieldItem) f.getItem(0)).getString());
            // Clicking Thục checked index 1 and selected its view, while Ngụy lost selection.
            assertEquals(1, ((ChoiceWidget) f.getItem(2)).firstCheckedIndex());
            assertTrue(withText(panel, "Thục").isSelected());
            assertFalse(withText(panel, "Ngụy").isSelected());
            assertTrue(((ChoiceWidget) f.getItem(3)).isItemChecked(1));
            assertFalse(((ChoiceWidget) f.getItem(3)).isItemChecked(0));
            AppHost.onMain(() -> withText(panel, "OK").performClick());
            // The back key fires the Back command, so the listener sees OK then Back.
            AppHost.onMain(() -> { a.sendBackKeyDown(); return null; });
            assertEquals(List.of("OK", "Back"), got);
            // The Back command's button shows this text rather than its label, as the legacy
            // table's second button also does.
            assertNotNull(withText(panel, "Trở về"));

            // The same form on the legacy layout (mcg_thu_form_cu): XML layouts and the command table.
            fm.setCurrent(game);
            // The extra puts later forms on the legacy layout until the false extra below switches
            // it back.
            newIntent(a, new Intent(a, PipActivity.class).putExtra("mcg_thu_form_cu", true));
            got.clear();
            FormPage old = sampleForm();
            old.setCommandListener(record);
            fm.setCurrent(old);
            // A legacy form is not rendered by the new path: its view is a ScrollView with the
            // commands as buttons in a TableLayout.
            assertFalse(old.rendered);
            assertTrue(old.getView() instanceof ScrollView);
            TableLayout table = AppHost.find(old.getView(), TableLayout.class, new ArrayList<>()).get(0);
            List<Button> buttons = AppHost.find(table, Button.class, new ArrayList<>());
            assertEquals(2, buttons.size());
            assertEquals("Trở về", buttons.get(1).getText().toString());
            AppHost.onMain(() -> buttons.get(0).performClick());
            assertEquals(List.of("OK"), got);
            newIntent(a, new Intent(a, PipActivity.class).putExtra("mcg_thu_form_cu", false));
            fm.setCurrent(game);

            // The chat-send guard: an empty message is not sent, by the button or by the
            // keyboard's Done; a typed one is.
            got.clear();
            FormPage chat = new FormPage("发送聊天");
            chat.addItem(new TextFieldItem("Nội dung", "", 40, TextFieldItem.ANY));
            chat.addChild(new ActionItem("发送", 1, 1));
            chat.addChild(new ActionItem("返回", 2, 1));
            chat.setCommandListener(record);
            fm.setCurrent(chat);
            EditText box = AppHost.find(chat.getView(), EditText.class, new ArrayList<>()).get(0);
            AppHost.onMain(() -> {
                // Clicking send and pressing Done on an empty box must fire nothing; Done after
                // typing fires the send command once.
                withText(chat.getView(), "发送").performClick();
                box.onEditorAction(EditorInfo.IME_ACTION_DONE);
                box.setText("xin chào");
                box.onEditorAction(EditorInfo.IME_ACTION_DONE);
                return null;
            });
            assertEquals(List.of("发送"), got);
            fm.setCurrent(game);

            // Choices report positions after an item is removed, and a popup choice (type 4)
            // works as an exclusive one; type 3 is refused.
            AppHost.onMain(() -> {
                for (int type : new int[] { 1, 4 }) {
                    ChoiceWidget c = new ChoiceWidget("Phe", type, new String[] { "Ngụy", "Thục", "Ngô" }, null);
                    // Removing index 0 shifts Thục to 0 and Ngô to 1, so checking 1 checks Ngô and
                    // every query answers in the new positions, for the exclusive and the popup
                    // kind alike.
                    c.removeItem(0);
                    c.setItemChecked(1, true);
                    assertTrue(c.isItemChecked(1));
                    assertEquals(1, c.firstCheckedIndex());
                    boolean[] sel = new boolean[2];
                    assertEquals(1, c.copySelection(sel));
                    assertTrue(sel[1]);
                }
                return null;
            });
            try {
                new ChoiceWidget("Phe", 3);
                fail("type 3");
            } catch (IllegalArgumentException expected) {
            }

            // An alert over the current screen: its buttons reach its listener.
            got.clear();
            AlertPopup alert = new AlertPopup("Thông báo", "Bạn chắc chứ?", null, null);
            alert.addChild(new ActionItem("Đồng ý", 4, 1));
            alert.addChild(new ActionItem("Hủy", 3, 1));
            alert.setCommandListener(record);
            fm.setCurrent(alert);
            // An alert does not replace the current widget: the game stays current while the alert
            // shows as a Dialog.
            assertSame(game, fm.getCurrent());
            Dialog d = alert.getDialog();
            assertTrue(AppHost.onMain(d::isShowing));
            View root = d.findViewById(android.R.id.content);
            AppHost.onMain(() -> withText(root, "Đồng ý").performClick());
            assertEquals(List.of("Đồng ý"), got);
            // A button click both reports its command and dismisses the dialog.
            assertFalse(AppHost.onMain(d::isShowing));
        }
    }
}
