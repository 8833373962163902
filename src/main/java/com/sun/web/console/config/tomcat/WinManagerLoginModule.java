/*
 * Authenticates a manager webapp user inside the process against hashes in a password file,
 * following the JAAS login-module cycle. login reads the user's entry from the configured file. It
 * passes that entry and the entered password to get51Format, and it accepts the user only if the
 * returned string equals the entry. commit, abort and logout behave as in the command-based
 * module: they add or remove a user principal and the manager role principal. The flags succeeded
 * and commitSucceeded link the phases, and only the password file option is needed.
 */
package com.sun.web.console.config.tomcat;

import com.sun.web.console.config.ConsoleConfigModule51;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Login module that checks the user's credentials against the
 * hashes stored in the manager webapp password file.
 * The <code>abort</code> method will be called if login fails.
 */

public class WinManagerLoginModule
    implements LoginModule
{
    private static final String MANAGER_ROLE = "manager";
    /**
     * Option key for the password file path, the only option this module reads.
     */
    private static final String PASS_FILE    = "passfile";

    private Subject          subject;
    private CallbackHandler  cbh;
    private Map              state;
    private Map              options;

    /**
     * Becomes true only when the computed string equals the stored entry; commit reads it and
     * abort clears it.
     */
    private boolean      succeeded;
    /**
     * Set by commit after principals are added, so that abort knows logout must remove them.
     */
    private boolean      commitSucceeded;
    private String       user;
    private String       pswd;
    private String       path;
    

    public void
    initialize(
        Subject 	subject,
        CallbackHandler	cbHandler,
        Map		sharedState,
        Map		confOptions )
    {
        this.subject	= subject;
        this.cbh	= cbHandler;
	this.state	= sharedState;
	this.options	= confOptions;

	this.user	= null;
	this.pswd	= null;

	this.path	= null;

	if ( this.options != null ) {
	    this.path = (String) this.options.get(PASS_FILE);
	}

        succeeded	= false;
        commitSucceeded	= false;
    }

    public boolean
    login()
	throws LoginException
    {
	// A missing path fails before the user is prompted.
	if ( this.path==null ) {
	    String msg = "Initialization options missing";
	    throw new LoginException(msg);
	}

	Callback[] callbacks = new Callback[2];
	NameCallback   ncb  = null;
	PasswordCallback pcb  = null;

	try {
	    ncb = new NameCallback("User", "User");
	    pcb = new PasswordCallback("Password", false);
	    callbacks[0] = ncb;
	    callbacks[1] = pcb;
	    cbh.handle(callbacks);
	} catch ( Exception ex ) {
	    String msg = "Callback error: " + ex.getMessage();
	    LoginException lex = new LoginException(msg);
	    lex.initCause(ex);
	    throw lex;
	}

	user = ncb.getName();

	// A zero-length password leaves pswd null, so the check below rejects it just like a missing
	// one.
	char[] cPswd = pcb.getPassword();
	if ( (cPswd != null) && (cPswd.length > 0) )
	    pswd = new String(cPswd);

	if ( (user==null) || (pswd==null) ) {
	    String msg = "No login data returned from callback handler";
	    throw new LoginException(msg);
	}

	// The default failure message; only a hashing exception replaces it, so the thrown message
	// tells a hash error apart from a wrong user or password.
	String msg = "Authentication failed";

	String test = null;
	// The password file holds lines of the form user:hash
	String hash = readPassfileEntry(this.path, this.user);
	// A user with no entry, or an entry of two characters or fewer, is rejected without calling
	// get51Format.
	if ( (hash != null) && (hash.length() > 2) ) {
	    try {
		ConsoleConfigModule51 hmod = new ConsoleConfigModule51();
		// The stored entry goes in alongside the password, so the string that comes back can be
		// compared directly with that entry.
		test = hmod.get51Format(hash, this.pswd);
		// As long as the hash function is deterministic,
		// passwords producing the same hash generate
		// the same string for 'hash' and 'test'
		succeeded = hash.equals(test);
	    } catch (Exception ex) {
		// succeeded is not assigned on this path, so it stays false and the throw below carries
		// this message.
		msg = "Error generating hash: " + ex.getMessage();
	    }
	}

	if ( succeeded ) {
	    return this.succeeded;
	} else
	    throw new LoginException(msg);
    }

    public boolean
    commit()
	throws LoginException
    {
	// Principals are added only after a successful login and only when a subject was supplied.
	if ( this.succeeded && (this.subject != null) ) {
	    ManagerUserPrincipal up = new ManagerUserPrincipal(user);
	    ManagerRolePrincipal rp = new ManagerRolePrincipal(MANAGER_ROLE);
	    Set ps = subject.getPrincipals();
	    ps.add(up);
	    ps.add(rp);
	    commitSucceeded = true;
	}

	return this.succeeded;
    }

    public boolean
    abort()
        throws LoginException
    {
	// Principals need removing only if commit added them; otherwise resetting the flags is enough.
	if ( this.commitSucceeded ) {
	    logout();
	}

	this.succeeded	  = false;
	this.commitSucceeded = false;
	return true;
    }

    public boolean
    logout()
        throws LoginException
    {
        if (this.subject != null) {
	    // Removing entries while looping over a copied array avoids changing the set being
	    // iterated; every principal of either manager class is removed, whoever added it.
	    Object[] list = subject.getPrincipals().toArray();
	    for (int i=0; i < list.length; i++) {
	        if (list[i] instanceof ManagerUserPrincipal)
		    subject.getPrincipals().remove(list[i]);
	        if (list[i] instanceof ManagerRolePrincipal)
		    subject.getPrincipals().remove(list[i]);
	    }
	}
        return true;
    }


    /**
     * Returns the second colon-separated field of the first matching line, or null when no line
     * matches. Blank lines and lines starting with "#" are skipped after trimming, and any open or
     * read error becomes a LoginException. For example, "admin:xyz:extra" gives "xyz" for admin,
     * while "admin:" is skipped because split drops the empty trailing field.
     */
    private String
    readPassfileEntry(String path, String user)
	throws LoginException
    {
	String hash = null;
	FileInputStream    fis = null;
        InputStreamReader  isr = null;
	BufferedReader     br  = null;

	File passfile = new File(path);

	try {
	    // Resolving the canonical path can throw an IOException, which the catch below turns into
	    // a LoginException.
	    fis = new FileInputStream(passfile.getCanonicalPath());
	    isr = new InputStreamReader(fis);
	    br  = new BufferedReader(isr);

	    String line = null;
	    while ( (line = br.readLine()) != null ) {

		line = line.trim();
		if ( line.length() == 0)
		    continue; // Skip blank lines
		if ( line.startsWith("#"))
		    continue; // Allow comments

		String[] items = line.split(":");
		if ( items.length >= 2 ) {
		    // The match is exact and case-sensitive, so "Admin" never matches "admin"; after the
		    // first match, later lines for the same user are not read.
		    if ( user.equals(items[0]) ) {
			hash = items[1];
			break;
		    }
		}
	    }
	} catch (Exception ex) {
	    throw new LoginException("Error reading passfile: " + 
					ex.getMessage());
	} finally {
	    // Close errors are ignored; the file is closed after a read error too.
	    if ( br != null ) {
		try { br.close(); } catch (Exception ex) {}
	    }
	    if ( isr != null ) {
		try { isr.close(); } catch (Exception ex) {}
	    }
	    if ( fis != null ) {
		try { fis.close(); } catch (Exception ex) {}
	    }
	}

	return hash;
    }
}
