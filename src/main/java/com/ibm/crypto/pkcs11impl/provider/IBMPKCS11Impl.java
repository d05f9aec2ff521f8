package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AuthProvider;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * The IBMPKCS11Impl provider. It reads a config file, loads the PKCS#11 library the file names,
 * takes the session manager of one slot of it and registers a service for every mechanism of the
 * token that Config maps to one. Its name is "IBMPKCS11Impl" followed by "-" and the config's
 * name.
 *
 * The JDK loads a provider with an argument (a java.security entry, keytool -providerArg) by the
 * no-argument constructor and then configure(configFile).
 */
public final class IBMPKCS11Impl extends AuthProvider {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "IBMPKCS11Impl";
    private static final String VERSION = "1.0";

    private static Debug debug = Debug.getInstance("pkcs11impl");

    private transient Config config;
    private transient SessionManager sessionManager;
    private transient CallbackHandler callbackHandler;

    /**
     * A provider without a token yet; configure gives the working one.
     */
    public IBMPKCS11Impl() {
        super(NAME, VERSION, Config.getDescription((String) null));
    }

    /**
     * Creates the provider from the named config file.
     */
    public IBMPKCS11Impl(String configFile) {
        super(NAME + Config.getProviderNameSuffix(configFile), VERSION, Config.getDescription(configFile));
        init(new Config(configFile));
    }

    /**
     * Creates the provider from a config file stream.
     */
    public IBMPKCS11Impl(BufferedReader configReader) {
        super(NAME + Config.getProviderNameSuffix(configReader), VERSION, Config.getDescription(configReader));
        init(new Config(configReader));
    }

    /**
     * Returns a new provider made from the config file: the name comes from the file, so this
     * one can't be configured in place.
     */
    public Provider configure(String configFile) {
        return new IBMPKCS11Impl(configFile);
    }

    private void init(Config config) {
        this.config = config;
        String library = config.getLibraryName();
        PKCS11 pkcs11;
        try {
            pkcs11 = new NativePKCS11(libraryName(library));
        } catch (PKCS11Exception pe) {
            throw new ProviderException("Cannot load the PKCS#11 library " + library + ": " + pe.getMessage(), pe);
        }
        try {
            pkcs11.libInitialize();
        } catch (PKCS11Exception pe) {
            // CKR_CRYPTOKI_ALREADY_INITIALIZED: another provider or the login module got here first
            if (pe.getCode() != 0x191)
                throw pe;
        }

        PKCS11Slot[] slots = pkcs11.getSlotList(true);
        PKCS11Slot slot = null;
        String label = config.getTokenLabel();
        if (label != null) {
            for (int i = 0; i < slots.length && slot == null; i++) {
                if (label.equals(slots[i].getTokenInfo().label()))
                    slot = slots[i];
            }
            if (slot == null)
                throw new ProviderException("No token with label " + label);
        } else {
            int index = config.getSlotIndex();
            if (index < 0 || index >= slots.length)
                throw new ProviderException("Invalid slot number : " + index);
            slot = slots[index];
        }
        sessionManager = SessionManager.getInstance(slot);

        int[] mechanisms;
        Session session = sessionManager.getOpSession();
        try {
            mechanisms = session.getMechanismList();
        } finally {
            sessionManager.releaseSession(session);
        }
        SupportedServices[] services = config.getSupportedServices(mechanisms);
        for (int i = 0; i < services.length; i++) {
            if (debug != null)
                debug.text(16384L, NAME, "init", services[i].getType() + "." + services[i].getAlgorithm()
                        + " mechanism " + services[i].getMechanism());
            putService(new PKCS11Service(this, services[i]));
        }
    }

    /**
     * The library name as NativePKCS11 takes it: without "lib" in front of the file name and
     * without ".so" (or ".dll") at the end, as PKCS11LoginModule passes it.
     */
    private static String libraryName(String library) {
        File file = new File(library);
        String name = file.getName();
        if (name.toLowerCase().startsWith("lib"))
            name = name.substring(3);
        if (name.toLowerCase().endsWith(".so") || name.toLowerCase().endsWith(".dll"))
            name = name.substring(0, name.lastIndexOf('.'));
        return (file.getParent() == null) ? name : file.getParent() + File.separator + name;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Checks the JCE framework that the cipher services plug into. The JDK's own javax.crypto
     * takes every provider, so there is nothing to check.
     */
    public static void verifyJceJar() {
    }

    /**
     * Logs the user in to the token with the PIN that the handler (or else the one set by
     * setCallbackHandler) gives for a PasswordCallback. A PKCS11Exception with code 256 (user
     * already logged in) is thrown unchanged; any other failure becomes a LoginException.
     */
    public void login(Subject subject, CallbackHandler handler) throws LoginException {
        if (handler == null)
            handler = callbackHandler;
        if (handler == null)
            throw new LoginException("No CallbackHandler to ask for the PIN");
        PasswordCallback pc = new PasswordCallback("PIN for " + getName() + ": ", false);
        try {
            handler.handle(new Callback[] { pc });
        } catch (IOException | UnsupportedCallbackException e) {
            throw (LoginException) new LoginException(e.toString()).initCause(e);
        }
        char[] pin = pc.getPassword();
        pc.clearPassword();
        Session session = sessionManager.getOpSession();
        try {
            session.login(false, (pin == null) ? null : new String(pin));
        } catch (PKCS11Exception pe) {
            if (pe.getCode() == 256)
                throw pe;
            throw (LoginException) new LoginException(pe.getMessage()).initCause(pe);
        } finally {
            sessionManager.releaseSession(session);
        }
    }

    /**
     * Logs the user out of the token.
     */
    public void logout() throws LoginException {
        Session session = sessionManager.getOpSession();
        try {
            session.logout();
        } catch (PKCS11Exception pe) {
            throw (LoginException) new LoginException(pe.getMessage()).initCause(pe);
        } finally {
            sessionManager.releaseSession(session);
        }
    }

    public void setCallbackHandler(CallbackHandler handler) {
        callbackHandler = handler;
    }

    /**
     * A service whose SPI is built with this provider: the SPI classes take (Provider, String
     * algorithm, int mechanism), (Provider, String), (Provider) or no argument, and some of them
     * are package-private.
     */
    private static final class PKCS11Service extends Provider.Service {

        private static final Class<?>[][] FORMS = { { Provider.class, String.class, int.class },
                { Provider.class, String.class }, { Provider.class }, {} };

        private final int mechanism;

        PKCS11Service(Provider provider, SupportedServices s) {
            super(provider, s.getType(), s.getAlgorithm(), s.getClassName(), s.getAlaises(), null);
            mechanism = s.getMechanism();
        }

        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            Object[][] args = { { getProvider(), getAlgorithm(), mechanism }, { getProvider(), getAlgorithm() },
                    { getProvider() }, {} };
            try {
                Class<?> c = Class.forName(getClassName());
                for (int i = 0; i < FORMS.length; i++) {
                    Constructor<?> constructor;
                    try {
                        constructor = c.getDeclaredConstructor(FORMS[i]);
                    } catch (NoSuchMethodException e) {
                        continue;
                    }
                    return constructor.newInstance(args[i]);
                }
                throw new NoSuchAlgorithmException("No constructor for " + getClassName());
            } catch (InvocationTargetException e) {
                throw new NoSuchAlgorithmException("Error constructing " + getClassName() + " for " + getAlgorithm()
                        + ": " + e.getCause(), e.getCause());
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new NoSuchAlgorithmException("Cannot load " + getClassName() + " for " + getAlgorithm(), e);
            }
        }
    }
}
