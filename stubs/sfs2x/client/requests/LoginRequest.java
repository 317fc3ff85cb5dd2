package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

/**
 * Replacement of the SmartFox client API's LoginRequest (stubs/: the real API is served by no registry):
 * log in to a zone with a user name, a password and extra parameters.
 */
public class LoginRequest implements IRequest {

	private final String userName;
	private final String password;
	private final String zoneName;
	private final SFSObject params;

	public LoginRequest(String userName, String password, String zoneName, SFSObject params) {
		this.userName = userName;
		this.password = password;
		this.zoneName = zoneName;
		this.params = params;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getZoneName() {
		return zoneName;
	}

	public SFSObject getParams() {
		return params;
	}
}
