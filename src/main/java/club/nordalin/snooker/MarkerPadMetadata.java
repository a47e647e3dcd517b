/*
 * Persists and reloads a match preview (snapshot, frame limit and best-of flag) tied to one
 * invite's match id, assignment id and generation. save keeps a stored preview whose snapshot
 * revision is higher. Otherwise it writes the JSON body followed by a 32-byte digest to a sibling
 * ".pending" file, forces it to storage and atomically moves it over the target. load checks size,
 * checksum and scope before decoding, and reports any runtime decoding failure as an IOException.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

final class MarkerPadMetadata {
  final MarkerView.Snapshot snapshot;
  final int maxFrames;
  final boolean bestOf;

  MarkerPadMetadata(MarkerView.Snapshot snapshot, int maxFrames, boolean bestOf) {
    this.snapshot = Objects.requireNonNull(snapshot);
    if (maxFrames < 1 || maxFrames > 999) throw new IllegalArgumentException();
    this.maxFrames = maxFrames;
    this.bestOf = bestOf;
  }

  static void save(Path path, LocalMarkerInvite invite, MarkerPadMetadata metadata)
      throws IOException {
    if (!metadata.snapshot.matchId.toString().equals(invite.matchId)) {
      throw new IOException("Saved marker preview belongs to another match.");
    }
    // A readable stored preview with a newer revision wins and nothing is written; an equal
    // revision is overwritten.
    if (Files.isRegularFile(path)) {
      try {
        MarkerPadMetadata old = load(path, invite);
        if (old.snapshot.revision > metadata.snapshot.revision) return;
      } catch (IOException ignored) {
        // An unreadable existing preview is overwritten.
      }
    }
    byte[] body = MiniJson.write(MarkerPadJournal.map(
        "schemaVersion", 1, "matchId", invite.matchId, "sessionId", invite.assignmentId,
        "generation", invite.generation, "snapshot", MarkerPadWire.snapshot(metadata.snapshot),
        "maxFrames", metadata.maxFrames, "bestOf", metadata.bestOf))
        .getBytes(StandardCharsets.UTF_8);
    // 65,536 bytes of body plus the 32-byte digest gives the 65,568 limit that load accepts.
    if (body.length > 65_536) throw new IOException("Marker preview is too large.");
    Path absolute = path.toAbsolutePath().normalize();
    Path temporary = absolute.resolveSibling(absolute.getFileName() + ".pending");
    Files.createDirectories(absolute.getParent());
    // Both the target and the pending file are refused when they are symbolic links.
    if (Files.isSymbolicLink(absolute) || Files.isSymbolicLink(temporary)) {
      throw new IOException("Marker preview cannot be a symlink.");
    }
    ByteBuffer output = ByteBuffer.allocate(body.length + 32);
    ((Buffer) output.put(body).put(MarkerCodec.digest(body))).flip();
    try (FileChannel channel = FileChannel.open(temporary,
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE)) {
      while (output.hasRemaining()) channel.write(output);
      // The data is forced to storage before the rename, so the move never publishes a partly
      // written file.
      channel.force(true);
    }
    Files.move(temporary, absolute, StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  static MarkerPadMetadata load(Path path, LocalMarkerInvite invite) throws IOException {
    if (!Files.exists(path)) {
      throw new IOException(
          "Saved entries are safe. Reconnect once to restore the match preview.");
    }
    long size = Files.size(path);
    // Anything under 32 bytes cannot hold the digest; the upper limit matches what save can write.
    if (Files.isSymbolicLink(path) || size < 32 || size > 65_568) {
      throw new IOException("Saved marker preview is invalid.");
    }
    byte[] file = Files.readAllBytes(path);
    byte[] body = Arrays.copyOf(file, file.length - 32);
    byte[] checksum = Arrays.copyOfRange(file, file.length - 32, file.length);
    // The last 32 bytes must equal the digest of everything before them; MessageDigest.isEqual
    // compares them.
    if (!MessageDigest.isEqual(MarkerCodec.digest(body), checksum)) {
      throw new IOException("Saved marker preview checksum differs.");
    }
    try {
      @SuppressWarnings("unchecked")
      Map<String, Object> values = (Map<String, Object>) MiniJson.parse(
          new String(body, StandardCharsets.UTF_8));
      MarkerPadJournal.keys(values, "schemaVersion", "matchId", "sessionId", "generation",
          "snapshot", "maxFrames", "bestOf");
      // The schema version must be 1, and the match, session and generation must all equal the
      // invite's.
      if (MarkerPadJournal.integer(values, "schemaVersion", 1, 1) != 1
          || !invite.matchId.equals(MarkerPadWire.text(values, "matchId"))
          || !invite.assignmentId.equals(MarkerPadWire.text(values, "sessionId"))
          || invite.generation != MarkerPadWire.number(values, "generation")) {
        throw new IOException("Saved marker preview scope differs.");
      }
      MarkerView.Snapshot snapshot = MarkerPadWire.snapshot(MarkerPadWire.object(values, "snapshot"));
      if (!snapshot.matchId.toString().equals(invite.matchId)) {
        throw new IOException("Saved marker preview match differs.");
      }
      return new MarkerPadMetadata(snapshot,
          MarkerPadJournal.integer(values, "maxFrames", 1, 999),
          MarkerPadWire.bool(values, "bestOf"));
    } catch (RuntimeException error) {
      throw new IOException("Saved marker preview is invalid. Entries are kept.", error);
    }
  }
}
