/*
 * Turns the mobile-data status kept by MobileDataManager into updates on a widget's RemoteViews:
 * the activity arrow, the signal or disabled icon, the on/off button, the network-type and roaming
 * labels, and the frame background. Each setter reads the current state itself, so a caller fills
 * one RemoteViews through the setters it needs and then pushes it to the widget. Platform checks
 * decide whether the RemoteViews reflection calls are made and which Resources colour call is
 * used.
 */
package biz.minolor.mobiledatawidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

public class RemoteViewsUtils {
    /**
     * Only static helpers live here; the private constructor blocks instantiation.
     */
    private RemoteViewsUtils() {
    }

    /**
     * Shows an arrow for incoming, outgoing or two-way traffic and hides the image for every other
     * activity value, such as none or dormant.
     */
    public static void setDataActivityConnection(RemoteViews updateViews) {
        // A null RemoteViews is ignored rather than failing.
        if (updateViews == null) {
            return;
        }
        switch (MobileDataManager.getDataActivity()) {
            case TelephonyManager.DATA_ACTIVITY_IN:
                updateViews.setImageViewResource(R.id.image_Data_Activity, R.drawable.act_icon_in);
                updateViews.setViewVisibility(R.id.image_Data_Activity, View.VISIBLE);
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                updateViews.setImageViewResource(R.id.image_Data_Activity, R.drawable.act_icon_out);
                updateViews.setViewVisibility(R.id.image_Data_Activity, View.VISIBLE);
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                updateViews.setImageViewResource(R.id.image_Data_Activity, R.drawable.act_icon_in_out);
                updateViews.setViewVisibility(R.id.image_Data_Activity, View.VISIBLE);
                break;
            default:
                // GONE, unlike INVISIBLE, also frees the image's space in the layout.
                updateViews.setViewVisibility(R.id.image_Data_Activity, View.GONE);
        }
    }

    /**
     * Sets the state icon, button image and label styling for the current data state; a state not
     * listed, such as an unknown value, leaves these views as they were.
     */
    public static void setDataState(RemoteViews updateViews) {
        if (updateViews == null) {
            return;
        }
        switch (MobileDataManager.getDataState()) {
            case TelephonyManager.DATA_CONNECTED:
                // Strengths 0 to 3 pick matching bars; 4 and any other value, negatives included,
                // fall to the full-bars icon.
                switch (MobileDataManager.getStrengthValue()) {
                    case 0:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.strength_icon_0);
                        break;
                    case 1:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.strength_icon_1);
                        break;
                    case 2:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.strength_icon_2);
                        break;
                    case 3:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.strength_icon_3);
                        break;
                    default:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.strength_icon_4);
                }
                updateViews.setImageViewResource(R.id.button_On_Off, R.drawable.button_on);
                updateViews.setTextColor(R.id.text_Net_Type, Color.WHITE);
                updateViews.setViewVisibility(R.id.text_Net_Type, View.VISIBLE);
                // The button's enabled flag is only changed from Froyo on; below it the
                // transitional states use a pressed-looking drawable instead.
                if (isFroyo()) {
                    updateViews.setBoolean(R.id.button_On_Off, "setEnabled", true);
                }
                break;
            // While connecting, the bars show empty and the label turns green; on Froyo and later
            // the button shows on but is disabled, so it can't be tapped mid-transition.
            case TelephonyManager.DATA_CONNECTING:
                updateViews.setImageViewResource(R.id.state_Icon, R.drawable.strength_icon_0);
                updateViews.setTextColor(R.id.text_Net_Type, Color.GREEN);
                updateViews.setViewVisibility(R.id.text_Net_Type, View.VISIBLE);
                if (isFroyo()) {
                    updateViews.setImageViewResource(R.id.button_On_Off, R.drawable.button_on);
                    updateViews.setBoolean(R.id.button_On_Off, "setEnabled", false);
                } else {
                    updateViews.setImageViewResource(R.id.button_On_Off, R.drawable.button_background_pressed_on);
                }
                break;
            // Suspended only greys the label and keeps its current visibility.
            case TelephonyManager.DATA_SUSPENDED:
                updateViews.setImageViewResource(R.id.state_Icon, R.drawable.mobile_data_suspended_icon);
                updateViews.setTextColor(R.id.text_Net_Type, Color.GRAY);
                if (isFroyo()) {
                    updateViews.setImageViewResource(R.id.button_On_Off, R.drawable.button_off);
                    updateViews.setBoolean(R.id.button_On_Off, "setEnabled", false);
                } else {
                    updateViews.setImageViewResource(R.id.button_On_Off, R.drawable.button_background_pressed_off);
                }
                break;
            // Disconnected still reflects signal strength through disabled-style icons, with
            // strength 0 reusing the suspended icon. The label keeps its space (INVISIBLE) while
            // the arrow is removed (GONE), so if setDataActivityConnection runs after this it
            // decides the arrow again.
            case TelephonyManager.DATA_DISCONNECTED:
                switch (MobileDataManager.getStrengthValue()) {
                    case 0:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.mobile_data_suspended_icon);
                        break;
                    case 1:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.mobile_data_disabled_icon_1);
                        break;
                    case 2:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.mobile_data_disabled_icon_2);
                        break;
                    case 3:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.mobile_data_disabled_icon_3);
                        break;
                    default:
                        updateViews.setImageViewResource(R.id.state_Icon, R.drawable.mobile_data_disabled_icon_4);
                }
                updateViews.setImageViewResource(R.id.button_On_Off, R.drawable.button_off);
                updateViews.setViewVisibility(R.id.text_Net_Type, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.image_Data_Activity, View.GONE);
                if (isFroyo()) {
                    updateViews.setBoolean(R.id.button_On_Off, "setEnabled", true);
                }
                break;
        }
    }

    /**
     * Unlike the other setters this has no null check, so updateViews and res must be non-null.
     * Colour follows disconnection while visibility follows roaming alone, so a roaming,
     * disconnected phone shows the label in the disconnect colour.
     */
    public static void setRoaming(RemoteViews updateViews, Resources res) {
        boolean isDisconnected = MobileDataManager.getDataState() == TelephonyManager.DATA_DISCONNECTED;
        if (isDisconnected) {
            updateViews.setTextColor(R.id.text_Roaming, getColor(res, R.color.roaming_color_disconnect));
        } else {
            updateViews.setTextColor(R.id.text_Roaming, getColor(res, R.color.roaming_color));
        }
        updateViews.setViewVisibility(R.id.text_Roaming, MobileDataManager.isNetworkRoaming() ? View.VISIBLE : View.INVISIBLE);
    }

    public static int getColor(Resources res, int id) {
        // From Android M the theme-aware call is used with a null theme; older versions use the
        // single-argument call.
        return hasM() ? res.getColor(id, null) : res.getColor(id);
    }

    /**
     * Only acts on Froyo and later; older versions keep the layout's own background.
     */
    public static void setBackground(Context context, RemoteViews updateViews) {
        if (isFroyo()) {
            int bkgColor = MobileDataWidgetActivity.loadIntFromPref(context, Constants.FRAME_COLOR_KEY);
            // A stored 0 selects the frame drawable rather than a colour, so fully transparent
            // black is never applied as the background colour here.
            if (bkgColor != 0) {
                updateViews.setInt(R.id.widget_frame, "setBackgroundColor", bkgColor);
            } else {
                updateViews.setInt(R.id.widget_frame, "setBackgroundResource", R.drawable.frame);
            }
        }
    }

    public static boolean isFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
