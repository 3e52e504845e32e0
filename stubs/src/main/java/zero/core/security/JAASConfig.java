/*
 * Stand-in for the host runtime's JAAS set-up, which cannot be had here. initialize() installs a
 * JAAS configuration whose login module checks a user name and password against the user list
 * at /config/security/users ({"<user>": "<password>", ...}, passwords plain or XOR-encoded),
 * standing in for the runtime's user registry.
 */
package zero.core.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import zero.core.context.GlobalContext;
import zero.messaging.externalclient.wrapper.util.XOREncoder;

public class JAASConfig {

	public static void initialize() {
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(UserListLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object> emptyMap()) };
			}
		});
	}

	/** Checks the user name and password against the configured user list. */
	public static class UserListLoginModule implements LoginModule {

		private CallbackHandler handler;

		public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
			this.handler = handler;
		}

		public boolean login() throws LoginException {
			NameCallback name = new NameCallback("user");
			PasswordCallback password = new PasswordCallback("password", false);
			try {
				handler.handle(new Callback[] { name, password });
			} catch (Exception e) {
				throw new LoginException("No credentials: " + e);
			}
			Map<String, Object> users = GlobalContext.zget("/config/security/users", Collections.<String, Object> emptyMap());
			Object expected = name.getName() == null ? null : users.get(name.getName());
			char[] given = password.getPassword();
			if (expected == null || given == null || !Arrays.equals(XOREncoder.decode(expected.toString()).toCharArray(), given)) {
				throw new FailedLoginException("User " + name.getName() + " is not known with that password");
			}
			return true;
		}

		public boolean commit() {
			return true;
		}

		public boolean abort() {
			return true;
		}

		public boolean logout() {
			return true;
		}
	}
}
