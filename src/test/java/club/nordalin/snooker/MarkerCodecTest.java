package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;

public class MarkerCodecTest {
    private static final UUID MATCH = UUID.fromString("00000000-0000-4000-8000-000000000001");
    private static final UUID MARKER = UUID.fromString("00000000-0000-4000-8000-000000000002");
    private static final String HASH = "ab".repeat(32);

    private static MarkerContext context(int side, UUID command) {
        return new MarkerContext(MATCH, MARKER, 3L, 7L, side, "frame-1", 12L, HASH, command);
    }

    @Test
    public void journalEventSurvivesParseAndWriteInCanonicalForm() {
        String canonical = "{\"id\":\"00000000-0000-4000-8000-000000000003\",\"sequence\":1,"
                + "\"kind\":\"SHOT\",\"frameOrdinal\":1,\"atMs\":9007199254740991,\"payload\":"
                + "{\"side\":0,\"outcome\":\"POT\",\"intent\":\"OTHER\",\"ball\":1,\"penalty\":0,"
                + "\"nextSide\":0,\"flags\":[\"LONG\"]}}";
        // Whitespace is dropped and the key order of the text is kept on the way back.
        String spaced = canonical.replace(",", " ,\n").replace(":", ": ");
        assertEquals(canonical, MarkerPadJournal.Event.parse(spaced).canonical());
        assertEquals(canonical, MiniJson.write(MiniJson.parse(spaced)));

        Map<?, ?> parsed = (Map<?, ?>) MiniJson.parse(canonical);
        assertEquals(Arrays.asList("id", "sequence", "kind", "frameOrdinal", "atMs", "payload"),
                List.copyOf(parsed.keySet()));
        assertEquals(9007199254740991L, parsed.get("atMs"));
        assertEquals(Arrays.asList(-2.5, 10.0, Long.MIN_VALUE, true, null),
                MiniJson.parse("[-2.5,1e1," + Long.MIN_VALUE + ",true,null]"));
    }

    @Test
    public void stringsUseOneEscapedSpellingBothWays() {
        String text = "a\"\\/\n\u0001\u00e9\ud83c\udfb1";
        assertEquals("\"a\\\"\\\\/\\n\\u0001\u00e9\ud83c\udfb1\"", MarkerCodec.quote(text));
        assertEquals(text, MiniJson.parse(MarkerCodec.quote(text)));
        assertEquals("/\u00e9\ud83c\udfb1", MiniJson.parse("\"\\/\\u00E9\\ud83c\\udfb1\""));
    }

    @Test
    public void parseRefusesBadInputAndTrailingText() {
        for (String bad : new String[] {"", " ", "{", "[1,]", "{\"a\":1,}", "{a:1}", "'a'", "01",
                "-", "1.", ".5", "+1", "1e", "nul", "\"a", "\"\t\"", "\"\\x\"", "\"\\u12g4\"",
                "{\"a\":1} x", "[] []", "true false", "NaN"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> MiniJson.parse(bad));
        }
    }

    @Test
    public void sha256IsLowercaseHexOfUtf8() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                MarkerCodec.sha256("abc"));
        assertEquals(32, MarkerCodec.digest(new byte[0]).length);
    }

    @Test
    public void validTextRefusesControlCharactersLengthAndNull() {
        MarkerCodec.validText("https://node.example", 256, "origin");
        for (String bad : new String[] {"a\nb", "a\u007f", "\u0000", "x".repeat(257), null}) {
            assertThrows(IllegalArgumentException.class, () -> MarkerCodec.validText(bad, 256, "origin"));
        }
    }

    @Test
    public void contextJsonCarriesTheKeysMarkerWireReadsInOrder() {
        Map<?, ?> json = (Map<?, ?>) MiniJson.parse(context(1, null).canonicalJson());
        assertEquals(Arrays.asList("matchId", "assignmentId", "generation", "localSequence", "side",
                "frameInstanceId", "refereeRevision", "refereeHash", "commandId"),
                List.copyOf(json.keySet()));
        assertEquals(MATCH.toString(), json.get("matchId"));
        assertEquals(12L, json.get("refereeRevision"));
        assertNull(json.get("commandId"));
        UUID command = UUID.fromString("00000000-0000-4000-8000-000000000004");
        assertEquals(command.toString(),
                ((Map<?, ?>) MiniJson.parse(context(1, command).canonicalJson())).get("commandId"));
    }

    @Test
    public void operationAcceptsAnEqualContextAndRefusesAnotherSide() {
        UUID id = UUID.fromString("00000000-0000-4000-8000-000000000005");
        MarkerObservation observation = new MarkerObservation(id, context(0, null),
                MarkerObservation.Outcome.MISS, MarkerObservation.Intent.OTHER, 0,
                EnumSet.noneOf(MarkerObservation.Flag.class));
        MarkerOperation operation = new MarkerOperation(id, MarkerOperation.Type.ADD, id, 0,
                context(0, null), observation);
        assertEquals(context(0, null).hashCode(), operation.context.hashCode());
        assertThrows(IllegalArgumentException.class, () -> new MarkerOperation(id,
                MarkerOperation.Type.ADD, id, 0, context(1, null), observation));
    }
}
