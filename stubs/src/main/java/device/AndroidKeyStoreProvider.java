// Stand-in for the phone's Android keystore (the platform's "AndroidKeyStore" security provider), which
// Robolectric, the app's host here, lacks. It serves what LoginActivity's fingerprint login asks for, in
// memory: KeyGenerator "AES" takes the alias from its KeyGenParameterSpec and stores a real JDK AES key
// under it; KeyStore "AndroidKeyStore" hands that key back by alias, and load(null) keeps the keys it holds.
// On a phone the platform registers its provider; here the host does (Launch and the fingerprint test,
// with Security.addProvider). Nothing in the app names this class.
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

	/** The device's keys, by alias. */
	private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the phone's Android keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/** KeyGenerator "AES": a JDK AES key, kept under the spec's alias. */
	public static final class AesGenerator extends KeyGeneratorSpi {
		private String alias;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
		}

		@Override
		protected SecretKey engineGenerateKey() {
			try {
				SecretKey key = KeyGenerator.getInstance("AES").generateKey();
				KEYS.put(alias, key);
				return key;
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("the Android keystore needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("the Android keystore needs a KeyGenParameterSpec");
		}
	}

	/** KeyStore "AndroidKeyStore": the generated keys by alias; only load and getKey are served. */
	public static final class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// the keys live in the device; nothing to read
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
		@Override public Certificate engineGetCertificate(String alias) { throw unused(); }
		@Override public Date engineGetCreationDate(String alias) { throw unused(); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }
		@Override public void engineDeleteEntry(String alias) { throw unused(); }
		@Override public Enumeration<String> engineAliases() { throw unused(); }
		@Override public boolean engineContainsAlias(String alias) { throw unused(); }
		@Override public int engineSize() { throw unused(); }
		@Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
		@Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
		@Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
		@Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }

		private static UnsupportedOperationException unused() {
			return new UnsupportedOperationException("not used by the app");
		}
	}
}
