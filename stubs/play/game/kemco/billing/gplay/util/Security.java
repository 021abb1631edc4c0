// Stand-in for the Play Store billing helper (see IabHelper): checks a purchase's RSA signature
// (SHA1withRSA) against the app's Base64 X.509 public key, for real. An empty key, JSON or
// signature is refused.
package game.kemco.billing.gplay.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class Security {

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature))
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64PublicKey)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(signedData.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.getMimeDecoder().decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
