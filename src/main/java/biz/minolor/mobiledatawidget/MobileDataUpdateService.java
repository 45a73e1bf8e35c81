/*
 * Same-process bound service that owns the dynamic connectivity listeners: a
 * DataConnChangeBroadcastReceiver for connectivity and data-state broadcasts and, on Android N and
 * later, a NetworkChecker callback, with a widget refresh after each registration. Registration
 * happens in onCreate when the widget-enabled preference is set, or on a START_RECEIVER start
 * command. Unbinding and destruction both tear the listeners down and request another refresh. The
 * receiver field doubles as the registration flag that notReceiver exposes to the application's
 * binding code.
 */
package biz.minolor.mobiledatawidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

public class MobileDataUpdateService extends Service {
    private static final String TAG = "Update_Service";
    private final IBinder mBinder = new LocalMdwBinder();
    /**
     * Non-null exactly while a receiver is held; regReceiver sets it and unregisterReceiver clears
     * it.
     */
    private BroadcastReceiver receiver;
    /**
     * Created on first registration and reused afterwards; never reset to null, so
     * unregisterNetworkCallback may run against it repeatedly.
     */
    private NetworkChecker netChecker;
    private final static boolean DEBUG = DataWidgetApp.DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();
        if (MobileDataWidgetActivity.loadBooleanFromPref(this,
                Constants.ENABLED_WIDGET_KEY)) {
            registerNetworkReceivers();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lets a start request register the listeners even when onCreate skipped them because the
        // preference was off then.
        if ((intent != null) && Constants.START_RECEIVER.equals(intent.getAction())) {
            registerNetworkReceivers();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        unregisterReceiver();
        unregisterNetworkCallback();
        DataConnChangeBroadcastReceiver.sendUpdateWidget(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Listeners are torn down on unbind as well as in onDestroy; a second teardown skips the
     * receiver because its field is already null.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceivers();
        return super.onUnbind(intent);
    }

    private void registerNetworkReceivers(){
        regReceiver(getApplicationContext());
        if (MobileDataWidgetActivity.hasN()) {
            if (netChecker == null) {
                netChecker = new NetworkChecker(getApplicationContext());
            }
            netChecker.registerCallback();
        }
        DataConnChangeBroadcastReceiver.sendUpdateWidget(this);
    }

    /**
     * Does nothing while a receiver is held, so repeated start commands don't register twice. If
     * registration throws, unregisterReceiver clears the field so a later call can try again.
     */
    private void regReceiver(Context context){
        if (notReceiver()) {
            receiver = new DataConnChangeBroadcastReceiver();
            IntentFilter filter = new IntentFilter(DataConnChangeBroadcastReceiver.CONNECTIVITY_CHANGE);
            filter.addAction(DataConnChangeBroadcastReceiver.ANY_DATA_STATE);
            try {
                context.registerReceiver(receiver, filter);
            } catch (Exception ex) {
                unregisterReceiver();
            }
        }
    }

    /**
     * The field is cleared even if unregistering throws, for example when the receiver was never
     * registered.
     */
    private void unregisterReceiver() {
        if (!notReceiver()) {
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {}
            receiver = null;
        }
    }

    private void unregisterNetworkCallback() {
        if (netChecker != null) {
            netChecker.unregisterCallback();
        }
    }

    /**
     * DataWidgetApp calls this after binding and rebinds when the widget is enabled but no
     * receiver is held.
     */
    public boolean notReceiver() {
        return receiver == null;
    }

    /**
     * Meant for clients in the same process, which cast the IBinder to this class to reach the
     * service instance directly.
     */
    public class LocalMdwBinder extends Binder {
        MobileDataUpdateService getService() {
            return MobileDataUpdateService.this;
        }
    }
}
