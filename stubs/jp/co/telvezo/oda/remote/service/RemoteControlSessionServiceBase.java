// Stand-in for the ODA SDK's RemoteControlSessionServiceBase: the service behind a remote control
// session. Subclasses name the certificates they trust; readX509Certificate loads one from a raw
// resource. It offers no binder.
package jp.co.telvezo.oda.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public abstract class RemoteControlSessionServiceBase extends Service {

	protected abstract X509Certificate[] getTrustedCerts();

	/**
	 * Reads an X.509 certificate, DER or PEM, from the raw resource rawResId.
	 */
	protected X509Certificate readX509Certificate(int rawResId) throws CertificateException, IOException {
		InputStream in = getResources().openRawResource(rawResId);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
