/*
 * Signs a JSON string with a fresh 2048-bit RSA key using SHA1withRSA and checks SignatureVerifier
 * against it: matching data verifies, altered data does not, and an unreadable key throws
 * IOException instead of returning false.
 */
package billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SignatureVerifier accepts data signed with the key's pair and refuses other signatures and bad keys. */
@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

    @Test
    public void goodAndBadSignatures() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The key is passed as Base64 of the public key's X.509 encoding, the form
        // SignatureVerifier takes.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"productId\":\"pro\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(SignatureVerifier.verify(key, data, signature));
        // Same signature with the data changed from pro to free, so the signed bytes differ and
        // verification must fail.
        assertFalse(SignatureVerifier.verify(key, data.replace("pro", "free"), signature));
        // With this key string the call must throw IOException rather than return false.
        assertThrows(IOException.class, () -> SignatureVerifier.verify("bm90IGEga2V5", data, signature));
    }
}
