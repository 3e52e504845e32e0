package zero.messaging.broker.security.user.authorisation;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.ibm.mqttdirect.security.access.ClientAccessController;

import zero.messaging.broker.control.Launcher;
import zero.messaging.externalclient.wrapper.util.LogHelper;

/**
 * Decides which clients may connect to the local broker: on a secure broker only those whose user
 * name and password JAAS authenticates, on a plain broker every client.
 */
public class AccessControllerImpl implements ClientAccessController {

	private static final String CLASS_NAME = AccessControllerImpl.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.messaging.broker.messages");

	/** The JAAS application that authenticates broker clients. */
	public static final String LOGIN_CONFIGURATION = "zero.messaging.broker";

	public boolean isAuthorised(String clientId, String userName, String password) {
		if (!Launcher.isSecure()) {
			return true;
		}
		try {
			new LoginContext(LOGIN_CONFIGURATION, callbacks -> {
				for (javax.security.auth.callback.Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(userName);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
					}
				}
			}).login();
			return true;
		} catch (LoginException e) {
			LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "isAuthorised", "Client {0} of user {1} refused: {2}", new Object[] { clientId, userName, e });
			return false;
		}
	}
}
