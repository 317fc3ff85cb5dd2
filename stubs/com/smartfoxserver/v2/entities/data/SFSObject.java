package com.smartfoxserver.v2.entities.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement of the SmartFox client API's SFSObject (stubs/: the real API is served by no registry):
 * keys mapped to typed values. A getter returns null for a missing or NULL key and throws
 * ClassCastException when the key holds another type.
 */
public class SFSObject {

	private final Map<String, SFSDataWrapper> data = new LinkedHashMap<String, SFSDataWrapper>();

	public void put(String key, SFSDataWrapper wrapper) {
		data.put(key, wrapper);
	}

	public String getUtfString(String key) {
		return (String) value(key, SFSDataType.UTF_STRING);
	}

	public Integer getInt(String key) {
		return (Integer) value(key, SFSDataType.INT);
	}

	public Long getLong(String key) {
		return (Long) value(key, SFSDataType.LONG);
	}

	/** One line per key: "(type) key: value". */
	public String getDump() {
		StringBuilder dump = new StringBuilder();
		for (Map.Entry<String, SFSDataWrapper> entry : data.entrySet()) {
			dump.append("\n\t(").append(entry.getValue().getTypeId().name().toLowerCase()).append(") ")
					.append(entry.getKey()).append(": ").append(entry.getValue().getObject());
		}
		return dump.toString();
	}

	private Object value(String key, SFSDataType type) {
		SFSDataWrapper wrapper = data.get(key);
		if (wrapper == null || wrapper.getTypeId() == SFSDataType.NULL) {
			return null;
		}
		if (wrapper.getTypeId() != type) {
			throw new ClassCastException(key + " holds " + wrapper.getTypeId() + ", not " + type);
		}
		return wrapper.getObject();
	}
}
