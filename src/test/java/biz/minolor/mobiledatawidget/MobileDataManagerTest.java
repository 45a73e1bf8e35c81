/*
 * Checks MobileDataManager's static queries against Robolectric's shadow telephony. It covers the
 * names given for network and phone types, which data states count as new, and when checkManager
 * builds the manager. Every test starts from a disabled manager, because Host's setup calls
 * disableManager before fetching the app, so no state carries over from an earlier test.
 */
package biz.minolor.mobiledatawidget;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileDataManagerTest extends Host {

    @Test
    public void networkTypeNames() {
        // The manager is created before any lookups, which puts the test in the same state as a
        // running app.
        MobileDataManager.checkManager(app);
        // Each row pairs a data network type with the name getNetworkType should return; an
        // unknown type maps to the empty string.
        Object[][] cases = {
                {TelephonyManager.NETWORK_TYPE_LTE, "LTE"}, {TelephonyManager.NETWORK_TYPE_NR, "5G SA"},
                {TelephonyManager.NETWORK_TYPE_HSPAP, "HSPA+"}, {TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO B"},
                {TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"}, {TelephonyManager.NETWORK_TYPE_UNKNOWN, ""},
        };
        for (Object[] c : cases) {
            // Setting the shadow's type and reading straight back shows that the name follows the
            // current type, with no broadcast in between.
            phone.setDataNetworkType((Integer) c[0]);
            assertEquals(c[1], MobileDataManager.getNetworkType());
        }
        // Once the permission is withdrawn, the expected name is the empty string.
        shadowApp.denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        assertEquals("", MobileDataManager.getNetworkType());
    }

    @Test
    public void phoneTypes() {
        // types and names are parallel arrays, so index i in one matches index i in the other.
        int[] types = {TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.PHONE_TYPE_CDMA,
                TelephonyManager.PHONE_TYPE_SIP, TelephonyManager.PHONE_TYPE_NONE};
        String[] names = {"GSM", "CDMA", "SIP", ""};
        for (int i = 0; i < types.length; i++) {
            phone.setPhoneType(types[i]);
            assertEquals(names[i], MobileDataManager.getPhoneType(app));
            // Because the check is i < 3, GSM, CDMA and SIP must report data transfer as supported
            // and NONE must not.
            assertEquals(i < 3, MobileDataManager.isDataTransferSupported(app));
        }
    }

    @Test
    public void onlySettledStatesAreNew() {
        // The stored previous state is DISCONNECTED, so CONNECTED is the only state expected to
        // count as new. CONNECTING and SUSPENDED do not count, and a null context gives false.
        MobileDataManager.setPreviousState(app, TelephonyManager.DATA_DISCONNECTED);
        assertTrue(MobileDataManager.isNewState(app, TelephonyManager.DATA_CONNECTED));
        assertFalse(MobileDataManager.isNewState(app, TelephonyManager.DATA_DISCONNECTED));
        assertFalse(MobileDataManager.isNewState(app, TelephonyManager.DATA_CONNECTING));
        assertFalse(MobileDataManager.isNewState(app, TelephonyManager.DATA_SUSPENDED));
        assertFalse(MobileDataManager.isNewState(null, TelephonyManager.DATA_CONNECTED));
    }

    @Test
    public void checkManagerTrueOnlyWhenItCreatesTheManager() {
        // -1 means no manager exists yet, which is the state left by Host's disableManager.
        assertEquals(-1, MobileDataManager.getDataState());
        assertTrue(MobileDataManager.checkManager(app));
        assertEquals(TelephonyManager.DATA_DISCONNECTED, MobileDataManager.getDataState());
        // A second call finds the manager already there and returns false; after disableManager it
        // is created again and returns true.
        assertFalse(MobileDataManager.checkManager(app));
        MobileDataManager.disableManager();
        assertTrue(MobileDataManager.checkManager(app));
    }
}
