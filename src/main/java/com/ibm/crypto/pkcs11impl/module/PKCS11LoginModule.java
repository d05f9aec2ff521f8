/*
 * Implements a JAAS login module that authenticates to a PKCS#11 token. initialize stores the
 * subject, the callback handler and the debug option. login asks the handler for a library name,
 * with an optional ":slot" suffix, and a password; it then loads the native library, picks a slot
 * and logs in through a session borrowed from that slot's SessionManager. commit adds a
 * PKCS11Principal carrying that manager to the subject, while abort and logout remove it, close
 * the slot's sessions and finalize the library. The succeeded and commitSucceeded flags carry
 * state between these calls, so login must come before commit.
 */
package com.ibm.crypto.pkcs11impl.module;

import com.ibm.crypto.pkcs11impl.provider.Session;
import com.ibm.crypto.pkcs11impl.provider.SessionManager;
import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class  PKCS11LoginModule implements LoginModule {

	// initial state
	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map sharedState;
	private Map options;

	// configurable options
	private boolean debug = false;

	// the authentication status
	private boolean succeeded = false;
	/**
	 * succeeded is set only at the end of a login that reached the token, and commitSucceeded only
	 * by commit; abort chooses its cleanup from this pair.
	 */
	private boolean commitSucceeded = false;

	// PKCS11 principal for this subject
	private PKCS11Principal principal;
	/**
	 * Set during login and reused by abort and logout to close sessions and finalize the library;
	 * pkcs11 is non-null while the native library is loaded and not yet finalized.
	 */
	private SessionManager sessionManager;
	private PKCS11 pkcs11 = null;
	private PKCS11Slot tokenSlot = null;


	public void initialize(Subject subject,
	                       CallbackHandler callbackHandler,
	                       Map<java.lang.String,?> sharedState,
	                       Map<java.lang.String,?> options)
	{

		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;


		// initialize any configured options
		this.debug = "true".equalsIgnoreCase((String)options.get("debug"));

	}


	public boolean login() throws javax.security.auth.login.LoginException {
		String fullFileName=null;
		char[] passwordCharArray=null;
		int slot=0;

		succeeded = false;

		if (callbackHandler == null) {
			throw (new FailedLoginException("callbackHandler is required for " +
				"the PKCS11 Login Module."));
		}
		else
		{
			// Index 0 gathers the library path, optionally with a ":slot" suffix, and index 1 the
			// PIN; the handler fills both in one handle call.
			Callback[] callbacks = new Callback[2];

			callbacks[0] = new TextInputCallback("PKCS11 DLL name: ");
			callbacks[1] = new PasswordCallback("password: ", false);

			try {
				callbackHandler.handle(callbacks);

				fullFileName = ((TextInputCallback)callbacks[0]).getText();
				// The password is copied before clearPassword wipes the callback's array.
				// passwordCharArray stays null when no password was given, and the token login is
				// then made with a null PIN.
				char[] tmpPassword = ((PasswordCallback)callbacks[1]).getPassword();
				if (tmpPassword != null) {
					passwordCharArray = new char[tmpPassword.length];
					System.arraycopy(tmpPassword, 0,
							passwordCharArray, 0, tmpPassword.length);
				}
				((PasswordCallback)callbacks[1]).clearPassword();
			}
			catch (IOException ioe) {
				throw (new LoginException(ioe.toString()));
			}
			catch (UnsupportedCallbackException uce) {
				throw (new LoginException("Error: " + uce.getCallback().toString()+" "+
					"not available to garner authentication "+
					"information from the user"));
			}
		}

		if(debug) System.out.println("DLL name: "+fullFileName);

		String libname = null;
		// Any name containing ".dll" takes the Windows branch below; otherwise it must contain
		// ".so" somewhere or login fails.
		if(fullFileName.toLowerCase().indexOf(".dll") < 0) { // Unix
			if(fullFileName.toLowerCase().indexOf(".so") < 0) {
				if(debug) {
					System.out.println("fullFileName="+fullFileName);
					System.out.println("fullFileName.toLowerCase().indexOf()="
						+fullFileName.toLowerCase().indexOf(".so"));
				}
				throw new LoginException("Invalid library name");
			}

			if(debug) System.out.println("a unix lib:"+fullFileName);
			// indexOf returns -1 when ".so:" is absent, which gives findex 2, so the test findex >
			// 2 means found. Example: "/usr/lib/libfoo.so:1" has ".so:" at 15, so findex is 18,
			// libname is "/usr/lib/libfoo.so" and the slot text is "1", read from index 19, past
			// the colon.
			int findex = fullFileName.toLowerCase().indexOf(".so:")+("so".length()+1);
			if(debug) System.out.println("findex="+findex);
			if(findex > "so".length()) { // found

				libname = fullFileName.substring(0, findex);

				try {
					if(debug) System.out.println("substring="+fullFileName.substring(findex+1, fullFileName.length()));
					slot = Integer.valueOf(fullFileName.substring(findex+1, fullFileName.length())).intValue();
					if(debug) System.out.println("slotIndex="+slot);
				} catch (NumberFormatException nfe) {
					if(debug) nfe.printStackTrace();
					throw new LoginException("Invalid slot number");
				}
			}
			else {
				// Same parse for a ".so64:" suffix; the ".so64" ending stays in libname because
				// only a trailing ".so" is stripped further down.
				findex = fullFileName.toLowerCase().indexOf(".so64:")+("so64".length()+1);
				if(findex > "so64".length()) { // found
					libname = fullFileName.substring(0, findex);
					try {
						if(debug) System.out.println("substring="+fullFileName.substring(findex+1, fullFileName.length()));
						slot = Integer.valueOf(fullFileName.substring(findex+1, fullFileName.length())).intValue();
						if(debug) System.out.println("slotIndex="+slot);
					} catch (NumberFormatException nfe) {
						throw new LoginException("Invalid slot number");
					}
				}
				else {
					libname = fullFileName;
				}
			}

			File fullFile = new File(libname);
			String fileName = fullFile.getName();
			// Drops a leading "lib" from the file part and keeps the directory, so
			// "/usr/lib/libfoo.so" becomes "/usr/lib/foo.so".
			if(fileName != null && fileName.toLowerCase().startsWith("lib")) {
				fileName = fileName.substring("lib".length()); //Unix
				String path = fullFile.getParent();
				if(path == null) {
					// no directory given: keep the bare name
					libname = fileName;
				}
				else {
					libname = path+File.separator+fileName;
				}
			}

			// Strips ".so", so the example ends as "/usr/lib/foo"; NativePKCS11 is given this base
			// name rather than the file name entered.
			if(libname.toLowerCase().endsWith(".so") ) {
				libname = libname.substring(0, libname.length() - "so".length()-1);
			}
		}
		else {
			if(debug) System.out.println("P4");
			// Windows form: "C:\pk\x.dll:2" gives libname "C:\pk\x.dll" and slot 2, and the
			// extension strip below leaves "C:\pk\x"; no "lib" prefix is removed on this branch.
			int findex = fullFileName.toLowerCase().indexOf(".dll:")+("dll".length()+1);
			if(findex > "dll".length()) { // found
				libname = fullFileName.substring(0, findex);

				try {
					slot = Integer.valueOf(fullFileName.substring(findex+1, fullFileName.length())).intValue();
				} catch (NumberFormatException nfe) {
					throw new LoginException("Invalid slot number");
				}
			}
			else {
				libname = fullFileName;
			}

			if(libname.toLowerCase().endsWith(".dll") ) {
				libname = libname.substring(0, libname.length() - "dll".length()-1);
			}
		}
		try {
			pkcs11 = new NativePKCS11(libname);
		} catch (PKCS11Exception pe) {
			throw new LoginException("Invalid dll name : "+libname);
		}
		if(debug) System.out.println("P5");

		//Library maybe already initialized ... so we ignore any exceptions from this call
		try {
			pkcs11.libInitialize();
		} catch (PKCS11Exception pe) {
		}

		// slot indexes the array returned by getSlotList(true); a negative slot, or one past the
		// end of that array, is rejected before any session is opened.
		PKCS11Slot[] slots = pkcs11.getSlotList(true);

		if (slot < 0 || slot > slots.length - 1)
            throw new LoginException("Invalid slot number : " + slot);

		tokenSlot = slots[slot];
		Session session = null;
		try {
			sessionManager = SessionManager.getInstance(tokenSlot);
			session = sessionManager.getOpSession();
			if(passwordCharArray == null) {
				session.login(false,null);
			}
			else {
				session.login(false, new String(passwordCharArray));
			}
		} finally {
			// The session goes back to the manager even when login throws; when no session could be
			// had, the token's error propagates.
			if (session != null)
				sessionManager.releaseSession(session);
		}


		// The principal's name is the raw text entered, slot suffix included, not the trimmed
		// libname.
		principal = new PKCS11Principal(fullFileName, sessionManager);
		succeeded = true;
		return succeeded;
	}


	/**
	 * Returns false without touching the subject when login did not succeed. If commit runs again,
	 * the principal is still added only once.
	 */
	public boolean commit() throws javax.security.auth.login.LoginException {
		if (succeeded == false) {
			if (debug)
				System.out.println
					("\t\t[PKCS11LoginModule]: " +
					"did not add any Principals to Subject " +
					"because own authentication failed.");
			return false;
		}

		if (subject.isReadOnly()) {
			throw new LoginException ("Subject is ReadOnly");
		}

		Set principals = subject.getPrincipals();

		if (!principals.contains(principal)) {
			principals.add(principal);

			if (debug)
				System.out.println("\t\t[PKCS11LoginModule]: " +
					"added PKCS11Principal");
		}

		commitSucceeded = true;
		return true;

	}

	/**
	 * Chooses cleanup by phase: a failed login, a login without commit, or a committed login,
	 * which is undone through logout.
	 */
	public boolean abort() throws javax.security.auth.login.LoginException {
		if (debug)
			System.out.println("\t\t[PKCS11LoginModule]: " +
				"aborted authentication attempt");

		if (succeeded == false) {
			// A login that failed after loading the library closes its sessions and the library.
			if (pkcs11 != null)
				logout();
			return false;
		}
		else if (succeeded == true && commitSucceeded == false) {
			// Login succeeded but commit did not, so the principal never reached the subject; only
			// the flags, the sessions and the library need resetting.
			principal = null;
			succeeded = false;
			sessionManager.closeAllSessions();
			tokenSlot.closeAllSessions();
			pkcs11.libFinalize();
		}
		else {
			logout();
		}

		return true;

	}

	/**
	 * Undoes commit and login together; a read-only subject stops it before any state changes.
	 */
	public boolean logout() throws LoginException {

		if (subject.isReadOnly()) {
            throw new LoginException ("Subject is ReadOnly");
        }

		// A failed login leaves no principal, and nothing open unless it loaded the library;
		// pkcs11 is null again once the library is finalized.
		if (principal != null)
			subject.getPrincipals().remove(principal);
        succeeded = false;
        commitSucceeded = false;
        principal = null;
		// Sessions are closed through the manager and then the slot before the library is
		// finalized. The sessionManager check covers a first login that loaded the library but
		// failed before it reached a slot.
		if (pkcs11 != null) {
			if (sessionManager != null) {
				sessionManager.closeAllSessions();
				tokenSlot.closeAllSessions();
			}
			pkcs11.libFinalize();
			pkcs11 = null;
		}

        if (debug) {
            System.out.println("\t\t[PKCS11LoginModule] " +
                                "completed logout processing");
        }
        return true;

	}

}
