package es.cyrirex.it.gol.uservalidator;

import es.cyrirex.it.gol.XMLMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The objective of this class is that we do not expose the internal
 * structure of the database to the outside.
 */
public class UserXMLValidator extends UserValidator {

    /**
     * Test level for testing, debugging, etc.
     */
    public static int testLevel = 0;
    
    /**
     * Default child element names, restored by flushFields.
     */
    private final static String defaultUserNameElement = "username";
    private final static String defaultPasswordElement = "password";
    private final static String defaultProfileElement  = "profile";
    
    /**
     * Manager for the parsed XML database.
     */
    protected XMLMgr xmgr;

    /**
     * The file containing the database.
     */
    protected String xmlFile;

    /**
     * The name of the element containing the username, password and, 
     * optionally, the profile.
     */
    protected String userElementName;

    /**
     * Name of the tag containing the name of the user (used as id).
     */
    protected String userNameEl;

    /**
     * Name of the tag containing the password (maybe null).
     */
    protected String passwordEl;

    /**
     * Name of the tag containing the user profile (maybe empty).
     */
    protected String profileEl;

    /**
     * The XML data in the entry which matched the last checked
     * userName.
     */
    protected Element entry;

    
    /**
     * Does not set the file or element name. setData must be called before any lookup, since parse
     * and fetchUser rely on xmlFile and userElementName.
     */
    public UserXMLValidator() {
    }

    /**
     * Creates the UserXMLValidator using the default info for
     * userName, password and profile elements.
     * @param userInfoEl name of the root element of the element containing
     *        information about the user.
     * @param xmlFile path to the XML file containing the database.
     */
    public UserXMLValidator(String userInfoEl, String xmlFile) {
        this();
        setData(userInfoEl, xmlFile);
    }
    
    /**
     * Receives the path for the XML file and the name of the element 
     * containing information about a user.<br>
     * The names of the elements comprising that item (username, password
     * and profile) can be set with the corresponding setters.
     * @param userInfoEl name of the root element of the element containing
     *        information about the user.
     * @param xmlFile path to the XML file containing the database.
     */
    public void setData(String userInfoEl, String xmlFile) {
        this.userElementName = userInfoEl;
        this.xmlFile = xmlFile;
        // Dropping the manager forces the next lookup to parse the new file instead of searching
        // the previously loaded one.
        entry = null;
        xmgr = null;
    }

    /**
     * Determines the element tag containing the userName.
     * @param element name of the element containing the username.
     */
    public void setUserNameElement(String element) {
        userNameEl = element;
    }

    /**
     * Determines the element tag containing the password.
     * @param element name of the element containing the password.
     */
    public void setPasswordElement(String element) {
        passwordEl = element;
    }

    /**
     * Determines the element tag containing the profile.
     * @param element name of the element containing the profile.
     */
    public void setProfileElement(String element) {
        profileEl = element;
    }

    /**
     * Checks if the user is correctly logged using the password if it
     * exists.  It uses the directory file to this end and sets the
     * validity flag and the profile.
     */
    public void checkUser() throws Exception {
        // Cleared first so that a rejected check never leaves the element of an earlier user in
        // entry.
        entry = null;

        if (userName == null || "".equals(userName)) {
            setDiagnostic("NULL Username");
            isValid = false;
            return;
        } 

        // search for userName in the list.
        entry = (Element) fetchUser();
        
        // Rejected when the user is missing or has no password element. An empty stored password
        // accepts any supplied password; otherwise the stored text must equal encode(password).
        if (entry == null
            || entry.getChild(passwordEl) == null
            || (!"".equals(entry.getChildTextTrim(passwordEl))
                && !entry.getChildTextTrim(passwordEl).equals(
                           encode(password)))) {
            isValid = false;
            setDiagnostic("Authentication for user "+userName+" failed.");
            return;
        }
        
        // Takes the trimmed text of the first profile element only, and null when there is none.
        // lookupProfile joins all of them.
        profile = entry.getChildTextTrim(profileEl);
        isValid = true;
        setDiagnostic("");
        return;
    }

    public void list(PrintStream altOut) throws Exception {
        if (xmgr == null) parse();

        ListIterator i = xmgr
                                   .getRootElement()
                                   .getChildren(userElementName)
                                   .listIterator();
        while (i.hasNext()) {
            // get entry.
            Element e = (Element) i.next();
            
            Element subentry = null;
            String profile = "";
            // Entries without a username element are skipped, as in fetchUser.
            if (e.getChildTextTrim(userNameEl) == null) continue;

            List subList = e.getChildren(profileEl);
            if (subList != null) {
                ListIterator i2 = subList.listIterator();
                while (i2.hasNext()) {
                    subentry = (Element) i2.next();
                    profile += " " + subentry.getTextTrim();
                }
            }
            // One line per entry: username, stored password text and all profiles separated by
            // spaces. A missing password element prints as "null".
            altOut.println(e.getChildTextTrim(userNameEl)
                        + " " + e.getChildTextTrim(passwordEl) + profile);
        }
    }

    /**
     * Inserts a new user/passwd pair in the database.
     *
     * Throws an exception when it cannot write the file.
     * @param userName name of the new user.
     * @param password password for new user.
     */
    public void insert(String userName, String password) throws Exception {
        setUserName(userName);
        setPassword(password);

        // check that user does not exist.
        if (fetchUser() != null) {
            setDiagnostic("Username "+userName+" already present in DB.");
            setUserName(null);
            setPassword(null);
            throw new Exception(getDiagnostic());
        }

        // create entry.
        Element e = new Element(userElementName);

        // create
        e.addContent(new Element(userNameEl).addContent(userName));

        // A null or empty password still gets an empty password element. checkUser then accepts
        // any password, and modify/addProfile do not report an inconsistent database.
        if (password != null && !"".equals(password)) {
            e.addContent(new Element(passwordEl)
                            .addContent(encode(password)));
        } else {
            e.addContent(new Element(passwordEl));
        }

        // xmgr is non-null here because fetchUser above parsed the file if needed.
        xmgr.getRootElement().addContent(e);
        xmgr.writeFile(xmlFile);
    }


    public void modify(String user, String oldPasswd, String newPasswd)
                                             throws Exception {
        setUserName(user);

        Element userEl = (Element) fetchUser();

        if (userEl == null) {
            setDiagnostic("User "+user+" not present in DB.");
            setUserName(null);
            setPassword(null);
            throw new Exception(getDiagnostic());
        }

        Element pwdEl  = userEl.getChild(passwordEl);
        if (pwdEl == null) {
            setDiagnostic("Inconsistent password database.");
            throw new Exception(getDiagnostic());
        }

        String pwdStr = pwdEl.getTextTrim();
        // An empty stored password is left as is and newPasswd is ignored. Nothing is written and
        // no exception is raised.
        if ("".equals(pwdStr)) return; // no modification.

        // The old password must match even though checkUser would accept anything for this user
        // when the stored value is empty.
        if (!pwdStr.equals(encode(oldPasswd))) {
            setDiagnostic("Incorrect password.");
            throw new Exception(getDiagnostic());
        }

        pwdEl.setText(encode(newPasswd));
        if (testLevel != 0) {
                System.out.println(
                         "[UserXMLValidator] Dumping file "+xmlFile);
        }
        xmgr.writeFile(xmlFile);
}


    /**
     * Removes a user from the list.  Currently, no check is performed.
     *
     * Throws an exception when it cannot write the file.
     * @param userName name of the user to erase.
     */
    public void remove(String userName) throws Exception {
        setUserName(userName);
        Element delUser = (Element) fetchUser();
        // An unknown user is silently ignored, and the file is not rewritten.
        if (delUser == null) return;

        Element root = xmgr.getRootElement();
        root.removeContent(delUser);
        xmgr.writeFile(xmlFile);
    }

    /**
     * Adds a new profile to the user.  The password must be inserted
     * to modify the data.
     *
     * Throws an exception when it cannot write the file.
     * @param username name of the user.
     * @param passwd password for checking.
     * @param profile new profile.
     */
    public void addProfile(String username, String passwd, String profile)
                    throws Exception {
        // Profile names may not contain a comma; the check runs before the user is even looked up.
        if (profile != null && profile.indexOf(',') != -1) {
            setDiagnostic("Profile name "+profile+" contains a comma.");
            throw new Exception(getDiagnostic());
        }
        setUserName(username);

        Element userEl = (Element) fetchUser();

        if (userEl == null) {
            setDiagnostic("Username "+username+" not present in DB.");
            setUserName(null);
            setPassword(null);
            throw new Exception(getDiagnostic());
        }

        Element pwdEl  = userEl.getChild(passwordEl);
        String pwdStr  = null;
        if (pwdEl == null) {
            setDiagnostic("Inconsistent password database.");
            throw new Exception(getDiagnostic());
        }

        pwdStr = userEl.getChildTextTrim(passwordEl);
        if (testLevel > 0) {
               System.out.println(
                       "[UserXMLValidator] Checking "+pwdStr+" with "+encode(passwd));
        }
        // Same rule as checkUser: an empty stored password lets any passwd through.
        if (!"".equals(pwdStr) && !pwdStr.equals(encode(passwd))) {
            setDiagnostic("Incorrect password.");
            throw new Exception(getDiagnostic());
        }

        List subList = userEl.getChildren(profileEl);
        ListIterator i2 = subList.listIterator();
        while (i2.hasNext()) {
            Element subentry = (Element) i2.next();
            // The profile is already present, so the method returns without adding a duplicate or
            // rewriting the file.
            if (subentry.getTextTrim().equals(profile)) return;
        }
        // The new profile is appended after existing children, so list and lookupProfile show it
        // last.
        userEl.addContent(new Element(profileEl).addContent(profile));

        xmgr.writeFile(xmlFile);
    }

    /**
     * Removes a profile from the user.  The password must be inserted
     * to modify the data.
     *
     * Throws an exception when it cannot write the file.
     * @param username name of the user.
     * @param passwd password for checking.
     * @param profile profile to remove.
     */
    public void removeProfile(String username, String passwd, String profile)
                    throws Exception {
        Element delProfile = null;
        if (profile != null && profile.indexOf(',') != -1) {
            setDiagnostic("Profile name "+profile+" contains a comma.");
            throw new Exception(getDiagnostic());
        }
        setUserName(username);

        Element userEl = (Element) fetchUser();

        if (userEl == null) {
            setDiagnostic("Username "+username+" not present in DB.");
            setUserName(null);
            setPassword(null);
            throw new Exception(getDiagnostic());
        }

        Element pwdEl  = userEl.getChild(passwordEl);
        String pwdStr  = null;
        if (pwdEl == null) {
            setDiagnostic("Inconsistent password database.");
            throw new Exception(getDiagnostic());
        }

        pwdStr = userEl.getChildTextTrim(passwordEl);
        if (testLevel > 0) {
               System.out.println(
                       "[UserXMLValidator] Checking "+pwdStr+" with "+encode(passwd));
        }
        // Same password rule as addProfile: an empty stored password accepts any passwd.
        if (!"".equals(pwdStr) && !pwdStr.equals(encode(passwd))) {
            setDiagnostic("Incorrect password.");
            throw new Exception(getDiagnostic());
        }

        List subList = userEl.getChildren(profileEl);
        ListIterator i2 = subList.listIterator();
        while (i2.hasNext()) {
            Element subentry = (Element) i2.next();
            if (subentry.getTextTrim().equals(profile)) {
                delProfile = subentry;
                break;
            }
        }
        userEl.removeContent(delProfile);

        xmgr.writeFile(xmlFile);
    }


    /**
     * Searches for a user in the DB and returns his password.
     */
    public String lookupPasswd(String user) throws Exception {
        setUserName(user);
        Element e = (Element) fetchUser();
        // Returns the stored, already encoded text, or null when the entry has no password
        // element.
        if (e != null) return e.getChildTextTrim(passwordEl);
        setDiagnostic("User "+user+" not present in database");
        return null;
    }
    /**
     * Searches for a user in the DB an returns the lists of his profiles
     * as a space separated string.
     */
    public String lookupProfile(String user) throws Exception {
        Element subEntry = null;
        String profile = "";

        setUserName(user);

        Element e = (Element) fetchUser();
        if (e == null) {
            setDiagnostic("User "+user+" not present in database");
            setUserName(null);
            setPassword(null);
            return null;
        }
        List subList = e.getChildren(profileEl);
        if (subList != null) {
            ListIterator i2 = subList.listIterator();
            while (i2.hasNext()) {
                subEntry = (Element) i2.next();
                profile += " " + subEntry.getTextTrim();
            }
        }

        // Each profile is prefixed by a space. For example, profiles "admin" and "guest" give "
        // admin guest", and no profiles give "". The result is null only when the user is absent.
        return profile;
    }

    // sets all the fields to null and restores defaults.
    protected void flushFields() {
        // The only place where the element names fall back to their defaults. setData does not
        // reset them, so names given through the setters survive a later setData.
        super.flushFields();
        xmgr = null;
        xmlFile = null;
        userElementName = null;
        userNameEl = defaultUserNameElement;
        passwordEl = defaultPasswordElement;
        profileEl  = defaultProfileElement; 
    }
    
    /**
     * Parses at most once per file. setData and flushFields null xmgr to force a new parse.
     */
    private void parse() throws Exception {
        if (xmgr != null) return;

        xmgr = new XMLMgr();

        try {
            xmgr.parseFile(xmlFile);
        } catch (Exception e) {
            // Reset so that a later call retries the parse rather than searching a manager that
            // failed to load.
            xmgr = null;
            setDiagnostic("Error while parsing Database: "+e.getMessage());
            throw new Exception(getDiagnostic());
        }
    }

    /**
     * This is the primary method to fetch the user data, using the
     * current userName.
     * @return the element containing all the info of the required user,
     *         null if not found.
     */
    public Object fetchUser() throws Exception {
        // Uses the userName field, so callers set it with setUserName first, as every method here
        // does.
        return fetchUser(userName);
    }
    /**
     * This is the primary method to fetch the user data.
     * @param usr the userName of the user to look for.
     * @return the element containing all the info of the required user,
     *         null if not found.
     */
    public Object fetchUser(String usr) throws Exception {
        if (xmgr == null) parse();

        // find correct entry
        ListIterator i = xmgr
                                   .getRootElement()
                                   .getChildren(userElementName)
                                   .listIterator();
        while (i.hasNext()) {
            // get entry.
            Element e = (Element) i.next();
            String s = e.getChildTextTrim(userNameEl);
            if (s == null) continue;
            if (testLevel != 0) {
                System.out.println(
                         "[UserXMLValidator] Checking username "+s+" vs "+userName);
            }
            // The first entry whose trimmed username text equals usr exactly, case-sensitive,
            // wins. Entries without a username element are skipped.
            if (s.equals(usr)) {
                // usr found!
                return e;
            }
        } // user not found
        return null;
    }

    public static void dumpManual() {
        System.out.println("UserXMLValidator [-u usernameelement] ");
        System.out.println("                 [-p passwordelement] ");
        System.out.println("                 [-f profileelement] ");
        System.out.println("                 file element command [command options]");
        System.out.println("  Commands:");
        System.out.println("    * list");
        System.out.println("      Prints the info in the database.");
        System.out.println("    * insert username passwd");
        System.out.println("      Inserts a new user, passwd pair.");
        System.out.println("    * addprofile username passwd profile");
        System.out.println("      Inserts a new profile for the given user.");
        System.out.println("    * dropprofile username passwd profile");
        System.out.println("      Removes a profile for the given user.");
        System.out.println("    * remove username");
        System.out.println("      Removes user from the DB.");
        System.out.println("    * lookupPwd username");
        System.out.println("      Search a user in the DB and return passwd.");
        System.out.println("    * lookupProfile username");
        System.out.println("      Search a user in the DB and return profile.");
        System.out.println("    * check username password [profile].");
        System.out.println("      Checks authentication.");
        System.out.println("    * modify username oldpwd newpwd");
        System.out.println("      Modifies user in DB.");
        System.out.println("    * init");
        System.out.println("      Creates a new DB. Requires root element name");

        // Ends the JVM with status 1, so a caller's code after dumpManual never runs.
        System.exit(1);
    }

    // creates a new (empty) database.
    public static void init(String dbFile) throws Exception {
        // The existence check gives a clear message; createNewFile still fails if the file appears
        // in between.
        File f = new File(dbFile);
        if (f.exists()) {
            throw new Exception("File "+dbFile+" already exists.");
        }
        if (!f.createNewFile()) {
            throw new Exception("File "+dbFile+" cannot be created.");
        }

        // The root is always "list". The element name given on the command line only selects user
        // entries, not the root.
        Element root = new Element("list");
        Document d = new Document(root);
        Format pf  = Format.getPrettyFormat();
        // The declared encoding must match the bytes XMLOutputter writes, so both come from this
        // one Format.
        pf.setEncoding("ISO-8859-1");

        // try-with-resources closes the stream even when output fails, leaving at worst an empty
        // file.
        try (FileOutputStream out = new FileOutputStream(f)) {
            new XMLOutputter(pf).output(d, out);
        }
    }

    public static void main(String[] params) throws Exception {
        String userNameElement = null;
        String passwordElement = null;
        String profileElement = null;

        // Command-line use always enables trace output of both classes, including compared
        // usernames and password values.
        XMLMgr.setTestLevel(1);
        UserXMLValidator.setTestLevel(1);

        if (params.length < 3) {
            dumpManual();
            System.exit(-1);
        }
        
        // Options are recognised only in the order -u, -p, -f, each taking one value. For example
        // "-u login db.xml user check bob pw" gives in=2: file params[2], element params[3],
        // command params[4], and a required length of in+5=7.
        int in = 0;
        if ("-u".equals(params[in])) {
            userNameElement = params[in+1];
            in +=2;
        }
        if ("-p".equals(params[in])) {
            passwordElement = params[in+1];
            in +=2;
        }
        if ("-f".equals(params[in])) {
            profileElement = params[in+1];
            in +=2;
        }
        // Arguments after the options are: file, user element, command.
        UserXMLValidator dbc = new UserXMLValidator(params[in+1],params[in]);

        if (userNameElement != null)
            dbc.setUserNameElement(userNameElement);
        if (passwordElement != null)
            dbc.setPasswordElement(passwordElement);
        if (profileElement != null)
            dbc.setProfileElement(profileElement);

        // Commands that need arguments check the exact count. A mismatch prints the manual and
        // exits.
        String cmd = params[in+2];

        if ("list".equals(cmd)) {
            if (params.length != in + 3) dumpManual();
            else dbc.list(System.out);
        } else if ("insert".equals(cmd)) {
            if (params.length != in + 5) dumpManual();
            else dbc.insert(params[in+3], params[in+4]);
        } else if ("addprofile".equals(cmd)) {
            if (params.length != in+6) dumpManual();
            else dbc.addProfile(params[in+3],params[in+4],params[in+5]);
        } else if ("dropprofile".equals(cmd)) {
            if (params.length != in+6) dumpManual();
            else dbc.removeProfile(params[in+3],params[in+4],params[in+5]);
        } else if ("remove".equals(cmd)) {
            if (params.length != in + 4) dumpManual();
            else dbc.remove(params[in+3]);
        } else if ("lookupPwd".equals(cmd)) {
            if (params.length != in + 4) dumpManual();
            else System.out.println("Passwd: "+
                                     dbc.lookupPasswd(params[in+3]));
        } else if ("lookupProfile".equals(cmd)) {
            if (params.length != in + 4) dumpManual();
            else System.out.println("Profiles: "+
                                     dbc.lookupProfile(params[in+3]));
        } else if ("check".equals(cmd)) {
            if (params.length != in + 5) dumpManual();
            else {
                // checkUser reads the userName and password fields, so both must be set before the
                // call.
                dbc.setUserName(params[in+3]);
                dbc.setPassword(params[in+4]);
                dbc.checkUser();
                if (dbc.getIsValid()) {
                    System.out.println("User correctly authenticated.");
                    System.out.println("Profile: "+dbc.profile);
                } else {
                    System.out.println("User NOT authenticated.");
                }
            }
        } else if ("modify".equals(cmd)) {
            if (params.length != in + 6) dumpManual();
            else dbc.modify(params[in+3], params[in+4], params[in+5]);
        } else if ("init".equals(cmd)) {
            if (params.length != in + 3) dumpManual();
            else init(params[in]);
        } else {
            System.out.println("Command "+cmd+" not recognized");

            dumpManual();
        }
        // Explicit exit with status 0 after a successful command. Failures surface as exceptions
        // thrown from main.
        System.exit(0);
    }

    public static void setTestLevel(int level) {
        testLevel = level;
    }
}
