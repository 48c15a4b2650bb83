/*
 * Turns strings into lowercase hex ciphertext and back with AES, using the transformation and key
 * held in static fields. The static initializer fills these fields once, and both companion
 * methods read them through the public getters. encrypt takes the UTF-8 bytes, encrypts them and
 * hex-encodes the result. decrypt reverses each step, so its input must be hex produced by encrypt
 * under the same key. Each call builds its own Cipher, so calls share only the key and the
 * transformation string.
 */
package app.util;

import com.google.android.gms.common.util.Hex;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public abstract class AesCipher {

	public static final AesCipherCompanion companion;

	private static final SecretKeySpec secretKey;

	/**
	 * PKCS5 padding rounds every ciphertext up to whole 16-byte blocks: a 5-byte input gives 16
	 * bytes (32 hex chars), and a 16-byte input gives 32 bytes (64 hex chars).
	 */
	private static final String transformation = "AES/ECB/PKCS5Padding";

	public static final class AesCipherCompanion {
		public AesCipherCompanion(final DefaultConstructorMarker marker) {
			this();
		}

		public String decrypt(final String s) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			Intrinsics.checkNotNullParameter(s, "hexString");
			final Cipher instance = Cipher.getInstance(AesCipher.getTransformation());
			// Mode 2 is Cipher.DECRYPT_MODE. Ciphertext whose padding does not check out after
			// decryption fails with one of the declared checked exceptions instead of returning
			// text.
			instance.init(2, AesCipher.getSecretKey());
			final byte[] doFinal = instance.doFinal(Hex.stringToBytes(s));
			Intrinsics.checkNotNullExpressionValue(doFinal, "decBytes");
			return new String(doFinal, Charsets.UTF_8);
		}

		public String encrypt(final String s) {
			Intrinsics.checkNotNullParameter(s, "input");
			try {
				final Cipher instance = Cipher.getInstance(AesCipher.getTransformation());
				// Mode 1 is Cipher.ENCRYPT_MODE. Any failure here, checked or not, leaves through
				// the catch below without being declared.
				instance.init(1, AesCipher.getSecretKey());
				final byte[] bytes = s.getBytes(Charsets.UTF_8);
				Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
				final String bytesToStringLowercase = Hex.bytesToStringLowercase(instance.doFinal(bytes));
				Intrinsics.checkNotNullExpressionValue(bytesToStringLowercase, "bytesToStringLowercase(encBytes)");
				return bytesToStringLowercase;
			} catch (final Throwable t) {
				throw sneakyThrow(t);
			}
		}

		private AesCipherCompanion() {
		}

		// Rethrows any exception, checked ones included, without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	public static final String getTransformation() {
		return AesCipher.transformation;
	}

	public static final SecretKeySpec getSecretKey() {
		return AesCipher.secretKey;
	}

	static {
		companion = new AesCipherCompanion((DefaultConstructorMarker) null);
		// The key is the UTF-8 bytes of a fixed string, built once after the companion. AES
		// accepts only 16, 24 or 32 key bytes, and changing the string means earlier ciphertext no
		// longer decrypts.
		final byte[] bytes = "YOUR_16_BYTE_KEY".getBytes(Charsets.UTF_8);
		Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
		secretKey = new SecretKeySpec(bytes, "AES");
	}
}
