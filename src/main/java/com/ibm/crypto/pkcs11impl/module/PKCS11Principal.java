/*
 * Names a PKCS#11 login by the library text entered and ties it to the SessionManager of the token
 * slot it logged into, so holders of the subject can reach that manager.
 */
package com.ibm.crypto.pkcs11impl.module;

import com.ibm.crypto.pkcs11impl.provider.SessionManager;

import java.io.Serializable;
import java.security.Principal;

public class PKCS11Principal implements Principal, Serializable {

    private static final long serialVersionUID = 444831832790426224L;

	private SessionManager s = null;
	private String dllname = null;

    public PKCS11Principal(String module, SessionManager sm) {
		s = sm;
		dllname = module;
    }

	public SessionManager getSessionManager() {
		return s;
	}

    public String getName() {
        return dllname;
    }

    public String toString() {
        return new String("PKCS11Principal : " + dllname);
    }

    /**
     * Two principals are equal only when their names match and both hold the very same
     * SessionManager instance. hashCode uses just the name, which stays consistent because equal
     * principals share it.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if(!(o instanceof PKCS11Principal)) {
			return false;
		}
		PKCS11Principal p = (PKCS11Principal)o;
        if (this == o) {
            return true;
        }

        if (dllname.equals(p.dllname) && s == p.s) {
            return true;
        } else {
                return false;
        }
    }

    public int hashCode() {
        return dllname.hashCode();
    }

}
