/*
 * Checks the pure helpers of MatchStatisticsLayout: which statistics pages are listed for the
 * imported-archive, shoot-out and extra flags, how a page position is kept when that list changes,
 * and how compact row heights are shared out under a cap with a floor of 1.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatchStatisticsLayoutTest {
    @Test
    public void pagesFollowArchiveShootOutAndAdditionalPages() {
        // Imported archives ignore the other flags.
        assertArrayEquals(new String[] {"BREAK PROFILE", "FRAMES"},
                MatchStatisticsLayout.pages(true, true, true));
        // In a shoot-out only SUCCESS is left, and EXTRA is added after it when the third flag is
        // set.
        assertArrayEquals(new String[] {"SUCCESS"},
                MatchStatisticsLayout.pages(false, true, false));
        assertArrayEquals(new String[] {"SUCCESS", "EXTRA"},
                MatchStatisticsLayout.pages(false, true, true));
        assertArrayEquals(new String[] {"SUCCESS", "BREAK PROFILE", "POINTS", "BALLS",
                "PLAYER TIMING", "FRAMES"}, MatchStatisticsLayout.pages(false, false, false));
        assertArrayEquals(new String[] {"SUCCESS", "BREAK PROFILE", "POINTS", "BALLS", "EXTRA",
                "PLAYER TIMING", "FRAMES"}, MatchStatisticsLayout.pages(false, false, true));
    }

    @Test
    public void retainedPageFollowsTheTitleOrKeepsTheIndex() {
        // The two lists differ only by EXTRA, which is inserted before PLAYER TIMING.
        String[] fewer = MatchStatisticsLayout.pages(false, false, false);
        String[] more = MatchStatisticsLayout.pages(false, false, true);
        // PLAYER TIMING moves from index 4 to 5 when EXTRA is added.
        assertEquals(5, MatchStatisticsLayout.retainedPage("PLAYER TIMING", more, 4));
        // A vanished page keeps its index, which the view then clamps to the last page.
        assertEquals(4, MatchStatisticsLayout.retainedPage("EXTRA", fewer, 4));
    }

    @Test
    public void compactRowsShareTheHeightUpToTheCapAndNeverCollapse() {
        // (400 - 40 - 9 * 1) / 9 = 39, under the 42 cap.
        assertEquals(39, MatchStatisticsLayout.compactRowHeight(400, 40, 9, 1, 42));
        // (2000 - 40 - 9 * 1) / 9 = 216, which is over the cap, so the cap of 24 is returned.
        assertEquals(24, MatchStatisticsLayout.compactRowHeight(2000, 40, 9, 1, 24));
        // Overhead taller than the pager still leaves a positive height, never -1 or -2.
        assertEquals(1, MatchStatisticsLayout.compactRowHeight(100, 200, 4, 1, 42));
    }
}
