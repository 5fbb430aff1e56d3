/*
 * A software stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks; used by
 * tests and the start, not by the app. It offers the key store, the AES key generator and the EC
 * key-pair generator the app asks for. Keys are made by the JDK's own providers from a
 * KeyGenParameterSpec and kept in memory under their alias for the life of the process, as a
 * device's key store keeps them across app restarts.
 */
package org.quavoro.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStub extends Provider {
    /** Alias to a SecretKey or a KeyPair. */
    static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Software stand-in for the Android key store");
        for (String[] service : new String[][] {
                {"KeyStore", "AndroidKeyStore"}, {"KeyGenerator", "AES"}, {"KeyPairGenerator", "EC"}}) {
            putService(new Service(this, service[0], service[1], AndroidKeyStoreStub.class.getName(), null, null) {
                @Override
                public Object newInstance(Object ignored) {
                    return switch (getType()) {
                        case "KeyStore" -> new Store();
                        case "KeyGenerator" -> new AesGenerator();
                        default -> new EcGenerator();
                    };
                }
            });
        }
    }

    /**
     * Adds the provider at the end of the list, after the JDK's own, once per class loader: a
     * provider of that name from another class loader (another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider("AndroidKeyStore");
        if (present instanceof AndroidKeyStoreStub) return;
        if (present != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params instanceof KeyGenParameterSpec spec) return spec;
        throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = KEYS.get(alias);
            return entry instanceof KeyPair pair ? pair.getPrivate() : (Key) entry;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        /** Only carries the pair's public key, as callers read nothing else from it. */
        @Override public Certificate engineGetCertificate(String alias) {
            if (!(KEYS.get(alias) instanceof KeyPair pair)) return null;
            return new Certificate("X.509") {
                // Unlike Android's key store, which gives each generated pair a self-signed
                // certificate that encodes and verifies, this certificate's getEncoded and verify
                // always throw.
                @Override public byte[] getEncoded() throws CertificateEncodingException {
                    throw new CertificateEncodingException("The stand-in key store holds no real certificate");
                }
                @Override public void verify(PublicKey key) throws SignatureException { verify(key, ""); }
                @Override public void verify(PublicKey key, String provider) throws SignatureException {
                    throw new SignatureException("The stand-in key store holds no real certificate");
                }
                @Override public String toString() { return "AndroidKeyStore stand-in certificate for " + alias; }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }
        /**
         * Android reports when the entry was made; this stub always returns null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Android accepts imported keys given a KeyProtection, while this stub refuses every set
         * call.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore generators");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore generators");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore generators");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }
        /**
         * The JDK key ignores the spec's purposes and other limits and exposes its material
         * through getEncoded. Android would enforce those limits and return null.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception failure) {
                throw new ProviderException(failure);
            }
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;
        @Override public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }
        /**
         * As with AES, the pair's private key is an ordinary exportable JDK key, and no key use
         * limits are applied.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception failure) {
                throw new ProviderException(failure);
            }
        }
    }
}
