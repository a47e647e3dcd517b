/*
 * Maps Bluetooth referee failure codes to user-facing text and decides whether a RETRY action is
 * offered. Codes beginning "QUOTA: " carry their own message after the prefix.
 */
package club.nordalin.snooker;

/** Bounded presentation contract for Bluetooth referee failures and recovery affordances. */
final class RefereeBluetoothFailure {
  private RefereeBluetoothFailure() {}

  /**
   * && binds tighter than ||, so a null code fails the prefix test and every equals check, and
   * returns false. DEVICE_NOT_FOUND and the INVALID_* codes are absent on purpose: their messages
   * say reconnection is automatic.
   */
  static boolean retryRequired(String code) {
    return code != null && code.startsWith("QUOTA: ") || "BLUETOOTH_PERMISSION".equals(code)
        || "BLUETOOTH_OFF".equals(code) || "BLE_UNAVAILABLE".equals(code)
        || "BLE_ADVERTISING_UNAVAILABLE".equals(code) || "BLE_SCAN_UNAVAILABLE".equals(code)
        || "BLE_ADVERTISING_FAILED".equals(code) || "BLE_SCAN_FAILED".equals(code)
        || "LOCATION_DISABLED".equals(code) || "LOCATION_PERMISSION".equals(code);
  }

  static String message(String code) {
    // The prefix is stripped, so "QUOTA: Limit reached" shows as "Limit reached".
    if (code != null && code.startsWith("QUOTA: ")) return code.substring("QUOTA: ".length());
    if ("BLUETOOTH_PERMISSION".equals(code))
      return "Allow Nearby devices in app settings, then tap RETRY.";
    if ("LOCATION_PERMISSION".equals(code))
      return "Allow Location permission for Bluetooth scanning, then tap RETRY.";
    if ("BLUETOOTH_OFF".equals(code)) return "Turn on Bluetooth, then tap RETRY.";
    if ("LOCATION_DISABLED".equals(code))
      return "Turn on Location in Android settings to find Bluetooth devices, then tap RETRY.";
    if ("BLE_ADVERTISING_UNAVAILABLE".equals(code))
      return "This device cannot host a Bluetooth remote. Use the other device to control the match.";
    if ("BLE_SCAN_UNAVAILABLE".equals(code) || "BLE_UNAVAILABLE".equals(code))
      return "Bluetooth is unavailable on this device. Check Bluetooth settings, then tap RETRY.";
    if ("BLE_ADVERTISING_FAILED".equals(code) || "BLE_SCAN_FAILED".equals(code))
      return "Bluetooth could not start. Close other Bluetooth connections, then tap RETRY.";
    if ("DEVICE_NOT_FOUND".equals(code))
      return "Looking for the controlling device. Keep Bluetooth on and the match open.";
    if ("INVALID_PACKET".equals(code) || "INVALID_WRITE".equals(code)
        || "INVALID_SUBSCRIPTION".equals(code))
      return "Bluetooth data could not be verified. Reconnecting…";
    // Null and any unlisted code fall through to this generic reconnect text.
    return "Bluetooth connection interrupted. Reconnecting…";
  }
}
