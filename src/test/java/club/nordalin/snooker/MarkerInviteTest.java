/*
 * Plain JVM tests for parsing MarkerInvite. A join invite and a resume invite each round-trip
 * through the web form and the QR form. Input codes are normalised to twelve letters. Other
 * invitation kinds, altered text and bad arguments are refused with IllegalArgumentException,
 * which the refused helper checks.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;
import org.junit.Test;

public class MarkerInviteTest {
    private static final String INVITE = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String SECRET = "AAOUQcKWAjlOICtPVF3QEyQEBmHSUZHGCWpkAhzeDp3";
    private static final UUID MATCH = UUID.fromString("7c9e6679-7425-40de-944b-e07fc1f90ae7");
    private static final UUID ASSIGNMENT = UUID.fromString("16fd2706-8baf-433b-82eb-8c7fada847da");

    @Test
    public void inviteRoundTripsThroughWebAndQrText() {
        MarkerInvite invite = MarkerInvite.create("NL", INVITE, SECRET);
        // Parsing either form must give the same invite, and that invite must reproduce both forms
        // exactly.
        for (String text : new String[] {invite.webText(), invite.qrText()}) {
            MarkerInvite parsed = MarkerInvite.parse(text);
            assertFalse(parsed.isResume());
            assertEquals("NL", parsed.node);
            assertEquals(INVITE, parsed.inviteId);
            assertEquals(SECRET, parsed.secretForRequest());
            assertNull(parsed.matchId);
            assertEquals(invite.webText(), parsed.webText());
            assertEquals(invite.qrText(), parsed.qrText());
        }
        // The secret stays out of toString, so logging an invite does not expose it.
        assertFalse(invite.toString().contains(SECRET));
    }

    @Test
    public void resumeRoundTripsThroughWebAndQrText() {
        // A resume invite carries a match and an assignment instead of an invite id and secret.
        MarkerInvite resume = MarkerInvite.resume("RU", MATCH, ASSIGNMENT);
        for (String text : new String[] {resume.webText(), resume.qrText()}) {
            MarkerInvite parsed = MarkerInvite.parse(text);
            assertTrue(parsed.isResume());
            assertEquals("RU", parsed.node);
            assertEquals(MATCH, parsed.matchId);
            assertEquals(ASSIGNMENT, parsed.assignmentId);
            assertEquals(resume.qrText(), parsed.qrText());
        }
    }

    @Test
    public void codesAreNormalised() {
        // Hyphens and spaces are dropped and letters are upper-cased, leaving twelve characters.
        assertEquals("ABCDEFGHJKMN", MarkerInvite.normalizeCode("abcd-efgh jkmn"));
        // This differs from an accepted code only by its last letter O, so that letter is outside
        // the accepted set.
        refused(() -> MarkerInvite.normalizeCode("ABCD-EFGH-JKMO"));
        // Eight characters are refused, because a code needs twelve.
        refused(() -> MarkerInvite.normalizeCode("ABCDEFGH"));
        refused(() -> MarkerInvite.normalizeCode(null));
    }

    @Test
    public void otherKindsAndMalformedTextAreRefused() {
        // Referee invites and local marker invites must not parse as marker invites.
        String referee = PhoneRemoteInvite.create("NL", INVITE, SECRET).webText();
        String local;
        try (LocalMarkerInvite invite = LocalMarkerInvite.create(UUID.randomUUID(),
                MATCH.toString(), ASSIGNMENT.toString(), 1L)) {
            local = invite.qrText();
        }
        String web = MarkerInvite.create("NL", INVITE, SECRET).webText();
        // Each case changes one thing: leading space, an extra parameter, query instead of
        // fragment, an unknown node, a shortened secret, the join path swapped for resume, or
        // upper-cased resume text.
        for (String text : new String[] {referee, local, null, "", " " + web, web + "&v=1",
                web.replace("#", "?"), web.replace("node=NL", "node=XX"),
                web.replace(SECRET, SECRET.substring(1)), web.replace("/join#", "/resume#"),
                MarkerInvite.resume("NL", MATCH, ASSIGNMENT).qrText().toUpperCase()}) {
            refused(() -> MarkerInvite.parse(text));
        }
        // create refuses an upper-cased invite id, and resume refuses a null assignment.
        refused(() -> MarkerInvite.create("NL", INVITE.toUpperCase(), SECRET));
        refused(() -> MarkerInvite.resume("NL", MATCH, null));
    }

    /**
     * A run that does not throw fails the test. Any exception other than IllegalArgumentException
     * propagates and fails it too.
     */
    private static void refused(Runnable action) {
        try {
            action.run();
            fail("Expected a refusal.");
        } catch (IllegalArgumentException expected) {
        }
    }
}
