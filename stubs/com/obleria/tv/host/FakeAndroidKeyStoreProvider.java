package com.obleria.tv.host;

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
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the TV's keystore service, used by the start host and the tests (Robolectric has
 * none): the OS "AndroidKeyStore" JCA provider: KeyStore.AndroidKeyStore and
 * KeyPairGenerator.EC. Keys are real software EC keys (SunEC); the certificate is a real
 * self-signed X.509 v3 built by BouncyCastle from the KeyGenParameterSpec. Entries live in a
 * static in-memory map (per class loader), so they survive new KeyStore instances in one process
 * but not a process restart. Nothing is hardware-backed or persisted.
 */
public final class FakeAndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** alias -> entry; shared by every KeyStore instance, like the OS keystore service. */
  static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

  record Entry(PrivateKey key, Certificate[] chain, Date created) {}

  public FakeAndroidKeyStoreProvider() {
    super(NAME, "1.0", "Fake AndroidKeyStore for JVM tests");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
  }

  /**
   * Appends the provider (lowest priority, as on a device). Replaces an "AndroidKeyStore" provider
   * of another class (e.g. one loaded by another Robolectric sandbox's class loader, whose
   * KeyGenParameterSpec class would not match ours).
   */
  public static synchronized void install() {
    Provider p = Security.getProvider(NAME);
    if (p != null && p.getClass() == FakeAndroidKeyStoreProvider.class) return;
    if (p != null) Security.removeProvider(NAME);
    Security.addProvider(new FakeAndroidKeyStoreProvider());
  }

  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec s))
        throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got " + params);
      this.spec = s;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("not initialized");
      try {
        KeyPairGenerator g = softwareEcGenerator();
        AlgorithmParameterSpec p = spec.getAlgorithmParameterSpec();
        if (p == null) p = new ECGenParameterSpec(curveFor(spec.getKeySize()));
        g.initialize(p, random);
        KeyPair kp = g.generateKeyPair();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                    spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                    spec.getCertificateNotAfter(), spec.getCertificateSubject(), kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        ENTRIES.put(spec.getKeystoreAlias(),
            new Entry(kp.getPrivate(), new Certificate[] {cert}, new Date()));
        return kp;
      } catch (Exception e) {
        throw new IllegalStateException("fake AndroidKeyStore key generation failed", e);
      }
    }

    /**
     * First installed EC generator that is not us (so no recursion whatever the provider order).
     * Not pinned to SunEC: with Robolectric's Conscrypt at position 1, SunEC's EC generator fails
     * in its constructor ("No EC parameters available for key size 256 bits").
     */
    private static KeyPairGenerator softwareEcGenerator() throws Exception {
      for (Provider p : Security.getProviders("KeyPairGenerator.EC"))
        if (!NAME.equals(p.getName())) return KeyPairGenerator.getInstance("EC", p);
      throw new IllegalStateException("no software EC KeyPairGenerator installed");
    }

    private static String curveFor(int bits) {
      return switch (bits) {
        case -1, 256 -> "secp256r1";
        case 224 -> "secp224r1";
        case 384 -> "secp384r1";
        case 521 -> "secp521r1";
        default -> throw new IllegalArgumentException("unsupported EC key size " + bits);
      };
    }
  }

  /** KeyStoreSpi over ENTRIES; getKey ignores the password (init(ks, null) passes null). */
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : e.key();
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : e.chain().clone();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : e.chain()[0];
    }
    @Override public Date engineGetCreationDate(String alias) {
      Entry e = ENTRIES.get(alias);
      return e == null ? null : new Date(e.created().getTime());
    }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain)
        throws KeyStoreException {
      if (!(key instanceof PrivateKey pk) || chain == null || chain.length == 0)
        throw new KeyStoreException("only PrivateKey entries with a certificate chain");
      ENTRIES.put(alias, new Entry(pk, chain.clone(), new Date()));
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("encoded key import not supported");
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
      throw new KeyStoreException("certificate-only entries not supported");
    }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
        if (e.getValue().chain()[0].equals(cert)) return e.getKey();
      return null;
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
    }
    @Override public void engineLoad(InputStream stream, char[] password) {
      if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads from null only");
    }
  }
}
