/*
 * Returns a version number that increments whenever the dialog, focus or coin object changes by
 * identity, so callers can detect UI changes.
 */
package club.nordalin.snooker;

final class PhoneRemoteUiContext {
  private Object dialog;
  private Object focus;
  private Object coin;
  private long version;

  long observe(Object currentDialog, Object currentFocus, Object currentCoin) {
    if (dialog != currentDialog || focus != currentFocus || coin != currentCoin) {
      dialog = currentDialog;
      focus = currentFocus;
      coin = currentCoin;
      version++;
    }
    return version;
  }
}
