package es.cyrirex.it.gol.uservalidator;

/**
 * Base of the user validators: the user being checked, the
 * result of the last check and its diagnostic.
 */
public abstract class UserValidator {

    /** Name of the user (used as id). */
    protected String userName;

    /** Password given for the user. */
    protected String password;

    /** Profile of the user, once validated. */
    protected String profile;

    /** Result of the last check. */
    protected boolean isValid;

    /** Explanation of the last failure, empty when none. */
    private String diagnostic;

    /**
     * Starts with no user, isValid false and an empty diagnostic.
     */
    public UserValidator() {
        flushFields();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setDiagnostic(String diagnostic) {
        this.diagnostic = diagnostic;
    }

    public String getDiagnostic() {
        return diagnostic;
    }

    /**
     * Gives the form in which a password is kept in the database:
     * the password as given.
     */
    public String encode(String password) {
        // The password is kept as it was given, so encode("pw") gives "pw".
        return password;
    }

    // sets all the fields to null.
    protected void flushFields() {
        userName = null;
        password = null;
        profile = null;
        isValid = false;
        // Empty rather than null, so getDiagnostic gives "" before any check, until
        // setDiagnostic(null) is called.
        diagnostic = "";
    }
}
