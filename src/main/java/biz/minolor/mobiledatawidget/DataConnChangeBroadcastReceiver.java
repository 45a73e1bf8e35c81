/*
 * Reacts to connectivity-change and any-data-state broadcasts by marking the widget provider's
 * data for update and refreshing the activity's toggle button. Its static helper sends an explicit
 * update broadcast to MobileDataWidgetProvider, which the update service calls after registering
 * or dropping its listeners.
 */
package biz.minolor.mobiledatawidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataConnChangeBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "Data_Receiver";
    public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ANY_DATA_STATE = "android.intent.action.ANY_DATA_STATE";
    private final static boolean DEBUG = DataWidgetApp.DEBUG;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent == null) || (context == null)) {
            return;
        }

        String action = intent.getAction();
        if (action != null) {
            // Both actions lead to the same refresh; other actions, a null action and null intents
            // or contexts are ignored.
            if (CONNECTIVITY_CHANGE.equals(action) || ANY_DATA_STATE.equals(action)) {
                MobileDataWidgetProvider.setUpdateData(context, true);
                MobileDataWidgetActivity.setToggleButton(context);
            }
        }
    }

    public static void sendUpdateWidget(Context context){
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            try {
                // The explicit component means only MobileDataWidgetProvider receives this
                // broadcast; the null permission lets it be delivered without a receiver
                // permission, and any failure to send is ignored.
                Intent intentUpdate = new Intent(appContext, MobileDataWidgetProvider.class);
                intentUpdate.setAction(Constants.UPDATE_WIDGET_PROVIDER);
                appContext.sendBroadcast(intentUpdate, null);
            } catch (Exception ignored) {}
        }
    }
}
