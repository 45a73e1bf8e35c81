/*
 * Drives MobileDataWidgetActivity under Robolectric the way a user would. It opens the screen from
 * the launcher or as a widget's configure screen, answers the phone-state permission request,
 * picks the frame colour and its alpha, follows and sends the mobile-data toggle, and uses the
 * About list. Helpers find views by walking the decor view tree and fire raw touch events. Checks
 * on the widget side use Host's addWidget and widget, and idle the main looper so broadcasts reach
 * the provider before the assertions run.
 */
package biz.minolor.mobiledatawidget;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import biz.minolor.mobiledatawidget.colorpicker.ColorPickerView;
import biz.minolor.mobiledatawidget.verticalviews.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends Host {
    Activity activity;

    /**
     * setup() takes the activity through its lifecycle until it is visible. The most recently
     * opened activity is kept in the field, and find and button read from it.
     */
    Activity open(Intent intent) {
        activity = Robolectric.buildActivity(MobileDataWidgetActivity.class, intent).setup().get();
        return activity;
    }

    Activity openFromLauncher() {
        // The intent comes from the package manager, so the activity is opened through the
        // manifest's launcher entry.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    <T extends View> List<T> find(Class<T> type) {
        // The search is depth-first with each parent before its children, so get(0) is the first
        // match in tree order.
        List<T> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    static <T extends View> void find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
    }

    /**
     * Matches a button whose label equals the resolved string exactly; if none matches it throws
     * AssertionError.
     */
    Button button(int text) {
        for (Button button : find(Button.class))
            if (button.getText().toString().equals(app.getString(text)))
                return button;
        throw new AssertionError("no button " + app.getString(text));
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both set to now; the last argument is the meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Reads the stored frame colour; 0 means no custom colour is saved, as the frame test shows.
     */
    int storedColor() {
        return MobileDataWidgetActivity.loadIntFromPref(app, Constants.FRAME_COLOR_KEY);
    }

    @Test
    public void opensFromManifestWithTitleAndSave() {
        openFromLauncher();
        assertEquals("Mobile Data Widget 2.5 (20)", activity.getTitle().toString());
        // Save finishes the launcher screen with RESULT_OK.
        button(R.string.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void configuresNewWidgetAndReturnsItsId() {
        // The screen opens as the configure step for widget 7. Its result stays canceled until Add
        // widget is clicked, which finishes it with RESULT_OK and returns id 7.
        open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        button(R.string.add_widget).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void phoneStatePermissionAnswer() {
        // Denying the permission before opening makes the activity ask for it at start.
        shadowApp.denyPermissions(Manifest.permission.READ_PHONE_STATE);
        openFromLauncher();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains the services started so far, so the next call shows only what the granted answer
        // starts.
        startedServices();
        // A granted answer starts the update service with START_RECEIVER and keeps the screen
        // open. The denied answer that follows shows a toast and finishes the screen with
        // RESULT_CANCELED.
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Constants.START_RECEIVER + ";", startedServices());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_request), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void frameColourIsSavedAndDrawnOnTheWidget() {
        // The widget is added first, so saving has a widget frame to redraw.
        addWidget();
        openFromLauncher();
        CheckBox colorBox = find(CheckBox.class).get(0);
        ColorPickerView picker = find(ColorPickerView.class).get(0);
        // The first click turns the custom colour on. Save stores the picker's colour, and idle
        // lets the update reach the widget, where the frame background becomes a ColorDrawable of
        // that colour.
        colorBox.performClick();
        button(R.string.save).performClick();
        idle();
        assertEquals(picker.getSelectedColor(), storedColor());
        assertEquals(picker.getSelectedColor(),
                ((ColorDrawable) widget().findViewById(R.id.widget_frame).getBackground()).getColor());

        openFromLauncher();
        // A second click clears the stored colour to 0 right away, before Save. After Save the
        // frame falls back to R.drawable.frame.
        find(CheckBox.class).get(0).performClick();
        assertEquals(0, storedColor());
        button(R.string.save).performClick();
        idle();
        assertEquals(R.drawable.frame,
                shadowOf(widget().findViewById(R.id.widget_frame).getBackground()).getCreatedFromResId());
    }

    @Test
    public void colourPickedOnTheWheelIsStored() {
        openFromLauncher();
        find(CheckBox.class).get(0).performClick();
        int before = storedColor();
        ColorPickerView picker = find(ColorPickerView.class).get(0);
        // r is half the picker's width, and the wheel's centre is taken to be (r, r). For a width
        // of 200, r is 100 and the first tap lands at (100, 160), 60 px below the centre.
        float r = picker.getWidth() / 2f;
        touch(picker, MotionEvent.ACTION_DOWN, r, r * 1.6f);
        touch(picker, MotionEvent.ACTION_UP, r, r * 1.6f);
        int tapped = picker.getSelectedColor();
        assertNotEquals(before, tapped); // a tap on the ring shows its colour
        touch(picker, MotionEvent.ACTION_DOWN, r, r * 1.6f);
        // Dragging to (1.6r, 1.2r) changes the shown colour, but nothing is stored yet.
        touch(picker, MotionEvent.ACTION_MOVE, r * 1.6f, r * 1.2f);
        touch(picker, MotionEvent.ACTION_UP, r * 1.6f, r * 1.2f);
        assertNotEquals(tapped, picker.getSelectedColor());
        assertEquals(before, storedColor()); // a tap or drag alone only shows the colour
        // Only a tap at the centre (r, r) stores the selected colour.
        touch(picker, MotionEvent.ACTION_DOWN, r, r);
        touch(picker, MotionEvent.ACTION_UP, r, r);
        assertNotEquals(before, storedColor());
        assertEquals(picker.getSelectedColor(), storedColor());
    }

    @Test
    public void alphaBarDragSetsAlphaOfSavedColour() {
        openFromLauncher();
        VerticalSeekBar bar = find(VerticalSeekBar.class).get(0);
        assertTrue(bar.getHeight() > 0);
        // The bar stays disabled until the colour box is checked, so a touch at the top leaves the
        // starting progress of 192.
        touch(bar, MotionEvent.ACTION_DOWN, 5, 0); // disabled: no drag
        assertEquals(192, bar.getProgress());

        CheckBox colorBox = find(CheckBox.class).get(0);
        colorBox.performClick();
        // y = 0 is the top of the turned bar. With no padding, trackTouch computes fromBottom =
        // height - 0, and round(max * height / height) gives max, which is 255 here.
        touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.5f);
        touch(bar, MotionEvent.ACTION_MOVE, 5, 0);
        touch(bar, MotionEvent.ACTION_UP, 5, 0);
        assertEquals(255, bar.getProgress());
        button(R.string.save).performClick();
        assertEquals(255, Color.alpha(storedColor()));

        openFromLauncher();
        bar = find(VerticalSeekBar.class).get(0);
        // On reopening, the saved colour leaves the bar enabled. A touch at y = height gives
        // fromBottom 0 and so progress 0, and unchecking the box puts the bar back to 192.
        touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight());
        assertEquals(0, bar.getProgress());
        find(CheckBox.class).get(0).performClick();
        assertEquals(192, bar.getProgress());
    }

    /**
     * The toggle is found by its two-line label, which puts the state in brackets after a line
     * break.
     */
    Button toggle() {
        for (Button button : find(Button.class))
            if (button.getText().toString().contains("\n("))
                return button;
        throw new AssertionError("no toggle button");
    }

    @Test
    public void toggleButtonFollowsConnectivityChanges() {
        // The operator name and phone type form the first line. Before any connection the label
        // shows cellular_off with the suspended icon.
        phone.setNetworkOperatorName("Op");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        openFromLauncher();
        assertEquals("Op CDMA\n(" + app.getString(R.string.cellular_off) + ")", toggle().getText().toString());
        assertEquals(R.drawable.mobile_data_suspended_icon,
                shadowOf(toggle().getCompoundDrawables()[0]).getCreatedFromResId());

        // Starting the service with START_RECEIVER registers its receiver, so the
        // CONNECTIVITY_CHANGE broadcast is handled. After idling, the label shows cellular_on and
        // the icon for signal level 4, SignalManager's starting level.
        Robolectric.buildService(MobileDataUpdateService.class,
                new Intent(Constants.START_RECEIVER)).create().startCommand(0, 1);
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        app.sendBroadcast(new Intent(DataConnChangeBroadcastReceiver.CONNECTIVITY_CHANGE));
        idle();
        assertEquals("Op CDMA\n(" + app.getString(R.string.cellular_on) + ")", toggle().getText().toString());
        assertEquals(R.drawable.strength_icon_4,
                shadowOf(toggle().getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void toggleButtonSendsTheWidgetsCommand() throws Exception {
        // While connected, both the screen's toggle and the widget's button_On_Off send a command.
        // suCommands(2) waits for two recorded lines, and their being equal shows both paths send
        // the same command.
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        openFromLauncher();
        toggle().performClick();
        addWidget().findViewById(R.id.button_On_Off).performClick();
        idle();
        List<String> commands = suCommands(2);
        assertEquals(2, commands.size());
        assertEquals(commands.get(1), commands.get(0));
    }

    /**
     * Each call clicks About again and returns the newest dialog, so every item click acts on a
     * fresh dialog.
     */
    ShadowAlertDialog about() {
        button(R.string.about).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutListOpensLinksAndCopiesImei() {
        // With two IMEIs set, the list has six items. Items 0 to 3 open an activity whose data is
        // one of the expected links, and item 4 copies the IMEIs joined by a newline and shows a
        // toast.
        phone.setImei(0, "350000000000001");
        phone.setImei(1, "350000000000002");
        openFromLauncher();
        assertEquals(6, about().getItems().length);
        String[] links = {"https://author.example/home", "https://author.example/home/widget-privacy-policy",
                "market://details?id=biz.minolor.mobiledatawidget", "market://search?q=pub:Example Developer"};
        for (int i = 0; i < links.length; i++) {
            about().clickOnItem(i);
            assertEquals(links[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        about().clickOnItem(4);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("350000000000001\n350000000000002", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // Once a line number exists, the list gains a seventh item at index 6, which copies that
        // number.
        phone.setLine1Number("+15550100");
        assertEquals(7, about().getItems().length);
        about().clickOnItem(6);
        assertEquals("+15550100", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void unknownImeiIsNotCopied() {
        // When no IMEI is set, item 4 copies nothing and shows no toast.
        openFromLauncher();
        about().clickOnItem(4);
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertNull(ShadowToast.getLatestToast());
    }
}
