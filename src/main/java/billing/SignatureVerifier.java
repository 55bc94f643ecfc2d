/*
 * Decodes a Base64 X.509 public key, then checks the data's bytes against the decoded signature.
 * Key problems come out as IOException, while bad signatures only return false, so a caller can
 * tell a broken key from a rejected purchase.
 */
package billing;

import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's data against its SHA1withRSA signature and the app's public key.
 */
public class SignatureVerifier {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * A key that does not decode to an RSA public key throws IOException. A signature that does
     * not decode or does not match gives false.
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey publicKey;
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // Bad Base64 throws IllegalArgumentException, and bytes that are not an X.509 key
            // encoding throw InvalidKeySpecException; both become IOException.
            publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            throw new IOException("Invalid public key", e);
        } catch (NoSuchAlgorithmException e) {
            // RSA is a standard algorithm that Java platforms provide, so this failure is
            // unchecked rather than declared.
            throw new RuntimeException(e);
        }

        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(signatureBytes);
        } catch (InvalidKeyException e) {
            throw new IOException("Invalid public key", e);
        } catch (SignatureException e) {
            // A signature of the wrong length or format raises SignatureException in verify and
            // counts the same as a mismatch.
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
