package app.credential;

/**
 * A user's name, password and domain as typed at a credential prompt.
 */
public class Credential {

    private final String userName;
    private final String password;
    private final String domain;

    public Credential(String userName, String password, String domain) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    /** The account name is the user name the store was signed in with. */
    public String getAccountName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
