/*
 * Runs a SCRAM-SHA-1 exchange for a single login; each instance carries the state for one attempt.
 * The constructor fixes the client nonce and the client-first-bare text, and both are reused
 * later. The required order is clientFirst, then respond with the server's challenge, then verify
 * with the data that comes with success. respond computes the proof and also stores the expected
 * server signature in a field, which verify then compares against.
 */
package com.evtavia.stars.xmpp.sasl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SASL SCRAM-SHA-1 (RFC 5802) without channel binding: the password never crosses the wire, and
 * the server proves it knows the account too. Messages go in and out base64-encoded.
 */
public class ScramSha1 {

    private static final String GS2_HEADER = "n,,";

    private final String password;
    private final String clientFirstBare;
    private final String nonce;
    private byte[] serverSignature;

    public ScramSha1(String username, String password) {
        this.password = password;
        // 18 random bytes give exactly 24 base64 characters with no padding, so the nonce never
        // contains '=' or ','.
        byte[] random = new byte[18];
        new SecureRandom().nextBytes(random);
        this.nonce = Base64.encodeToString(random, Base64.NO_WRAP);
        // '=' must be escaped before ',', because otherwise the '=' in "=2C" would be escaped a
        // second time.
        this.clientFirstBare = "n=" + username.replace("=", "=3D").replace(",", "=2C") + ",r=" + nonce;
    }

    public String clientFirst() {
        return encode(GS2_HEADER + clientFirstBare);
    }

    /**
     * The client-final message for the server's challenge (nonce, salt, iteration count).
     */
    public String respond(String challenge) throws GeneralSecurityException {
        String serverFirst = decode(challenge);
        String serverNonce = attribute(serverFirst, 'r');
        // The server's nonce has to be our nonce with its own part appended; a mismatch ends the
        // exchange before any key is derived.
        if (serverNonce == null || !serverNonce.startsWith(nonce)) {
            throw new GeneralSecurityException("server nonce does not extend ours");
        }
        byte[] salt = Base64.decode(attribute(serverFirst, 's'), Base64.DEFAULT);
        byte[] salted = hi(password.getBytes(StandardCharsets.UTF_8), salt,
                Integer.parseInt(attribute(serverFirst, 'i')));
        // The channel-binding value is base64 of "n,,", which is "biws", and it matches the header
        // sent in clientFirst.
        String withoutProof = "c=" + encode(GS2_HEADER) + ",r=" + serverNonce;
        // AuthMessage joins all three messages with commas, and both the client proof and the
        // server signature are computed over it.
        byte[] authMessage = (clientFirstBare + "," + serverFirst + "," + withoutProof)
                .getBytes(StandardCharsets.UTF_8);
        byte[] clientKey = hmac(salted, "Client Key".getBytes(StandardCharsets.UTF_8));
        byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
        byte[] proof = hmac(storedKey, authMessage);
        // ClientProof is ClientKey XOR HMAC(StoredKey, AuthMessage); SHA-1 output is 20 bytes, so
        // both arrays are the same length.
        for (int i = 0; i < proof.length; i++) {
            proof[i] ^= clientKey[i];
        }
        serverSignature = hmac(hmac(salted, "Server Key".getBytes(StandardCharsets.UTF_8)), authMessage);
        return encode(withoutProof + ",p=" + Base64.encodeToString(proof, Base64.NO_WRAP));
    }

    /**
     * Whether the server-final message (sent with success) carries the signature we expect.
     */
    public boolean verify(String success) {
        // Returns false if respond never ran, because the signature is still null.
        return serverSignature != null && success != null
                && Base64.encodeToString(serverSignature, Base64.NO_WRAP).equals(attribute(decode(success), 'v'));
    }

    /**
     * Returns the text after "x=" in the first comma-separated field whose name matches, or null
     * if none does; '=' padding inside base64 values is kept.
     */
    private static String attribute(String message, char name) {
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=') {
                return part.substring(2);
            }
        }
        return null;
    }

    private static byte[] hi(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        // Builds salt || INT(1), four big-endian bytes of which only the last is 1, for the first
        // round.
        byte[] first = new byte[salt.length + 4];
        System.arraycopy(salt, 0, first, 0, salt.length);
        first[first.length - 1] = 1;
        byte[] u = hmac(password, first);
        byte[] result = u.clone();
        // Each later round is HMAC over the previous round's output, and all rounds are XORed into
        // the result.
        for (int i = 1; i < iterations; i++) {
            u = hmac(password, u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
