/*
 * Checks MobileDataUpdateService and the parts around it. It tests which listeners the service
 * registers, depending on the enabled-widget preference or a START_RECEIVER start, and how its
 * network callback sets NetworkChecker.isNetworkConnected and asks for a redraw. It also tests how
 * the app's rebind swaps an idle service for one with receivers, and how trimming memory schedules
 * UpdateJobService. Helpers read the registered network callbacks and CONNECTIVITY_CHANGE
 * receivers, and count UPDATE_WIDGET_PROVIDER broadcasts from the shadow application.
 */
package biz.minolor.mobiledatawidget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import biz.minolor.mobiledatawidget.jobscheduler.UpdateJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends Host {

    Set<ConnectivityManager.NetworkCallback> networkCallbacks() {
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    boolean hasConnectivityReceiver() {
        return shadowApp.hasReceiverForIntent(new Intent(DataConnChangeBroadcastReceiver.CONNECTIVITY_CHANGE));
    }

    /**
     * Counts every such broadcast since the app started, so tests compare the count before and
     * after a step.
     */
    int updatesAsked() {
        int count = 0;
        for (Intent intent : shadowApp.getBroadcastIntents())
            if (Constants.UPDATE_WIDGET_PROVIDER.equals(intent.getAction()))
                count++;
        return count;
    }

    @Test
    public void serviceFollowsConnectivityWhileWidgetEnabled() {
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        // addWidget enables the widget, so create() alone registers the connectivity receiver and
        // one network callback.
        addWidget();
        ServiceController<MobileDataUpdateService> service =
                Robolectric.buildService(MobileDataUpdateService.class).create();
        assertTrue(hasConnectivityReceiver());
        assertEquals(1, networkCallbacks().size());

        // An NR network type followed by a connectivity broadcast puts "5G SA" into the widget's
        // network-type text.
        phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        app.sendBroadcast(new Intent(DataConnChangeBroadcastReceiver.CONNECTIVITY_CHANGE));
        idle();
        assertEquals("5G SA", ((TextView) widget().findViewById(R.id.text_Net_Type)).getText().toString());

        int updates = updatesAsked();
        // Unbinding removes both the receiver and the callback, and sends exactly one more update
        // request.
        service.unbind();
        assertFalse(hasConnectivityReceiver());
        assertTrue(networkCallbacks().isEmpty());
        assertEquals(updates + 1, updatesAsked());
    }

    @Test
    public void serviceWithoutWidgetRegistersOnlyOnStart() {
        ServiceController<MobileDataUpdateService> service =
                Robolectric.buildService(MobileDataUpdateService.class).create();
        assertFalse(hasConnectivityReceiver());
        assertTrue(networkCallbacks().isEmpty());
        // The service is started twice but ends up with one receiver and one callback, so a
        // repeated start does not register again.
        service.withIntent(new Intent(Constants.START_RECEIVER)).startCommand(0, 1);
        service.withIntent(new Intent(Constants.START_RECEIVER)).startCommand(0, 2);
        assertEquals(1, shadowApp.getReceiversForIntent(
                new Intent(DataConnChangeBroadcastReceiver.CONNECTIVITY_CHANGE)).size());
        assertEquals(1, networkCallbacks().size());
    }

    @Test
    public void networkCallbackSetsConnectedAndAsksForRedraw() {
        // Setting the preference directly lets create() register the callback without adding a
        // widget.
        MobileDataWidgetActivity.saveBooleanToPref(app, Constants.ENABLED_WIDGET_KEY, true);
        Robolectric.buildService(MobileDataUpdateService.class).create();
        ConnectivityManager.NetworkCallback callback = networkCallbacks().iterator().next();
        int updates = updatesAsked();
        // Each of the six callback calls asks for one redraw. onAvailable sets the flag true,
        // while onLosing, onLost and onUnavailable each set it false.
        callback.onAvailable(null);
        assertTrue(NetworkChecker.isNetworkConnected);
        callback.onLosing(null, 1000);
        assertFalse(NetworkChecker.isNetworkConnected);
        callback.onAvailable(null);
        callback.onLost(null);
        assertFalse(NetworkChecker.isNetworkConnected);
        callback.onAvailable(null);
        callback.onUnavailable();
        assertFalse(NetworkChecker.isNetworkConnected);
        assertEquals(updates + 6, updatesAsked());
    }

    @Test
    public void appReplacesBoundServiceWithoutReceiver() {
        ComponentName name = new ComponentName(app, MobileDataUpdateService.class);
        // The idle service is created while the preference is still unset, so it has no receiver.
        // The instance created after the preference is set does register its receivers.
        MobileDataUpdateService idleService = Robolectric.buildService(MobileDataUpdateService.class).create().get();
        MobileDataWidgetActivity.saveBooleanToPref(app, Constants.ENABLED_WIDGET_KEY, true);
        // Android creates a new instance for the rebind, and it registers its receivers.
        MobileDataUpdateService newService = Robolectric.buildService(MobileDataUpdateService.class).create().get();
        // bindService first gets the idle service's binder, which is then swapped for the new one.
        // After idling, the idle service has stopped itself and the new one has not.
        shadowApp.setComponentNameAndServiceForBindService(name, idleService.onBind(null));
        ((DataWidgetApp) app).bindService();
        shadowApp.setComponentNameAndServiceForBindService(name, newService.onBind(null));
        idle();
        assertTrue(shadowOf(idleService).isStoppedBySelf());
        assertFalse(shadowOf(newService).isStoppedBySelf());
    }

    @Test
    public void trimMemorySchedulesRestartWhileWidgetEnabled() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // No job is scheduled while no widget is enabled. Once the preference is true, one pending
        // job names UpdateJobService.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        MobileDataWidgetActivity.saveBooleanToPref(app, Constants.ENABLED_WIDGET_KEY, true);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(UpdateJobService.class.getName(), jobs.get(0).getService().getClassName());

        startedServices();
        // onStartJob accepts null params, returns false and starts the update service with
        // START_RECEIVER once.
        assertFalse(Robolectric.buildService(UpdateJobService.class).create().get().onStartJob(null));
        assertEquals(Constants.START_RECEIVER + ";", startedServices());
    }
}
