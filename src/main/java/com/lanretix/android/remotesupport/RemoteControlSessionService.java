/*
 * A static block loads the native library "nrt" when the class loads. getTrustedCerts supplies the
 * trust list for RemoteControlSessionServiceBase from one bundled raw certificate.
 */
package com.lanretix.android.remotesupport;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.oda.remote.service.RemoteControlSessionServiceBase;

/**
 * リモートコントロールのセッションサービス本体
 *
 */
public class RemoteControlSessionService extends RemoteControlSessionServiceBase {
    static {
        System.loadLibrary("nrt");
    }

    /**
     * RemoteControlSessionServiceBase.readX509Certificate()を参考にリクエストされたリソースに応じた
     * 証明書リストをX509証明書型で返す
     * XXX:CRLの考慮はどーしましょ
     */
    @Override
    protected X509Certificate[] getTrustedCerts() {
        // If the certificate cannot be read or parsed, the stack trace is printed and an empty
        // array is returned.
        final List<X509Certificate> certs = new ArrayList<X509Certificate>();
        try {
            certs.add(readX509Certificate(R.raw.portable));
        } catch (final CertificateException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return certs.toArray(new X509Certificate[certs.size()]);
    }
}
