/*
 * Decides whether Bluetooth can start for the host or viewer role. It returns true only when BLE
 * is supported, the role's runtime permissions are granted, an adapter exists and it is enabled.
 * With request set, it also opens the permission dialog or the enable-Bluetooth screen, but it
 * still returns false, so the caller checks again when the REQUEST result arrives.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/** Owns Bluetooth runtime capability checks for the host and viewer roles. */
final class RefereeBluetoothAccess {
  /**
   * One request code serves both the permission request and the enable-Bluetooth intent, so the
   * callbacks cannot tell them apart by code.
   */
  static final int REQUEST = 1751;

  private RefereeBluetoothAccess() {}

  static boolean ready(Activity activity, boolean host, boolean request) {
    PackageManager packages = activity.getPackageManager();
    if (!packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false;
    ArrayList<String> missing = new ArrayList<>();
    String[] required;
    // From API 31, both roles need CONNECT; the host adds ADVERTISE and the viewer adds SCAN.
    // Earlier releases need only fine location, and only for the viewer's scan.
    if (Build.VERSION.SDK_INT >= 31) {
      required = host
          ? new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}
          : new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    } else {
      required = host ? new String[0] : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }
    for (String permission : required)
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
    if (!missing.isEmpty()) {
      // Only the missing permissions are requested. The enable check below is not reached until
      // all of them are granted.
      if (request) activity.requestPermissions(missing.toArray(new String[0]), REQUEST);
      return false;
    }
    BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null) return false;
    try {
      // isEnabled can throw SecurityException when Bluetooth permission is lacking, which is
      // treated as not ready.
      if (!adapter.isEnabled()) {
        if (request) activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST);
        return false;
      }
    } catch (SecurityException ignored) {
      return false;
    }
    return true;
  }
  /**
   * Separates only missing BLE hardware from every other cause, which gets the
   * permission-and-enable hint.
   */
  static String unavailableMessage(Activity activity) {
    PackageManager packages = activity.getPackageManager();
    return !packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        ? "This device does not support direct Bluetooth remote connections."
        : "Allow Nearby devices and enable Bluetooth to connect a phone directly.";
  }
}
