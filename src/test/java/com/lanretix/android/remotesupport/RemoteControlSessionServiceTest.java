/*
 * Loads the DER-encoded X.509 certificate from the app's raw resources and checks that the service
 * obtained through Host reports exactly that one certificate as trusted.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

// Instrumented so that its System.loadLibrary("nrt") loads nothing, as the engine is a stand-in here.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanretix.android.remotesupport.RemoteControlSessionService")
public class RemoteControlSessionServiceTest {
	@Test
	public void trustsThePortableCertificate() throws Exception {
		X509Certificate portable;
		// The path is relative to the working directory, so the test must run from the module
		// root.
		try (InputStream in = new FileInputStream("src/main/res/raw/portable.der")) {
			portable = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		RemoteControlSessionService service = new Host().service(RemoteControlSessionService.class);
		// assertArrayEquals compares element by element, so any extra or missing trusted
		// certificate fails the test.
		assertArrayEquals(new X509Certificate[] {portable}, service.getTrustedCerts());
	}
}
