/*
 * Handles home-screen widget events: it records in preferences whether a widget is enabled, keeps
 * MobileDataUpdateService running, and redraws every widget instance from MobileDataManager state
 * with RemoteViews. A tap on a widget's button broadcasts START_WIDGET_PROVIDER back here. That
 * either starts the service with its start action or switches mobile data, then redraws and toasts
 * if the state changed. UPDATE_WIDGET_PROVIDER enables the manager and redraws without a toast.
 * The configuration activity uses the static helpers to start the service, redraw widgets and show
 * toasts.
 */
package biz.minolor.mobiledatawidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * The widget's AppWidgetProvider.
 */
public class MobileDataWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "Widget_Provider";
    /**
     * The configuration activity also reads this as its own debug flag.
     */
    public static final boolean DEBUG = false;
    /**
     * One request code serves every widget's button, and the intents are equal, so all widgets
     * share a single PendingIntent.
     */
    private static final int REQUEST_CODE = 174;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context != null && appWidgetIds != null && appWidgetManager != null) {
            // An empty id array stores the widget as disabled and starts the service without the
            // start action.
            boolean enable = (appWidgetIds.length > 0);
            MobileDataWidgetActivity.saveBooleanToPref(context, Constants.ENABLED_WIDGET_KEY, enable);
            updateWidgetsData(context.getApplicationContext(), appWidgetIds, appWidgetManager);
            startService(context, enable);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Runs, with no action, for every broadcast that has an action, before the action
                // is checked. This includes the standard widget broadcasts that super.onReceive
                // dispatches afterwards.
                startService(context, false); // make sure the service is running
                if (Constants.START_WIDGET_PROVIDER.equals(action)) {
                    // When checkManager returns true, the service is started with the start action
                    // and data is not switched. Otherwise the tap toggles mobile data.
                    if (MobileDataManager.checkManager(context))
                        startService(context, true);
                    else {
                        MobileDataManager.switchDataConnect(context);
                    }

                    // Redraws with the toast enabled, but showConnectionChangeToast shows one only
                    // for a new connected or disconnected state.
                    setUpdateData(context, true);

                } else if (Constants.UPDATE_WIDGET_PROVIDER.equals(action)) {
                    MobileDataManager.enableManager(context);
                    setUpdateData(context, false);
                }
            }
        }
        // The base class turns the standard widget broadcasts into calls to onUpdate, onEnabled
        // and onDisabled.
        super.onReceive(context, intent);
    }

    public static void setUpdateData(Context context, boolean showToast) {
        if (context == null)
            return;
        updateData(context);
        if (showToast)
            showConnectionChangeToast(context);
    }

    private void enableReceiver(Context context) {
        if (context != null) {
            MobileDataWidgetActivity.saveBooleanToPref(context, Constants.ENABLED_WIDGET_KEY, true);
            startService(context, true);
        }
    }

    private static void showConnectionChangeToast(Context context) {
        int actualState = MobileDataManager.getDataState();

        // Toast only on a change from the stored state. States other than disconnected and
        // connected show nothing and leave the stored state as it is.
        if (!MobileDataManager.isNewState(context, actualState))
            return;

        if (actualState == TelephonyManager.DATA_DISCONNECTED) {
            showToast(context, context.getText(R.string.md_off), R.drawable.mobile_data_suspended_icon);
            // Storing the state just shown means later refreshes in the same state do not toast
            // again.
            MobileDataManager.setPreviousState(context, actualState);

        } else if (actualState == TelephonyManager.DATA_CONNECTED) {

            showToast(context, context.getText(R.string.md_on), R.drawable.strength_icon_4);
            MobileDataManager.setPreviousState(context, actualState);
        }
    }

    private static void updateData(Context context) {
        // Get all ids
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widgetName = new ComponentName(context.getPackageName(), MobileDataWidgetProvider.class.getName());
        // Every instance of this provider is redrawn, not only the ids named in a broadcast.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetName);

        if (appWidgetIds != null) {
            updateWidgetsData(context, appWidgetIds, AppWidgetManager.getInstance(context));
        }
    }

    /**
     * Called when the first instance of this widget is added.
     * @see AppWidgetProvider#onEnabled(Context)
     */
    @Override
    public void onEnabled(Context context) {
        MobileDataManager.enableManager(context);
        enableReceiver(context);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        setStopService(context);
        MobileDataManager.disableManager();
        super.onDisabled(context);
    }

    /**
     * Start Service
     */
    public static void startService(Context context, boolean isStart) {
        if (context == null)
            return;

        try {
            Intent intent = new Intent(context, MobileDataUpdateService.class);
            // Without the start action the intent only keeps the service running. Exceptions from
            // startService are ignored, so callers get no sign of failure.
            if (isStart)
                intent.setAction(Constants.START_RECEIVER);
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stop Service
     */
    private void setStopService(Context context) {
        if (context == null)
            return;

        // Cleared first, so the widget counts as disabled even if unbinding below fails.
        MobileDataWidgetActivity.saveBooleanToPref(context, Constants.ENABLED_WIDGET_KEY, false);

        if (context.getApplicationContext() != null) {
            try {
                // Casts the application object to DataWidgetApp. A failed cast or unbind is
                // ignored.
                DataWidgetApp mainApp = (DataWidgetApp)context.getApplicationContext();
                mainApp.unBindService();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Updates the widget when something changes, or when a button is pushed.
     */
    private static void updateWidgetsData(Context context, int[] widgetIds, AppWidgetManager appWidgetManager) {
        if (context != null && appWidgetManager != null) {
            // widgetIds must not be null, and both callers check the array for null before passing
            // it.
            for (int widgetId : widgetIds) {
                // Get the layout for the App Widget and attach an on-click listener
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mobile_data_widget_layout);

                Intent intent = new Intent(context, MobileDataWidgetProvider.class);
                intent.setAction(Constants.START_WIDGET_PROVIDER);

                // FLAG_UPDATE_CURRENT replaces the extras of the shared PendingIntent, and
                // FLAG_IMMUTABLE stops the sender from filling in extra data.
                views.setOnClickPendingIntent(R.id.button_On_Off, PendingIntent.getBroadcast(
                        context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // Set Background Color
                RemoteViewsUtils.setBackground(context, views);
                // Set Network Type
                views.setTextViewText(R.id.text_Net_Type, MobileDataManager.getNetworkType());
                // Set data activity
                RemoteViewsUtils.setDataActivityConnection(views);
                // Set data state
                RemoteViewsUtils.setDataState(views);
                // Set Roaming Indicator
                RemoteViewsUtils.setRoaming(views, context.getResources());

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(widgetId, views);
            }

        }
    }


    public static void showToast(Context context, CharSequence text, int drawable) {
        if (context == null)
            return;

        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);

        // -1 means text only. Any other value is a drawable resource inserted as the first child
        // of the toast's view, and the toast is centered.
        if (drawable != -1) {
            try {
                View v = toast.getView();
                // When the toast has no view, it is shown as plain text at its default position.
                if (v != null) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    ImageView imageView = new ImageView(context.getApplicationContext());
                    imageView.setImageResource(drawable);
                    ((ViewGroup)v).addView(imageView, 0);
                }
            } catch (Exception ignored) {
            }
        }
        toast.show();
    }

}
