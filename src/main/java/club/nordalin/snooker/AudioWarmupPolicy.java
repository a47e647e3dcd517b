package club.nordalin.snooker;

import android.media.AudioDeviceInfo;

/** Pure policy for deciding how long audio output is warmed up before a sound plays. */
final class AudioWarmupPolicy {
    private AudioWarmupPolicy() {}

    /**
     * LE audio outputs and hearing aids count as Bluetooth here, so they get the longer leads.
     */
    static boolean bluetoothType(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_BLE_BROADCAST
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    /**
     * Non-Bluetooth output gets a short lead. A Bluetooth route that was warmed up on the same
     * device within the last three seconds gets a medium lead; any other Bluetooth route gets
     * the long lead.
     */
    static int leadMillis(boolean routeBluetooth,
                          int routeIdentity,
                          int warnedIdentity,
                          long nowMillis,
                          long warnedAtMillis) {
        if (!routeBluetooth) return 80;
        // A zero timestamp means no warm-up was recorded. A clock that has gone backwards is never
        // familiar. 2999 ms after a warm-up on the same route gives 160; at 3000 ms the lead is
        // 650.
        boolean familiar = warnedAtMillis > 0L
                && nowMillis >= warnedAtMillis
                && nowMillis - warnedAtMillis < 3_000L
                && routeIdentity == warnedIdentity;
        return familiar ? 160 : 650;
    }
}
