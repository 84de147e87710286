// Local stand-in for the Twitter (Fabric) SDK: a session manager that holds no session unless
// setActiveSession is called.
package com.twitter.sdk.android;

public final class Twitter {
    /**
     * Sessions are held only in this field, so they end with the process; the Twitter SDK persists
     * them.
     */
    private static final SessionManager SESSION_MANAGER = new SessionManager();

    private Twitter() {
    }

    public static SessionManager getSessionManager() {
        return SESSION_MANAGER;
    }

    public static void logOut() {
        SESSION_MANAGER.clearActiveSession();
    }

    public static final class Session {
        private final String userName;

        public Session(String userName) {
            this.userName = userName;
        }

        public String getUserName() { return userName; }
    }

    public static final class SessionManager {
        private Session active;

        public synchronized Session getActiveSession() { return active; }
        public synchronized void setActiveSession(Session session) { active = session; }
        public synchronized void clearActiveSession() { active = null; }
    }
}
