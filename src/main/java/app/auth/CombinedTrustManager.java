package app.auth;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CombinedTrustManager implements X509TrustManager {
	public final X509TrustManager defaultTrust;
	public final KeyStoreTrustManager keyStoreTrust;
	public final X509Certificate[] acceptedIssuers;

	public CombinedTrustManager(KeyStore trustStore) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			TrustManager[] managers = factory.getTrustManagers();
			X509TrustManager systemManager = null;
			for (TrustManager manager : managers) {
				if (manager instanceof X509TrustManager) {
					systemManager = (X509TrustManager) manager;
					break;
				}
			}
			this.defaultTrust = systemManager;
			if (this.defaultTrust == null) {
				throw new IllegalStateException("Couldn't find X509TrustManager");
			}
			this.keyStoreTrust = new KeyStoreTrustManager(trustStore);
			ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>();
			for (X509Certificate cert : this.defaultTrust.getAcceptedIssuers()) {
				issuers.add(cert);
			}
			for (X509Certificate cert : this.keyStoreTrust.getAcceptedIssuers()) {
				issuers.add(cert);
			}
			this.acceptedIssuers = issuers.toArray(new X509Certificate[0]);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	@Override public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			this.defaultTrust.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			this.keyStoreTrust.checkClientTrusted(chain, authType);
		}
	}

	@Override public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			this.defaultTrust.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			this.keyStoreTrust.checkServerTrusted(chain, authType);
		}
	}

	@Override public final X509Certificate[] getAcceptedIssuers() {
		return this.acceptedIssuers;
	}

	public static final class KeyStoreTrustManager implements X509TrustManager {
		public final X509TrustManager storeTrust;

		public KeyStoreTrustManager(KeyStore trustStore) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(trustStore);
				TrustManager[] managers = factory.getTrustManagers();
				X509TrustManager storeManager = null;
				for (TrustManager manager : managers) {
					if (manager instanceof X509TrustManager) {
						storeManager = (X509TrustManager) manager;
						break;
					}
				}
				this.storeTrust = storeManager;
				if (this.storeTrust == null) {
					throw new IllegalStateException("Couldn't find X509TrustManager");
				}
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}

		@Override public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			this.storeTrust.checkClientTrusted(chain, authType);
		}

		@Override public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			this.storeTrust.checkServerTrusted(chain, authType);
		}

		@Override public final X509Certificate[] getAcceptedIssuers() {
			return this.storeTrust.getAcceptedIssuers();
		}
	}
}
