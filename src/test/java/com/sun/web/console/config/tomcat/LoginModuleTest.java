/*
 * Tests two JAAS login modules by logging in through LoginContext with an in-memory Configuration
 * and a callback handler that answers with a fixed user and password. Each test then checks which
 * principals end up in the Subject. The hash module needs only the passfile option, while the
 * command module also needs cmdpath. Each refused login is checked by the start of its
 * LoginException message and by the Subject being left with no principals.
 */
package com.sun.web.console.config.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * Logs in through JAAS's LoginContext, as Tomcat's JAASRealm does, against
 * src/test/resources/passwd, where admin's password is "secret". The command
 * login runs stubs/checkpass, the stand-in for the system's password check.
 */

public class LoginModuleTest
{
    private static final String PASSFILE = "src/test/resources/passwd";
    private static final String CMDPATH  = "stubs/checkpass";

    /**
     * Builds a raw option map with only the passfile key; the modules read their settings from it.
     */
    private static Map
    options(String passfile)
    {
	Map opts = new HashMap();
	opts.put("passfile", passfile);
	return opts;
    }

    /**
     * Adds cmdpath on top of the passfile map, giving the two keys the command module requires.
     */
    private static Map
    options(String passfile, String cmdpath)
    {
	Map opts = options(passfile);
	opts.put("cmdpath", cmdpath);
	return opts;
    }

    private static LoginContext
    context(final String module, final Map opts, Subject subject,
	    final String user, final String pswd)
	throws LoginException
    {
	// Ignores the requested name and always returns the one REQUIRED entry, so the "manager"
	// application name below needs no real JAAS config file.
	Configuration conf = new Configuration() {
	    public AppConfigurationEntry[]
	    getAppConfigurationEntry(String name)
	    {
		return new AppConfigurationEntry[] {
		    new AppConfigurationEntry(module,
			AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
			opts) };
	    }
	};
	// Relies on index 0 being a NameCallback and index 1 a PasswordCallback; any other order would
	// throw ClassCastException instead of a LoginException.
	CallbackHandler cbh = new CallbackHandler() {
	    public void
	    handle(Callback[] callbacks)
	    {
		((NameCallback) callbacks[0]).setName(user);
		((PasswordCallback) callbacks[1]).setPassword(pswd.toCharArray());
	    }
	};
	return new LoginContext("manager", subject, cbh, conf);
    }

    private static void
    assertLoginAndLogout(String module, Map opts)
	throws LoginException
    {
	Subject subject = new Subject();
	LoginContext lc = context(module, opts, subject, "admin", "secret");
	lc.login();
	assertTrue(subject.getPrincipals().contains(
		new ManagerUserPrincipal("admin")));
	assertTrue(subject.getPrincipals().contains(
		new ManagerRolePrincipal("manager")));
	// Exactly two principals, one user and one role, so no extra principal may be added.
	assertEquals(2, subject.getPrincipals().size());
	lc.logout();
	// Logout must take away both principals that login added.
	assertEquals(0, subject.getPrincipals().size());
    }

    private static void
    assertRefused(String module, Map opts, String user, String pswd,
		  String msg)
    {
	Subject subject = new Subject();
	try {
	    context(module, opts, subject, user, pswd).login();
	    fail("login of " + user + " should fail");
	} catch (LoginException ex) {
	    // The full message is passed as the assertion text, so a mismatch shows what was actually
	    // thrown.
	    assertTrue(ex.getMessage(), ex.getMessage().startsWith(msg));
	}
	// A failed login must not leave partial principals behind.
	assertEquals(0, subject.getPrincipals().size());
    }

    @Test
    public void
    hashLoginAddsUserAndRole()
	throws LoginException
    {
	assertLoginAndLogout(WinManagerLoginModule.class.getName(),
			     options(PASSFILE));
    }

    @Test
    public void
    hashLoginRefusesBadCredentials()
    {
	String mod = WinManagerLoginModule.class.getName();
	assertRefused(mod, options(PASSFILE), "admin", "wrong",
		      "Authentication failed");
	assertRefused(mod, options(PASSFILE), "nobody", "secret",
		      "Authentication failed");
	// An empty password is refused before any hash comparison, with a different message.
	assertRefused(mod, options(PASSFILE), "admin", "",
		      "No login data");
    }

    @Test
    public void
    hashLoginReportsSetupErrors()
    {
	String mod = WinManagerLoginModule.class.getName();
	// An empty map lacks passfile, so initialization reports missing options.
	assertRefused(mod, new HashMap(), "admin", "secret",
		      "Initialization options missing");
	assertRefused(mod, options("src/test/resources/none"), "admin",
		      "secret", "Error reading passfile");
	// The locked entry makes hashing fail, which is reported apart from a wrong password.
	assertRefused(mod, options(PASSFILE), "locked", "secret",
		      "Error generating hash");
    }

    @Test
    public void
    commandLoginAddsUserAndRole()
	throws LoginException
    {
	assertLoginAndLogout(ManagerLoginModule.class.getName(),
			     options(PASSFILE, CMDPATH));
    }

    @Test
    public void
    commandLoginRefusesBadCredentialsAndSetup()
    {
	String mod = ManagerLoginModule.class.getName();
	assertRefused(mod, options(PASSFILE, CMDPATH), "admin", "wrong",
		      "Authentication failed");
	// Without cmdpath the command module treats its options as incomplete even though passfile is
	// set.
	assertRefused(mod, options(PASSFILE), "admin", "secret",
		      "Initialization options missing");
	assertRefused(mod, options(PASSFILE, "stubs/none"), "admin", "secret",
		      "Error running command");
    }
}
