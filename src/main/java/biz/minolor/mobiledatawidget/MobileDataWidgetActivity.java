/*
 * Builds the configuration screen for the home-screen widget in code, with no layout file. The
 * screen has a color picker and a vertical alpha slider for the widget background, a mobile-data
 * toggle button, an about menu, and a button that saves and hands back the widget id. The chosen
 * color is kept in shared preferences under FRAME_COLOR_KEY, where 0 means no custom color, and
 * each change is written at once. Saving redraws every widget through
 * MobileDataWidgetProvider.setUpdateData and finishes with RESULT_OK, while any other exit keeps
 * the RESULT_CANCELED set first. The provider calls the static preference and toast-related
 * helpers too.
 */
package biz.minolor.mobiledatawidget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import biz.minolor.mobiledatawidget.colorpicker.ColorPickerView;
import biz.minolor.mobiledatawidget.verticalviews.VerticalSeekBar;

public class MobileDataWidgetActivity extends Activity {

    private static final String TAG = "MobileData_Activity";
    private static final boolean DEBUG = MobileDataWidgetProvider.DEBUG;

    /**
     * Default background alpha, also restored when the custom color is turned off: 192 of 255 is
     * about 75% opaque.
     */
    private static final int ALPHA_COLOR = 192;
    /**
     * Name of the single preferences file that every load and save helper here uses, so the
     * provider and this screen read the same values.
     */
    private static final String PREFS_NAME = "biz.minolor.mobiledatawidget.MobileDataWidgetProvider";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id, and is returned
     * unchanged by appConfigFinish.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 13;

    /**
     * Static so the public static setToggleButton can relabel it. It is null when data transfer is
     * unsupported and after the activity finishes.
     */
    private static Button toggleButton; // On/Off
    /**
     * Captured in onCreate and reused by the static setToggleButton to size its icon. It stays 1
     * until onCreate has run.
     */
    private static float density = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so leaving by Back or by the permission-denied path reports a
        // cancelled configuration and the host does not add the widget.
        setResult(RESULT_CANCELED);
        // On Android 6.0 and later the phone-state permission is requested at runtime, and the
        // screen is still built in full. The answer arrives later in onRequestPermissionsResult.
        if (isAndroidM() && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {
                    Manifest.permission.READ_PHONE_STATE
            }, PERMISSIONS_REQUEST_READ_PHONE_STATE);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
            mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A passed widget id means the screen was opened to place a widget, which only changes the
        // main button's label from save to add.
        boolean isNewWidget = (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID);

        density = this.getResources().getDisplayMetrics().density;
        // 10 dp in pixels, for example 20 px at density 2.0.
        int pad_size = (int)(10 * density);
        int widgetFrameColor = loadIntFromPref(this, Constants.FRAME_COLOR_KEY);
        // A stored 0 means no custom background, so the checkbox starts unchecked and the picker
        // and slider start disabled.
        boolean colorIsSet = (widgetFrameColor != 0);

        if (!colorIsSet)
            widgetFrameColor = Color.argb(ALPHA_COLOR, 32, 32, 32); // default color

        ViewGroup.LayoutParams paramsF = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams paramsW = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(paramsF);
        mainLayout.setPadding(pad_size, pad_size, pad_size, pad_size);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);

        LinearLayout mainHLayout = new LinearLayout(this);
        mainHLayout.setLayoutParams(paramsW);
        mainHLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainHLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setLayoutParams(paramsF);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setWeightSum(1.0f);

        final ColorPickerView pickerView = new ColorPickerView(this, widgetFrameColor);
        // Every color the picker reports is written to preferences immediately, so it persists
        // even if the screen is left without pressing save.
        pickerView.setColorChangedListener(new ColorPickerView.OnColorSelectListener() {
            @Override
            public void colorSelect(int color) {
                saveIntToPref(MobileDataWidgetActivity.this, Constants.FRAME_COLOR_KEY, color);
            }
        });
        pickerView.setEnabled(colorIsSet);
        // 220 dp, matching the 220 dp height given to the slider beside it when both are added to
        // the row.
        pickerView.setWidthAndHeight((int)(220 * density));

        final VerticalSeekBar seekBar = new VerticalSeekBar(this);
        setSeekBar(seekBar, widgetFrameColor);
        seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Only changes flagged as coming from the user are passed to the picker, as an
                // alpha value from 0 to 255.
                if (fromUser)
                    pickerView.setAlphaColor(progress);
            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }
        });
        seekBar.setEnabled(colorIsSet);

        // Data Transfer is supported
        if (MobileDataManager.isDataTransferSupported(this)) {
            toggleButton = new Button(this);
            toggleButton.setMaxLines(2);
            // Two fixed lines hold the label built by setToggleButton: the operator and phone
            // type, then the on/off state.
            toggleButton.setLines(2);
            toggleButton.setGravity(Gravity.START); // left
            toggleButton.setCompoundDrawablePadding(pad_size/2);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This only requests the switch. The label changes only through
                    // setToggleButton, which this listener does not call.
                    MobileDataManager.switchDataConnect(getApplicationContext());
                }
            });
            // Fills in the label and icon from the current data state now that the static field
            // holds this button.
            setToggleButton(this);
        }
        CheckBox colorCheckBox = new CheckBox(this);
        colorCheckBox.setText(R.string.background_color);
        colorCheckBox.setSingleLine();
        colorCheckBox.setChecked(colorIsSet);
        colorCheckBox.setPadding(0, pad_size, 0, pad_size);
        colorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pickerView.setEnabled(isChecked);
                seekBar.setEnabled(isChecked);
                if (!isChecked) {
                    // Unchecking writes 0, the no-custom-color value, and resets both slider and
                    // picker alpha to 192, so re-enabling starts from the default transparency.
                    saveIntToPref(MobileDataWidgetActivity.this, Constants.FRAME_COLOR_KEY, 0x00000000);
                    seekBar.setProgress(ALPHA_COLOR); // default alpha
                    pickerView.setAlphaColor(ALPHA_COLOR);
                } else {
                    // Checking writes the picker's current color at once, before the save button
                    // is pressed.
                    saveIntToPref(MobileDataWidgetActivity.this, Constants.FRAME_COLOR_KEY, pickerView.getSelectedColor());
                }
            }
        });

        Button about_button = new Button(this);
        about_button.setSingleLine();
        about_button.setText(R.string.about);
        about_button.setEnabled(true);
        about_button.setPadding(pad_size, 0, pad_size, 0);
        about_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three values are read once when the menu opens and captured by the item
                // listener, so what gets copied matches what is shown.
                final String deviceId = MobileDataManager.getDeviceIdImei(MobileDataWidgetActivity.this);
                final String deviceSoftwareVer = MobileDataManager.getDeviceSoftwareVersion(MobileDataWidgetActivity.this);
                final String line1 = MobileDataManager.getLine1Number(MobileDataWidgetActivity.this);
                CharSequence[] items;
                // With no phone number the list has six entries, indexes 0 to 5, and case 6 below
                // is reachable only when the number row is added.
                if (TextUtils.isEmpty(line1)) {
                    items = new CharSequence[]{getText(R.string.author_website),
                                               getText(R.string.privacy_policy),
                                               getText(R.string.rate_app),
                                               getText(R.string.other_apps),
                                               "IMEI\n" + deviceId,
                                               "IMEI SV\n" + deviceSoftwareVer};
                } else {
                    items = new CharSequence[]{getText(R.string.author_website),
                                               getText(R.string.privacy_policy),
                                               getText(R.string.rate_app),
                                               getText(R.string.other_apps),
                                               "IMEI\n" + deviceId,
                                               "IMEI SV\n" + deviceSoftwareVer,
                                               getText(R.string.my_tel_number) + "\n" + line1};
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileDataWidgetActivity.this);
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Indexes follow the order of the items array: 0 and 1 open web pages, 2
                        // and 3 open the store listing or a publisher search, and 4 to 6 copy the
                        // displayed value.
                        switch (item) {
                            case 0:
                                openUrl("https://author.example/home");
                                break;
                            case 1:
                                openUrl("https://author.example/home/widget-privacy-policy");
                                break;
                            case 2:
                                openAppDetailsGooglePlay(false);
                                break;
                            case 3:
                                openAppDetailsGooglePlay(true);
                                break;
                            case 4:
                                putOnClipboard(MobileDataWidgetActivity.this, "IMEI", deviceId);
                                break;
                            case 5:
                                putOnClipboard(MobileDataWidgetActivity.this, "IMEI SV", deviceSoftwareVer);
                                break;
                            case 6:
                                putOnClipboard(MobileDataWidgetActivity.this, getText(R.string.my_tel_number), line1);
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button button = new Button(this);
        button.setSingleLine();
        if (isNewWidget)
            button.setText(R.string.add_widget);
        else
            button.setText(R.string.save);
        button.setEnabled(true);
        button.setPadding(pad_size, 0, pad_size, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the picker's current color once more. When the box is unchecked, the 0
                // stored by the checkbox listener is kept.
                if (colorCheckBox.isChecked()) { // update color
                    saveIntToPref(MobileDataWidgetActivity.this, Constants.FRAME_COLOR_KEY, pickerView.getSelectedColor());
                }
                // refresh the widgets
                MobileDataWidgetProvider.setUpdateData(getApplicationContext(), false);
                appConfigFinish();
            }
        });

        // The about button gets a fixed 120 dp width and the main button fills the rest of the
        // row.
        buttonsLayout.addView(about_button, (int)(120 * density),LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLayout.addView(button, paramsF);
        mainLayout.addView(buttonsLayout);

        if (MobileDataManager.isDataTransferSupported(this) && toggleButton != null)
            mainLayout.addView(toggleButton);

        mainLayout.addView(colorCheckBox, paramsF);

        mainHLayout.addView(pickerView);
        mainHLayout.addView(seekBar, ViewGroup.LayoutParams.WRAP_CONTENT, (int)(220 * density));
        mainLayout.addView(mainHLayout);

        requestWindowFeature(Window.FEATURE_LEFT_ICON); // must be before setContentView()
        // Set the view layout resource to use.
        setContentView(mainLayout);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

        // If the package lookup throws, the title is only the bold app name. Otherwise it is
        // followed by the bold version name and the version code in parentheses.
        String verHtml = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verHtml = "<b>" + pInfo.versionName + "</b>";
            verHtml += " (" + pInfo.versionCode + ")";
        } catch (Exception ignored) {
        }
        setTitle(fromHtml("<b>" + getText(R.string.app_name) + "</b>" + " " + verHtml));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, with the start action, so the service runs while this screen is
        // visible. It also runs again once the permission is granted.
        startUpdateService();
    }

    private void startUpdateService() {
        MobileDataWidgetProvider.startService(getApplicationContext(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the static button on finish makes later setToggleButton calls return at once
        // instead of updating a view of a finished activity.
        if (isFinishing()) {
            toggleButton = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other outcome, including an empty result array, shows a plain toast (-1 means no
        // icon) and closes the screen. The cancelled result set in onCreate remains.
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startUpdateService();
        } else {
            MobileDataWidgetProvider.showToast(this, getText(R.string.permission_request), -1);
            finish();
        }
    }

    public static void setToggleButton(Context context) {
        if (context == null || toggleButton == null)
            return;

        // Only DATA_CONNECTED counts as on. Every other data state shows the off text and the
        // suspended icon.
        boolean isOn = (MobileDataManager.getDataState() == TelephonyManager.DATA_CONNECTED);
        String phoneType = MobileDataManager.getOperatorName(context) + " " + MobileDataManager.getPhoneType(context);
        phoneType = "<b>" + phoneType + "</b>";
        Drawable drawable = null;
        String state;
        if (isOn) {
            state = "<br />(" + context.getString(R.string.cellular_on);
            drawable = getDrawable(context.getResources(), R.drawable.strength_icon_4);
        } else {
            state = "<br />(" + context.getString(R.string.cellular_off);
            drawable = getDrawable(context.getResources(), R.drawable.mobile_data_suspended_icon);
        }
        // setCompoundDrawables uses the bounds already on the drawable, so they must be set here:
        // 32 dp gives 64 px at density 2.0.
        drawable.setBounds(0, 0, (int)(32 * density), (int)(32 * density));
        toggleButton.setCompoundDrawables(drawable, null, null, null);
        // Produces a bold "operator type" line, a line break, then the state text in parentheses.
        toggleButton.setText(fromHtml(phoneType + state + ")"));
    }

    private static Drawable getDrawable(Resources res, int id) {
        // The overload taking a theme exists from Lollipop, and a null theme loads the plain
        // resource. Older releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return res.getDrawable(id, null);
        else
            return res.getDrawable(id);
    }

    private void setSeekBar(VerticalSeekBar seekBar, int widgetFrameColor) {
        if (seekBar == null)
            return;

        seekBar.setProgressDrawable(getDrawable(this.getResources(), R.drawable.progress_vertical));
        seekBar.setThumb(getDrawable(this.getResources(), R.drawable.thumb_normal));
        seekBar.setThumbOffset(0);
        // A range of 0 to 255 maps the slider position directly onto the color's alpha byte. The
        // starting progress is the current color's alpha, for example 192 for the default.
        seekBar.setMax(255);
        seekBar.setSelected(false);
        // setBackground exists from Jelly Bean, so older releases keep the slider's default
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            seekBar.setBackground(null);
        seekBar.setProgress(Color.alpha(widgetFrameColor));
    }

    private void appConfigFinish() {
        Intent resultValue = new Intent();
        // Hands back the id the launching intent carried, or INVALID_APPWIDGET_ID if there was
        // none.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    /**
     * Opens a market: URI, either this app's page or a publisher search. If no app handles it, the
     * exception is ignored and nothing happens.
     */
    private void openAppDetailsGooglePlay(boolean openDevPage) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri marketUri;
            if (openDevPage)
                marketUri = Uri.parse("market://search?q=pub:Example Developer");
            else
                marketUri = Uri.parse("market://details?id=biz.minolor.mobiledatawidget");

            marketIntent.setData(marketUri);
            startActivity(marketIntent);
        } catch (Exception ignored) {
        }
    }

    public static void saveIntToPref(Context context, String key, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(key, value);
        // commit writes synchronously before returning. Its boolean result is ignored.
        prefs.commit();
    }

    public static int loadIntFromPref(Context context, String key) {
        // Missing keys read as 0, which for FRAME_COLOR_KEY means no custom color.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static boolean loadBooleanFromPref(Context context, String key) {
        // Missing keys read as false.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void saveBooleanToPref(Context context, String key, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(key, value);
        prefs.commit();
    }

    private static void putOnClipboard(Context context, CharSequence label, CharSequence text) {
        // Does nothing on null input, below Honeycomb, when the text equals the unknown string
        // resource, or when no clipboard service is returned.
        if (label == null || text == null || context == null)
            return;
        if (!isHoneycomb())
            return;
        if (text.equals(context.getText(R.string.unknown)))
            return;

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text));

        // The clip is read back and its label compared, so the confirmation toast appears only
        // when the copy actually took effect.
        android.content.ClipData clip = clipboard.getPrimaryClip();
        if (clipboard.hasPrimaryClip() && clip != null
                && label.equals(clip.getDescription().getLabel())) {
            MobileDataWidgetProvider.showToast(context, context.getText(R.string.copied_to_clipboard), android.R.drawable.ic_dialog_alert);
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        Spanned result;
        // On Android 7.0 and later, FROM_HTML_MODE_LEGACY parses like the deprecated
        // single-argument call used on older releases.
        if (hasN())
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        else
            result = Html.fromHtml(source);
        return result;
    }

    private void openUrl(String urls) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(urls);
        intent.setData(uri);
        // Failures to start a viewer, such as no app handling the URI, are ignored.
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Honeycomb gates the clipboard API here, M the runtime permission request and N the HTML
     * flag.
     */
    public static boolean isHoneycomb() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isAndroidM() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static boolean hasN() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }
}
