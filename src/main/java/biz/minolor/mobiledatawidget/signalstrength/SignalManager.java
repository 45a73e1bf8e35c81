package biz.minolor.mobiledatawidget.signalstrength;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import biz.minolor.mobiledatawidget.DataConnChangeBroadcastReceiver;

/**
 * Follows the phone's signal strength and keeps its last level, 0..4. While enabled, a new level
 * asks the widgets to redraw. A null TelephonyManager leaves it silent at level 4.
 */
public class SignalManager {
    private int signal = 4;
    private boolean enabled = true;
    private Context context;
    private TelephonyManager telephonyManager;

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int level = signalStrength.getLevel();
            if (level != signal) {
                signal = level;
                DataConnChangeBroadcastReceiver.sendUpdateWidget(context);
            }
        }
    };

    public void setSignalStrengthListener(Context context, TelephonyManager telephonyManager) {
        this.context = context;
        this.telephonyManager = telephonyManager;
        listen();
    }

    public int getSignal() {
        return signal;
    }

    /**
     * false stops the listening, so the widgets are no longer refreshed from here; true listens
     * again.
     */
    public void setEnable(boolean enable) {
        enabled = enable;
        listen();
    }

    private void listen() {
        if (telephonyManager != null) {
            telephonyManager.listen(listener, enabled ? PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    : PhoneStateListener.LISTEN_NONE);
        }
    }
}
