/*
 * Hands out certificate validators by id from one lazily created instance. A lookup checks the
 * cache first. On a miss it builds a CertChainValidator for that id over the shared certificate
 * storage and caches it, unless blocking is on; then it returns a fresh validator that rejects
 * every check and caches nothing.
 */
package app.certs;

import android.net.http.SslCertificate;

import app.security2.CertChainValidator;

import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.CertificateStorage;
import com.pelvaro.client.Receiver.repository.storage.CertificateStore;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509TrustManager;

public class CertValidatorFactory {
    /**
     * Concurrent map so lookups from different threads can share it; only chain validators are
     * stored here, never the blocking ones.
     */
    private Map<String, AMParams.AMTrustManagerParams> validators = new ConcurrentHashMap<>();
    
    private boolean blocking = false;
    
    /**
     * Single storage instance handed to every chain validator this factory builds.
     */
    private final CertificateStorage storage = new CertificateStore();
    
    public static CertValidatorFactory getInstance() {
        return InstanceHolder.instance;
    }
    
    private CertValidatorFactory() {
    }
    
    /**
     * Class initialisation of the holder runs once, on the first getInstance call, so every caller
     * gets the same instance without explicit locking.
     */
    private static class InstanceHolder {
        static final CertValidatorFactory instance = new CertValidatorFactory();
    }
    
    private boolean isBlocking() {
        return blocking;
    }
    
    public AMParams.AMTrustManagerParams getValidator(final String id) {
        AMParams.AMTrustManagerParams validator = validators.get(id);
        if (validator == null) {
            if (!isBlocking()) {
                validator = new CertChainValidator(id, storage);
                validators.put(id, validator);
            } else {
                // Left out of the cache, so once blocking is off the same id gets a chain
                // validator on its next lookup.
                validator = new BlockingCertValidator();
            }
        }
        return validator;
    }
    
    private final class BlockingCertValidator implements AMParams.AMTrustManagerParams {
        @Override
        public void verifyCertificate(String hostname, SslCertificate certificate) throws CertificateException {
            throw new CertificateException("Blocking all validation socket:" + hostname);
        }
        
        @Override
        public void checkServerCertificate(String requestUrl, int timeOutInMillis, X509Certificate[] chain, String authType)
                throws CertificateException {
            throw new CertificateException("Blocking all validation:" + requestUrl);
        }
        
        @Override
        public void checkClientCertificate(String hostname, X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            throw new CertificateException("Blocking all validation socket:" + hostname);
        }
        
        @Override
        public X509TrustManager getTrustManager() {
            return null;
        }
    }
}
