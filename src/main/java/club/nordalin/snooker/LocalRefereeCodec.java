/*
 * Builds an encrypted, mutually authenticated channel from a shared invite secret, then splits its
 * frames into small packets and joins them again. The client sends an 85-byte hello, a 53-byte
 * prefix (magic, direction, 16-byte session UUID, 32 random bytes) followed by an HMAC-SHA256
 * proof; accept verifies it and answers with a host prefix and a proof over both prefixes, which
 * Client.finish checks. Both sides then hash the two prefixes, service UUID and role binding into
 * a transcript and use HKDF over it to derive separate AES-GCM keys and nonce prefixes for each
 * direction. Channel frames carry strictly consecutive sequence numbers, and fragments and
 * Reassembler carry a frame in packets of at most 512 bytes.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transport-independent, authenticated local referee channel. Transports only move opaque frames;
 * HKDF expansion happens after an HMAC proves that both sides share an invite secret.
 */
public final class LocalRefereeCodec {
    public static final int MAX_PLAINTEXT = 16 * 1024;
    /**
     * The extra 29 bytes are the 13-byte frame header (4 magic, 1 direction, 8 sequence) plus the
     * 16-byte GCM tag, giving 16413.
     */
    public static final int MAX_FRAME = MAX_PLAINTEXT + 29;
    /**
     * 53-byte prefix plus a 32-byte HMAC-SHA256 proof.
     */
    public static final int HELLO_BYTES = 85;

    private static final int MAGIC = 0x534e5232; // SNR2
    /**
     * Direction bytes also end the HKDF info and enter the GCM associated data, so the two
     * directions never share keys or nonces.
     */
    private static final byte CLIENT = 1;
    private static final byte HOST = 2;
    /** Default role domain; it adds no role binding bytes. */
    private static final String REFEREE_DOMAIN = "snooker.network/referee/ble/v2/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalRefereeCodec() { }

    private static byte[] random() {
        byte[] result = new byte[32];
        RANDOM.nextBytes(result);
        return result;
    }

    /**
     * Encodes the UUID as 16 big-endian bytes, most significant half first, so both peers hash
     * identical bytes.
     */
    private static byte[] uuid(String value) {
        UUID uuid = LocalRefereeInvite.uuid(value);
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) buffer.put(part);
        return buffer.array();
    }

    /**
     * 4 + 1 + 16 + 32 = 53 bytes, the part of each hello that the proofs and the transcript cover.
     */
    private static byte[] prefix(byte direction, byte[] session, byte[] random) {
        return ByteBuffer.allocate(4 + 1 + 16 + 32)
                .putInt(MAGIC).put(direction).put(session).put(random).array();
    }

    private static byte[] hmac(byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }

    /**
     * HKDF with HMAC-SHA256: the extract step keys HMAC with the salt (32 zero bytes when empty),
     * then each expand block is HMAC(prk, previous || info || counter); for 36 bytes this yields
     * block 1 whole and the first 4 bytes of block 2.
     */
    static byte[] hkdf(byte[] salt, byte[] input, byte[] info, int length)
            throws GeneralSecurityException {
        // 255 blocks of 32 bytes is the most a one-byte counter can address, so lengths above 8160
        // are refused.
        if (length < 1 || length > 255 * 32) throw new IllegalArgumentException("Invalid derived key length.");
        byte[] prk = hmac(salt.length == 0 ? new byte[32] : salt, input);
        byte[] output = new byte[length];
        byte[] previous = new byte[0];
        int written = 0;
        int counter = 1;
        try {
            while (written < length) {
                byte[] next = hmac(prk, concat(previous, info, new byte[] { (byte) counter }));
                // The block being replaced is wiped before it is dropped, and the finally wipes
                // the last one.
                Arrays.fill(previous, (byte) 0);
                previous = next;
                int copy = Math.min(32, length - written);
                System.arraycopy(previous, 0, output, written, copy);
                written += copy;
                counter++;
            }
            return output;
        } finally {
            Arrays.fill(prk, (byte) 0);
            Arrays.fill(previous, (byte) 0);
        }
    }

    private static IOException invalid() {
        // Rejections in this codec share this one message, so the exception does not tell which
        // check failed.
        return new IOException("Invalid authenticated local remote message.");
    }

    private static byte[] roleBinding(String domain) {
        // Non-default domains are limited to 1..256 ASCII letters, digits, dot, slash, underscore
        // or hyphen.
        if (domain == null || !domain.matches("[A-Za-z0-9./_-]{1,256}"))
            throw new IllegalArgumentException("Invalid local role context.");
        // The default domain adds nothing to the handshake MACs and transcript; other domains are bound there.
        return REFEREE_DOMAIN.equals(domain) ? new byte[0] : domain.getBytes(StandardCharsets.US_ASCII);
    }

    /** Parses the cleartext session identifier before key material is needed to authenticate it. */
    static String helloSession(byte[] hello) throws IOException {
        // Checks only length, magic and client direction; the proof is not verified here.
        if (hello == null || hello.length != HELLO_BYTES) throw invalid();
        ByteBuffer input = ByteBuffer.wrap(hello);
        if (input.getInt() != MAGIC || input.get() != CLIENT) throw invalid();
        return new UUID(input.getLong(), input.getLong()).toString();
    }

    private static byte[] checkedPrefix(byte[] message, byte direction, byte[] session)
            throws IOException {
        if (message == null || message.length != HELLO_BYTES) throw invalid();
        ByteBuffer input = ByteBuffer.wrap(message);
        if (input.getInt() != MAGIC || input.get() != direction) throw invalid();
        byte[] actualSession = new byte[16];
        input.get(actualSession);
        // A prefix naming another session is rejected before any HMAC work.
        if (!MessageDigest.isEqual(session, actualSession)) throw invalid();
        // The returned 53 bytes include the peer's random value, which goes into the expected
        // proof and the transcript.
        return Arrays.copyOf(message, 53);
    }

    public static final class ServerHandshake {
        private final byte[] reply;
        private final Channel channel;

        private ServerHandshake(byte[] reply, Channel channel) {
            this.reply = reply;
            this.channel = channel;
        }

        /**
         * Returns a copy so the caller cannot alter the stored reply.
         */
        public byte[] reply() { return reply.clone(); }
        public Channel channel() { return channel; }
    }

    public static final class Channel implements AutoCloseable {
        private final byte[] sendKey;
        private final byte[] receiveKey;
        private final byte[] sendPrefix;
        private final byte[] receivePrefix;
        private final byte[] transcript;
        private final byte sendDirection;
        private final byte receiveDirection;
        private long sent;
        private long received;
        private boolean closed;

        private Channel(byte[] sendMaterial, byte[] receiveMaterial, byte[] transcript,
                        byte sendDirection) {
            // Each 36-byte material holds a 32-byte AES key followed by a 4-byte nonce prefix; the
            // caller's arrays are wiped once split.
            sendKey = Arrays.copyOf(sendMaterial, 32);
            receiveKey = Arrays.copyOf(receiveMaterial, 32);
            sendPrefix = Arrays.copyOfRange(sendMaterial, 32, 36);
            receivePrefix = Arrays.copyOfRange(receiveMaterial, 32, 36);
            Arrays.fill(sendMaterial, (byte) 0);
            Arrays.fill(receiveMaterial, (byte) 0);
            // The transcript array is kept as is and wiped on close.
            this.transcript = transcript;
            this.sendDirection = sendDirection;
            receiveDirection = sendDirection == CLIENT ? HOST : CLIENT;
        }

        /** Encrypts one frame. Sequence numbers form part of the GCM nonce and are never reused. */
        public synchronized byte[] encode(byte[] plaintext) throws IOException {
            // Sequences start at 1 and stop at Long.MAX_VALUE, so no nonce repeats under one key;
            // a closed channel refuses to encode.
            if (closed || plaintext == null || plaintext.length > MAX_PLAINTEXT || sent == Long.MAX_VALUE)
                throw invalid();
            long sequence = sent + 1;
            try {
                byte[] encrypted = crypt(true, sendKey, sendPrefix, sendDirection, sequence, plaintext);
                byte[] frame = ByteBuffer.allocate(1 + 4 + 8 + encrypted.length)
                        .putInt(MAGIC).put(sendDirection).putLong(sequence).put(encrypted).array();
                // The counter advances only after encryption succeeded.
                sent = sequence;
                return frame;
            } catch (GeneralSecurityException error) {
                // A cipher failure closes the channel for good and wipes its keys.
                close();
                throw invalid();
            }
        }

        public synchronized byte[] decode(byte[] frame) throws IOException {
            try {
                // 29 bytes is the shortest frame, an empty plaintext with header and tag.
                if (closed || frame == null || frame.length < 29 || frame.length > MAX_FRAME
                        || received == Long.MAX_VALUE) throw invalid();
                ByteBuffer input = ByteBuffer.wrap(frame);
                if (input.getInt() != MAGIC || input.get() != receiveDirection) throw invalid();
                long sequence = input.getLong();
                // Only the next sequence is accepted: a repeated, skipped or reordered frame
                // fails, and the catch below then closes the channel.
                if (sequence != received + 1) throw invalid();
                byte[] plaintext = crypt(false, receiveKey, receivePrefix, receiveDirection, sequence,
                        Arrays.copyOfRange(frame, 13, frame.length));
                received = sequence;
                return plaintext;
            } catch (GeneralSecurityException | IOException error) {
                close();
                throw invalid();
            }
        }

        private byte[] crypt(boolean encrypt, byte[] key, byte[] nonceRandom, byte direction,
                             long sequence, byte[] input) throws GeneralSecurityException {
            // 4-byte direction prefix plus 8-byte sequence makes the 12-byte GCM nonce.
            byte[] nonce = ByteBuffer.allocate(12).put(nonceRandom).putLong(sequence).array();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The associated data binds every frame to this handshake transcript, its direction
            // and its sequence, so frames from another session or direction fail the tag check.
            cipher.updateAAD(concat(transcript, new byte[] { direction },
                    ByteBuffer.allocate(8).putLong(sequence).array()));
            return cipher.doFinal(input);
        }

        @Override
        public synchronized void close() {
            closed = true;
            Arrays.fill(sendKey, (byte) 0);
            Arrays.fill(receiveKey, (byte) 0);
            Arrays.fill(sendPrefix, (byte) 0);
            Arrays.fill(receivePrefix, (byte) 0);
            Arrays.fill(transcript, (byte) 0);
        }
    }

    public static final class Client implements AutoCloseable {
        /**
         * Copied from the invite and wiped after finish or close; the session and service bytes
         * stay for the proofs.
         */
        private final byte[] secret;
        private final byte[] session;
        private final byte[] service;
        private final String domain;
        private final byte[] hello;
        private boolean finished;

        public Client(LocalRefereeInvite invite) throws IOException {
            this(invite, REFEREE_DOMAIN);
        }

        Client(LocalRefereeInvite invite, String roleDomain) throws IOException {
            domain = roleDomain;
            // The domain is validated before any key material is copied.
            byte[] roleBinding = roleBinding(roleDomain);
            secret = invite.key();
            session = uuid(invite.sessionId);
            service = uuid(invite.serviceUuid.toString());
            byte[] random = random();
            try {
                byte[] prefix = prefix(CLIENT, session, random);
                // The proof covers the prefix, the service UUID and the role binding, so the host
                // can check all three.
                byte[] proof = hmac(secret, concat(prefix, service, roleBinding));
                hello = concat(prefix, proof);
            } catch (GeneralSecurityException error) {
                Arrays.fill(secret, (byte) 0);
                throw invalid();
            } finally {
                Arrays.fill(random, (byte) 0);
            }
        }

        public synchronized byte[] hello() {
            if (finished) throw new IllegalStateException("Handshake is closed.");
            return hello.clone();
        }

        public synchronized Channel finish(byte[] reply) throws IOException {
            if (finished) throw invalid();
            // Set before the reply is checked, so a client accepts exactly one reply; a rejected
            // one cannot be retried and the secret is wiped in any case.
            finished = true;
            try {
                byte[] replyPrefix = checkedPrefix(reply, HOST, session);
                // The expected host proof includes this client's own prefix, tying the reply to
                // this hello.
                byte[] expected = hmac(secret, concat(Arrays.copyOf(hello, 53), replyPrefix, service,
                        roleBinding(domain)));
                if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(reply, 53, 85))) throw invalid();
                return channel(secret, session, service, Arrays.copyOf(hello, 53), replyPrefix, true, domain);
            } catch (GeneralSecurityException error) {
                throw invalid();
            } finally {
                Arrays.fill(secret, (byte) 0);
            }
        }

        @Override public synchronized void close() {
            finished = true;
            Arrays.fill(secret, (byte) 0);
            Arrays.fill(hello, (byte) 0);
        }
    }

    public static ServerHandshake accept(LocalRefereeInvite invite, byte[] hello) throws IOException {
        return accept(invite, hello, REFEREE_DOMAIN);
    }

    static ServerHandshake accept(LocalRefereeInvite invite, byte[] hello, String roleDomain)
            throws IOException {
        // Validated before the secret is taken from the invite.
        byte[] roleBinding = roleBinding(roleDomain);
        byte[] secret = invite.key();
        byte[] session = uuid(invite.sessionId);
        byte[] service = uuid(invite.serviceUuid.toString());
        try {
            byte[] clientPrefix = checkedPrefix(hello, CLIENT, session);
            byte[] actual = hmac(secret, concat(clientPrefix, service, roleBinding));
            // The client proof is verified before the host spends any randomness or derives keys.
            if (!MessageDigest.isEqual(actual, Arrays.copyOfRange(hello, 53, 85))) throw invalid();
            byte[] random = random();
            byte[] hostPrefix = prefix(HOST, session, random);
            // Host proof over client prefix, host prefix, service UUID and role binding, mirroring
            // the check in Client.finish.
            byte[] proof = hmac(secret, concat(clientPrefix, hostPrefix, service, roleBinding));
            Arrays.fill(random, (byte) 0);
            byte[] reply = concat(hostPrefix, proof);
            return new ServerHandshake(reply, channel(secret, session, service, clientPrefix,
                    hostPrefix, false, roleDomain));
        } catch (GeneralSecurityException error) {
            throw invalid();
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
    }

    private static Channel channel(
            byte[] secret, byte[] session, byte[] service, byte[] clientHello, byte[] hostHello,
            boolean client, String roleDomain) throws GeneralSecurityException {
        // The transcript is the HKDF salt and part of every frame's associated data, so both
        // hellos must match exactly on both sides.
        byte[] transcript = MessageDigest.getInstance("SHA-256").digest(
                concat(clientHello, hostHello, service, roleBinding(roleDomain)));
        // Unlike the role binding, the info always includes the domain bytes, even for the default
        // domain; client and host info differ only in the final direction byte.
        byte[] clientInfo = concat(roleDomain.getBytes(StandardCharsets.US_ASCII), session, service,
                new byte[] { CLIENT });
        byte[] hostInfo = concat(roleDomain.getBytes(StandardCharsets.US_ASCII), session, service,
                new byte[] { HOST });
        byte[] clientMaterial = hkdf(transcript, secret, clientInfo, 32 + 4);
        byte[] hostMaterial = hkdf(transcript, secret, hostInfo, 32 + 4);
        // The client sends with client material and the host with host material, so each side's
        // send key is the other side's receive key.
        return new Channel(client ? clientMaterial : hostMaterial,
                client ? hostMaterial : clientMaterial, transcript, client ? CLIENT : HOST);
    }

    /** Splits an authenticated frame into BLE-sized envelopes without weakening its authentication. */
    public static List<byte[]> fragments(int messageId, byte[] plaintext, int maxFragmentBytes) {
        // The 16-bit header fields limit messageId to 0..65535, and MAX_FRAME keeps offset and
        // length below that; packet sizes run 20..512 with 7 header bytes each.
        if (messageId < 0 || messageId > 0xffff || plaintext == null || plaintext.length == 0
                || plaintext.length > MAX_FRAME || maxFragmentBytes < 20 || maxFragmentBytes > 512) {
            throw new IllegalArgumentException("Invalid local packet bounds.");
        }
        ArrayList<byte[]> result = new ArrayList<>();
        for (int offset = 0; offset < plaintext.length;) {
            // For example a 100-byte frame with maxFragmentBytes 20 gives 13-byte bodies at
            // offsets 0, 13, …, 91, eight packets with the last carrying 9 bytes.
            int body = Math.min(plaintext.length - offset, maxFragmentBytes - 7);
            ByteBuffer packet = ByteBuffer.allocate(7 + body)
                    .put((byte) 0xd2)
                    .putShort((short) messageId)
                    .putShort((short) offset)
                    .putShort((short) plaintext.length)
                    .put(plaintext, offset, body);
            result.add(packet.array());
            offset += body;
        }
        return Collections.unmodifiableList(result);
    }

    /** Stateful reassembler with bounded lifetime and allocation proportional to one message. */
    public static final class Reassembler {
        /**
         * State of the one message being rebuilt; message is null between messages.
         */
        private byte[] message;
        private int messageId;
        private int offset;
        private long startedAt;

        public synchronized byte[] accept(byte[] packet, long monotonicMs) throws IOException {
            try {
                // At least 8 bytes, the 7-byte header plus one body byte, and never more than
                // fragments produces.
                if (packet == null || packet.length < 8 || packet.length > 512 || monotonicMs < 0)
                    throw invalid();
                ByteBuffer input = ByteBuffer.wrap(packet);
                if (input.get() != (byte) 0xd2) throw invalid();
                int id = input.getShort() & 0xffff;
                int start = input.getShort() & 0xffff;
                int total = input.getShort() & 0xffff;
                int body = packet.length - 7;
                // The announced total must be non-zero, within MAX_FRAME and large enough to hold
                // this packet's body.
                if (total == 0 || total > MAX_FRAME || start + body > total) throw invalid();
                if (message == null) {
                    // A new message must begin at offset 0; its buffer is sized once from the
                    // announced total.
                    if (start != 0) throw invalid();
                    message = new byte[total];
                    messageId = id;
                    offset = 0;
                    startedAt = monotonicMs;
                }
                // Later packets must keep the same id and total, continue exactly where the last
                // ended, and arrive within 3000 ms of the first packet with a clock that did not
                // go backwards.
                if (monotonicMs < startedAt || monotonicMs - startedAt > 3_000
                        || messageId != id || offset != start || message.length != total) {
                    throw invalid();
                }
                input.get(message, offset, body);
                offset += body;
                // Returns null until the buffer is full, then hands the whole buffer over and
                // resets for the next message.
                if (offset != message.length) return null;
                byte[] complete = message;
                message = null;
                offset = 0;
                return complete;
            } catch (IOException | RuntimeException error) {
                // Any rejected packet wipes and drops the partial message, so the next accepted
                // packet must start a new one at offset 0.
                clear();
                throw invalid();
            }
        }

        public synchronized void clear() {
            if (message != null) Arrays.fill(message, (byte) 0);
            message = null;
            offset = 0;
        }
    }
}
