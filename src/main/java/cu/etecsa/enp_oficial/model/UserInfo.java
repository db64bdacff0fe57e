/*
 * Carries the parsed account page from LoginNautaPortal to InfoUser as the "userinfo" intent
 * extra, which is why it is Serializable and holds ArrayLists. The lists are stored and returned
 * as given.
 */
package cu.etecsa.enp_oficial.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The account page of the portal: the titles and values of the account table, and every cell of
 * the sessions table in order (three titles, then three cells a session).
 */
public class UserInfo implements Serializable {
    private final ArrayList<String> sessioninfohead;
    private final ArrayList<String> sessioninfodata;
    /**
     * With three sessions it has twelve entries: the three titles, then each session's start, end
     * and time.
     */
    private final ArrayList<String> sessiontrazashead;

    public UserInfo(ArrayList<String> sessioninfohead, ArrayList<String> sessioninfodata,
                    ArrayList<String> sessiontrazashead) {
        this.sessioninfohead = sessioninfohead;
        this.sessioninfodata = sessioninfodata;
        this.sessiontrazashead = sessiontrazashead;
    }

    public ArrayList<String> getSessioninfohead() {
        return sessioninfohead;
    }

    public ArrayList<String> getSessioninfodata() {
        return sessioninfodata;
    }

    public ArrayList<String> getSessiontrazashead() {
        return sessiontrazashead;
    }
}
