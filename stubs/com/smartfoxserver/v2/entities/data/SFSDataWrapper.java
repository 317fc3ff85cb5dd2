package com.smartfoxserver.v2.entities.data;

/**
 * Replacement of the SmartFox client API's SFSDataWrapper (stubs/: the real API is served by no registry):
 * one value with its type tag.
 */
public class SFSDataWrapper {

	private final SFSDataType typeId;
	private final Object object;

	public SFSDataWrapper(SFSDataType typeId, Object object) {
		this.typeId = typeId;
		this.object = object;
	}

	public SFSDataType getTypeId() {
		return typeId;
	}

	public Object getObject() {
		return object;
	}
}
