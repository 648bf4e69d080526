package pl.edu.sybeto.unicore.accounting.commons.jms;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.broker.SslContext;

/**
 * SSL context built from key and trust store files. Without a key store no client certificate
 * is presented (one way ssl); without a trust store the JVM's default trust applies.
 */
public class EasySslContext extends SslContext {

	private File keyStore;
	private String keyStorePassword;
	private File trustStore;
	private String trustStorePassword;

	public void setKeyStore(File keyStore) {
		this.keyStore = keyStore;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setTrustStore(File trustStore) {
		this.trustStore = trustStore;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	/**
	 * Loads the stores that were set and fills the key and trust managers. Throws if a store
	 * cannot be read.
	 */
	public void afterPropertiesSet() throws Exception {
		if (keyStore != null) {
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory
					.getDefaultAlgorithm());
			keyFactory.init(load(keyStore, keyStorePassword), toChars(keyStorePassword));
			setKeyManagers(Arrays.asList(keyFactory.getKeyManagers()));
		}
		TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// A null store gives the JVM's default trust managers.
		trustFactory.init(trustStore == null ? null : load(trustStore, trustStorePassword));
		setTrustManagers(Arrays.asList(trustFactory.getTrustManagers()));
	}

	private static KeyStore load(File file, String password) throws Exception {
		return KeyStore.getInstance(file, toChars(password));
	}

	private static char[] toChars(String password) {
		return password == null ? null : password.toCharArray();
	}

}
