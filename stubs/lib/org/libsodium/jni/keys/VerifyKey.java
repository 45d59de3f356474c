// Stand-in for org.libsodium.jni.keys.VerifyKey (libsodium-jni; the served jar needs a native
// library that no device or test machine has): Ed25519 detached-signature check handed on to
// BouncyCastle.
package org.libsodium.jni.keys;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public class VerifyKey {

    private final byte[] key;

    /** key: the raw 32-byte Ed25519 public key. */
    public VerifyKey(byte[] key) {
        if (key == null || key.length != Ed25519PublicKeyParameters.KEY_SIZE) {
            throw new IllegalArgumentException("An Ed25519 public key has 32 bytes");
        }
        this.key = key.clone();
    }

    /** True when signature (64 bytes) is this key's signature of message; false otherwise. */
    public boolean verify(byte[] message, byte[] signature) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(key, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }
}
