package com.cytatro.Share.Utils;

import com.cytatro.Been.RealBean.UrlsPorts;
import com.cytatro.Share.XdshApplication;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Makes a client trust the server's certificate, shipped as assets/server.cer, and accept it for
 * UrlsPorts' host.
 */
public class HTTPSCerUtils {
    private static final String CER_ASSET = "server.cer";

    /** Built once from the asset, then shared by every client. */
    private static X509TrustManager trustManager;
    private static SSLContext sslContext;

    public static void setHostNameVerifier(OkHttpClient.Builder builder) {
        try {
            synchronized (HTTPSCerUtils.class) {
                if (sslContext == null)
                    loadCertificate();
            }
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return UrlsPorts.getUrl().equals(hostname)
                        || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
    }

    private static void loadCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (InputStream in = XdshApplication.getInstance().getAssets().open(CER_ASSET)) {
            Certificate cer = CertificateFactory.getInstance("X.509").generateCertificate(in);
            keyStore.setCertificateEntry("server", cer);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        X509TrustManager manager = (X509TrustManager) tmf.getTrustManagers()[0];
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new X509TrustManager[]{manager}, null);
        trustManager = manager;
        sslContext = context;
    }
}
