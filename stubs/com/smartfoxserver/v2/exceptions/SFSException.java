package com.smartfoxserver.v2.exceptions;

/**
 * Replacement of the SmartFox client API's SFSException (stubs/: the real API is served by no registry):
 * what an event listener may throw from dispatch.
 */
public class SFSException extends Exception {
}
