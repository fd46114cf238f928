/*
 * Stand-in for the device's key store: the JCA provider "AndroidKeyStore" that Android registers at start-up
 * and that Robolectric lacks. It does what FingerprintLoginFragment and AppUtils call, with the installed providers:
 *   KeyPairGenerator.getInstance("EC", "AndroidKeyStore"), initialised with an
 *     android.security.keystore.KeyGenParameterSpec: makes an EC key pair and keeps it under the spec's alias;
 *   KeyGenerator.getInstance("AES", "AndroidKeyStore"), initialised the same way: makes an AES key kept under the alias;
 *   KeyStore.getInstance("AndroidKeyStore"): load(null), containsAlias, getCertificate(alias).getPublicKey(),
 *     getKey(alias, null), deleteEntry.
 * The private key is a plain EC key of the first EC provider, so Signature.getInstance("SHA256withECDSA") signs with it, and
 * the AES key a plain one that Cipher.getInstance("AES/GCM/NoPadding") uses; there is no user-authentication gate.
 * Keys live for the process only.
 * Register it as the host would, before the app first asks for the key store: AndroidKeyStoreProvider.install().
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Key pairs by alias, shared by every KeyStore instance of this provider. */
    static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();
    /** Secret keys by alias. */
    static final Map<String, SecretKey> SECRET_KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android key store");
        putService(new Service(this, "KeyPairGenerator", "EC", ECKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new ECKeyPairGenerator();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AESKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AESKeyGenerator();
            }
        });
        putService(new Service(this, "KeyStore", NAME, StandInKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new StandInKeyStore();
            }
        });
    }

    /**
     * Adds the provider once. If one of the same name from another class loader is present (another
     * Robolectric sandbox), it is replaced, so the spec class checked here is the caller's.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The KeyGenParameterSpec that the generators are initialised with. */
    static KeyGenParameterSpec specOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    /** KeyPairGenerator "EC": generates with the JDK's EC generator and stores the pair under the spec's alias. */
    public static final class ECKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = specOf(params);
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialised");
            }
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC"); // any EC provider: SunEC cannot start beside Robolectric's Conscrypt
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                SecureRandom rnd = random != null ? random : new SecureRandom();
                if (curve != null) {
                    jdk.initialize(curve, rnd);
                } else {
                    jdk.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256, rnd);
                }
                KeyPair pair = jdk.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("EC key generation failed", e);
            }
        }
    }

    /** KeyGenerator "AES": generates with the installed AES generator and stores the key under the spec's alias. */
    public static final class AESKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = specOf(params);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialised");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES");
                jdk.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = jdk.generateKey();
                SECRET_KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("AES key generation failed", e);
            }
        }
    }

    /** KeyStore "AndroidKeyStore": read access to the generated pairs and keys, and deletion. */
    public static final class StandInKeyStore extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: entries are kept in memory by the provider.
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias) || SECRET_KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? SECRET_KEYS.get(alias) : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            SECRET_KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** Minimal certificate that only carries the public key of a stored pair. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("StandIn");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "StandInCertificate[" + publicKey.getAlgorithm() + "]";
        }
    }
}
