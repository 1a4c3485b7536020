/*
 * Wraps the platform's default X509 trust manager, built for the given key store, and passes every
 * client check, server check and accepted-issuer query to it unchanged.
 */
package ixmeria.museum.belmerix.net.cn.https;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
	
	private X509TrustManager standardTrustManager = null;

	public TrustAllManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
	{
		TrustManagerFactory factory = 
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);

		// Only the first manager is kept; an empty array is reported as NoSuchAlgorithmException,
		// and the cast throws ClassCastException if the first is not an X509TrustManager.
		final TrustManager[] trustmangers = factory.getTrustManagers();
		if(trustmangers.length==0)
			throw new NoSuchAlgorithmException("no trust manager found");
		this.standardTrustManager = (X509TrustManager)trustmangers[0];
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType)
			throws CertificateException {
		this.standardTrustManager.checkClientTrusted(cert, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType)
			throws CertificateException {
		this.standardTrustManager.checkServerTrusted(cert, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.standardTrustManager.getAcceptedIssuers();
	}

}
