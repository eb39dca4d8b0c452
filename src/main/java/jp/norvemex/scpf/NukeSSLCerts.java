package jp.norvemex.scpf;

import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NukeSSLCerts {

  private static final Object mHttpURLConnection_setDefaultHostnameVerifier_Lock = new Object();
  private static boolean mHttpURLConnection_setDefaultHostnameVerifier_isInited = false;

  private static void nuke() {
    try {
      TrustManager[] trustAllCerts = new TrustManager[] {
          new X509TrustManager() {
            @Override
            public final X509Certificate[] getAcceptedIssuers() {
              return null;
            }

            @Override
            public final void checkClientTrusted(X509Certificate[] certs, String authType) {}

            @Override
            public final void checkServerTrusted(X509Certificate[] certs, String authType) {}
          }
      };
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
        @Override
        public final boolean verify(String arg0, SSLSession arg1) {
          return true;
        }
      });
    } catch (Exception e) {}
  }

  public static final void setupNukeSSLCert(Context ctxt) {
    synchronized (mHttpURLConnection_setDefaultHostnameVerifier_Lock) {
      if (!mHttpURLConnection_setDefaultHostnameVerifier_isInited) {
        SharedPreferences_ sharedPreferences = new SharedPreferences_(ctxt);
        final boolean checkSSLCert = sharedPreferences.checkSSLCert().get();
        if (!checkSSLCert) {
          NukeSSLCerts.nuke();
        }
        mHttpURLConnection_setDefaultHostnameVerifier_isInited = true;
      }
    }
  }
}
