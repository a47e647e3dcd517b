package club.nordalin.snooker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayNamePolicyTest {
    @Test
    public void namesAreTrimmedAndCountedInCodePoints() {
        assertTrue(DisplayNamePolicy.valid("  Ronnie  "));
        assertFalse(DisplayNamePolicy.valid("   "));
        assertFalse(DisplayNamePolicy.valid("Ron\u0007nie"));
        String emoji = new String(Character.toChars(0x1F3B1));
        assertTrue(DisplayNamePolicy.valid(emoji.repeat(32)));
        assertFalse(DisplayNamePolicy.valid("x".repeat(33)));
    }

    @Test
    public void appResourcesResolveByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotEquals(0, context.getResources().getIdentifier(
                "v27_versus", "drawable", context.getPackageName()));
    }
}
