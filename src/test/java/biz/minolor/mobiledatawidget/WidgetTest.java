/*
 * Robolectric tests that set telephony state on a fake phone, push it through the app's own update
 * path and check the views the widget draws. Most tests add a widget first. They then call redraw,
 * which sets data state and signal level, sends the receiver's update and calls idle before
 * reading widget(). Button tests press the on/off button and check the root shell commands sent,
 * the toasts shown and the last state stored in preferences. The phone, app, widget and helper
 * methods used here come from the Host base class.
 */
package biz.minolor.mobiledatawidget;

import android.content.Intent;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import android.appwidget.AppWidgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Host {

    /**
     * Builds a SignalStrength whose getLevel reports the chosen bar count, so a test can pick the
     * signal level directly instead of building real radio readings.
     */
    static SignalStrength level(final int level) {
        return new SignalStrength() {
            @Override
            public int getLevel() {
                return level;
            }
        };
    }

    @Test
    public void addedWidgetShowsNetworkTypeThePhoneReports() {
        // State and network type are set before addWidget, so the widget's first draw already sees
        // a connected LTE link.
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        TextView netType = addWidget().findViewById(R.id.text_Net_Type);
        assertEquals("LTE", netType.getText().toString());
        assertEquals(View.VISIBLE, netType.getVisibility());
    }

    @Test
    public void newSignalStrengthRedrawsStateIcon() {
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        addWidget();
        // A signal change alone, with no update broadcast, is enough to move the state icon to
        // level 1.
        phone.setSignalStrength(level(1));
        idle();
        assertEquals(R.drawable.strength_icon_1, shown(widget(), R.id.state_Icon));

        // With the manager disabled, a later change to level 3 leaves the icon at level 1, so
        // redraws on signal changes depend on the manager being active.
        MobileDataManager.disableManager();
        phone.setSignalStrength(level(3));
        idle();
        assertEquals(R.drawable.strength_icon_1, shown(widget(), R.id.state_Icon));
    }

    /** Sets the phone's state and lets the app's own path redraw the widget. */
    View redraw(int dataState, int signalLevel) {
        phone.setDataState(dataState);
        phone.setSignalStrength(level(signalLevel));
        // The phone is set first so the update that follows reads the new values, and idle runs
        // before widget() so the redraw has finished.
        DataConnChangeBroadcastReceiver.sendUpdateWidget(app);
        idle();
        return widget();
    }

    @Test
    public void drawsEachDataState() {
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        addWidget();
        // Rows run in order against one widget. For example, CONNECTING at level 3 still shows
        // strength_icon_0 with a disabled button, and DISCONNECTED shows the suspended icon at
        // level 0 but mobile_data_disabled_icon_2 at level 2.
        int[][] cases = { // state, level, state icon, button, button enabled, net type visibility
                {TelephonyManager.DATA_CONNECTED, 0, R.drawable.strength_icon_0, R.drawable.button_on, 1, View.VISIBLE},
                {TelephonyManager.DATA_CONNECTED, 3, R.drawable.strength_icon_3, R.drawable.button_on, 1, View.VISIBLE},
                {TelephonyManager.DATA_CONNECTED, 4, R.drawable.strength_icon_4, R.drawable.button_on, 1, View.VISIBLE},
                {TelephonyManager.DATA_CONNECTING, 3, R.drawable.strength_icon_0, R.drawable.button_on, 0, View.VISIBLE},
                {TelephonyManager.DATA_DISCONNECTED, 0, R.drawable.mobile_data_suspended_icon, R.drawable.button_off, 1, View.INVISIBLE},
                {TelephonyManager.DATA_DISCONNECTED, 2, R.drawable.mobile_data_disabled_icon_2, R.drawable.button_off, 1, View.INVISIBLE},
                {TelephonyManager.DATA_SUSPENDED, 2, R.drawable.mobile_data_suspended_icon, R.drawable.button_off, 0, View.INVISIBLE},
                {TelephonyManager.DATA_CONNECTED, 1, R.drawable.strength_icon_1, R.drawable.button_on, 1, View.VISIBLE},
                {TelephonyManager.DATA_SUSPENDED, 2, R.drawable.mobile_data_suspended_icon, R.drawable.button_off, 0, View.VISIBLE},
        };
        for (int[] c : cases) {
            String name = "state " + c[0] + " level " + c[1];
            View widget = redraw(c[0], c[1]);
            assertEquals(name, c[2], shown(widget, R.id.state_Icon));
            assertEquals(name, c[3], shown(widget, R.id.button_On_Off));
            // Column 4 holds 1 or 0 and becomes the expected enabled flag.
            assertEquals(name, c[4] == 1, widget.findViewById(R.id.button_On_Off).isEnabled());
            TextView netType = widget.findViewById(R.id.text_Net_Type);
            assertEquals(name, c[5], netType.getVisibility());
            // The label stays HSPA+ in every row because the network type is set only once, before
            // the loop.
            assertEquals(name, "HSPA+", netType.getText().toString());
        }
    }

    @Test
    public void showsDataActivityArrows() {
        addWidget();
        // Each row maps an activity constant to the expected arrow drawable, and 0 means no image
        // is shown.
        int[][] cases = {
                {TelephonyManager.DATA_ACTIVITY_IN, R.drawable.act_icon_in},
                {TelephonyManager.DATA_ACTIVITY_OUT, R.drawable.act_icon_out},
                {TelephonyManager.DATA_ACTIVITY_INOUT, R.drawable.act_icon_in_out},
                {TelephonyManager.DATA_ACTIVITY_NONE, 0},
        };
        for (int[] c : cases) {
            phone.setDataActivity(c[0]);
            // Every case redraws as connected at level 4, so only the activity changes between
            // rows.
            assertEquals("activity " + c[0], c[1], shown(redraw(TelephonyManager.DATA_CONNECTED, 4), R.id.image_Data_Activity));
        }
        // A disconnected widget hides the arrows whatever the activity.
        phone.setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        assertEquals(0, shown(redraw(TelephonyManager.DATA_DISCONNECTED, 4), R.id.image_Data_Activity));
    }

    @Test
    public void roamingMarkAndItsColours() {
        addWidget();
        phone.setIsNetworkRoaming(true);
        TextView roaming = redraw(TelephonyManager.DATA_CONNECTED, 4).findViewById(R.id.text_Roaming);
        assertEquals(View.VISIBLE, roaming.getVisibility());
        // While connected and roaming, the mark uses roaming_color. When disconnected it switches
        // to roaming_color_disconnect, and it is hidden once roaming stops.
        assertEquals(app.getColor(R.color.roaming_color), roaming.getCurrentTextColor());

        roaming = redraw(TelephonyManager.DATA_DISCONNECTED, 4).findViewById(R.id.text_Roaming);
        assertEquals(app.getColor(R.color.roaming_color_disconnect), roaming.getCurrentTextColor());

        phone.setIsNetworkRoaming(false);
        roaming = redraw(TelephonyManager.DATA_CONNECTED, 4).findViewById(R.id.text_Roaming);
        assertEquals(View.INVISIBLE, roaming.getVisibility());
    }

    /**
     * Clicks the button on the current widget view, then calls idle so the work the click starts
     * finishes before the test checks the results.
     */
    void pressButton() {
        widget().findViewById(R.id.button_On_Off).performClick();
        idle();
    }

    @Test
    public void buttonSwitchesDataThroughRootShell() throws Exception {
        addWidget();
        // The press while connecting sends nothing, so only the connected and disconnected presses
        // add commands. The last argument is 0 when switching off and 1 when switching on.
        redraw(TelephonyManager.DATA_CONNECTING, 4);
        pressButton();
        redraw(TelephonyManager.DATA_CONNECTED, 4);
        pressButton();
        redraw(TelephonyManager.DATA_DISCONNECTED, 4);
        pressButton();
        List<String> commands = suCommands(2);
        assertEquals(2, commands.size());
        assertTrue(commands.get(0), commands.get(0).matches("-c service call phone \\d+ i32 \\d+ i32 0"));
        assertTrue(commands.get(1), commands.get(1).matches("-c service call phone \\d+ i32 \\d+ i32 1"));
    }

    @Test
    public void startToastsOnlyOnNewState() throws Exception {
        addWidget();
        redraw(TelephonyManager.DATA_CONNECTED, 4);
        // Two presses in the same connected state give a single md_on toast, and the last state
        // stored is DATA_CONNECTED.
        pressButton();
        pressButton();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.md_on), ShadowToast.getTextOfLatestToast());
        assertEquals(TelephonyManager.DATA_CONNECTED,
                MobileDataWidgetActivity.loadIntFromPref(app, Constants.LAST_STATE_KEY));

        redraw(TelephonyManager.DATA_DISCONNECTED, 4);
        assertEquals(1, ShadowToast.shownToastCount()); // UPDATE redraws without a toast
        // Once disconnected, a press shows md_off and stores DATA_DISCONNECTED as the last state.
        pressButton();
        assertEquals(app.getString(R.string.md_off), ShadowToast.getTextOfLatestToast());
        assertEquals(TelephonyManager.DATA_DISCONNECTED,
                MobileDataWidgetActivity.loadIntFromPref(app, Constants.LAST_STATE_KEY));

        // Without a telephony manager, START only restarts the service and switches nothing.
        MobileDataManager.disableManager();
        startedServices();
        pressButton();
        assertTrue(startedServices().contains(Constants.START_RECEIVER));
        // The three earlier presses account for all three commands, so the press without a manager
        // adds none.
        assertEquals(3, suCommands(3).size());
    }

    @Test
    public void lifecycleEnablesAndStopsTheService() {
        // Adding a widget sets the enabled flag in preferences and starts START_RECEIVER.
        addWidget();
        assertTrue(MobileDataWidgetActivity.loadBooleanFromPref(app, Constants.ENABLED_WIDGET_KEY));
        assertTrue(startedServices().contains(Constants.START_RECEIVER));

        // The disabled broadcast clears the enabled flag and leaves exactly one unbound service
        // connection.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClass(app, MobileDataWidgetProvider.class));
        idle();
        assertFalse(MobileDataWidgetActivity.loadBooleanFromPref(app, Constants.ENABLED_WIDGET_KEY));
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }
}
