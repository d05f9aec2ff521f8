package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11TokenInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Pools the sessions of one token slot, with one manager per slot kept in managerTable. Idle
 * sessions wait in two queues: plain operation sessions, and object sessions that still hold
 * objects. sessionCount counts the sessions sitting in the queues. It rises when openSession or a
 * release method queues one, falls when a get method hands one out or cleanup closes one, and
 * closeAllSessions sets it back to 0.
 * Handed-out sessions are not counted, so maxSessionCount bounds the idle pool.
 */
public class SessionManager {

    private static final int DEFAULT_MAX_SESSIONS = 32;

    private PKCS11Slot tokenSlot;

    /**
     * Session Queue for operation only sessions.
     */
    private SessionQueue opSessionQueue;

    /**
     * Session Queue for object sessions.
     */
    private SessionQueue objSessionQueue;

    /**
     * Flag to use in pkcs11 call to Open a Session
     */ 
    private int openSessionFlags;

    /**
     * Max number of active sessions supported by the token.
     */
    private int maxSessionCount;

    /**
     * Number of active sessions in this manager.
     */
    private int sessionCount;	

    private static Debug debug = Debug.getInstance("pkcs11impl");
    /* 
     *  This table maps token slots to their session managers.
     */
    private static Hashtable managerTable = new Hashtable(1);

    SessionManager(PKCS11Slot tokenSlot) throws PKCS11Exception {
		if (debug != null)
        	debug.entry(16384L, "SessionManager", "SessionManager(PKCS11Slot)");

		this.tokenSlot = tokenSlot;

		this.opSessionQueue = new SessionQueue();
		this.objSessionQueue = new SessionQueue();

		PKCS11TokenInfo token = tokenSlot.getTokenInfo();
		int tokenMaxSessions;
		
		// figure out which session we should open based on
		// the token's capabilities: a write-protected token (flag 2)
		// gets serial sessions (4), otherwise serial read/write sessions (6)
		if ((token.flags() & 2) != 0) {
			tokenMaxSessions = token.maxSessionCount();
	   	 	this.openSessionFlags = 4;
		} else {
		    tokenMaxSessions = token.maxRwSessionCount();
	   		this.openSessionFlags = 6;
		}

		// a count of 0 means the token has no session limit, so set max
		// number of sessions to Integer.MAX
		if (tokenMaxSessions == 0) {
	    	// Integer.MAX_VALUE makes every sessionCount < maxSessionCount check pass, so the
	    	// limit never blocks opening.
	    	maxSessionCount = Integer.MAX_VALUE;
	    	if (debug != null)
		    	debug.text(16384L, "SessionManager", "SessionManager(PKCS11Slot)", "max session count is infinite");
		} else if (tokenMaxSessions < 0) {
	    	// A negative count reported by the token falls back to DEFAULT_MAX_SESSIONS, 32.
	    	maxSessionCount = DEFAULT_MAX_SESSIONS;
	    	if (debug != null)
		    	debug.text(16384L, "SessionManager", "SessionManager(PKCS11Slot)", "max session count is not available");
		} else {
	    	maxSessionCount = tokenMaxSessions;
	    	if (debug != null)
		    	debug.text(16384L, "SessionManager", "SessionManager(PKCS11Slot)", "max session count="+tokenMaxSessions);
		}

		// open first op session
		openOpSession();
		// Registered only after the first session opened, so a constructor that throws leaves no
		// entry in managerTable.
		managerTable.put(tokenSlot, this);

		if (debug != null)
        	debug.exit(16384L, "SessionManager", "SessionManager(PKCS11Slot)");
		return;
    }

    /**
     * Returns the slot's cached manager, or builds one that registers itself. PKCS11Exception is
     * unchecked, since this method declares nothing, so a failed open propagates to the caller.
     */
    public static synchronized SessionManager getInstance(PKCS11Slot tokenSlot) {
		SessionManager manager = null;

		if ((manager = (SessionManager)managerTable.get(tokenSlot)) != null)
            return manager;

        return new SessionManager(tokenSlot);
    }

    /* Synchronized to worry about race condition */
    public synchronized Session getOpSession()
	throws PKCS11Exception {
		Session session;

		if (debug != null)
			debug.entry(16384L, "SessionManager", "getOpSession()");

		// An empty queue is refilled by opening a new session while below the limit; the poll
		// further down then takes it. At the limit an idle object session is lent out instead,
		// objects and all. This fails only when both queues are empty.
		if (opSessionQueue.isEmpty()) {
	    	if (debug != null)
	    		debug.text(16384L, "SessionManager", "getOpSession", "opSession queue is empty");

			if (sessionCount  < maxSessionCount) {
				//Open session only as needed
	    		openOpSession();
        	} else {

	    		session = objSessionQueue.poll();

			    if (session != null) {
            		sessionCount--;
					if (debug != null)
						debug.text(16384L, "SessionManager", "getOpSession()", 
							"get ObjSession, session handle = " + session.getID() + 
							", session count = " + sessionCount + ", session " + session);

            		if (debug != null)
						debug.exit(16384L, "SessionManager", "getOpSession()");

                	return session;
			    } else {
          			throw new PKCS11Exception("number of active sessions reached the max");
				}
		    }
		}

		session = opSessionQueue.poll();
		sessionCount--;
		if (debug != null)
	    	debug.text(16384L, "SessionManager", "getOpSession()","session handle = " + session.getID() + ", session count = " + sessionCount + ", session " +  session);

		if (debug != null)
            debug.exit(16384L, "SessionManager", "getOpSession()");

		return session;
    }

    /* Synchronized to worry about race condition */
    public synchronized Session getObjSession()
	throws PKCS11Exception {
		Session session;

		if (debug != null)
			debug.entry(16384L, "SessionManager", "getObjSession");

		if (objSessionQueue.isEmpty())	{
			if (debug != null)
	    		debug.text(16384L, "SessionManager", "getObjSession", "object session queue is empty");

	    	// Same scheme as getOpSession with the roles swapped. Below the limit a new object
	    	// session is opened; otherwise an idle operation session is lent.
	    	if (sessionCount < maxSessionCount) {
	        	//Open session only as needed
	        	openObjSession();
				session = objSessionQueue.poll();
				sessionCount--;
				if (debug != null)
					debug.text(16384L, "SessionManager", "getObjSession()",
						"obj session handle = " + session.getID() +
						", session count=" + sessionCount + ", session " + session);

				if (debug != null)
					debug.exit(16384L, "SessionManager", "getObjSession()");

				return session;
            } else {
                session = opSessionQueue.poll();
                if (session != null) {
					sessionCount--;
                if (debug != null)
						debug.text(16384L, "SessionManager", "getObjSession()", 
							"get obj session handle = " + session.getID() +	
							", session count = " + sessionCount + ", session " + session);

					if (debug != null)
						debug.exit(16384L, "SessionManager", "getObjSession");

					return session;
	        	} else {
                    throw new PKCS11Exception("number of active sessions reached the max");
				}
            }

		}

		session = objSessionQueue.poll();
		sessionCount--;
		if (debug != null)
	    	debug.text(16384L, "SessionManager", "getObjSession()", "get obj session handle = " + session.getID() + ", session count = " + sessionCount + ", session " + session);

		if (debug != null)
            debug.exit(16384L, "SessionManager", "getObjSession");

		return session;
    }

    private void openOpSession() throws PKCS11Exception {
		openSession(false);
    }

    private void openObjSession() throws PKCS11Exception {
		openSession(true);
    }

    private void openSession(boolean isObjSession) throws PKCS11Exception {

		// Checked here as well, so no path opens beyond maxSessionCount.
		if (sessionCount >= maxSessionCount)
	    	throw new PKCS11Exception("No more sessions available");

		if (debug != null)
			debug.text(16384L, "SessionManager", "openSession", "object session ? " + isObjSession);

		PKCS11Session newSession = null;
		try {
			newSession = tokenSlot.openSession(openSessionFlags, null, null);
		} catch (PKCS11Exception e) {
			if (debug != null)
				debug.exception(16384L, "SessionManager", "openOpSession", e);
			// on error code 226 retry with a plain serial session
			if (e.getCode() == 226)
				newSession = tokenSlot.openSession(4, null, null);
			else
				throw e;
		}

		// Any other failure, and a failure of the retry itself, propagates. Null would mean the
		// slot gave no session: nothing is queued and sessionCount stays the same.
		if (newSession != null) {
            if (debug != null)
            	debug.text(16384L, "SessionManager", "openSession(boolean)", "open new session handle = " + newSession.getID());
            sessionCount++;

			if (isObjSession)
				objSessionQueue.add(new Session(this, newSession, isObjSession));
			else
				opSessionQueue.add(new Session(this, newSession, false));

		} else {
			if (debug != null)
	    		debug.text(16384L, "SessionManager", "openSession", "tokenSlot.openSession returns null");
		}
	}

    public PKCS11TokenInfo getToken() {
		return tokenSlot.getTokenInfo();
    }

    public PKCS11Slot getTokenSlot() {
        return this.tokenSlot;
    }

    /**
     * Return the session back to the manager and after
     * release the session, add it back to session queue.
     */

    public synchronized void releaseSession(Session session) {
		if (debug != null) {
            debug.entry(16384L, "SessionManager", "releaseSession");
            debug.text(16384L, "SessionManager", "releaseSession", "release session handle = "+session.getID() + ", session " + session);
		}

		// The release time starts the idle clock that cleanup compares against MAX_IDLE_TIME.
		long curTime = System.currentTimeMillis();
		session.setAccessTime(curTime);

		// A session still holding objects goes to the object queue. getOpSession then hands it out
		// only at the limit and when no operation session is idle.
		if (session.hasObjects()) {
	    	objSessionQueue.add(session);
	    	sessionCount++;
	    	if (debug != null)
				debug.text(16384L, "SessionManager", "releaseSession", "session has object, session count = " + sessionCount);
        } else {
	    	opSessionQueue.add(session);
			session.setObjSession(false);
	    	sessionCount++;
	    	if (debug != null)
				debug.text(16384L, "SessionManager", "releaseSession", "session count = " + sessionCount);
	    	/* close an idle operation session once more than 5 are queued */
	    	if (opSessionQueue.size() > 5) {	
                // cleanup closes at most the oldest queued session, and only once it has been idle
                // for MAX_IDLE_TIME. True means one session left the queue.
                if (opSessionQueue.cleanup(curTime)) {
					sessionCount--;
                    if (debug != null)
						debug.text(16384L, "SessionManager", "releaseSession", "session count = " + sessionCount);
				}
	    	}
		}
		if (debug != null)
	    	debug.exit(16384L, "SessionManager", "releaseSession");
	}

	/**
	 *  Release an object of the session; once the session holds no
	 *  objects it goes back to the operation session queue.
   	 */
	public synchronized void releaseSessionAndObj(Session session) {
		if (debug != null) {
       		debug.entry(16384L, "SessionManager", "releaseSessionAndObj");
			debug.text(16384L, "SessionManager", "releaseSessionAndObj", "release session handle = " + session.getID());
		}

		long curTime = System.currentTimeMillis();
		session.setAccessTime(curTime);
		// removeObject may throw ProviderException before the session is queued anywhere.
		session.removeObject();

		if (!session.hasObjects())
        {
            session.setObjSession(false);
            opSessionQueue.add(session);
            sessionCount++;
            if (opSessionQueue.size() > 5 && opSessionQueue.cleanup(curTime))
                sessionCount--;
        }

		if (debug != null)
	    	debug.exit(16384L, "SessionManager", "releaseSessionAndObj");
	}



	/**
     * demote the sessoin from object session to
     * operational session.
     */
    public synchronized void demoteObjSession(Session session) {
        if (debug != null)
            debug.entry(16384L, "SessionManager", "demoteObjSession");

		//Ensure session is not given out twice
		if (objSessionQueue.remove(session) == false) {
        	if (debug != null) {
			debug.text(16384L, "SessionManager", "demoteObjSession", "session handle "+session.getID()+" not in queue");
            debug.exit(16384L, "SessionManager", "demoteObjSession");
		}
	    return;
        }	

        // Past the check above, the session was idle in the object queue, so moving it cannot hand
        // it to two callers.
        long currentTime = System.currentTimeMillis();
		session.setAccessTime(currentTime);
		session.setObjSession(false);
		opSessionQueue.add(session);		

		if (opSessionQueue.size() > 5) {
			if (opSessionQueue.cleanup(currentTime)) {
				sessionCount--;
			}
		}

		if (debug != null)
	    	debug.exit(16384L, "SessionManager", "demoteObjSession");
	}

    public synchronized void closeSession(Session session) {
		if (debug != null) {
        	debug.entry(16384L, "SessionManager", "closeSession");
			debug.text(16384L, "SessionManager", "closeSession", "close session handle = " + session.getID());
		}

		if (session != null) {
			// PKCS11Exception is unchecked, so a failing close propagates to the caller.
			session.close();
                }

		if (debug != null)
            debug.exit(16384L, "SessionManager", "closeSession");
    }

    /*
     * close all the sessions in the queues
     */
    public synchronized void closeAllSessions() {
		if (debug != null)
	    	debug.entry(16384L, "SessionManager", "closeAllSessions");

		// Only queued sessions are closed; sessions currently handed out are in neither queue.
		// allSessions returns the live list, which closeSession does not modify during the loop.
		Collection c = objSessionQueue.allSessions();
		Iterator i = c.iterator();

		while (i.hasNext()) {
	    	Session s = (Session) i.next();
	    	closeSession(s);
		}

		objSessionQueue = new SessionQueue();

		c = opSessionQueue.allSessions();
		i = c.iterator();

		while (i.hasNext()) {
	    	Session s = (Session) i.next();
	    	closeSession(s);
		}

		opSessionQueue = new SessionQueue();
		sessionCount = 0;

		if (debug != null)
	    	debug.exit(16384L, "SessionManger", "closeAllSessions");
   }
}
