/*
 * Checks purchase data against a Base64 RSA signature, using a public key that can be set for the
 * whole process through a static field. setSignatureBase64 parses the key before storing it, so a
 * key that fails to parse is never stored. verifyPurchase later rebuilds the key from that field,
 * or from a built-in default when none was set, and hands it with the data to verify, which runs
 * SHA1withRSA. generatePublicKey turns Base64 X.509 text into a key and is shared by both paths.
 */
package com.norratro.purchase.googlev3;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class SignatureVerifier {

	/**
	 * Null until setSignatureBase64 succeeds; shared by every caller of verifyPurchase.
	 */
	static private String signatureBase64 = null;
	
	// 公開鍵のセット
	static void setSignatureBase64(final String signatureBase64) {
		
		BillingLogger.verbose("SetSignatureBase64 start",signatureBase64);
		
		// 公開鍵が設定された場合、内容をチェック
		generatePublicKey(signatureBase64);

		// Reached only when the preceding parse did not throw: an invalid key raises
		// IllegalArgumentException there, so the earlier key stays in effect.
		SignatureVerifier.signatureBase64 = signatureBase64;
		
		BillingLogger.verboseIfVerboseEnabled("SetSignatureBase64 end");	
	}

	
	static boolean verifyPurchase(
			final String base64PublicKey_use_null,
			final String signedData, 
			final String signature) {
		
		BillingLogger.verbose("verifyPurchase start",base64PublicKey_use_null,signedData,signature);
		
		// Null data returns false before any key is built.
		if (signedData == null) {			
			BillingLogger.verbose("data is null");
			BillingLogger.verboseIfVerboseEnabled("verifyPurchase end false");
			return false;
		}
		
		// 署名
		if (! TextUtils.isEmpty(signature)) {
			PublicKey xPublicKey = null;
			// Failures from a null or unparsable caller key are swallowed, leaving xPublicKey null
			// so the comparison below is skipped.
			try {
				xPublicKey = generatePublicKey(base64PublicKey_use_null);	
			} catch(Exception e) {
				// nullデータと、コンバートエラー時の2つの場合あり
			}
			
			// ggeeの設定キー取得
			PublicKey publicKey;
			if (SignatureVerifier.signatureBase64 == null) {
				// ggeeのデフォルトのキー
				publicKey = generatePublicKey("BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
			} else {
				publicKey = generatePublicKey(SignatureVerifier.signatureBase64);
			}
			
			if(xPublicKey != null && xPublicKey.equals(publicKey)) {
				BillingLogger.error("BASE64 PublicKey Error");
				BillingLogger.verboseIfVerboseEnabled("verifyPurchase end false");
				return false;
			}
			
			if ((! verify(publicKey,signedData, signature))) {
				BillingLogger.debug("signature does not match data.");	
				BillingLogger.verboseIfVerboseEnabled("verifyPurchase end false");
				return false;
			}
		}
		
		BillingLogger.verboseIfVerboseEnabled("verifyPurchase end true");
		return true;
	}


	//
	//    key - RSA public key
	//    signedData - signed data from purchase
	//    signature - android market signature
	//    return - isSecure
	// 	
	private static boolean verify(final PublicKey key, final String signedData ,
			final String signature) {
		
		BillingLogger.verbose("verify start ",key,signedData,signature);

		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
		
			sig.initVerify(key);
			sig.update(signedData.getBytes());

			// The signature text is Base64-decoded without line wrapping before the RSA check; a
			// Base64 decoding error is not among the caught exceptions and propagates to the
			// caller.
			if(!sig.verify(Base64.decode(signature, Base64.NO_WRAP))) {
				BillingLogger.verbose("Signature verification failed.");
				BillingLogger.verboseIfVerboseEnabled("verify end false");
				return false;
			}
			
			BillingLogger.verboseIfVerboseEnabled("verify end true");
			return true;
		} catch (NoSuchAlgorithmException e) {
			BillingLogger.error("NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			BillingLogger.error("Invalid key specification.");
		} catch (SignatureException e) {
			BillingLogger.error("Signature exception.");
		}
		
		// Every caught failure logs and falls through to this shared false return.
		BillingLogger.verboseIfVerboseEnabled("verify end false");
		return false;
	}

	//    Generates a PublicKey instance from a string containing the
	//    Base64-encoded public key.
	//
	private static PublicKey generatePublicKey(final String encodedPublicKey) {
		
		BillingLogger.verbose("generatePublicKey start ",encodedPublicKey);
			
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.NO_WRAP);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			BillingLogger.verboseIfVerboseEnabled("generatePublicKey end ");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			BillingLogger.error("Invalid key specification.");
			// Key bytes that do not form a valid X.509 RSA key surface as
			// IllegalArgumentException, which setSignatureBase64 relies on to reject bad keys.
			throw new IllegalArgumentException(e);
		}
	}
}
