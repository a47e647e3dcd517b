/*
 * Alert dialog that routes remote-control keys to the owning MainActivity, cancels remote input on
 * touch, and tells the activity when it loses focus or stops. It records whether a dismissal
 * happened while the activity was dispatching a phone action and mirrors its cancelable setting
 * for remote handling. Without a MainActivity context every hook is skipped and it acts as a plain
 * AlertDialog.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

class RemoteAlertDialog extends AlertDialog {
    private final MainActivity owner;
    private boolean remoteCancelable = true;
    /** 记录关闭是否发生在手机端操作分发期间。 */
    private boolean phoneOwnedDismissal;

    RemoteAlertDialog(Context context) {
        super(context);
        owner = context instanceof MainActivity ? (MainActivity) context : null;
        NavigationMotion.window(getWindow());
    }

    @Override
    protected void onStart() {
        // Reset on each showing so the flag describes only this display's dismissal.
        phoneOwnedDismissal = false;
        super.onStart();
    }

    @Override
    public void dismiss() {
        // Set before super.dismiss, so the flag is already true while the dismissal runs.
        if (owner != null && owner.dispatchingPhoneAction()) phoneOwnedDismissal = true;
        super.dismiss();
    }

    boolean phoneOwnedDismissal() { return phoneOwnedDismissal; }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // 遥控按键先交给 Activity 处理，未处理时走默认分发。
        return owner != null && owner.dispatchSnookerRemote(e, this) || super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // 触屏按下时取消进行中的遥控输入。
        if (owner != null && e.getAction() == MotionEvent.ACTION_DOWN) owner.cancelRemoteInput();
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus and stopping both notify the activity, passing this dialog so it knows
        // which dialog ended.
        if (!hasFocus && owner != null) owner.cancelRemoteDialogLifecycle(this);
    }

    @Override
    protected void onStop() {
        if (owner != null) owner.cancelRemoteDialogLifecycle(this);
        super.onStop();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Kept so canRemoteCancel can tell remote handling whether cancelling is allowed.
        remoteCancelable = cancelable;
    }

    boolean canRemoteCancel() { return remoteCancelable; }
}
