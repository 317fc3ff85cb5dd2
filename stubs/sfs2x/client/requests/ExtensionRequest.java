package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

/**
 * Replacement of the SmartFox client API's ExtensionRequest (stubs/: the real API is served by no registry):
 * a command for the zone's server extension, with its parameters.
 */
public class ExtensionRequest implements IRequest {

	private final String extCmd;
	private final SFSObject params;

	public ExtensionRequest(String extCmd, SFSObject params) {
		this.extCmd = extCmd;
		this.params = params;
	}

	public String getExtCmd() {
		return extCmd;
	}

	public SFSObject getParams() {
		return params;
	}
}
