package com.smartfoxserver.v2.entities.data;

/**
 * Replacement of the SmartFox client API's SFSDataType (stubs/: the real API is served by no registry):
 * the type tag of a value held in an SFSObject.
 */
public enum SFSDataType {
	NULL,
	INT,
	LONG,
	UTF_STRING
}
