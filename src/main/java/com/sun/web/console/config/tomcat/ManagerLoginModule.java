/*
 * Authenticates a manager webapp user through the JAAS login-module cycle by delegating the
 * password check to an external command. initialize stores the subject, callback handler and the
 * two configured options. login asks the handler for a name and password, runs the command and
 * accepts only its success answer. commit then adds a user principal and the manager role
 * principal to the subject, and abort or logout removes them again. The succeeded and
 * commitSucceeded flags carry the outcome from one phase to the next.
 */
package com.sun.web.console.config.tomcat;

import com.sun.web.console.config.ConsoleConfigExecProcess;

import java.util.ArrayList;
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
 * Login module that checks the user's credentials by running an
 * external command against the manager webapp password file.
 * The <code>abort</code> method will be called if login fails.
 */

public class ManagerLoginModule
    implements LoginModule
{
    /**
     * Every user whose commit succeeds gets a role principal with this fixed name.
     */
    private static final String MANAGER_ROLE = "manager";
    /**
     * Option key for the command to run; its value becomes the first element of the command line.
     */
    private static final String COMM_PATH    = "cmdpath";
    /**
     * Option key for the password file path, which is handed to the command as its only argument.
     */
    private static final String PASS_FILE    = "passfile";

    private Subject          subject;
    private CallbackHandler  cbh;
    private Map              state;
    private Map              options;

    /**
     * Set to true only by a successful login; commit reads it and abort clears it.
     */
    private boolean      succeeded;
    /**
     * True once commit has put principals into the subject; abort uses it to decide whether logout
     * must remove them.
     */
    private boolean      commitSucceeded;
    private String       user;
    private String       pswd;
    private String       path;
    private String       cmd;
    

    public void
    initialize(
        Subject 		subject,
        CallbackHandler		cbHandler,
        Map			sharedState,
        Map			confOptions )
    {
        this.subject	= subject;
        this.cbh	= cbHandler;
	this.state	= sharedState;
	this.options	= confOptions;

	this.user	= null;
	this.pswd	= null;

	this.path	= null;
	this.cmd	= null;

	// With null options both values stay null, and login later fails with a LoginException instead
	// of this method failing.
	if ( this.options != null ) {
	    this.path = (String) this.options.get(PASS_FILE);
	    this.cmd  = (String) this.options.get(COMM_PATH);
	}

        succeeded	= false;
        commitSucceeded	= false;
    }

    public boolean
    login()
	throws LoginException
    {
	// Both options are required, and the check runs before the callbacks, so the user is never
	// prompted when the command cannot be run.
	if ( (this.path==null)  || (this.cmd==null) ) {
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

	// An empty password array counts as no password: pswd stays null and the check below rejects
	// the login.
	char[] cPswd = pcb.getPassword();
	if ( (cPswd != null) && (cPswd.length > 0) )
	    pswd = new String(cPswd);

	if ( (user==null) || (pswd==null) ) {
	    String msg = "No login data returned from callback handler";
	    throw new LoginException(msg);
	}

	// The command reads "user password" on its input and
	// answers with SUCCESS on its first output line
	ConsoleConfigExecProcess ep = new ConsoleConfigExecProcess();
	String[] comlist    = new String[2];
	comlist[0]          = this.cmd;
	comlist[1]          = this.path;
	ArrayList inlines   = new ArrayList(1);
	inlines.add( (this.user + " " + this.pswd) );
	ArrayList outlines  = new ArrayList(1);

	// Starts at -1 so that only a status actually returned by exec can equal 0.
	int stat = -1;

	try {
	    stat = ep.exec(comlist, inlines, outlines, null);
	} catch (Exception ex) {
	    String msg = "Error running command: " + this.cmd +
			 ": " + ex.getMessage();
	    throw new LoginException(msg);
	}

	// This default keeps the comparison below from failing when the command prints nothing, and it
	// never matches SUCCESS.
	String statline = "no return";
	if ( outlines.size() > 0 )
	    statline = (String) outlines.get(0);

	// Both conditions must hold: an exit status of 1 with SUCCESS printed fails, while status 0
	// with "Success" passes because case is ignored.
	if ( (stat==0) && (statline.equalsIgnoreCase("SUCCESS")) ) {
	    succeeded = true;
	    return this.succeeded;
	}

	// Every outcome other than success throws, so login never returns false.
	String msg = "Authentication failed";
	throw new LoginException(msg);
    }

    public boolean
    commit()
	throws LoginException
    {
	// Principals are added only after a successful login; with a null subject nothing is added,
	// but login's result is still returned.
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
	// Only a completed commit left principals behind, so otherwise resetting the flags is enough.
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
	    // Looping over an array copy lets entries be removed from the live set without disturbing
	    // the loop; removal goes by type, so every principal of either class is taken out.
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
}
