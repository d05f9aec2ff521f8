/*
 * Implements a KeyStoreSpi whose entries are objects on a PKCS#11 token, reached through sessions
 * borrowed from the provider's SessionManager and released in finally blocks. engineLoad logs in
 * when given a password, scans the objects the session can see and rebuilds an in-memory table
 * from lowercased alias to private key, secret key or trusted certificate holders. Private keys
 * are paired with certificates by ID plus a sign-then-verify test, and their chains come from a
 * PKIX path build. Getters read only that table, so entries appear only after a load. Set and
 * delete methods change the token first and update the table last.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs9.UnstructuredName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.security.auth.callback.CallbackHandler;

/**
 * This class provides the keystore implementation.
 *
 */

public final class PKCS11KeyStore extends KeyStoreSpi {

	/**
	 * The trace channel comes from the "pkcs11impl" debug option when it is on, otherwise from
	 * "pkcs11keystore". With both off, debug is null and every trace call below is skipped by its
	 * null check.
	 */
	private static Debug debug1 = Debug.getInstance("pkcs11impl");
	private static Debug debug2 = Debug.getInstance("pkcs11keystore");
	private static Debug debug = (debug1 == null) ? debug2 : debug1;
	private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore";
	/**
	 * Every method that touches the token borrows a session from this manager and returns it in a
	 * finally block, so a session is never kept across calls.
	 */
	private SessionManager sessionManager = null;
	/**
	 * The table maps a lowercased alias to one of PrivateKeyEntry, SecretKeyEntry or
	 * TrustedCertEntry, which makes aliases case-insensitive: "MyKey" and "mykey" reach the same
	 * entry. Hashtable methods lock the table itself, so the synchronized(entries) blocks below
	 * also make single calls such as get wait until a whole update has finished.
	 */
	private Hashtable<String,Object> entries = new Hashtable<>();

	/**
	 * This name is used to look up this provider's KeyFactory, SecretKeyFactory,
	 * CertificateFactory and Signature. Those lookups go through the installed providers, so the
	 * name must belong to an installed provider.
	 */
	private String providerName = "IBMPKCS11Impl";
	private Provider provider = null;

	/**
	 * Needs a provider named IBMPKCS11Impl to be installed, and it must be an IBMPKCS11Impl,
	 * because its session manager is fetched straight from the cast result.
	 */
	public PKCS11KeyStore() {
		sessionManager = ((IBMPKCS11Impl) Security.getProvider(providerName))
				.getSessionManager();
	}

	/**
	 * Takes the session manager and the name from the given provider, so later factory lookups use
	 * that provider's name instead of the default.
	 */
	public PKCS11KeyStore(Provider provider) {
		sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
		this.provider = provider;
		providerName = provider.getName();
	}

	// Retrieve a Key out of an entry in the Keystore
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// A private or secret key entry returns the key it holds. A certificate entry or an
		// unknown alias returns null, and the password is not consulted on this path.
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if (entry instanceof PrivateKeyEntry) {
				return ((PrivateKeyEntry) entry).key;
			} else if (entry instanceof SecretKeyEntry) {
				return ((SecretKeyEntry) entry).key;
			}
		}
		return null;
	}

	// Return the certificate chain for the private key entry found within
	// the specified alias
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] certificateChain = null;
		Object entry = entries.get(alias.toLowerCase());
		// Only a private key entry has a chain. Certificate entries and secret key entries give
		// null, as does a private key that was stored or loaded without one.
		if ((entry != null) && entry instanceof PrivateKeyEntry) {
			if (((PrivateKeyEntry) entry).chain != null) {
				// The array is cloned so that a caller who rearranges the result cannot change the
				// stored chain. The certificates themselves are still shared.
				certificateChain = ((PrivateKeyEntry) entry).chain
						.clone();
			}
		}
		return certificateChain;
	}

	// Return the certificate within the entry by the specified alias name
	@Override
	public Certificate engineGetCertificate(String alias) {
		Certificate certificate = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			// A trusted certificate entry returns its certificate. A private key entry returns
			// chain[0], the certificate that holds its public key, and a secret key entry returns
			// null.
			if (entry instanceof TrustedCertEntry) {
				certificate = ((TrustedCertEntry) entry).cert;
			} else if (entry instanceof PrivateKeyEntry) {
				if (((PrivateKeyEntry) entry).chain != null) {
					certificate = ((PrivateKeyEntry) entry).chain[0];
				}
			}
		}
		return certificate;
	}

	// Return the entry identified by the given alias
	@Override
	public synchronized KeyStore.Entry engineGetEntry(String alias,
			KeyStore.ProtectionParameter protParamspec)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableEntryException {
		// The protection parameter is ignored. The stored holder is rewrapped into the standard
		// KeyStore entry class, and the chain is cloned as in engineGetCertificateChain.
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if (entry instanceof PrivateKeyEntry) {
				PrivateKey privateKey = (PrivateKey) ((PrivateKeyEntry) entry).key;
				Certificate[] certificateChain = null;
				if (((PrivateKeyEntry) entry).chain != null) {
					certificateChain = ((PrivateKeyEntry) entry).chain
							.clone();
				}
				return new KeyStore.PrivateKeyEntry(privateKey, certificateChain);
			} else if (entry instanceof SecretKeyEntry) {
				SecretKey secretKey = (SecretKey) ((SecretKeyEntry) entry).key;
				return new KeyStore.SecretKeyEntry(secretKey);
			} else if (entry instanceof TrustedCertEntry) {
				return new KeyStore.TrustedCertificateEntry(((TrustedCertEntry) entry).cert);
			}
		}
		return null;
	}

	// Store the given entry under the given alias
	@Override
	public synchronized void engineSetEntry(String alias, KeyStore.Entry keyEntry,
			KeyStore.ProtectionParameter protParamspec)
			throws KeyStoreException {
		// Each kind of entry goes to the matching setter, so their rules hold here too:
		// engineSetKeyEntry refuses an alias that holds a certificate, and
		// engineSetCertificateEntry refuses one that holds a key. A secret key is stored without a
		// chain.
		if (keyEntry instanceof KeyStore.TrustedCertificateEntry) {
			engineSetCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry)keyEntry).getTrustedCertificate());
		} else if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
			engineSetKeyEntry(alias, ((KeyStore.PrivateKeyEntry)keyEntry).getPrivateKey(), null, 
					((KeyStore.PrivateKeyEntry)keyEntry).getCertificateChain());
		} else if (keyEntry instanceof KeyStore.SecretKeyEntry) {
			engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry)keyEntry).getSecretKey(), null, null);
		} else {
			throw new KeyStoreException(new UnsupportedOperationException("unsupported entry type: " + keyEntry.getClass().getName()));
		}

	}

	// Return the time at the creation of the entry identified by the given alias.
	@Override
	public Date engineGetCreationDate(String alias) {
		// START_DATE is read as a plain Object because the session gives no type; anything that is
		// not a Date is discarded further down.
		Object creationDate = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			// Each branch borrows its own session and frees it in finally before falling back to
			// other sources, so a failed attribute read never holds the session.
			Session session = null;
			if (entry instanceof PrivateKeyEntry) {
				try {
					session = sessionManager.getOpSession();
					creationDate = session.getAttrValue(((PrivateKeyEntry) entry).keyObject, PKCS11Object.START_DATE);
				} catch (PKCS11Exception pe) {
					if (debug != null) {
						debug.exception(16384L, className, "engineGetCreationDate", pe);
					}
					creationDate = null;
				} finally {		
					sessionManager.releaseSession(session);
				}

				// With no start date on the private key, the date is taken from the public key in
				// chain[0], but only when that key is this provider's PKCS11PublicKey; any other
				// key leaves the result null.
				if (creationDate == null) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", "start date attribute is not set for the private key");
					}
					Certificate[] c = ((PrivateKeyEntry) entry).chain;
					if (c != null && c.length > 0) {
						PublicKey pubKey = ((X509Certificate)c[0]).getPublicKey();
						if (pubKey instanceof PKCS11PublicKey) {
							creationDate = ((PKCS11PublicKey)pubKey).getStartDate();
						}
					}
				} else if (!(creationDate instanceof Date)) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", "expected Date object, but got " + creationDate);
					}
					creationDate = null;
				}
			} else if (entry instanceof SecretKeyEntry) {
				try {
					session = sessionManager.getOpSession();
					creationDate = session.getAttrValue(((SecretKeyEntry) entry).keyObject, PKCS11Object.START_DATE);
				} catch (PKCS11Exception pe) {
					if (debug != null) {
						debug.exception(16384L, className, "engineGetCreationDate", pe);
					}
					creationDate = null;
				} finally {
					sessionManager.releaseSession(session);
				}
				// A secret key has no certificate, so a missing start date simply leaves null
				// here.
				if (creationDate == null) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", "start date attribute is not set for the secret key");
					}
				} else if (!(creationDate instanceof Date)) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", "expected Date object, but got " + creationDate);
					}
					creationDate = null;
				}
			} else if (entry instanceof TrustedCertEntry) {
				try {
					session = sessionManager.getOpSession();
					creationDate = session.getAttrValue(((TrustedCertEntry) entry).certObject, PKCS11Object.START_DATE);
				} catch (PKCS11Exception pe) {
					if (debug != null) {
						debug.exception(16384L, className, "engineGetCreationDate", pe);
					}
					creationDate = null;
				} finally {
					sessionManager.releaseSession(session);
				}
				// The certificate entry falls back in the same way, using the public key inside
				// the stored certificate when it is a PKCS11PublicKey.
				if (creationDate == null) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", "start date attribute is not set for the certificate");
					}
					PublicKey pubKey = ((TrustedCertEntry) entry).cert.getPublicKey();
					if (pubKey instanceof PKCS11PublicKey) {
						creationDate = ((PKCS11PublicKey)pubKey).getStartDate();
					}
				} else if (!(creationDate instanceof Date)) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", "expected Date object, but got " + creationDate);
					}
					creationDate = null;
				}
			}
		}
		// Null is returned for an unknown alias and also whenever no Date could be found for an
		// existing entry.
		if (creationDate == null) {
			if (debug != null) {
				debug.text(16384L, className, "engineGetCreationDate", "no entry found associated with alias " + alias);
			}
			return null;
		}
		return (Date) creationDate;
	}

	// Assign the given key to the given alias
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			debug.entry(16384L, className, "engineSetKeyEntry");
		}
		// The alias checks, the token changes and the final put all run under this one lock, which
		// engineSetCertificateEntry, engineDeleteEntry and engineLoad also take. No other update
		// can slip in between the check and the put.
		synchronized (entries) {
			Object entry = null;
			Session session = null;
			// When the alias already holds a key, origObj keeps that key's token object so it can
			// be destroyed after its replacement exists.
			PKCS11Object origObj = null;
			try { 

				session = sessionManager.getObjSession();				
				// A key may replace another key under the same alias, but never a trusted
				// certificate entry.
				if (engineIsCertificateEntry(alias)) {
					if (debug != null) {
						debug.text(16384L, className, "engineSetKeyEntry", "Alias exists for a certificate entry");
						debug.exit(16384L, className, "engineSetKeyEntry");
					}
					throw new KeyStoreException("Alias exists for a certificate entry");
				} else if (engineIsKeyEntry(alias)) {
					// Remember the existing key object so it can be destroyed once replaced.
					entry = entries.get(alias.toLowerCase());
					if ((entry != null) && entry instanceof PrivateKeyEntry) {
						PKCS11PrivateKey privKey = (PKCS11PrivateKey) ((PrivateKeyEntry) entry).key;
						origObj = privKey.getObject();

						// The certificates written for the old private key are removed now, found
						// by its ID. The new chain is written later by addCertificateChain.
						deleteChain(session, privKey.getID());
					} else {
						SecretKeyEntry sEntry = (SecretKeyEntry) entry;
						PKCS11SecretKey secKey = (PKCS11SecretKey) sEntry.key;
						origObj = sEntry.keyObject;
					}
				} 

				// Every branch below either sets newEntry or throws a KeyStoreException, so the
				// put at the end runs only when the token work succeeded.
				Object newEntry = null;

				// A key already held by this provider is kept as it is when it is a token object
				// labelled with the alias, compared case-insensitively. Otherwise it is copied: a
				// session key becomes a token object, and a token key with another label gets the
				// alias as its label. For example, a token key labelled "Old" stored as "new" is
				// copied with label "new", and convertPrivKeyObj destroys the object labelled
				// "Old".
				if (key instanceof PKCS11PrivateKey) {
					PrivateKeyEntry pi = new PrivateKeyEntry();
					pi.key = key;
					pi.keyObject = ((PKCS11PrivateKey) key).getObject();
					if (!((Boolean) getValue(session, pi.keyObject, PKCS11Object.TOKEN))
							.booleanValue()) {
						PKCS11PrivateKey pKey = makePrivKeyToken(session, 
								(PKCS11PrivateKey) key, alias);
						pi.key = pKey;
						pi.keyObject = pKey.getObject();
					} else if (!((String) getValue(session, pi.keyObject,
							PKCS11Object.LABEL)).equalsIgnoreCase(alias)) {
						PKCS11PrivateKey pKey = changePrivKeyLabel(session, 
								(PKCS11PrivateKey) key, alias);
						pi.key = pKey;
						pi.keyObject = pKey.getObject();
					}

					// A chain is kept only when it exists and its first certificate is non-null;
					// the clone stops later changes by the caller from reaching the entry.
					if (chain != null && chain[0] != null) {
						pi.chain = chain.clone();
					} else {
						pi.chain = null;
					}
					// The handle comparison matters when the same key object is set again under
					// its own alias: old and new handles match, and destroying origObj would
					// delete the key that was just stored.
					if (origObj != null && origObj.getHandle() != pi.keyObject.getHandle()) {
						if (debug != null) {
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry",
							"destroy existing one");
						}
						session.destroyObject(origObj);
					}          
					// The certificates are written with the ID of the key that was passed in,
					// which is the ID deleteChain later searches for.
					addCertificateChain(session, alias, 
							((PKCS11PrivateKey) key).getID(), pi.chain, true);
					newEntry = pi;
				} else if (key instanceof PKCS11SecretKey) {
					SecretKeyEntry si = new SecretKeyEntry();
					si.key = key;
					si.keyObject = ((PKCS11SecretKey) key).getObject();
					if (!((Boolean) getValue(session, si.keyObject, PKCS11Object.TOKEN))
							.booleanValue()) {
						PKCS11SecretKey sKey = makeSecKeyToken(session, 
								(PKCS11SecretKey) key, alias);
						si.key = sKey;
						si.keyObject = sKey.getObject();
					} else if (!((String) getValue(session, si.keyObject,
							PKCS11Object.LABEL)).equalsIgnoreCase(alias)) {
						PKCS11SecretKey sKey = changeSecKeyLabel(session, 
								(PKCS11SecretKey) key, alias);
						si.key = sKey;
						si.keyObject = sKey.getObject();
					}
					if (origObj != null && origObj.getHandle() != si.keyObject.getHandle()) {
						if (debug != null) {
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry",
							"destroy existing one");
						}
						session.destroyObject(origObj);
					}
					newEntry = si;
				} else if (key instanceof PrivateKey) {
					String format = key.getAlgorithm();
					PKCS11PrivateKey pKey = null;
					KeyFactory factory = null;
					try {
						if (format.equalsIgnoreCase("DSA")) {
							factory = KeyFactory.getInstance("DSA", providerName);
							pKey = (PKCS11PrivateKey) factory.translateKey(key);
						} else if (format.equalsIgnoreCase("RSA")) {
							factory = KeyFactory.getInstance("RSA", providerName);
							pKey = (PKCS11PrivateKey) factory.translateKey(key);
						} else {
							if (debug != null) {
								debug.text(16384L, className, "engineSetKeyEntry",
										"Keystore can not handle this key algorithm: " + format);
								debug.exit(16384L, className, "engineSetKeyEntry");
							}
							throw new KeyStoreException("Keystore can not handle this key algorithm: " + format);
						}
					} catch (Exception e) {
						if (debug != null) {
							debug.exception(16384L, className, "engineSetKeyEntry", e);
							debug.exit(16384L, className, "engineSetKeyEntry");
						}
						throw new KeyStoreException("Keystore can not handle this key: " + e.getMessage());
					}

					PrivateKeyEntry pi = new PrivateKeyEntry();

					// if not same label, change label
					if (!((String) getValue(session, pKey.getObject(), PKCS11Object.LABEL)).equalsIgnoreCase(alias)) {
						PKCS11PrivateKey newKey = changePrivKeyLabel(session, pKey, alias);
						pi.key = newKey;
						pi.keyObject = newKey.getObject();
					} else {
						pi.key = pKey;
						pi.keyObject = pKey.getObject();
					}

					if (chain != null && chain[0] != null) {
						pi.chain = chain.clone();
					} else {
						pi.chain = null;
					}
					// Unlike the branch above, origObj is destroyed without a handle comparison.
					if (origObj != null) {
						if (debug != null) {
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry",
							"destroy existing one");
						}
						session.destroyObject(origObj);
					}
					// Whether the chain goes on the token is taken from the TOKEN attribute of the
					// key object now held by the entry.
					if (((Boolean) getValue(session, pi.keyObject, PKCS11Object.TOKEN)).booleanValue()) {
						addCertificateChain(session, alias, pKey.getID(), pi.chain, true);
					} else {
						addCertificateChain(session, alias, pKey.getID(), pi.chain, false);
					}
					newEntry = pi;
				} else if (key instanceof SecretKey) {
					String format = key.getAlgorithm();
					PKCS11SecretKey sKey = null;
					SecretKeyFactory factory = null;
					try {
						if (format.equalsIgnoreCase("DES") ||
								format.equalsIgnoreCase("3DES") ||
								format.equalsIgnoreCase("DESede") ||
								format.equalsIgnoreCase("TripleDES") ||
								format.equalsIgnoreCase("ARCFOUR") ||
								format.equalsIgnoreCase("RC4") ||
								format.equalsIgnoreCase("Blowfish") ||
								format.equalsIgnoreCase("Generic") ||
								format.equalsIgnoreCase("AES")) {
							factory = SecretKeyFactory.getInstance(format, providerName);
							sKey = (PKCS11SecretKey) factory.translateKey((SecretKey) key);
						} else {
							if (debug != null) {
								debug.text(16384L, className, "engineSetKeyEntry",
										"Keystore can not handle this key algorithm: " + format);
								debug.exit(16384L, className, "engineSetKeyEntry");
							}
							throw new KeyStoreException("Keystore can not handle this key algorithm: " + format);
						}
					} catch (Exception e) {
						if (debug != null) {
							debug.exception(16384L, className, "engineSetKeyEntry", e);
							debug.exit(16384L, className, "engineSetKeyEntry");
						}
						throw new KeyStoreException("Keystore can not handle this key: " + e.getMessage());
					}
					SecretKeyEntry si = new SecretKeyEntry();

					// if not same label, change label
					if (!((String) getValue(session, sKey.getObject(), PKCS11Object.LABEL)).equalsIgnoreCase(alias)) {
						PKCS11SecretKey newKey = changeSecKeyLabel(session, sKey, alias);
						si.key = newKey;
						si.keyObject = newKey.getObject();
					} else {
						si.key = sKey;
						si.keyObject = sKey.getObject();
					}

					// newEntry is set before the old object is destroyed. If the destroy throws,
					// the put below is still skipped and the table keeps the old entry.
					newEntry = si;
					if (origObj != null) {
						if (debug != null) {
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry",
							"destroy existing one");
						}
						session.destroyObject(origObj);
					}
				} else {
					if (debug != null) {
						debug.text(16384L, className, "engineSetKeyEntry",
						"Invalid key type");
						debug.exit(16384L, className, "engineSetKeyEntry");
					}
					throw new KeyStoreException("Invalid key type");
				}
				// The table changes last, under the lowercased alias, once every token operation
				// has succeeded.
				entries.put(alias.toLowerCase(), newEntry);

			} finally {
				sessionManager.releaseSession(session);
			}
		} // synchronized
		if (debug != null) {
			debug.exit(16384L, className, "engineSetKeyEntry");
		}
	}

	/**
	 * Copies the key with only its label changed to the alias. convertPrivKeyObj destroys the
	 * original, so the caller must use the returned key from then on.
	 */
	private PKCS11PrivateKey changePrivKeyLabel(Session session, PKCS11PrivateKey key, String alias)
	throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "changePrivKeyLabel", key.toString(), alias);
		}

		int[] att_type = {PKCS11Object.LABEL};
		Object[] att_value = {alias};
		return convertPrivKeyObj(session, att_type, att_value, key, alias);
	}

	/**
	 * Turns a session key into a token key: the copy gets TOKEN and PRIVATE set true, the alias as
	 * LABEL, and a DER-encoded SUBJECT built from the key's subject bytes.
	 */
	private PKCS11PrivateKey makePrivKeyToken(Session session, PKCS11PrivateKey key, String alias)
	throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "makePrivKeyToken", key.toString(), alias);
		}

		int[] att_type = {PKCS11Object.TOKEN, PKCS11Object.PRIVATE, PKCS11Object.LABEL, PKCS11Object.SUBJECT};
		Object[] att_value = {Boolean.TRUE, Boolean.TRUE, null, null};
		att_value[2] = alias;

		// Encode the subject as an X.500 name, or as an UnstructuredName
		// when it cannot be parsed as one.
		byte[] derSubject = null;
		byte[] subject = key.getSubject();
		if (subject != null) {
			try {
				if (debug != null) {
					debug.text(16384L, className, "makePrivKeyToken_3a", "Try DER encoding private key subject name as X500 name initially");
				}
				DerOutputStream out = new DerOutputStream();
				// ISO-8859-1 maps each byte to exactly one character, so any subject bytes give a
				// string that can be tried as an X.500 name such as "CN=Test, O=Example".
				String dn = new String(subject, "8859_1");

				X500Name x500Name = new X500Name(dn);
				x500Name.encode(out);
				derSubject = out.toByteArray();

			} catch (Exception e) {
				try {
					if (debug != null) {
						debug.text(16384L, className, "makePrivKeyToken_3b", "DER encode private key subject name as UnstructuredName instead");
					}
					DerOutputStream out = new DerOutputStream();
					String[] sname = {new String(subject, "8859_1")};
					UnstructuredName uName = new UnstructuredName(sname);
					uName.encode(out);
					derSubject = out.toByteArray();
				} catch (Exception ue) {
					if (debug != null) {
						debug.exception(16384L, className, "makePrivKeyToken_3c", ue);
					}
					throw new KeyStoreException(ue.getMessage());
				}
			}
		}

		// When the key has no subject, SUBJECT goes into the template with a null value.
		att_value[3] = derSubject;

		return convertPrivKeyObj(session, att_type, att_value, key, alias);
	}

	/**
	 * First asks the token to copy the object with the given template. If the copy throws, a new
	 * private key object is created from the values held by the Java key object, with CLASS,
	 * TOKEN, PRIVATE and LABEL fixed. The new object is then wrapped in an RSAPrivateKey or
	 * DSAPrivateKey. Once a new object exists, the source object is destroyed in finally, even
	 * when wrapping fails.
	 */
	private PKCS11PrivateKey convertPrivKeyObj(Session session, int[] att_type, 
			Object[] att_value, PKCS11PrivateKey key, String alias)
	throws KeyStoreException {

		PKCS11PrivateKey pp = null;
		PKCS11Object newObj = null;

		if (debug != null) {
			debug.entry(16384L, "PKCS11KeyStore", "convertPrivKeyObj");
		}
		// Try to copy the key object; if that fails, create a new one
		try {
			newObj = session.copy(key.getObject(), att_type, att_value);
			if (debug != null) {
				debug.text(16384L, className, "convertPrivKeyObj", "make copy of key");
			}
		} catch (Exception e) {

			if (debug != null) {
				debug.text(16384L, className, "convertPrivKeyObj", "Create as a new key not a copy. " + e.getMessage());
			}

			int[] new_att_type = null;
			Object[] new_att_value = null;
			// The rebuild ignores the template it was given and always makes a private token
			// object labelled with the alias. That one path therefore serves both a label change
			// and a token conversion.
			if (key instanceof PKCS11RSAPrivateKey) {

				PKCS11RSAPrivateKey tmpKey = (PKCS11RSAPrivateKey) key;
				new_att_type = new int[] {
						PKCS11Object.CLASS, PKCS11Object.TOKEN, PKCS11Object.PRIVATE,
						PKCS11Object.LABEL, PKCS11Object.KEY_TYPE, PKCS11Object.SUBJECT,
						PKCS11Object.ID, PKCS11Object.SIGN, PKCS11Object.SIGN_RECOVER,
						PKCS11Object.MODULUS, PKCS11Object.PRIVATE_EXPONENT, PKCS11Object.DECRYPT,
						PKCS11Object.DERIVE, PKCS11Object.SENSITIVE, PKCS11Object.COEFFICIENT,
						PKCS11Object.PUBLIC_EXPONENT, PKCS11Object.PRIME_1, PKCS11Object.PRIME_2,
						PKCS11Object.EXPONENT_1, PKCS11Object.EXPONENT_2
				};
				new_att_value = new Object[] {
						PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE, alias, PKCS11Object.RSA,
						tmpKey.getSubject(), tmpKey.getID(), tmpKey.getSign(),
						tmpKey.getSignRecover(), tmpKey.getModulus(), tmpKey.getPrivateExponent(),
						tmpKey.getDecrypt(), tmpKey.getDerive(), tmpKey.getSensitive(),
						tmpKey.getCoefficient(), tmpKey.getPublicExponent(), tmpKey.getPrime1(),
						tmpKey.getPrime2(), tmpKey.getExponent1(), tmpKey.getExponent2()
				};
			} else if (key instanceof PKCS11DSAPrivateKey) {
				PKCS11DSAPrivateKey tmpKey = (PKCS11DSAPrivateKey) key;
				new_att_type = new int[] {
						PKCS11Object.VALUE, PKCS11Object.CLASS, PKCS11Object.TOKEN,
						PKCS11Object.PRIVATE, PKCS11Object.LABEL, PKCS11Object.KEY_TYPE,
						PKCS11Object.SUBJECT, PKCS11Object.ID, PKCS11Object.SIGN,
						PKCS11Object.SIGN_RECOVER, PKCS11Object.BASE, PKCS11Object.SUBPRIME,
						PKCS11Object.PRIME, PKCS11Object.DECRYPT, PKCS11Object.DERIVE,
						PKCS11Object.SENSITIVE
				};
				// The DSA private value goes in as BigInteger.toByteArray(), the big-endian
				// two's-complement form, which can start with an extra zero byte.
				new_att_value = new Object[] {
						tmpKey.getValue().toByteArray(), PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE, 
						alias, PKCS11Object.DSA, tmpKey.getSubject(), tmpKey.getID(), tmpKey.getSign(),
						tmpKey.getSignRecover(), tmpKey.getBase(), tmpKey.getSubprime(),
						tmpKey.getPrime(), tmpKey.getDecrypt(), tmpKey.getDerive(),
						tmpKey.getSensitive()
				};
			}

			try {
				newObj = session.createObject(new_att_type, new_att_value);
			} catch (Exception ex) {
				if (debug != null) {
					debug.exception(16384L, className, "convertPrivKeyObj", ex);
					debug.exit(16384L, className, "convertPrivKeyObj");
				}
				if (newObj != null) {
					session.destroyObject(newObj);
				}
				throw new KeyStoreException(ex.getMessage());
			}
		}

		try {
			// The two wrapper constructors take their arguments in different orders: RSA takes ID,
			// subject, label, while DSA takes label, ID, subject. A key of neither class leaves pp
			// null, and null is returned.
			if (key instanceof PKCS11RSAPrivateKey) {
				PKCS11RSAPrivateKey tmpKey = (PKCS11RSAPrivateKey) key;
				pp = new RSAPrivateKey(session, newObj, tmpKey.getID(), 
						tmpKey.getSubject(), alias, Boolean.TRUE, tmpKey.getSensitive(),
						tmpKey.getSign(), tmpKey.getDecrypt(), tmpKey.getUnwrap(),
						tmpKey.getExtractable(), tmpKey.getModulus(), tmpKey.getPublicExponent(),
						tmpKey.getPrivateExponent(), tmpKey.getPrime1(), tmpKey.getPrime2(),
						tmpKey.getExponent1(), tmpKey.getExponent2(), tmpKey.getCoefficient());
			} else if (key instanceof PKCS11DSAPrivateKey) {
				PKCS11DSAPrivateKey tmpKey = (PKCS11DSAPrivateKey) key;
				pp = new DSAPrivateKey(session, newObj, alias, tmpKey.getID(),
						tmpKey.getSubject(), Boolean.TRUE, tmpKey.getSensitive(), tmpKey.getExtractable(),
						tmpKey.getPrime(), tmpKey.getSubprime(), tmpKey.getBase(), tmpKey.getValue());
			}
		} catch (InvalidKeyException e) {
			if (debug != null) {
				debug.exception(16384L, className, "convertPrivKeyObj", e);
				debug.exit(16384L, className, "convertPrivKeyObj");
			}
			throw new KeyStoreException(e.getMessage());
		} finally {
			session.destroyObject(key.getObject());
		}

		if (debug != null) {
			debug.exit(16384L, "PKCS11KeyStore", "convertPrivKeyObj");
		}
		return pp;
	}

	/**
	 * Copies a secret key with only its label changed to the alias. The original object is
	 * destroyed inside convertSecKeyObj.
	 */
	private PKCS11SecretKey changeSecKeyLabel(Session session, PKCS11SecretKey key, String alias)
	throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "changeSecKeyLabel", key.toString(), alias);
		}

		int[] att_type = {PKCS11Object.LABEL};
		Object[] att_value = {alias};
		if (debug != null) {
			debug.exit(16384L, className, "changeSecKeyLabel");
		}
		return convertSecKeyObj(session, att_type, att_value, key, alias);
	}

	/**
	 * Turns a session secret key into a private token key labelled with the alias.
	 */
	private PKCS11SecretKey makeSecKeyToken(Session session, PKCS11SecretKey key, String alias)
	throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "makeSecKeyToken", key.toString(), alias);
		}

		int[] att_type = {PKCS11Object.TOKEN, PKCS11Object.PRIVATE, PKCS11Object.LABEL};
		Object[] att_value = {Boolean.TRUE, Boolean.TRUE, alias};
		if (debug != null) {
			debug.exit(16384L, className, "makeSecKeyToken");
		}
		return convertSecKeyObj(session, att_type, att_value, key, alias);
	}

	/**
	 * Like convertPrivKeyObj, but for secret keys. When the copy fails, a new SECRET_KEY token
	 * object is built from the key's own attributes and raw value. Only a PKCS11Exception from
	 * that rebuild is turned into a KeyStoreException. The result is always a GeneralKey, and the
	 * source object is destroyed once wrapping has been tried.
	 */
	private PKCS11SecretKey convertSecKeyObj(Session session, int[] att_type, 
			Object[] att_value, PKCS11SecretKey key, String alias)
	throws KeyStoreException {

		PKCS11Object newObj = null;

		if (debug != null) {
			debug.entry(16384L, className, "convertSecKeyObj");
		}

		// Try to copy the key object; if that fails, create a new token key
		try {
			newObj = session.copy(key.getObject(), att_type, att_value);
			if (debug != null) {
				debug.text(16384L, className, "convertSecKeyObj", "make copy of secret key");
			}
		} catch (Exception e) {

			if (debug != null) {
				debug.text(16384L, className, "convertSecKeyObj", "Copy failed try to create token key");
			}

			try {
				byte[] value = null;
				// The raw value is taken only from these three key classes. For any other class,
				// VALUE goes into the template as null.
				if (key instanceof GeneralKey) {
					value = ((GeneralKey)key).getValue();
				} else if (key instanceof PKCS11DESedeKey) {
					value = ((PKCS11DESedeKey)key).getValue();
				} else if (key instanceof PKCS11DESKey) {
					value = ((PKCS11DESKey)key).getValue();
				}
				
				att_type = new int[] {
					PKCS11Object.CLASS, PKCS11Object.KEY_TYPE, PKCS11Object.ID, PKCS11Object.LABEL,
					PKCS11Object.PRIVATE, PKCS11Object.TOKEN, PKCS11Object.SENSITIVE,
					PKCS11Object.DERIVE, PKCS11Object.ENCRYPT, PKCS11Object.DECRYPT,
					PKCS11Object.WRAP, PKCS11Object.UNWRAP, PKCS11Object.VALUE
				};

				att_value = new Object[] {
					PKCS11Object.SECRET_KEY, key.getKeyType(), key.getID(), alias, 
					Boolean.TRUE, Boolean.TRUE, key.getSensitive(), key.getDerive(), 
					key.getEncrypt(), key.getDecrypt(), key.getWrap(), key.getUnwrap(), value
				};

				newObj = session.createObject(att_type, att_value);
				
			} catch (PKCS11Exception ex) {
				if (newObj != null) {
					session.destroyObject(newObj);
				}
				if (debug != null) {
					debug.exception(16384L, className, "convertSecKeyObj", ex);
					debug.exit(16384L, className, "convertSecKeyObj");
				}
				throw new KeyStoreException(ex.getMessage());
			}
		}

		GeneralKey pp = null;

		try {
			// A GeneralKey keeps the algorithm of its mechanism builder, while DES and DESede keys
			// are rewrapped as GeneralKey with fixed algorithm names.
			if (key instanceof GeneralKey) {
				GeneralKey tmpKey = (GeneralKey) key;
				pp = new GeneralKey(session, newObj, tmpKey.mechanismBuilder.getAlgorithm());
			} else if (key instanceof PKCS11DESKey) {
				pp = new GeneralKey(session, newObj, "DES");
			} else if (key instanceof PKCS11DESedeKey) {
				pp = new GeneralKey(session, newObj, "DESede");
			}
		} catch (InvalidKeyException e) {
			if (debug != null) {
				debug.exception(16384L, className, "convertSecKeyObj", e);
				debug.exit(16384L, className, "convertSecKeyObj");
			}
			throw new KeyStoreException(e.getMessage());
		} finally {
			session.destroyObject(key.getObject());
		}

		if (debug != null) {
			debug.exit(16384L, className, "convertSecKeyObj");
		}
		return pp;
	}

	// This method is not supported
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
	throws KeyStoreException {
		// Importing key bytes that are already protected is refused whatever the input, and only a
		// trace is written when tracing is on.
		if (debug != null) {
			debug.entry(16384L, className, "engineSetKeyEntry");
			debug.text(16384L, className, "engineSetKeyEntry",
			"This method is not supported");
			debug.exit(16384L, className, "engineSetKeyEntry");
		}
		throw new KeyStoreException("This method is not supported");
	}

	// Assign the given certificate to the given alias
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
	throws KeyStoreException {
		// Receives createCertObject's pair: [0] the new certificate object, [1] the session when
		// the object is a session object.
		Object[] objs = new Object[2];
		if (debug != null) {
			debug.entry(16384L, className, "engineSetCertificateEntry", alias,
					cert);
		}
		synchronized (entries) {
			Object entry = entries.get(alias.toLowerCase());
			// A certificate may replace an earlier certificate under the same alias, but never a
			// private or secret key.
			if (entry != null
					&& (entry instanceof PrivateKeyEntry || entry instanceof SecretKeyEntry)) {
				if (debug != null) {
					debug.text(16384L, className, "engineSetCertificateEntry",
					"Cannot overwrite key entry");
					debug.exit(16384L, className, "engineSetCertificateEntry");
				}
				throw new KeyStoreException("Cannot overwrite key entry");
			}

			CertificateFactory certFactory = null;
			byte[] certEncoded = null;
			// The empty branch only lets X509 certificates pass. Every other certificate type is
			// refused before the token is touched.
			if (cert instanceof X509Certificate) {
				// Only X509 certificates are supported
			} else {
				if (debug != null) {
					debug.text(16384L, className, "engineSetCertificateEntry",
					"Unsupported certificate type. Only X509 certificate is supported");
					debug.exit(16384L, className, "engineSetCertificateEntry");
				}
				throw new KeyStoreException("Unsupported certificate type. Only X509 certificate is supported");
			}

			byte[] subject = null;
			byte[] issuer = null;
			byte[] serial = null;
			// The alias, cut to 20 bytes, is used as the certificate ID
			byte[] id = null;
			// Example: the 25-character alias "abcdefghijklmnopqrstuvwxy" gives the ID
			// "abcdefghijklmnopqrst". String.getBytes replaces characters outside ISO-8859-1 with
			// '?'.
			try {
				id = alias.getBytes("8859_1");
			} catch (UnsupportedEncodingException e) {
				// Should never really happen
				id = alias.getBytes();
			}
			byte[] shortId = null;
			if (id.length > 20) {
				shortId = new byte[20];
				System.arraycopy(id, 0, shortId, 0, 20);
				id = shortId;
			}

			Session session = null;
			try {

				session = sessionManager.getObjSession();

				// The factory is needed only when the certificate is not an X509CertImpl. It
				// reparses the encoding so that the subject and issuer can be cast to X500Name and
				// DER-encoded.
				certFactory = CertificateFactory.getInstance("X509", providerName);

				if (cert instanceof X509CertImpl) {
					// The DER subject, issuer and serial number become the SUBJECT, ISSUER and
					// SERIAL_NUMBER attributes that addCertificateChain and deleteChain search on.
					X509CertImpl localCert = (X509CertImpl) cert;
					DerOutputStream out = new DerOutputStream();
					X500Name certHolder = (X500Name) localCert.getSubjectDN();
					certHolder.encode(out);
					subject = out.toByteArray();

					out = new DerOutputStream();
					certHolder = (X500Name) localCert.getIssuerDN();
					certHolder.encode(out);
					issuer = out.toByteArray();

					out = new DerOutputStream();
					CertificateSerialNumber certSerial = new CertificateSerialNumber(
							localCert.getSerialNumber());
					certSerial.encode(out);
					serial = out.toByteArray();

					certEncoded = localCert.getEncoded();

					// Boolean.TRUE makes the certificate a token object, labelled with the alias
					// and carrying the shortened ID.
					objs = createCertObject(session, alias, Boolean.TRUE, 
							certEncoded, subject, id, issuer, serial);
				} else {
					X509CertImpl localCert = (X509CertImpl) certFactory
					.generateCertificate(new ByteArrayInputStream(cert
							.getEncoded()));
					DerOutputStream out = new DerOutputStream();
					X500Name certHolder = (X500Name) localCert.getSubjectDN();
					certHolder.encode(out);
					subject = out.toByteArray();

					out = new DerOutputStream();
					certHolder = (X500Name) localCert.getIssuerDN();
					certHolder.encode(out);
					issuer = out.toByteArray();

					out = new DerOutputStream();
					CertificateSerialNumber certSerial = new CertificateSerialNumber(
							localCert.getSerialNumber());
					certSerial.encode(out);
					serial = out.toByteArray();

					certEncoded = localCert.getEncoded();
					objs = createCertObject(session, alias, Boolean.TRUE, 
							certEncoded, subject, id, issuer, serial);
				}
				// A certificate entry set again gives up its old token object.
				if (entry != null) {
					// The new object is created before the old one is destroyed, so a failed
					// create leaves the earlier certificate on the token.
					session.destroyObject(((TrustedCertEntry) entry).certObject);
				}
			} catch (Exception e) {
				if (debug != null) {
					debug.exception(16384L, className, "engineSetCertificateEntry", e);
					debug.exit(16384L, className, "engineSetCertificateEntry");
				}
				throw new KeyStoreException("Cannot store certificate :" + 
						e.getMessage());
			} finally {
				sessionManager.releaseSession(session);
			}
			TrustedCertEntry cEntry = new TrustedCertEntry();
			// The entry holds the caller's Certificate object, not the reparsed copy.
			cEntry.cert = cert;
			cEntry.certObject = (PKCS11Object) objs[0];
			// A session recorded here is later released with removeObject in engineDeleteEntry,
			// the counterpart of the addObject call in createCertObject.
			if (objs[1] != null) {
				if (debug != null) {
					debug.text(
							16384L,
							"PKCS11KeyStore",
							"engineSetCertificateEntry",
							"certificate is session object, session " + objs[1]);
				}
				cEntry.session = (Session) objs[1];
			}
			entries.put(alias.toLowerCase(), cEntry);
		} // synchronized
		if (debug != null) {
			debug.exit(16384L, className, "engineSetCertificateEntry");
		}
	}

	/**
	 * Writes a private key's chain as certificate objects labelled with the alias and carrying the
	 * key's ID. The first certificate is always created. Each later one is created only when no
	 * token certificate with the same subject and serial number exists yet, so an issuer shared by
	 * several keys is stored once. A null chain writes nothing.
	 */
	private void addCertificateChain(Session session, String alias, byte[] id, 
			Certificate[] certificateChain, boolean onToken)
	throws KeyStoreException {
		if (debug != null) {
			debug.entry(16384L, className, "addCertificateChain", alias,
					Boolean.valueOf(onToken));
		}

		// Search template for an existing cert object:
		// token, class, subject and serial number
		int[] att_type = {PKCS11Object.TOKEN, PKCS11Object.CLASS, PKCS11Object.SUBJECT, PKCS11Object.SERIAL_NUMBER};
		X509CertImpl o509Cert = null;
		byte[] serial = null;
		byte[] issuer = null;
		byte[] subject = null;

		if (certificateChain == null) {
			if (debug != null) {
				debug.text(16384L, className, "addCertificateChain",
				"cert chain is null");
				debug.exit(16384L, className, "addCertificateChain");
			}
			return;
		}

		try {

			CertificateFactory certFactory = null;
			// Element 0 is the certificate for the key itself and is written without a duplicate
			// check.
			Certificate origCert = certificateChain[0];

			certFactory = CertificateFactory.getInstance("X509", providerName);
			if (origCert instanceof X509CertImpl) {
				o509Cert = (X509CertImpl) origCert;
				DerOutputStream out = new DerOutputStream();
				X500Name certHolder = (X500Name) o509Cert.getSubjectDN();
				certHolder.encode(out);
				subject = out.toByteArray();

				out = new DerOutputStream();
				certHolder = (X500Name) o509Cert.getIssuerDN();
				certHolder.encode(out);
				issuer = out.toByteArray();

				out = new DerOutputStream();
				CertificateSerialNumber certSerial = new CertificateSerialNumber(
						o509Cert.getSerialNumber());
				certSerial.encode(out);
				serial = out.toByteArray();
			} else {
				o509Cert = (X509CertImpl) certFactory
				.generateCertificate(new ByteArrayInputStream(origCert
						.getEncoded()));
				DerOutputStream out = new DerOutputStream();
				X500Name certHolder = (X500Name) o509Cert.getSubjectDN();
				certHolder.encode(out);
				subject = out.toByteArray();

				out = new DerOutputStream();
				certHolder = (X500Name) o509Cert.getIssuerDN();
				certHolder.encode(out);
				issuer = out.toByteArray();

				out = new DerOutputStream();
				CertificateSerialNumber certSerial = new CertificateSerialNumber(
						o509Cert.getSerialNumber());
				certSerial.encode(out);
				serial = out.toByteArray();

			}

			if (debug != null) {
				debug.text(16384L, className, "addCertificateChain",
				"Alias = " + alias);
				debug.text(16384L, className, "addCertificateChain",
				"id = " + new HexDumpEncoder().encode(id));
			}

			byte[] certEncoded = o509Cert.getEncoded();
			createCertObject(session, alias, Boolean.TRUE, certEncoded, subject, id, issuer, serial);

			//		Create the rest of the certificate chain.
			for (int a = 1; a < certificateChain.length; a++) {
				Certificate o_cert = certificateChain[a];

				if (o_cert instanceof X509CertImpl) {
					o509Cert = (X509CertImpl) o_cert;
					DerOutputStream out = new DerOutputStream();
					X500Name certHolder = (X500Name) o509Cert.getSubjectDN();
					certHolder.encode(out);
					subject = out.toByteArray();

					out = new DerOutputStream();
					certHolder = (X500Name) o509Cert.getIssuerDN();
					certHolder.encode(out);
					issuer = out.toByteArray();

					out = new DerOutputStream();
					CertificateSerialNumber certSerial = new CertificateSerialNumber(
							o509Cert.getSerialNumber());
					certSerial.encode(out);
					serial = out.toByteArray();
				} else {
					o509Cert = (X509CertImpl) certFactory
					.generateCertificate(new ByteArrayInputStream(o_cert
							.getEncoded()));
					DerOutputStream out = new DerOutputStream();
					X500Name certHolder = (X500Name) o509Cert.getSubjectDN();
					certHolder.encode(out);
					subject = out.toByteArray();

					out = new DerOutputStream();
					certHolder = (X500Name) o509Cert.getIssuerDN();
					certHolder.encode(out);
					issuer = out.toByteArray();

					out = new DerOutputStream();
					CertificateSerialNumber certSerial = new CertificateSerialNumber(
							o509Cert.getSerialNumber());
					certSerial.encode(out);
					serial = out.toByteArray();
				}
				
				// Search for existing cert object
				PKCS11Object pkcs11obj = null;			
				
				Object[] att_value1 = {Boolean.TRUE, PKCS11Object.CERTIFICATE, 
						subject, serial};
				// PKCS#11 allows one active object search per session, so every search here is
				// closed with findObjectsFinal before the next operation. Only the first match is
				// needed.
				session.findObjectsInit(att_type, att_value1);
				pkcs11obj = session.findObject();
				session.findObjectsFinal();

				if (debug != null) {
					debug.text(16384L, className, "addCertificateChain",
							"pkcs11obj = " + pkcs11obj);
				}
				
				// Example: two keys issued by the same intermediate CA. The second call finds the
				// intermediate stored by the first and skips it.
				if (pkcs11obj == null) {
					certEncoded = o509Cert.getEncoded();
					createCertObject(session, alias, Boolean.TRUE, certEncoded, subject, id, issuer, serial);						
				}				
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, "addCertificateChain", e);
				debug.exit(16384L, className, "addCertificateChain");
			}
			throw new KeyStoreException(e.getMessage());
		}
		if (debug != null) {
			debug.exit(16384L, className, "addCertificateChain");
		}
	}

	/**
	 * Creates one X.509 certificate object from the DER values it is given. sFlag becomes the
	 * TOKEN attribute and PRIVATE is always false, so under PKCS#11 the certificate is readable
	 * without a login. Returns [object, session], where the session is set only for a session
	 * object, after addObject has been called on it.
	 */
	private Object[] createCertObject(Session session, String alias, Boolean sFlag, 
			byte[] certEncoded, byte[] subject, byte[] id, byte[] issuer, byte[] serial) 
	throws KeyStoreException {
		
		if (debug != null) {
			debug.entry(16384L, className, "createCertObject", alias, sFlag);
		}
		
		int att_type[] = {
				PKCS11Object.CLASS, PKCS11Object.TOKEN, PKCS11Object.PRIVATE, PKCS11Object.LABEL,
				PKCS11Object.CERTIFICATE_TYPE, PKCS11Object.ID, PKCS11Object.SUBJECT,
				PKCS11Object.SERIAL_NUMBER, PKCS11Object.VALUE, PKCS11Object.ISSUER
		};
		Object att_value[] = {
				PKCS11Object.CERTIFICATE, sFlag, Boolean.FALSE, alias, 
				PKCS11Object.X_509, id, subject, serial, certEncoded, issuer
		};
		
		Object[] objs = new Object[2];
		PKCS11Object newCert = null;
	
		try {
			newCert = session.createObject(att_type, att_value);
			if (!sFlag.booleanValue()) {
				if (debug != null) {
					debug.text(
							16384L,
							"PKCS11KeyStore",
							"createCertObject",
							"certificate is session object, session is "
									+ session);
				}
				session.addObject();
				objs[1] = session;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, "createCertObject", e);
				debug.exit(16384L, className, "createCertObject");
			}
			throw new KeyStoreException("Cannot store certificate: " + e.getMessage());
		}
		
		if (debug != null) {
			debug.exit(16384L, className, "createCertObject");
		}
		objs[0] = newCert;
		return objs;
	}

	// Delete the entry identified by the given alias from the keystore.
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		// For a private key this removes the matching session key object, the public key on the
		// token and the stored chain, in that order. A secret key needs only the first step, and a
		// certificate entry destroys its certificate object. An unknown alias touches nothing, and
		// the remove below does nothing for it.
		if (debug != null) {
			debug.entry(16384L, className, "engineDeleteEntry", alias);
		}
		synchronized (entries) {
			Object entry = null;
			Session session = null;
			try {
				session = sessionManager.getOpSession();
				if (engineIsKeyEntry(alias)) {
					entry = entries.get(alias.toLowerCase());
					if ((entry != null) && entry instanceof PrivateKeyEntry) {
						PrivateKeyEntry pi = (PrivateKeyEntry) entry;
						deleteKey(session, (PKCS11Key) pi.key, PKCS11Object.PRIVATE_KEY);
						deletePublicKey(session, pi.chain, (PKCS11Key) pi.key);
						deleteChain(session, ((PKCS11Key) pi.key).getID());
						// The holder's fields are cleared so that a caller still holding the
						// holder does not keep references to destroyed objects.
						pi.chain = null;
						pi.key = null;
						pi.keyObject = null;
					} else {
						SecretKeyEntry si = (SecretKeyEntry) entry;
						deleteKey(session, (PKCS11Key) si.key, PKCS11Object.SECRET_KEY);
						si.key = null;
						si.keyObject = null;
					}
				} else if (engineIsCertificateEntry(alias)) {
					entry = entries.get(alias.toLowerCase());
					TrustedCertEntry tc = (TrustedCertEntry) entry;
					session.destroyObject(tc.certObject);
					if (tc.session != null) {
						tc.session.removeObject();
						tc.session = null;
					}
					tc.cert = null;
					tc.certObject = null;
				}
			} finally {		
				sessionManager.releaseSession(session);
			}
			entries.remove(alias.toLowerCase());
		} // synchronized
		if (debug != null) {
			debug.exit(16384L, className, "engineDeleteEntry");
		}
	}

	/**
	 * Finds and destroys the first object that is not on the token and not private, of the given
	 * class, with the key's label and ID. A null label or an empty ID is left out of the search
	 * rather than matched as a value.
	 */
	private void deleteKey(Session session, PKCS11Key key, int obj_class) {

		if (debug != null) {
			debug.entry(16384L, className, "deleteKey", key.toString(), Integer.valueOf(obj_class));
		}
		// Find the session object by class, label and ID.
		PKCS11Object pp = null;
		String keyLabel = key.getLabel();
		byte[] keyID = key.getID();
		key.getKeyType();
		key.rm();

		// The template has five slots, one fewer for each criterion left out. Example: label "k1"
		// with an empty ID gives four slots, TOKEN, CLASS, PRIVATE, LABEL, and search_size ends at
		// 4.
		int size = 5;
		if (keyLabel == null) {
			size--;
		}
		
		if (keyID == null || keyID.length == 0) {
			size--;
		}

		int search_size = 0;
		int att_type[] = new int [size];
		Object att_value[] = new Object[size];
		
		att_type[search_size] = PKCS11Object.TOKEN;
		att_value[search_size++] = Boolean.FALSE;

		att_type[search_size] = PKCS11Object.CLASS;
		att_value[search_size++] = Integer.valueOf(obj_class);

		att_type[search_size] = PKCS11Object.PRIVATE;
		att_value[search_size++] = Boolean.FALSE;

		if (keyLabel != null) {
			att_type[search_size] = PKCS11Object.LABEL;
			att_value[search_size++] = keyLabel;
		}
		
		if (keyID != null && keyID.length > 0) {
			att_type[search_size] = PKCS11Object.ID;
			att_value[search_size++] = keyID;
		}

		session.findObjectsInit(att_type, att_value);
		pp = session.findObject();
		session.findObjectsFinal();

		if (pp == null) {

			if (debug != null) {
				debug.exit(16384L, className, "deleteKey", "No Session object found.");
			}

		} else {
			session.destroyObject(pp);
			if (debug != null) {
				debug.exit(16384L, className, "deleteKey", "Session object found.");
			}
		}
	}

	/**
	 * When chain[0] gives a PKCS11PublicKey, the public key is found by its key values plus label
	 * and ID. Without a chain, or when its first certificate gives another provider's key, it is
	 * found by type, label and ID alone. Only the first match is destroyed, and types other than RSA and
	 * DSA are left alone.
	 */
	private void deletePublicKey(Session session, Certificate[] chain, PKCS11Key key) {
		if (debug != null) {
			debug.entry(16384L, className, "deletePublicKey", chain, key.toString());
		}
		// This is a search criteria for public key object
		// search criteria are token bool, key type
		int[] att_type = null;
		Object[] att_value = null;
		PKCS11PublicKey pkey = null;
		
		if (chain != null && chain[0] != null && chain[0].getPublicKey() instanceof PKCS11PublicKey) {
			pkey = (PKCS11PublicKey)((X509Certificate)chain[0]).getPublicKey();
		} else {
			if (debug != null) {
				debug.text(16384L, className, "deletePublicKey", "No cert associated with private key.");
			}
			
			// With no usable public key to compare, the search relies on the token flag, key type,
			// label and ID, so any public key that shares them is destroyed.
			att_type = new int [] {
				PKCS11Object.TOKEN, PKCS11Object.KEY_TYPE, PKCS11Object.CLASS, PKCS11Object.LABEL,
				PKCS11Object.ID
			};

			att_value = new Object[] {
				Boolean.TRUE, key.getKeyType(), PKCS11Object.PUBLIC_KEY, 
				key.getLabel(), key.getID()
			};

			PKCS11Object pp = null;
			session.findObjectsInit(att_type, att_value);
			pp = session.findObject();
			session.findObjectsFinal();

			if (pp == null) {
				if (debug != null) {
					debug.exit(16384L, className, "deletePublicKey", "No object found.");
				}
			} else {
				if (debug != null) {
					debug.exit(16384L, className, "deletePublicKey", "Object = " + pp);
				}
				session.destroyObject(pp);
				if (debug != null) {
					debug.exit(16384L, className, "deletePublicKey", "Object found.");
				}
			}
			return;
		}
		
		// Matching on the key values as well as label and ID ensures that the public key removed
		// is the one paired with this private key. An object with the same values but another
		// label is kept.
		if (pkey.getKeyType() == PKCS11Object.RSA) {
			PKCS11RSAPublicKey rsa = (PKCS11RSAPublicKey)pkey;
			att_type = new int[] {
				PKCS11Object.TOKEN, PKCS11Object.KEY_TYPE, PKCS11Object.CLASS, PKCS11Object.MODULUS,
				PKCS11Object.PUBLIC_EXPONENT, PKCS11Object.LABEL, PKCS11Object.ID
			};

			att_value = new Object[] {
				Boolean.TRUE, PKCS11Object.RSA, PKCS11Object.PUBLIC_KEY, 
				rsa.getModulus(), rsa.getPublicExponent(), key.getLabel(),
				key.getID()
			};
		} else if (pkey.getKeyType() == PKCS11Object.DSA) {
			PKCS11DSAPublicKey dsa = (PKCS11DSAPublicKey)pkey;
			//		Put DSA public key search criteria
			att_type = new int[] {
				PKCS11Object.TOKEN, PKCS11Object.KEY_TYPE, PKCS11Object.CLASS, PKCS11Object.PRIME,
				PKCS11Object.SUBPRIME, PKCS11Object.BASE, PKCS11Object.VALUE, PKCS11Object.LABEL,
				PKCS11Object.ID
			};

			att_value = new Object[] {
				Boolean.TRUE, PKCS11Object.DSA, PKCS11Object.PUBLIC_KEY, 
				dsa.getPrime(), dsa.getSubprime(), dsa.getBase(), 
				dsa.getValue().toByteArray(), key.getLabel(), key.getID()
			};
		} else {
			if (debug != null) {
				debug.exit(16384L, className, "deletePublicKey", "Key type not RSA or DSA");
			}
			return;
		}

		PKCS11Object pp = null;
		session.findObjectsInit(att_type, att_value);
		pp = session.findObject();
		session.findObjectsFinal();

		if (pp == null) {
			if (debug != null) {
				debug.exit(16384L, className, "deletePublicKey", "No object found.");
			}
		} else {
			session.destroyObject(pp);
			if (debug != null) {
				debug.exit(16384L, className, "deletePublicKey", "Object found.");
			}
		}
	}

	/**
	 * Removes the certificates stored under a key's ID and then walks up the issuer chain. An
	 * issuing certificate is destroyed only when no other certificate names it as issuer. The
	 * self-signed root that ends the walk is never destroyed. The walk also ends at an issuer that
	 * cannot be found by subject.
	 */
	private void deleteChain(Session session, byte[] id) {
		// Search templates for cert objects by ID, by subject and by issuer
		int[] att_type_1 = {PKCS11Object.TOKEN, PKCS11Object.CLASS, PKCS11Object.ID};
		int[] att_type_2 = {PKCS11Object.TOKEN, PKCS11Object.CLASS, PKCS11Object.SUBJECT};
		int[] att_type_3 = {PKCS11Object.TOKEN, PKCS11Object.CLASS, PKCS11Object.ISSUER};
		Object[] att_value_1 = {Boolean.TRUE, PKCS11Object.CERTIFICATE, null};
		Object[] att_value_2 = {Boolean.TRUE, PKCS11Object.CERTIFICATE,  null};
		Object[] att_value_3 = {Boolean.TRUE, PKCS11Object.CERTIFICATE,  null};
		byte[] subject = null;
		byte[] issuer = null;
		PKCS11Object pp = null;

		if (debug != null) {
			debug.entry(16384L, className, "deleteChain", new HexDumpEncoder().encode(id));
		}

		// The search starts from the first certificate carrying the key's ID, the one
		// addCertificateChain wrote first.
		att_value_1[2] = id;
		session.findObjectsInit(att_type_1, att_value_1);
		pp = session.findObject();
		session.findObjectsFinal();

		if (pp == null) {
			if (debug != null) {
				debug.exit(16384L, className, "deleteChain", "Delete Cert not found.");
			}
			return;
		} else {
			if (debug != null) {
				debug.text(16384L, className, "deleteChain", "Delete Cert found.");
			}
		}

		// Subject and issuer are read before the destroy, since the object's attributes cannot be
		// read once it is gone.
		subject = (byte[]) getValue(session, pp, PKCS11Object.SUBJECT);
		issuer = (byte[]) getValue(session, pp, PKCS11Object.ISSUER);
		session.destroyObject(pp);

		if (bytesEquals(issuer, subject)) {
			if (debug != null) {
				debug.exit(16384L, className, "deleteChain", "Deleted Cert self-signed.");
			}
			return;
		}

		// Example: leaf, intermediate, root. The leaf is destroyed above. The loop finds the
		// intermediate by subject, sees that no certificate still names it as issuer, and destroys
		// it. It then finds the root, sees that issuer equals subject, and stops with the root
		// kept.
		byte[] tmpIss = issuer;
		while (true) {
			att_value_2[2] = tmpIss;
			session.findObjectsInit(att_type_2, att_value_2);
			PKCS11Object chainCert = session.findObject();
			session.findObjectsFinal();
			if (debug != null) {
				debug.text(16384L, className, "deleteChain", "Delete Chain Cert pkcs11obj = " + chainCert);
			}

			// A chain whose issuer is not on the token, e.g. a key's own certificate alone, ends here.
			if (chainCert == null) {
				if (debug != null) {
					debug.text(16384L, className, "deleteChain", "Issuer certificate not found");
				}
				break;
			}
			subject = (byte[]) getValue(session, chainCert, PKCS11Object.SUBJECT);
			issuer = (byte[]) getValue(session, chainCert, PKCS11Object.ISSUER);

			// look for a cert still issued by this one
			att_value_3[2] = subject;
			session.findObjectsInit(att_type_3, att_value_3);
			pp = session.findObject();
			session.findObjectsFinal();

			// This test comes before any destroy because a self-signed certificate names itself as
			// issuer, so the search above would always find it.
			if (bytesEquals(issuer, subject)) {
				if (debug != null) {
					debug.text(16384L, className, "deleteChain", "Delete Chain Cert is self-signed.");
				}
				break;
			}
			tmpIss = issuer;

			if (debug != null) {
				debug.text(16384L, className, "deleteChain", "Delete Chain Cert delete = " + pp);
			}

			if (pp == null) {
				// No other cert was issued by this one, so it can be removed.
				session.destroyObject(chainCert);
			}
		}

		if (debug != null) {
			debug.exit(16384L, className, "deleteChain");
		}

	}

	// Return all the defined aliases
	@Override
	public Enumeration engineAliases() {
		// The keys are the lowercased aliases, so a name set as "MyKey" is listed as "mykey". The
		// Enumeration reads the live table.
		return entries.keys();
	}

	// Determine if the keystore contains an entry identified by the given alias
	@Override
	public boolean engineContainsAlias(String alias) {
		// Case-insensitive, like every lookup in this class.
		return entries.containsKey(alias.toLowerCase());
	}

	// Return the number of entries in the keystore
	@Override
	public int engineSize() {
		return entries.size();
	}

	// Determine if the keystore contains a key entry identified by the given
	// alias name
	@Override
	public boolean engineIsKeyEntry(String alias) {
		// True for both private and secret key entries.
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null
				&& (entry instanceof PrivateKeyEntry || entry instanceof SecretKeyEntry)) {
			result = true;
		}
		return result;
	}

	// Determine if the keystore contains a certificate entry identified by the
	// given alias name
	@Override
	public boolean engineIsCertificateEntry(String alias) {
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null && entry instanceof TrustedCertEntry) {
			result = true;
		}
		return result;
	}

	// Return the name of the entry that matches the given certificate
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		// Scans every entry and compares the certificate by equals. Trusted certificates are
		// compared directly, private keys by the first certificate of their chain, and secret keys
		// are skipped. Hashtable order is unspecified, so when the same certificate sits under two
		// aliases either one may be returned.
		Enumeration<String> aliases = entries.keys();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Object entry = entries.get(alias);
			Certificate c = null;
			if (entry instanceof TrustedCertEntry) {
				c = ((TrustedCertEntry) entry).cert;
			} else if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).chain != null) {
				c = (((PrivateKeyEntry) entry).chain)[0];
			} else {
				continue;
			}
			if (c.equals(cert)) {
				return alias;
			}
		}
		return null;
	}

	// This method is not supported
	@Override
	public void engineStore(OutputStream stream, char[] passwd)
	throws IOException, NoSuchAlgorithmException, CertificateException {
		// The entries live on the token and are written there as they are set, so there is no
		// stream form to store.
		throw new IOException("This method is not supported");
	}

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter loadParameter) throws IOException, NoSuchAlgorithmException, CertificateException {
		// A PasswordProtection logs in through the password form of engineLoad. A
		// CallbackHandlerProtection logs in through the provider with the handler, then loads with
		// a null password so that no second login is tried.
		if (loadParameter == null) {
			throw new IllegalArgumentException("LoadStoreParameter must not be null");
		}
		KeyStore.ProtectionParameter protParamspec = loadParameter.getProtectionParameter();
		if (protParamspec instanceof KeyStore.PasswordProtection) {
			engineLoad(null, ((KeyStore.PasswordProtection)protParamspec).getPassword());
		} else if (protParamspec instanceof KeyStore.CallbackHandlerProtection) {
			CallbackHandler callbackHandler = ((KeyStore.CallbackHandlerProtection)protParamspec).getCallbackHandler();

			Provider p = Security.getProvider(providerName);
			try {
				((IBMPKCS11Impl)p).login(null, callbackHandler);
			} catch (PKCS11Exception pe) {
				//ignore already logged in errors
				if (pe.getCode() != 256) {
					throw new IOException(pe.getMessage());
				}
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			engineLoad(null, null);
		} else {
			throw new IllegalArgumentException("ProtectionParameter must be a" + 
					"PasswordProtection or CallbackHandlerProtection");
		}		
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
			debug.entry(16384L, className, "engineLoad");
		}
		Session session = null;

		synchronized(entries) {
			try {
				session = sessionManager.getOpSession();
				//	Log in if the password is specified.
				if (password != null) {
					try {
						session.login(false, new String(password));
					} catch (PKCS11Exception pe) {
						//ignore already logged in errors
						if (pe.getCode() != 256) {
							throw new IOException(pe.getMessage());
						}
					}
				}

				//		Remove former entries completely.
				entries.clear();
				Object[] values = null;
				Object[] attributes = null;

				CertificateFactory certFactory = null;
				try {
					certFactory = CertificateFactory.getInstance("X509", providerName);
				} catch (Exception cfe) {
					if (debug != null) {
						cfe.printStackTrace();
						if (debug != null) {
							debug.exit(16384L, className, "engineLoad");
						}
						System.exit(1);
					}
				}

				// Vectors to save off the private keys, secret keys and certs.
				Vector<PKCS11Object> privkeysV = new Vector<PKCS11Object>();
				Vector<PKCS11Object> secretkeysV = new Vector<PKCS11Object>();
				Vector<PKCS11CertObj> certobjectsV = new Vector<PKCS11CertObj>();

				PKCS11Object obj = null;
				//		Initialize Search Parameters and Put in the Session.
				session.findObjectsInit(null, null);

				while((obj = session.findObject()) != null) {
					Object cl = null;
					cl = getValue(session, obj, PKCS11Object.CLASS);
					if (cl != null && ((Integer)cl).equals(PKCS11Object.PRIVATE_KEY)) {
						if (debug != null) {
							debug.text(16384L, className, "engineLoad", "found PRIVATE KEY");
						}
						privkeysV.add(obj);
					} else if (cl != null && ((Integer)cl).equals(
							PKCS11Object.CERTIFICATE)) {
						if (debug != null) {
							debug.text(16384L, className, "engineLoad", "found CERTIFICATE");
						}
						certobjectsV.add(new PKCS11CertObj(obj));
					} else if (cl != null && ((Integer)cl).equals(
							PKCS11Object.SECRET_KEY)) {
						if (debug != null) {
							debug.text(16384L, className, "engineLoad", "found SECRET_KEY");
						}
						secretkeysV.add(obj);
					}
				}
				session.findObjectsFinal();
				if (debug != null) {
					debug.text(16384L, className, "engineLoad", "# privkeys"
							+ "=" + privkeysV.size() + " # certs"
							+ "=" + certobjectsV.size() + " # secret keys"
							+ "=" + secretkeysV.size());
				}

				// Private keys are named first, then secret keys, then certificates, so when
				// labels collide the private key keeps the bare label. Unlabelled keys are named
				// privatekey0, privatekey1 and so on, each counter going up only when a name is
				// taken.
				String defaultbase = "privateKey";
				int keycount = 0;
				int labelextension = 0;

				int certnum;
				if (privkeysV.size() > 0) {

					Enumeration<PKCS11Object> e = privkeysV.elements();
					// Put each private key in the hashtable
					// that is attached to a cert.
					int keynum = 0;
					if (debug != null) {
						debug.text(16384L, className, "engineLoad", "now find key and certs");
					}
					Object p = null;
					PKCS11Object kObj = null;
					byte[] keyId = null;
					byte[] subject = null;
					Object label = "e";
					while (e.hasMoreElements()) {
						kObj = e.nextElement();
						Object[] val = null;
						// One call reads label, ID and subject together. The subject is read but
						// not used in what follows.
						val = getValues(session, kObj, new int[] {PKCS11Object.LABEL, PKCS11Object.ID, PKCS11Object.SUBJECT});
						label = (String)val[0];

						keyId = (byte[])val[1];
						subject = (byte[])val[2];

						if (debug != null) {
							debug.text(16384L, className, "engineLoad", "within the private key loop");
						}

						String dID = "e";
						// A private key without an ID is never added to the map, and neither is a
						// key of a type other than RSA, DSA or ECDSA, or one that cannot be built.
						if (keyId != null) {
							Integer ktype = 
								(Integer) getValue(session, kObj, PKCS11Object.KEY_TYPE);
							PrivateKey privKey = null;
							if (debug != null) {
								debug.text(16384L, className, "engineLoad", "Key Type=" + ktype.toString());
							}
							// The first constructor reads the key's attributes itself. If it
							// throws for any reason, a second one is given attributes read one by
							// one here, without the private exponent or CRT values.
							if (ktype.equals(PKCS11Object.RSA)) {
								try {
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "Constructure RSA(...) clear");
									}
									privKey = new RSAPrivateKey(session, kObj);
								} catch (Exception e1) {
									try {
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "Constructure RSA() hardware");
										}
										privKey = new RSAPrivateKey(session, kObj, 
												(byte[])getValue(session, kObj, PKCS11Object.ID), 
												(byte[])getValue(session, kObj, PKCS11Object.SUBJECT),
												(String)getValue(session, kObj, PKCS11Object.LABEL), 
												(Boolean)getValue(session, kObj, PKCS11Object.TOKEN), 
												(Boolean)getValue(session, kObj, PKCS11Object.SENSITIVE), 
												(Boolean)getValue(session, kObj, PKCS11Object.SIGN), 
												(Boolean)getValue(session, kObj, PKCS11Object.DECRYPT), 
												(Boolean)getValue(session, kObj, PKCS11Object.UNWRAP), 
												(Boolean)getValue(session, kObj, PKCS11Object.EXTRACTABLE), 
												(BigInteger)getValue(session, kObj, PKCS11Object.MODULUS),
												(BigInteger)getValue(session, kObj, PKCS11Object.PUBLIC_EXPONENT));
									} catch (InvalidKeyException rsae) {
										if (debug != null) {
											debug.exception(16384L, className, "engineLoad_2", rsae);
										}
									}
								}
							} else if (ktype.equals(PKCS11Object.DSA)) {
								try {
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "Constructure DSA(...) clear");
									}
									privKey = new DSAPrivateKey(session, kObj);
								} catch (Exception e1) {
									try {
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "Constructure DSA() hardware");
										}
										privKey = new DSAPrivateKey(session, kObj,
												(String)getValue(session, kObj, PKCS11Object.LABEL),
												(byte[])getValue(session, kObj, PKCS11Object.ID),
												(byte[])getValue(session, kObj, PKCS11Object.SUBJECT), 
												(Boolean)getValue(session, kObj, PKCS11Object.TOKEN),
												(Boolean)getValue(session, kObj, PKCS11Object.SENSITIVE),
												(Boolean)getValue(session, kObj, PKCS11Object.EXTRACTABLE));
									} catch (InvalidKeyException dsae) {
										if (debug != null) {
											debug.exception(16384L, className, "engineLoad_3", dsae);
										}
									}
								}
							} else
								if (ktype.equals(PKCS11Object.ECDSA)){
									try {				  			  				  			
										if (debug != null){debug.text(16384L, className, "engineLoad", "Construct ECDSA() key");}				  			  			
										privKey = new PKCS11ECPrivateKey(session, kObj, null, null, null, 
									  		(byte[])session.getAttrValue(kObj,
									  		PKCS11Object.EC_PARAMS));
									} catch (InvalidKeyException ecdsae) {
										if (debug != null){debug.exception(16384L, className, "engineLoad", ecdsae);}
									}
								} else {
									continue;
								}
							// A key that neither constructor could build is left out as well.
							if (privKey == null) {
								continue;
							}

							// Find the certificate matching this key and build its chain.
							ArrayList<Certificate> fromDB = null;
							HashSet<TrustAnchor> anchors = null;
							X509Certificate matchedCert = null;
							PKIXBuilderParameters builderParams = null;
							X509Certificate[] chain = null;
							// The key is paired with a certificate only when a signature made over
							// this fixed message with the private key verifies with the
							// certificate's public key. A matching ID alone is not enough.
							byte[] message = "testmessage_a very long test message".getBytes();
							// Each key is tested against every certificate. PKCS11CertObj caches
							// IDs, so each certificate's ID is read from the token once for the
							// whole load.
							certnum = certobjectsV.size();
							Enumeration<PKCS11CertObj> enumCert = certobjectsV.elements();
							PKCS11CertObj ck = null;
							for (int c = 0; c < certnum; c ++) {
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "going through cert objects");
								}
								ck = enumCert.nextElement();
								byte[] cID = ck.getKeyIdentifier(session);
								if (debug != null && cID != null) {
									debug.text(16384L, "PKCS11KeyStore", "engineLoad", "certificate object key identifier " +
											new HexDumpEncoder().encode(cID) + ", private key object key identifier " +
											new HexDumpEncoder().encode(keyId));
								}

								// A key without an ID never gets this far, and a certificate
								// without an ID never matches.
								if ((cID != null) && bytesEquals(keyId, cID)) {
									X509Certificate theCert = ck.getX509Certificate(certFactory, session);
									if ( theCert == null ) {
										throw new IOException("KeyStore error: certificate object handle is invalid");
									}
									PublicKey theKey = theCert.getPublicKey();

									//	Check that the private key matches the certificate's public key
									java.security.Signature sig = null;
									try {
										// This provider's Signature is tried first, with the key's
										// algorithm name used as the signature algorithm. If it
										// cannot be created, any installed provider is used.
										sig = java.security.Signature.getInstance(privKey.getAlgorithm(), providerName);
									} catch (Exception ce) {
										sig = java.security.Signature.getInstance(privKey.getAlgorithm());
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "Error creating signature: " + ce.getMessage());
										}
									}
									try {
										sig.initSign(privKey);
										sig.update(message);
										byte[] sigBytes = sig.sign();
										// Verify with the certificate's public key
										sig.initVerify(theKey);
										sig.update(message);
										// Verifying generated and Recieved Signatures
										if (sig.verify(sigBytes)) {
											matchedCert = theCert;
											if (debug != null) {
												debug.text(16384L, "PKCS11KeyStore", "engineLoad", "signature verified, found matched key pair");
											}
										} else {
											// A failed verify moves on to the next certificate,
											// leaving this one out of the store and the anchors.
											continue;		
										}
									} catch (Exception ce) {
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "Error checking signature: " + ce.getMessage());
										}
									}

									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "found cert at pos" + c + " # of certs now = " 
												+ (fromDB == null ? 0 : fromDB.size()));
										debug.text(16384L, className, "engineLoad", "found cert = " + matchedCert);
									}

									// fromDB and anchors gather every certificate for this key
									// that got past the signature check or raised an error during
									// it. Each one serves as a store member and as a trust anchor
									// for the path build.
									if (fromDB == null) {
										fromDB = new ArrayList<Certificate>();
										anchors = new HashSet<TrustAnchor>();
									}

									fromDB.add(theCert);

									anchors.add(new TrustAnchor(theCert, null));

									// The path build runs only once a signature has verified.
									// Revocation checks are off and the path length has no limit.
									if (matchedCert != null) {
										try {
											CertPathBuilder certBuilder = CertPathBuilder.getInstance("PKIX", "IBMCertPath");
											X509CertSelector certSel = new X509CertSelector();
											if (debug != null) {
												debug.text(16384L, className, "engineLoad", "building certpath");
											}
											if (matchedCert != null) {
												certSel.setCertificate(matchedCert);
												builderParams = new PKIXBuilderParameters(anchors, certSel); 

												// No revocation checking and no path length limit.
												builderParams.setRevocationEnabled(false);
												builderParams.setMaxPathLength(-1);
											}
											builderParams.addCertStore(CertStore.getInstance("Collection"
													, new CollectionCertStoreParameters(fromDB)
													, "IBMCertPath"));
											PKIXCertPathBuilderResult certResult;
											try {
												certResult = (PKIXCertPathBuilderResult) certBuilder.build(builderParams);
												CertPath buildCertPath = certResult.getCertPath();
												if (buildCertPath != null) {
													List<? extends Certificate> buildCerts = buildCertPath.getCertificates(); 
													int bI = 0;
													// The chain is the built path with the anchor's
													// certificate appended. Example: a one-certificate
													// path gives a two-element chain.
													chain = new X509Certificate[buildCerts.size() + 1];

													Iterator<? extends Certificate> iter = buildCerts.iterator();
													while (iter.hasNext()) {
														chain[bI++] = (X509Certificate)iter.next();
													}
													chain[bI] = certResult.getTrustAnchor().getTrustedCert();
												}
												// The first successful build ends the certificate
												// loop for this key. A CertPathBuilderException
												// leaves chain null and the loop goes on, while any
												// other exception ends the loop.
												break;
											} catch (CertPathBuilderException cpbe) {
												if (debug != null) {
													debug.text(16384L, className, "engineLoad_0", "could not build CertPath for certificate " + cpbe.getMessage());
												}
												chain = null;
											}
										} catch (Exception bue) {
											if (debug != null) {
												debug.exception(16384L, className, "engineLoad_1", bue);
											}
											break;
										}
									}
								}	
							}

							// The entry is stored even when no certificate matched, with chain
							// left null.
							PrivateKeyEntry pi = new PrivateKeyEntry();
							pi.key = privKey;
							pi.keyObject = kObj;
							pi.chain = chain;
							if (debug != null) {
								debug.text(16384L, className, "engineLoad", "Entry: \n key =" + privKey.toString() + "\n"
										+ "keyObject =" + kObj + "\nchain = " + chain + "\nLabel = " + label);
							}
							// Each key is stored under its label; keys without a label
							// get a generated alias.
							if (label != null && ((String)label).length() != 0) {
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "label != null");
								}
								// Example: keys labelled "Signer" and "signer" collide once
								// lowercased. The second is stored as "signerkey0", or with the
								// next number that is free.
								if (entries.containsKey(((String)label).toLowerCase()) == false) {
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "label empty");
									}
									entries.put(((String)label).toLowerCase(), pi);
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put key entry["
												+ ((String)label).toLowerCase() + "] to entries");
									}
								} else {
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "label not empty");
									}
									boolean kPut = false;
									while (kPut == false) {
										String mod_label = (String)label + "key" + labelextension;
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "finding label: " + mod_label);
										}
										if (entries.get((mod_label).toLowerCase()) == null) {
											entries.put((mod_label).toLowerCase(), pi);
											if (debug != null) {
												debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put key entry["
														+ (mod_label).toLowerCase() + "] to entries");
											}
											kPut = true;
										} else {
											labelextension++;
										}
									}
								}
							} else { // use a canonical naming as this key is without a label.
								boolean found = false;
								while (found == false) {
									String newLabel = defaultbase + keycount;
									if (entries.containsKey(newLabel.toLowerCase()) == false) {
										entries.put(newLabel.toLowerCase(), pi);
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put key entry[" + (newLabel).toLowerCase() + "] to entries");
										}
										found = true;
									} else {
										keycount++;
									}
								}
							} //label = null
						}//KeyType
					}//end of the while search for keys
					privkeysV.removeAllElements();
				} 

				String secretDefaultbase = "secretKey";
				int secretcount = 0;
				int secLabelExtension = 0;
				if (secretkeysV.size() > 0) {

					int sKeyNum = secretkeysV.size();
					Enumeration<PKCS11Object> e = secretkeysV.elements();
					Object val = null, label = null, kids = null, subjects = null;
					// The loop runs once per collected secret key. A NoSuchElementException sets
					// the counter to its end so the loop stops.
					for(int keynum = 0; keynum < sKeyNum; ++keynum){
						PKCS11Object skey = null;
						Object[] newVal = null;
						try{
							skey = e.nextElement();

							newVal = getValues(session, skey, new int[] {PKCS11Object.LABEL, PKCS11Object.KEY_TYPE});

							label = (String)newVal[0];

							if (debug != null) {
								debug.text(16384L, className, "engineLoad", "sobj: " + skey);
							}
						}catch (NoSuchElementException nse){
							keynum = sKeyNum;
							continue;
						}

						Integer ktype = (Integer)newVal[1];
						GeneralKey tmpKey = null;
						try{
							// The key type picks the algorithm name for the GeneralKey, and types
							// outside these six are skipped without an entry.
							switch(ktype){
							case PKCS11Object.GENERIC_SECRET:
								tmpKey = new GeneralKey(session, skey, "Generic");
								break;
							case PKCS11Object.RC4:
								tmpKey = new GeneralKey(session, skey, "RC4");
								break;
							case PKCS11Object.DES:
								tmpKey = new GeneralKey(session, skey, "DES");
								break;
							case PKCS11Object.DES3:
								tmpKey = new GeneralKey(session, skey, "DESede");
								break;
							case PKCS11Object.AES:
								tmpKey = new GeneralKey(session, skey, "AES");
								break;
							case PKCS11Object.BLOWFISH:
								tmpKey = new GeneralKey(session, skey, "BLOWFISH");
								break;
							default:
								if (debug != null) {
									debug.text(16384L, className, "engineLoad_4", "Key Type not supported. " + ktype.intValue());
								}
								continue;
							}
						}catch(Exception ex){
							if (debug != null) {
								debug.exception(16384L, className, "engineLoad_4.1", ex);
							}
						}
						SecretKeyEntry si = new SecretKeyEntry();
						si.key = tmpKey;
						si.keyObject = skey;
						if (debug != null) {
							try{
								debug.text(16384L, className, "engineLoad", "Secret Entry: \n key =" + tmpKey.toString() + "\n"
										+ "keyObject =" + skey + "\nLabel = " + label);
							}catch (Exception ex){
								debug.exception(16384L, className, "engineLoad", ex);
							}
						}
						//                It is possible that a user can have simply
						//		the same label for private, secret, certificate id.
						if (label != null && ((String)label).length() != 0) {
							if (debug != null) {
								debug.text(16384L, className, "engineLoad", "label != null");
							}
							if (entries.get(((String)label).toLowerCase()) == null) {
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "label empty");
								}
								entries.put(((String)label).toLowerCase(), si);
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry[" + ((String)label).toLowerCase() + "] to entries");            
								}
							} else {
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "label not empty");
								}
								boolean lPut = false;
								while (lPut == false) {
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "finding label");
									}

									// Example: a secret key labelled "aes1" when that alias is
									// taken becomes "aes1sec0", or the next free number.
									String lModName = (String)label + "sec" + secLabelExtension;
									if (entries.get(lModName.toLowerCase()) == null) {
										entries.put((lModName).toLowerCase(), si);
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry[" + (lModName).toLowerCase() + "] to entries");            
										}
										lPut = true;
									} else {
										secLabelExtension++;
									}
								}
							}
						} else { // use a canonical naming as this key is without a label.
							// Unlabelled secret keys become secretkey0, secretkey1 and so on.
							boolean sfound = false;
							while (sfound == false) {
								String secnewLabel = secretDefaultbase + secretcount;
								if (!entries.containsKey(secnewLabel.toLowerCase())) {
									entries.put((secnewLabel).toLowerCase(), si);
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry[" + (secnewLabel).toLowerCase() + "] to entries");
									}
									sfound = true;
								} else {
									secretcount++;
								}
							}
						}

					}
					secretkeysV.removeAllElements();
				}

				String certDefaultbase = "cert";
				int certcount = 0;
				if (certobjectsV.size() > 0) {
					// Certificates come last, so a certificate that shares a label with a key
					// always takes a suffixed alias.
					int sCertNum = certobjectsV.size();
					Enumeration<PKCS11CertObj> e = certobjectsV.elements();
					Object label = null;
					for(int keynum = 0; keynum < sCertNum; ++keynum){
						PKCS11CertObj cobj = null;
						try{
							cobj = e.nextElement();
							if (debug != null) {
								debug.text(16384L, className, "engineLoad", "cobj: " + cobj);
							}
						}catch (NoSuchElementException nse){
							keynum = sCertNum;
							continue;
						}
						label = cobj.getLabel(session);
						TrustedCertEntry tc = new TrustedCertEntry();
						// The certificate is parsed once and then cached in the PKCS11CertObj,
						// which may already have done so during key pairing.
						tc.cert = cobj.getX509Certificate(certFactory, session);
						tc.certObject = cobj.getPKCS11Object();
						if (debug != null) {
							debug.text(16384L, className, "engineLoad", "Trusted Cert Entry: \n cert =" + tc.cert.toString() + "\n"
									+ " CertObject =" + cobj + "\nLabel = " + label);
						}
						//                It is possible that a user can have simply
						//		the same label for private, secret, certificate id.
						if (label != null && ((String)label).length() != 0) {
							if (debug != null) {
								debug.text(16384L, className, "engineLoad", "label != null");
							}
							if (entries.get(((String)label).toLowerCase()) == null) {
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "label empty");
								}
								entries.put(((String)label).toLowerCase(), tc);
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry[" + ((String)label).toLowerCase() + "] to entries");            
								}
							} else {
								if (debug != null) {
									debug.text(16384L, className, "engineLoad", "label not empty");
								}
								boolean cPut = false;
								while (cPut == false) {
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "finding label");
									}
									// The suffix counter is the one from the secret-key pass, so
									// numbering goes on from where that pass ended. Labels such as
									// "ca" that are taken become "cacert" plus that number.
									String cModName = (String)label + "cert" + secLabelExtension;
									if (entries.get(cModName.toLowerCase()) == null) {
										entries.put((cModName).toLowerCase(), tc);
										if (debug != null) {
											debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry[" + (cModName).toLowerCase() + "] to entries");            
										}
										cPut = true;
									} else {
										secLabelExtension++;
									}
								}
							}
						} else { // use a canonical naming as this cert is without a label.
							boolean cfound = false;
							while (cfound == false) {		 
								// Unlabelled certificates become cert0, cert1 and so on.
								String certnewLabel = certDefaultbase + certcount;
								if (entries.containsKey(certnewLabel.toLowerCase()) == false) {
									entries.put((certnewLabel).toLowerCase(), tc);
									if (debug != null) {
										debug.text(16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry[" + (certnewLabel).toLowerCase() + "] to entries");
									}
									cfound = true;
								} else {
									certcount++;
								}
							}
						}

					}
					certobjectsV.removeAllElements();
				}
			} finally {		
				// The session is released even when the scan or a key build throws.
				sessionManager.releaseSession(session);
			}

		} // synchronized
		if (debug != null) {
			debug.exit(16384L, className, "engineLoad");
		}

	}

	/**
	 * Returns the raw attribute object. Callers cast it to the type they expect for that
	 * attribute.
	 */
	private Object getValue(Session session, PKCS11Object obj, int attrType) {
		return session.getAttrValue(obj, attrType);
	}

	/**
	 * Reads several attributes in one call. The values come back in the order of attrTypes.
	 */
	private Object[] getValues(Session session, PKCS11Object obj, int[] attrTypes) {
		return session.getAttrValues(obj, attrTypes);
	}

	private Object[] getAttributes(PKCS11Object obj) {
		Object[] attrs = null;
		return attrs;
	}

	/**
	 * Compares byte arrays element by element and treats two nulls as equal. In deleteChain, a
	 * certificate with neither subject nor issuer therefore counts as self-signed and ends the
	 * walk.
	 */
	private boolean bytesEquals(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null)
			return true;
		if (b1 == null || b2 == null)
			return false;
		if (b1.length != b2.length)
			return false;
		for (int i = 0; i < b1.length; ++i) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	//        	Inner classes that are holders for various types of Entries.

	class PrivateKeyEntry {
		Key key;
		Certificate[] chain;
		PKCS11Object keyObject;
	}

	/**
	 * Holds a secret key and the token object behind it.
	 */
	class SecretKeyEntry {
		Key key;
		PKCS11Object keyObject;
	}

	/**
	 * Holds a trusted certificate and its token object. session is set only for a certificate
	 * created as a session object, so deletion can call removeObject on it.
	 */
	class TrustedCertEntry {
		Certificate cert;
		PKCS11Object certObject;
		Session session;
	}

	/**
	 * Wraps a token certificate object found by engineLoad and caches its parsed certificate, ID
	 * and label. Scanning all certificates for every private key then reads each attribute from
	 * the token only once.
	 */
	class PKCS11CertObj {
		private PKCS11Object certObj;
		private X509Certificate cert;
		private byte[] keyID;
		private String label;

		PKCS11CertObj(PKCS11Object co) {
			this.certObj = co;
		}

		/**
		 * Returns null when the object has no VALUE attribute. Otherwise the certificate is parsed
		 * once and cached.
		 */
		public X509Certificate getX509Certificate(CertificateFactory cfactory, Session session) 
		throws IOException, CertificateException {
			if (cert == null) {
				byte[] ba = (byte[]) getValue(session, certObj, PKCS11Object.VALUE);
				if (ba == null) {
					return null;
				}
				cert = (X509Certificate) cfactory.generateCertificate(
						new ByteArrayInputStream(ba));				
			}
			return cert;
		}

		/**
		 * ID and label are read in one call and both cached, so a later getLabel needs no token
		 * read. A certificate without an ID is read again on each call.
		 */
		public byte[] getKeyIdentifier(Session session) {
			if (keyID == null) {
				Object[] attr = getValues(session, certObj, new int[] {PKCS11Object.ID, PKCS11Object.LABEL});
				keyID = (byte[])attr[0];
				label = (String)attr[1];
			}
			return keyID;
		}

		public PKCS11Object getPKCS11Object() {
			return certObj;
		}

		/**
		 * The label comes from the cache filled by getKeyIdentifier, or else from a single
		 * attribute read.
		 */
		public String getLabel(Session session) {
			if (label == null) {
				label = (String)getValue(session, certObj, PKCS11Object.LABEL);
			}
			return label;
		}

	}

	@Override
	protected void finalize() {
	}
}
