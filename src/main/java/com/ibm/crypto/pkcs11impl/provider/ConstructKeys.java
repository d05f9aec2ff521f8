/*
 * Builds PKCS#11 attribute templates for importing public, private and secret keys, and turns
 * token objects into JCA keys through a provider's factories. Each template is a two-element
 * Object[]: slot 0 holds an int[] of attribute types and slot 1 an Object[] of values at the same
 * indices, always starting with CLASS and KEY_TYPE. With a Config, the remaining entries are its
 * "IMPORT" attributes for that class and key type; without one, each algorithm gets fixed
 * defaults. The construct*Key methods wrap a PKCS11Object in a PKCS11KeySpec and map factory
 * failures to InvalidKeyException or NoSuchAlgorithmException.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

final class ConstructKeys
{
	/**
	 * Algorithm names match case-insensitively as RSA, DSA or DH; any other name throws
	 * NoSuchAlgorithmException before a template is made.
	 */
	final static Object[] constructPublicKeyAttrs(String alg, Config config) throws NoSuchAlgorithmException
	{
		Object[] resAttrs = new Object[2];
		int[] attrsArr =null;
		Object[] attrValsArr=null;
		
		if(alg.equalsIgnoreCase("RSA"))
		{
			if (config != null) {
				// Arrays are sized 2 plus the number of configured attributes. With three IMPORT
				// entries both arrays have length 5, and the entries fill indices 2 to 4 in the
				// map's key iteration order.
				HashMap<Integer,Object> importprops = config.getAttributes
					("IMPORT", PKCS11Object.PUBLIC_KEY, PKCS11Object.RSA);
				// If the config holds no IMPORT attributes for this type, the template is just the
				// two fixed entries.
				Set<Integer> k = importprops.keySet();
				int size=k.size();
				attrsArr = new int[2+size];
				attrValsArr = new Object[2+size];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PUBLIC_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.RSA;
				int index=0;
				for(Integer key : k)
				{
					attrsArr[2+index] = key.intValue();
					attrValsArr[2+index] = importprops.get(key);
					index++;
				}
			}
			else {
				// Default RSA public template: VERIFY, ENCRYPT and WRAP are set true after the two
				// fixed entries.
				attrsArr = new int[5];
				attrValsArr = new Object[5];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PUBLIC_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.RSA;
			
				attrsArr[2] = PKCS11Object.VERIFY;
				attrValsArr[2] = Boolean.TRUE;
				attrsArr[3] = PKCS11Object.ENCRYPT;
				attrValsArr[3] = Boolean.TRUE;
				attrsArr[4] = PKCS11Object.WRAP;
				attrValsArr[4] = Boolean.TRUE;

			}

		}
		else if(alg.equalsIgnoreCase("DSA"))
		{
			if (config != null) {
				HashMap<Integer,Object> importprops = config.getAttributes
					("IMPORT", PKCS11Object.PUBLIC_KEY, PKCS11Object.DSA);
				Set<Integer> k = importprops.keySet();
				int size=k.size();
				attrsArr = new int[2+size];
				attrValsArr = new Object[2+size];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PUBLIC_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DSA;
				int index=0;
				for(Integer key : k)
				{
					attrsArr[2+index] = key.intValue();
					attrValsArr[2+index] = importprops.get(key);
					index++;
				}	
			}
			else {
				// Default DSA public template allows VERIFY only.
				attrsArr = new int[3];
				attrValsArr = new Object[3];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PUBLIC_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DSA;
			
				attrsArr[2] = PKCS11Object.VERIFY;
				attrValsArr[2] = Boolean.TRUE;
			}			
		}
		else if(alg.equalsIgnoreCase("DH"))
		{
			if (config != null) {
				HashMap<Integer,Object> importprops = config.getAttributes
					("IMPORT", PKCS11Object.PUBLIC_KEY, PKCS11Object.DH);
				Set<Integer> k = importprops.keySet();
				int size=k.size();
				attrsArr = new int[2+size];
				attrValsArr = new Object[2+size];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PUBLIC_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DH;
				int index=0;
				for(Integer key : k)
				{
					attrsArr[2+index] = key.intValue();
					attrValsArr[2+index] = importprops.get(key);
					index++;
				}	
			}	
			else {	
				// With no config, a DH public template holds just CLASS and KEY_TYPE, with no
				// usage flags.
				attrsArr = new int[2];
				attrValsArr = new Object[2];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PUBLIC_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DH;
			}
		}
		else
		{
			throw new NoSuchAlgorithmException("unsupported wrapped key algorithm "+alg); 	
		}
	
		// The two arrays always have equal length, and index i of one pairs with index i of the
		// other.
		resAttrs[0] = attrsArr;
		resAttrs[1] = attrValsArr;
		
		return resAttrs;	

	}

	/**
	 * Throws InvalidKeyException when the factory rejects the PKCS11KeySpec. An algorithm
	 * that prov does not offer is rethrown with its own message.
	 */
	final static PublicKey constructPublicKey(PKCS11Object pk, String algorithm, Provider prov) throws InvalidKeyException, NoSuchAlgorithmException
	{
		KeyFactory kf;
		PublicKey pubkey = null;
	
		try
		{
			// The factory comes from the given provider only, not from a provider search, so the
			// algorithm must be one that prov registers.
			kf = KeyFactory.getInstance(algorithm, prov);
			pubkey = kf.generatePublic(new PKCS11KeySpec(pk));
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new NoSuchAlgorithmException("The IBMPKCS11Impl providers can not create keys for the "+algorithm+"algorithm");
		}
		catch(InvalidKeySpecException iks)
		{
			throw new InvalidKeyException(iks);
		}
		
		return pubkey;
	}

	/**
	 * Mirrors constructPublicKeyAttrs for private keys, checking DSA, RSA and DH in that order.
	 */
	final static Object[] constructPrivateKeyAttrs(String alg, Config config) throws NoSuchAlgorithmException
	{
		Object[] resAttrs = new Object[2];
		int[] attrsArr =null;
		Object[] attrValsArr=null;
		
		if(alg.equalsIgnoreCase("DSA"))
		{
			if (config != null) {
				HashMap<Integer,Object> importprops = config.getAttributes
					("IMPORT", PKCS11Object.PRIVATE_KEY, PKCS11Object.DSA);
				Set<Integer> k = importprops.keySet();
				int size=k.size();
				attrsArr = new int[2+size];
				attrValsArr = new Object[2+size];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PRIVATE_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DSA;
				int index=0;
				for(Integer key : k)
				{
					attrsArr[2+index] = key.intValue();
					attrValsArr[2+index] = importprops.get(key);
					index++;
				}	
			}
			else {
				// Default DSA private template allows SIGN only.
				attrsArr = new int[3];
				attrValsArr = new Object[3];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PRIVATE_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DSA;
			
				attrsArr[2] = PKCS11Object.SIGN;
				attrValsArr[2] = Boolean.TRUE;
			}
		}
		else if(alg.equalsIgnoreCase("RSA"))
		{
			if (config != null) {
				HashMap<Integer,Object> importprops = config.getAttributes
					("IMPORT", PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA);
				Set<Integer> k = importprops.keySet();
				int size=k.size();
				attrsArr = new int[2+size];
				attrValsArr = new Object[2+size];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PRIVATE_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.RSA;
				int index=0;
				for(Integer key : k)
				{
					attrsArr[2+index] = key.intValue();
					attrValsArr[2+index] = importprops.get(key);
					index++;
				}
			}
			else {
				// Default RSA private template matches the public default: SIGN, DECRYPT and
				// UNWRAP are true.
				attrsArr = new int[5];
				attrValsArr = new Object[5];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PRIVATE_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.RSA;
			
				attrsArr[2] = PKCS11Object.SIGN;
				attrValsArr[2] = Boolean.TRUE;
				attrsArr[3] = PKCS11Object.DECRYPT;
				attrValsArr[3] = Boolean.TRUE;
				attrsArr[4] = PKCS11Object.UNWRAP;
				attrValsArr[4] = Boolean.TRUE;
			}
						
		}
		else if(alg.equalsIgnoreCase("DH"))
		{
			if (config != null) {
				HashMap<Integer,Object> importprops = config.getAttributes
					("IMPORT", PKCS11Object.PRIVATE_KEY, PKCS11Object.DH);
				Set<Integer> k = importprops.keySet();
				int size=k.size();
				attrsArr = new int[2+size];
				attrValsArr = new Object[2+size];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PRIVATE_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DH;
				int index=0;
				for(Integer key : k)
				{
					attrsArr[2+index] = key.intValue();
					attrValsArr[2+index] = importprops.get(key);
					index++;
				}
			}
			else {
				// Default DH private template sets DERIVE true.
				attrsArr = new int[3];
				attrValsArr = new Object[3];
				attrsArr[0] = PKCS11Object.CLASS;
				attrValsArr[0] = PKCS11Object.PRIVATE_KEY;
				attrsArr[1] = PKCS11Object.KEY_TYPE;
				attrValsArr[1] = PKCS11Object.DH;
			
				attrsArr[2] = PKCS11Object.DERIVE;
				attrValsArr[2] = Boolean.TRUE;
			}				
		}
		else

		{
			throw new NoSuchAlgorithmException("unsupported wrapped key algorithm "+alg); 	
		}

		resAttrs[0] = attrsArr;
		resAttrs[1] = attrValsArr;
		
		return resAttrs;

	}

	
	final static PrivateKey constructPrivateKey(PKCS11Object pk, String algorithm, Provider prov) throws InvalidKeyException, NoSuchAlgorithmException
	{
		PrivateKey privkey = null;
		KeyFactory kf;
	
		try
		{
			kf = KeyFactory.getInstance(algorithm, prov);
			// generatePrivate receives the token object inside a PKCS11KeySpec; an
			// InvalidKeySpecException from it becomes the cause of the InvalidKeyException.
			privkey = kf.generatePrivate(new PKCS11KeySpec(pk));
		}
		catch(NoSuchAlgorithmException nsae)
		{
			// The factory's own NoSuchAlgorithmException is replaced, not chained, so only this
			// message reaches the caller.
			throw new NoSuchAlgorithmException("The IBMPKCS11Impl providers can not create keys for the "+algorithm+"algorithm");
		}
		catch(InvalidKeySpecException iks)
		{
			throw new InvalidKeyException(iks);
		}
		
		return privkey;
	}

	/**
	 * Maps the name to one key type first, then builds one template shape for every secret
	 * algorithm. Example: "TripleDES", "DESede" and "3DES" all give DES3.
	 */
	final static Object[] constructSecretKeyAttrs(String alg, Config config) throws NoSuchAlgorithmException
	{
		Object[] resAttrs = new Object[2];
		int[] attrsArr =null;
		Object[] attrValsArr=null;
		int keyType;

		if(alg.equalsIgnoreCase("DES"))
		{
			keyType = PKCS11Object.DES;
		}
		else if(alg.equalsIgnoreCase("3DES") || 
			alg.equalsIgnoreCase("DESede") || 
			alg.equalsIgnoreCase("TripleDES"))
		{
        	keyType = PKCS11Object.DES3;
		}
		else if(alg.equalsIgnoreCase("AES"))
		{
			keyType = PKCS11Object.AES;
		}
		else if(alg.equalsIgnoreCase("RC4"))
		{
			keyType = PKCS11Object.RC4;
		}
		else if(alg.equalsIgnoreCase("BLOWFISH"))
		{
			keyType = PKCS11Object.BLOWFISH;
		}
		else if(alg.equalsIgnoreCase("TlsRsaPremasterSecret") ||
			alg.equalsIgnoreCase("TlsMasterSecret"))
		{
			// TLS premaster and master secrets are stored as generic secrets and take the same
			// default usage flags as cipher keys.
			keyType = PKCS11Object.GENERIC_SECRET;
		}
		else
		{
			throw new NoSuchAlgorithmException("unsupported wrapped key algorithm "+alg); 	
		}

		// As for the other templates, KEY_TYPE's value is the chosen type, and configured IMPORT
		// entries follow from index 2.
		if (config != null) {
			HashMap<Integer,Object> importprops = config.getAttributes
				("IMPORT", PKCS11Object.SECRET_KEY, keyType);
			Set<Integer> k = importprops.keySet();
			int size=k.size();
			attrsArr = new int[2+size];
			attrValsArr = new Object[2+size];
			attrsArr[0] = PKCS11Object.CLASS;
			attrValsArr[0] = PKCS11Object.SECRET_KEY;
			attrsArr[1] = PKCS11Object.KEY_TYPE;
			attrValsArr[1] = keyType;
			int index=0;
			for(Integer key : k)
			{
				attrsArr[2+index] = key.intValue();
				attrValsArr[2+index] = importprops.get(key);
				index++;
			}	
		}
		else {
			// Default secret template grants ENCRYPT, DECRYPT, WRAP and UNWRAP, six entries in
			// all.
			attrsArr = new int[6];
			attrValsArr = new Object[6];
			attrsArr[0] = PKCS11Object.CLASS;
			attrValsArr[0] = PKCS11Object.SECRET_KEY;
			attrsArr[1] = PKCS11Object.KEY_TYPE;
			attrValsArr[1] = keyType;
			
			attrsArr[2] = PKCS11Object.ENCRYPT;
			attrValsArr[2] = Boolean.TRUE;
			attrsArr[3] = PKCS11Object.DECRYPT;
			attrValsArr[3] = Boolean.TRUE;
			attrsArr[4] = PKCS11Object.WRAP;
			attrValsArr[4] = Boolean.TRUE;
			attrsArr[5] = PKCS11Object.UNWRAP;
			attrValsArr[5] = Boolean.TRUE;
		}
		resAttrs[0] = attrsArr;
		resAttrs[1] = attrValsArr;
		
		return resAttrs;	

	}

	/**
	 * When the spec is rejected, InvalidKeyException is thrown.
	 */
	final static SecretKey constructSecretKey(PKCS11Object pk, 
		String algorithm, Provider prov) throws InvalidKeyException, 
		NoSuchAlgorithmException
	{
		SecretKey seckey = null;
		SecretKeyFactory skf;
	
		try
		{
			// Uses SecretKeyFactory rather than KeyFactory, again restricted to prov.
			skf = SecretKeyFactory.getInstance(algorithm, prov);
			seckey = skf.generateSecret(new PKCS11KeySpec(pk));
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new NoSuchAlgorithmException("The IBMPKCS11Impl providers can not create keys for the "+algorithm+"algorithm");
		}
		catch(InvalidKeySpecException iks)
		{
			throw new InvalidKeyException(iks);
		}
		return seckey;
	}
}
