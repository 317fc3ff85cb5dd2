package sfs2x.client.requests;

/**
 * Replacement of the SmartFox client API's IRequest (stubs/: the real API is served by no registry): a
 * request that SmartFox.send hands to the server.
 */
public interface IRequest {
}
