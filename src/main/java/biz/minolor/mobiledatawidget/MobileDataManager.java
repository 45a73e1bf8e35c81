/*
 * Wraps one static TelephonyManager and SignalManager shared across the app: context-taking calls
 * create them on first use, while context-free getters read whatever exists and return defaults
 * otherwise. Device and network details are returned as display strings. switchDataConnect reads
 * the data state and requests the opposite, carried out by a root shell command on Lollipop and
 * later or by reflection on older releases, and any error opens a settings screen instead.
 * disableManager and enableManager drop and rebuild the shared state.
 */
package biz.minolor.mobiledatawidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import biz.minolor.mobiledatawidget.signalstrength.SignalManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobileDataManager {
    private static final String TAG = "Mobile_Data_Manager";
    /**
     * Shared by every static method; null until a context-taking call creates it, and set back to
     * null by disableManager.
     */
    private static TelephonyManager telephonyManager;
    /**
     * Created together with telephonyManager; disableManager only disables it, so it stays
     * non-null afterwards.
     */
    private static SignalManager signalManager;
    private static final boolean DEBUG = DataWidgetApp.DEBUG;

    /**
     * With a null context it returns the current manager, possibly null, and creates nothing.
     * Otherwise it fetches the system service from the application context on first use and builds
     * a new SignalManager wired to it, so a rebuild after disableManager replaces the old
     * SignalManager.
     */
    private static TelephonyManager getTelephonyManager(Context context){
        if (context == null) {
            return telephonyManager;
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            signalManager = new SignalManager();
            signalManager.setSignalStrengthListener(context.getApplicationContext(), telephonyManager);
        }
        return telephonyManager;
    }

    public static boolean isDataTransferSupported(Context context) {
        // getTelephonyManager has just assigned the static field, so reading telephonyManager
        // directly sees the same object.
        if ((getTelephonyManager(context) != null) && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
            return true;
        }
        return false;
    }

    public static String getPhoneType(Context context) {
        if (getTelephonyManager(context) != null) {
            // PHONE_TYPE_NONE or any other value gives an empty string.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    return "GSM";
                case TelephonyManager.PHONE_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.PHONE_TYPE_SIP:
                    return "SIP";
            }
        }

       return "";
    }

    /**
     * Returns an empty string for a null context or when no manager exists, and the localized
     * unknown text when the lookup yields nothing or throws, for example when the phone-state
     * permission is missing.
     */
    public static String getDeviceIdImei(Context context) {
        String devImei = "";
        if (context == null) { return  devImei; }
        if ((getTelephonyManager(context) != null)) {
            try {
                String imei;
                // From Android O the IMEI is read per slot; slots 0 and 1 are joined with a
                // newline when the second is non-empty, so a dual-SIM device gives two lines.
                if (hasO()) {
                    imei = telephonyManager.getImei(0);
                    String sec_imei = telephonyManager.getImei(1);
                    if (!TextUtils.isEmpty(sec_imei)) {
                        imei += "\n" + sec_imei;
                    }
                } else {
                    imei = telephonyManager.getDeviceId();
                }
                devImei = imei;
            } catch (Exception ignored) {}
            if (TextUtils.isEmpty(devImei)) {
                devImei = context.getString(R.string.unknown);
            }
        }

        return devImei;
    }

    /**
     * Same pattern as getDeviceIdImei: empty for a null context or missing manager, the unknown
     * text when the value is empty or the call throws.
     */
    public static String getDeviceSoftwareVersion(Context context) {
        String devVersion = "";
        if (context == null) { return  devVersion; }
        if ((getTelephonyManager(context) != null)) {
            try {
                devVersion = telephonyManager.getDeviceSoftwareVersion();
            } catch (Exception ignored) {}
            if (TextUtils.isEmpty(devVersion)) {
                devVersion = context.getString(R.string.unknown);
            }
        }
        return devVersion;
    }

    /**
     * No unknown fallback here: a null context, a missing manager or a thrown exception all leave
     * the empty string.
     */
    public static String getLine1Number(Context context) {
        String number = "";
        if (context == null) { return  number; }
        if ((getTelephonyManager(context) != null)) {
            try {
                number = telephonyManager.getLine1Number();
            } catch (Exception ignored) {}
        }
        return number;
    }

    /**
     * The raw result goes into operatorSname so that a null or empty name from the system leaves
     * operatorName as the empty string.
     */
    public static String getOperatorName(Context context) {
        String operatorSname = "";
        String operatorName = "";
        if (context == null) { return  operatorName; }
        if ((getTelephonyManager(context) != null)) {
            try {
                operatorSname = telephonyManager.getNetworkOperatorName();
            } catch (Exception ignored) {}
            if (!TextUtils.isEmpty(operatorSname)) {
                operatorName = operatorSname;
            }
        }
        return operatorName;
    }

    public static boolean isNetworkRoaming() {
        if (telephonyManager == null) {
            return false;
        }
        // Does not create the manager. It returns false until a context-taking call has done so.
        return telephonyManager.isNetworkRoaming();
    }

    public static int getDataState() {
        // DATA_UNKNOWN (-1) when no manager exists. switchDataConnect treats it like any unsettled
        // state.
        return telephonyManager == null ? TelephonyManager.DATA_UNKNOWN : telephonyManager.getDataState();
    }


    /**
     * Stores the raw TelephonyManager data state under LAST_STATE_KEY, the value isNewState later
     * compares against.
     */
    public static void setPreviousState(Context context, int state) {
        if (context == null) { return; }
        MobileDataWidgetActivity.saveIntToPref(context, Constants.LAST_STATE_KEY, state);
    }

    /**
     * Only settled states count: DATA_CONNECTED (2) or DATA_DISCONNECTED (0); connecting,
     * suspended or unknown return false. Example: stored 0 and state 2 gives true; stored 2 and
     * state 2 gives false.
     */
    public static boolean isNewState(Context context, int state) {
        if (context == null) { return false; }
        boolean connectedState = (state == TelephonyManager.DATA_CONNECTED) ||
                (state == TelephonyManager.DATA_DISCONNECTED);
        if (!connectedState) { return false; }
        int previousState = MobileDataWidgetActivity.loadIntFromPref(context, Constants.LAST_STATE_KEY);

        return  previousState != state;
    }

    /**
     * Returns -1 when no manager exists, a value below every DATA_ACTIVITY constant, which start
     * at 0.
     */
    public static int getDataActivity() {
        return telephonyManager == null ? -1 : telephonyManager.getDataActivity();
    }

    /**
     * Returns 4 until a SignalManager has been created; afterwards it delegates to getSignal, even
     * while that manager is disabled.
     */
    public static int getStrengthValue() {
        if (signalManager == null) {
            return 4;
        }
        return signalManager.getSignal();
    }

    /**
     * Disconnected turns data on and connected turns it off; connecting, suspended or unknown
     * states do nothing, so a tap during a transition has no effect. The getTelephonyManager call
     * makes sure the manager exists before getDataState reads it.
     */
    public static void switchDataConnect(Context context) {
        if ((getTelephonyManager(context) != null)) {
            switch (getDataState()) {
                case TelephonyManager.DATA_DISCONNECTED:
                    setMobileDataEnabled(context, true);
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    setMobileDataEnabled(context,false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true whenever no manager existed before the call, even if none could be made because
     * the context is null; false means one was already there.
     */
    public static boolean checkManager(Context context) {
        if (telephonyManager == null) {
            getTelephonyManager(context);
            return true;
        }
        return false;
    }

    /**
     * Each path returns an error string: empty means success, anything else falls back to opening
     * a data settings screen.
     */
    private static void setMobileDataEnabled(Context context, boolean on) {
        String error = "";

        if (MobileDataManager.isLollipop()) {
            error += changeConnection(context, on);
        } else {
            error += setMobileDataState(context, on);
        }

        if (!TextUtils.isEmpty(error)) {
            startSettingsActivity(context);
        }
    }

    /**
     * The explicit Settings data usage component is tried first; if it cannot be started, the data
     * roaming settings action is tried, and if that also fails a not-supported toast is shown.
     * FLAG_ACTIVITY_NEW_TASK is required because the context need not be an Activity.
     */
    private static void startSettingsActivity(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            ComponentName componentName = new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity");
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e){
                MobileDataWidgetProvider.showToast(context, context.getText(R.string.not_supported),
                        android.R.drawable.ic_dialog_alert);
            }
        }
    }

    /**
     * Builds a root shell command that calls the phone service's data transaction. Example on API
     * 22+ with transaction code T, first active subscription id 1 and on=true: "su -c service call
     * phone T i32 1 i32 1". With no active subscription the id stays 0; below API 22 the
     * subscription argument is left out.
     */
    private static String changeConnection(Context context, boolean on){
        String error = "";
        try {
            String transCode = getTransactionCode(context);
            StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("su -c ");
            cmdBuilder.append("service call phone ");
            cmdBuilder.append(transCode); //transaction Code
            cmdBuilder.append(" ");

            // 2nd argument is the SubscriptionId (API 22+)

            if (isLollipopMR1()) {
                int subId = 0;
                SubscriptionManager subManager = SubscriptionManager.from(context);
                if (subManager.getActiveSubscriptionInfoCount() > 0) {
                    // Only the first active subscription is used, so on a multi-SIM device the
                    // command targets that one.
                    SubscriptionInfo subInfo = subManager.getActiveSubscriptionInfoList().get(0);
                    subId = subInfo.getSubscriptionId();
                }
                cmdBuilder.append("i32 ");
                cmdBuilder.append(subId);
                cmdBuilder.append(" ");
            }

            cmdBuilder.append("i32 ");
            cmdBuilder.append(on ? "1" : "0");
            cmdBuilder.append("\n");

            // Runtime.exec with a single string splits it on whitespace, so the trailing newline
            // adds no argument.
            String enableCmd = cmdBuilder.toString();
            // Only an exception while building, launching or waiting for the command counts as an
            // error. The exit status of the process is not read; destroy closes its streams.
            Process process = Runtime.getRuntime().exec(enableCmd);
            process.waitFor();
            process.destroy();
        } catch (Exception ex) {
            error = "" + ex;
        }
        return  error;
    }

    /**
     * The hidden getITelephony method returns the phone service's binder object, and the static
     * TRANSACTION_setDataEnabled field is read from the class that declares that object's class.
     * If any step throws, a fixed code is picked by SDK level; the empty result below Lollipop is
     * not reached here, since changeConnection runs only on Lollipop and later.
     */
    private static String getTransactionCode(Context context) {
        try {
            final TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final Class<?> mTelephonyClass = Class.forName(mTelephonyManager.getClass().getName());
            final Method mTelephonyMethod = mTelephonyClass.getDeclaredMethod("getITelephony");
            // getDeclaredMethod can return a non-public method, which invoke would refuse without
            // setAccessible.
            mTelephonyMethod.setAccessible(true);
            final Object mTelephonyStub = mTelephonyMethod.invoke(mTelephonyManager);
            final Class<?> mTelephonyStubClass = Class.forName(mTelephonyStub.getClass().getName());
            final Class<?> mClass = mTelephonyStubClass.getDeclaringClass();
            final Field field = mClass.getDeclaredField("TRANSACTION_setDataEnabled");
            field.setAccessible(true);
            // getInt(null) works because the field is static, so no instance is needed.
            return String.valueOf(field.getInt(null));
        } catch (Exception ex) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? "86"
                    : (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ? "83" : "");
        }
    }

    /**
     * Tries the ConnectivityManager route, then the TelephonyManager route. Only the first reports
     * failure because telDataEnabled swallows its own exceptions, so if only the second succeeds
     * the settings fallback still opens.
     */
    private static String setMobileDataState(Context context, boolean on){
        String error = "";
        try {
            error += setMobileDataEnabledOld(context, on);
            telDataEnabled(context, on);
        } catch (Exception ex) {
            error += ex;
        }
        return error;
    }

    /**
     * Invokes setDataEnabled(boolean) on the TelephonyManager class through reflection; any
     * failure is ignored.
     */
    private static void telDataEnabled(Context context, boolean enabled) {
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method m = telMgr.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            m.invoke(telMgr, enabled);
        } catch (Exception ignored) {}
    }

    /**
     * Reads ConnectivityManager's private mService field to reach its service object and invokes
     * setMobileDataEnabled(boolean) on it. Each reflection failure becomes a labelled message
     * followed by the exception text; an empty result means the call went through.
     */
    private static String setMobileDataEnabledOld(Context context, boolean on) {
        String error = "";
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            final Class<?> conManClass = Class.forName(conMgr.getClass().getName());
            final Field mServiceField = conManClass.getDeclaredField("mService");
            mServiceField.setAccessible(true);

            final Object iConnectivityManager = mServiceField.get(conMgr);
            final Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
            final Method setMEnableMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMEnableMethod.setAccessible(true);

            setMEnableMethod.invoke(iConnectivityManager, on);
        } catch (NoSuchMethodException e2) {
             error = "No Such Method Exception\n" + e2;
        } catch (ClassNotFoundException e3) {
             error = "Class Not Found Exception\n" + e3;
        } catch (NoSuchFieldException e4) {
            error = "No Such Field Exception\n" + e4;
        } catch (IllegalAccessException e5) {
            error = "Illegal Access Exception\n" + e5;
        } catch (IllegalArgumentException e6) {
            error = "Illegal Argument Exception\n" + e6;
        } catch (InvocationTargetException e7) {
            error = "Invocation Target Exception\n" + e7;
        } catch (Exception e8) {
            error = "Exception\n" + e8;
        }
        return error;
    }

    /**
     * After this, context-free getters return their defaults, such as DATA_UNKNOWN and false for
     * roaming, until a context-taking call rebuilds the manager along with a fresh SignalManager.
     */
    public static void disableManager() {
        if (signalManager != null) {
            signalManager.setEnable(false);
        }
        telephonyManager = null;
    }

    /**
     * If the manager still exists this only re-enables the current SignalManager; otherwise
     * getTelephonyManager builds a new one, which is then enabled. With a null context and no
     * manager nothing is built, but a SignalManager left from before disableManager is still
     * re-enabled.
     */
    public static void enableManager(Context context) {
        getTelephonyManager(context);
        if (signalManager != null) {
            signalManager.setEnable(true);
        }
    }

    /**
     * From Android N the data network type is read and any exception falls through to the empty
     * result; earlier releases use getNetworkType. Without a manager the result is empty.
     */
    public static String getNetworkType() {
        if (telephonyManager != null) {
            if (hasN()) {
                try {
                    return getNetworkType(telephonyManager.getDataNetworkType());
                } catch (Exception ignored) {}
            } else {
                return getNetworkType(telephonyManager.getNetworkType());
            }
        }
        return "";
    }

    /**
     * setMobileDataEnabled uses this check to choose between the root command and the reflection
     * path.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }

    public static boolean isLollipopMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1; }

    public static boolean hasN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }

    public static boolean hasO() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    public static boolean hasQ() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }

    /**
     * NETWORK_TYPE_UNKNOWN and any code not listed give an empty string, which getNetworkType()
     * also returns when no manager exists.
     */
    private static String getNetworkType(int networkType) {
        String netType;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                netType = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                netType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                netType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                netType = "EVDO 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                netType = "EVDO A";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                netType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                netType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                netType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                netType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                netType = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                netType = "EVDO B";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netType = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netType = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netType = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                netType = "SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                netType = "IWLAN";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                netType = "5G SA";
                break;
            default:
                netType = "";
                break;
        }
        return netType;
    }
}
