/*
 * Runs the app once under Robolectric and prints what a user would see instead of asserting
 * anything. It prints the launcher screen's title and buttons, then the first widget's
 * network-type text, three image states and whether the roaming mark shows. The ENABLED broadcast
 * is idled before createWidget, the same order as Host.addWidget.
 */
package biz.minolor.mobiledatawidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric plays Android's part. It opens the launcher activity that
 * the package manager names, adds one widget, and prints what both show.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the activity opened is the one the
        // manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MobileDataWidgetActivity.class, launch).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        printButtons(activity.getWindow().getDecorView());

        // As a home screen adds the first widget: the provider is enabled, then the widget updated.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setClass(context, MobileDataWidgetProvider.class));
        // Idling delivers the ENABLED broadcast to the provider before the widget is created.
        shadowOf(Looper.getMainLooper()).idle();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // createWidget makes the provider build the layout for a new widget id, and getViewFor
        // returns the resulting view.
        int id = shadowOf(widgets).createWidget(MobileDataWidgetProvider.class, R.layout.mobile_data_widget_layout);
        View widget = shadowOf(widgets).getViewFor(id);
        System.out.println("Widget network type: '"
                + ((TextView) widget.findViewById(R.id.text_Net_Type)).getText() + "'");
        String[] names = {"button_On_Off", "state_Icon", "image_Data_Activity"};
        int[] ids = {R.id.button_On_Off, R.id.state_Icon, R.id.image_Data_Activity};
        for (int i = 0; i < ids.length; i++) {
            ImageView image = widget.findViewById(ids[i]);
            // A missing drawable gives 0, which is then printed as hidden, as is any view that is
            // not visible.
            int resId = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
            System.out.println("Widget " + names[i] + ": "
                    + (image.getVisibility() == View.VISIBLE && resId != 0
                    ? context.getResources().getResourceEntryName(resId) : "hidden"));
        }
        System.out.println("Widget roaming mark shown: "
                + (widget.findViewById(R.id.text_Roaming).getVisibility() == View.VISIBLE));
    }

    private static void printButtons(View view) {
        if (view instanceof Button) {
            // Line breaks become spaces, so a two-line label such as the toggle's prints on one
            // line.
            System.out.println(view.getClass().getSimpleName() + ": " + ((Button) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            // The walk is depth-first, so buttons print in tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
