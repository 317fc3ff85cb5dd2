package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

/**
 * Replacement of the SmartFox client API's IEventListener (stubs/: the real API is served by no registry).
 */
public interface IEventListener {
	void dispatch(BaseEvent event) throws SFSException;
}
