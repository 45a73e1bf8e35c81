package biz.minolor.mobiledatawidget;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import biz.minolor.mobiledatawidget.jobscheduler.UpdateJobService;

public class DataWidgetApp extends Application {
    private static final String TAG = "Data_Widget_App";
    private MobileDataUpdateService mBoundService;
    private boolean mShouldUnbind = false;
    private boolean isCriticalRebind = false;

    public final static boolean DEBUG = BuildConfig.DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();

        bindService();
    }

    @Override
    public void onLowMemory() {
        // Runs once per process. It drops the cached telephony state, replaces the service with a
        // fresh instance and reschedules the job. isCriticalRebind blocks any repeat.
        super.onLowMemory();

        if (!isCriticalRebind) {
            MobileDataManager.disableManager();
            reBindService();
            startJob();
            isCriticalRebind = true;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Every trim callback repeats the rebind until TRIM_MEMORY_COMPLETE arrives or onLowMemory
        // has run. After that no trim level rebinds again.
        if (!isCriticalRebind) {
            MobileDataManager.disableManager();
            reBindService();
            startJob();
        }

        if (level == TRIM_MEMORY_COMPLETE) {
            isCriticalRebind = true;
        }
    }

    private void startJob() {
        // The job is scheduled only on Lollipop and later, and only while a widget is enabled.
        if( isLollipop() && MobileDataWidgetActivity.loadBooleanFromPref(
                this,Constants.ENABLED_WIDGET_KEY)){
            UpdateJobService.startJob(this);
        }
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            try {
                MobileDataUpdateService.LocalMdwBinder localBinder = (MobileDataUpdateService.LocalMdwBinder) service;
                mBoundService = localBinder.getService();
                // A widget is enabled but the service holds no receiver, so the service is
                // replaced. The new instance's onCreate registers the receivers. A binder of an
                // unexpected class is swallowed by the catch.
                if (MobileDataWidgetActivity.loadBooleanFromPref(DataWidgetApp.this,
                        Constants.ENABLED_WIDGET_KEY)) {
                    if (mBoundService.notReceiver()){
                        reBindService();
                    }
                }
            } catch (Exception ex){}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mBoundService = null;
        }
    };

    void bindService() {
        // Establish a conection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        if (bindService(new Intent(this,
                MobileDataUpdateService.class), mConnection, BIND_AUTO_CREATE)) {
            // Set only on a successful bind, so unBindService never unbinds a connection that was
            // not bound.
            mShouldUnbind = true;
        }
    }

    /**
     * Unbind before stopping the old instance, then bind again. BIND_AUTO_CREATE then starts a new
     * service rather than reusing the stopped one.
     */
    private void reBindService() {
        unBindService();
        if (mBoundService != null) {
            mBoundService.stopSelf();
            mBoundService = null;
        }
        bindService();
    }

    public void unBindService() {
        if (mShouldUnbind) {
            // Detach our existing connection.
            unbindService(mConnection);
            mShouldUnbind = false;
        }
    }

    private String getLevelDescription(int level){
        String str;
        switch (level) {
            default:
                str = "-";
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                str = "Running moderate";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                str = "Running low";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                str = "Running critical";
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                str = "UI Hidden";
                break;
            case TRIM_MEMORY_BACKGROUND:
                str = "Background";
                break;
            case TRIM_MEMORY_MODERATE:
                str = "Moderate";
                break;
            case TRIM_MEMORY_COMPLETE:
                str = "Complete";
                break;
        }
        return str;
    }
}
