package biz.minolor.mobiledatawidget;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app as Robolectric starts it from the manifest, its phone, and the
 * widget host's steps.
 */
abstract class Host {
    Application app;
    ShadowApplication shadowApp;
    TelephonyManager telephony;
    ShadowTelephonyManager phone;
    int widgetId;
    static final Path SU_LOG = Paths.get(System.getenv().getOrDefault("SU_STUB_LOG", "target/su-commands.log"));

    @Before
    public void setUpHost() throws IOException {
        Files.deleteIfExists(SU_LOG);
        // MobileDataManager's statics outlive each test's app.
        MobileDataManager.disableManager();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony = app.getSystemService(TelephonyManager.class);
        phone = shadowOf(telephony);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the host adds a first widget: the provider is enabled, then the widget is updated. */
    View addWidget() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setClass(app, MobileDataWidgetProvider.class));
        idle();
        widgetId = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(MobileDataWidgetProvider.class, R.layout.mobile_data_widget_layout);
        return widget();
    }

    View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /** The drawable an image view shows, 0 when the view is not visible. */
    static int shown(View root, int id) {
        ImageView image = root.findViewById(id);
        if (image.getVisibility() != View.VISIBLE || image.getDrawable() == null)
            return 0;
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Actions of the services started since the last call. */
    String startedServices() {
        StringBuilder actions = new StringBuilder();
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; )
            actions.append(intent.getAction()).append(';');
        return actions.toString();
    }

    /** What the root-shell stand-in recorded, waiting up to 5 s for the lines wanted. */
    static List<String> suCommands(int wanted) throws Exception {
        for (int i = 0; i < 100 && (!Files.exists(SU_LOG) || Files.readAllLines(SU_LOG).size() < wanted); i++)
            Thread.sleep(50);
        return Files.exists(SU_LOG) ? Files.readAllLines(SU_LOG) : Collections.<String>emptyList();
    }
}
