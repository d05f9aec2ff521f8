/*
 * Holds idle Sessions for SessionManager, which calls it from its synchronized methods. poll takes
 * the newest entry from the end, while cleanup inspects only the oldest at index 0, so recently
 * used sessions are reused first and stale ones collect at the front.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;

import java.util.ArrayList;
import java.util.Collection;

class SessionQueue {

    /*
     * Array of sessions in this queue.
     */
    ArrayList	sessions;

    private static Debug debug = Debug.getInstance("pkcs11impl");

    SessionQueue() {
		sessions = new ArrayList();
   	}

    boolean isEmpty() {
		return sessions.isEmpty();
    }

   int size() {
		return sessions.size();
    }

   void add(Session s) {
		sessions.add(s);
    }

   Session poll() {
		if (sessions.isEmpty())
	    	return null;
		// Removing the last element avoids shifting the list and yields the most recently added
		// session.
		return (Session)sessions.remove(sessions.size()-1);
    }

   boolean cleanup(long currentTime) {
		boolean cleanedSession = false;

		if (debug != null)
	    	debug.entry(16384L, "SessionQueue", "cleanup");

		// At most one session is closed per call. A true result tells the manager to lower
		// sessionCount by one.
		if (!sessions.isEmpty()) {
	    	Session s = (Session)sessions.get(0);
	    	if (!s.isAlive(currentTime)) {
	        	if (debug != null)
					debug.text(16384L, "SesionQueue", "cleanup", "remove session "+s.getID());
	        	((Session)sessions.remove(0)).close();
	        	cleanedSession = true;
            }
		}

		if (debug != null)
	    	debug.exit(16384L, "SessionQueue", "cleanup");
		return cleanedSession;
    }

	boolean remove(Session session) {
		return sessions.remove(session);
	}

   Collection allSessions() {
		// This is the live list, not a copy; closeAllSessions iterates it and then replaces the
		// whole queue.
		return sessions;
   }

   protected void finalize() throws Throwable {
		sessions.removeAll(sessions);
    }
}
