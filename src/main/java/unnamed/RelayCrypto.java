/*
 * Builds and checks the signed binary packets of relay protocol v2. Each packet starts with an
 * 18-byte header from newHeader: version 2, a type byte and a 16-byte session UUID. Signed packets
 * end with a one-byte signature length and an ECDSA signature over every byte before that length
 * byte. buildPacket and parseRequest handle the type-3 request, which commits to a hash of a
 * random seed. buildCommand writes the type-4 layout that parseAck reads, and verifyFollowUp
 * checks later packets against a HandshakeState. Mismatches give null or false, while truncated
 * input throws.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

// Protocol v2 packet building, signing and strict parsing.
public abstract class RelayCrypto {
    public static final SecureRandom random = new SecureRandom();
    /**
     * Fixed prefix that every accepted 91-byte public key must begin with.
     */
    public static final byte[] ecHeader = Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE");
    public static byte[] readBytes(ByteBuffer data, int length) {
        // Negative lengths and reads past the end throw before allocation, so a bad length can't
        // cause a partial read.
        if (length < 0 || length > data.remaining()) throw new IllegalArgumentException();
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }
    // Checks a packet that carries the session id and digest and is signed with the handshake's key.
    public static boolean verifyFollowUp(HandshakeState state, byte[] packet) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // The expected layout is header, 32-byte digest, then signature, with nothing after it.
        // Because position() is taken after the digest is read, the signature must cover the first
        // 50 bytes.
        ByteBuffer data = ByteBuffer.wrap(packet); data.position(2);
        return new UUID(data.getLong(), data.getLong()).equals(state.sessionId) && MessageDigest.isEqual(readBytes(data, 32), state.digest)
                && verifySignature(packet, data.position(), data, state.deviceKey) && !data.hasRemaining();
    }
    public static byte[] sha256(byte[] value) throws NoSuchAlgorithmException { return MessageDigest.getInstance("SHA-256").digest(value); }
    /**
     * The buffer holds exactly 18 plus payload bytes, so callers must size payload to fit every
     * field they put.
     */
    public static ByteBuffer newHeader(int type, UUID session, int payload) {
        return ByteBuffer.allocate(18 + payload).put((byte) 2).put((byte) type)
                .putLong(session.getMostSignificantBits()).putLong(session.getLeastSignificantBits());
    }
    public static PublicKey readPublicKey(ByteBuffer data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // A key must start with ecHeader and re-encode to the identical bytes, which rejects any
        // other encoding of the same key.
        byte[] encoded = readBytes(data, 91);
        if (!Arrays.equals(ecHeader, Arrays.copyOf(encoded, ecHeader.length))) throw new InvalidKeyException();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        if (!Arrays.equals(key.getEncoded(), encoded)) throw new InvalidKeyException();
        return key;
    }
    public static HandshakeState parseRequest(byte[] packet, long now) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        ByteBuffer data = ByteBuffer.wrap(packet); data.position(2);
        UUID session = new UUID(data.getLong(), data.getLong());
        long timestamp = data.getLong(); int category = data.get() & 0xff, flag = data.get() & 0xff;
        // With now = 1,000,000, the accepted timestamps run from 880,001 to 1,005,000. The flag
        // must be 0 or 1, and category must index EmergencyType.
        if (timestamp <= 0 || timestamp > now + 5_000 || timestamp <= now - 120_000 || flag > 1 || category >= EmergencyType.values().length) return null;
        // When flagged, the location is two shorts, read in the order buildPacket writes latTenths
        // then lonTenths.
        CoarseLocation location = flag == 0 ? null : new CoarseLocation(data.getShort(), data.getShort());
        byte[] digest = readBytes(data, 32); PublicKey device = readPublicKey(data);
        // The signature covers packet bytes from 0 up to signedEnd, excluding its own length byte.
        int signedEnd = data.position();
        // Exactly 33 bytes must follow the signature: a chain count and a 32-byte seed, both
        // outside the signed data.
        if (!verifySignature(packet, signedEnd, data, device) || data.remaining() != 33) return null;
        int commandStart = data.position(); int chain = data.get() & 0xff;
        if (chain >= 3) return null;
        byte[] seed = readBytes(data, 32), expected = seed;
        // The seed hashed chain times must equal the signed digest. buildPacket commits to
        // sha256(sha256(seed)), so both (seed, chain 2) and (sha256(seed), chain 1) pass.
        for (int i = 0; i < chain; i++) expected = sha256(expected);
        if (!MessageDigest.isEqual(digest, expected)) return null;
        // The state keeps the packet up to the chain byte, the SHA-256 of the signed body, the
        // chain count and the seed.
        return new HandshakeState(session, timestamp, EmergencyType.values()[category], location, device,
                Arrays.copyOf(packet, commandStart), sha256(Arrays.copyOf(packet, signedEnd)), chain, seed);
    }
    public static HandshakeState buildPacket(PacketDraft draft, KeyPair pair) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // The loop runs for i = 1 and 2, so the digest is the seed hashed twice, matching the
        // chain value 2 stored below.
        byte[] seed = new byte[32]; random.nextBytes(seed); byte[] digest = seed;
        for (int i = 1; i < 3; i++) digest = sha256(digest);
        int locationLength = draft.location == null ? 0 : 4;
        // The payload is 133 fixed bytes (8 timestamp, 1 category, 1 flag, 32 digest, 91 key) plus
        // 4 for a location. That gives 151 or 155 bytes before signing.
        ByteBuffer data = newHeader(3, draft.id, 98 + locationLength + 35);
        data.putLong(draft.createdAt).put((byte) draft.category.ordinal()).put((byte) (draft.location == null ? 0 : 1));
        if (draft.location != null) data.putShort(draft.location.latTenths).putShort(draft.location.lonTenths);
        data.put(digest).put(pair.getPublic().getEncoded());
        // parseRequest accepts this packet only once the 33-byte chain-and-seed suffix follows the
        // signature.
        return new HandshakeState(draft.id, draft.createdAt, draft.category, draft.location, pair.getPublic(),
                sign(data.array(), pair.getPrivate()), sha256(data.array()), 2, seed);
    }
    public static Relay parseAck(HandshakeState state, byte[] packet) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {
        ByteBuffer data = ByteBuffer.wrap(packet); data.position(2);
        UUID session = new UUID(data.getLong(), data.getLong());
        if (!session.equals(state.sessionId) || !MessageDigest.isEqual(readBytes(data, 32), state.digest)) return null;
        // The status byte is read unsigned, and values not below the EventStatus count are
        // rejected.
        int status = data.get() & 0xff; if (status >= EventStatus.values().length) return null;
        PublicKey device = readPublicKey(data);
        if (!verifySignature(packet, data.position(), data, device) || data.hasRemaining()) return null;
        // The relay id is "ack." plus the signer key's 32-byte SHA-256, which makes 43 unpadded
        // base64url characters.
        byte[] identity = sha256(device.getEncoded());
        return new Relay("ack." + Base64.getUrlEncoder().withoutPadding().encodeToString(identity), EventStatus.values()[status]);
    }
    // Appends the signature, prefixed by its one-byte length, to the message.
    public static byte[] sign(byte[] message, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(message);
        byte[] signature = signer.sign();
        return ByteBuffer.allocate(message.length + 1 + signature.length).put(message).put((byte) signature.length).put(signature).array();
    }
    public static byte[] buildCommand(HandshakeState state, KeyPair pair, EventStatus status) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        // The payload is 124 bytes (32 digest, 1 status, 91 key), or 142 with the header, which is
        // the layout parseAck reads.
        ByteBuffer data = newHeader(4, state.sessionId, 32 + 1 + 91);
        data.put(state.digest).put((byte) status.ordinal()).put(pair.getPublic().getEncoded());
        return sign(data.array(), pair.getPrivate());
    }
    // Reads a length-prefixed signature and verifies it over the first signedLength bytes of the packet.
    public static boolean verifySignature(byte[] packet, int signedLength, ByteBuffer data, PublicKey key) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        // An out-of-range length byte, outside 8..72 or longer than what remains, returns false
        // instead of throwing.
        int length = data.get() & 0xff;
        if (length < 8 || length > 72 || data.remaining() < length) return false;
        byte[] signature = readBytes(data, length);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(packet, 0, signedLength);
        return verifier.verify(signature);
    }
}
