/*
 * Wraps a RefereeQuickControls panel in a vertical layout that fills the width and forwards
 * power-label text to it. The three constructors chain down to the last; the panel's haptic
 * callback runs the caller's Runnable when one is given, otherwise MainActivity's choiceHaptic
 * when the context is a MainActivity.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.widget.LinearLayout;

public final class VoiceSettingsView extends LinearLayout {
    private final RefereeQuickControls controls;

    public VoiceSettingsView(Context context, TalkingReferee referee) {
        this(context, referee, null);
    }

    public VoiceSettingsView(Context context, TalkingReferee referee, String[] ignoredPreferenceKeys) {
        this(context, referee, ignoredPreferenceKeys, null);
    }

    public VoiceSettingsView(Context context, TalkingReferee referee, String[] ignoredPreferenceKeys,
                             Runnable callerHaptic) {
        super(context);
        setOrientation(VERTICAL);
        // Both checks happen on each run, so with a null callerHaptic and a context that is not a
        // MainActivity the callback does nothing.
        controls = new RefereeQuickControls(context, referee, () -> {
            if (callerHaptic != null) {
                callerHaptic.run();
            } else if (context instanceof MainActivity) {
                ((MainActivity) context).choiceHaptic();
            }
        }, LandscapeMetrics.from(context).contentScale, true);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPowerLabel(String text) {
        controls.setPowerLabel(text);
    }
}
