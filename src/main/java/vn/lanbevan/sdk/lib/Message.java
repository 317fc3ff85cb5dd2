package vn.lanbevan.sdk.lib;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * The servers' reply envelope: a code, a text and a data part that may be an object, a list or a
 * string.
 */
public class Message {
	/**
	 * Numbers inside the free data part keep their text, so that ids read back as written.
	 */
	public static final Gson GSON = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

	@SerializedName("code")
	private String code;
	@SerializedName(value = "message", alternate = {"msg"})
	private String message;
	@SerializedName("data")
	private Object data;

	/**
	 * Returns null when the text is not JSON of the given type.
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) {
		try {
			return GSON.fromJson(json, classOfT);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getMsg() {
		return message;
	}

	/**
	 * The data part as parsed: a map, a list or a string.
	 */
	public Object getData() {
		return data;
	}

	public <T> T getDataObject(Class<T> classOfT) {
		return GSON.fromJson(GSON.toJsonTree(data), classOfT);
	}

	public Object getDataObject(Type typeOfT) {
		return GSON.fromJson(GSON.toJsonTree(data), typeOfT);
	}
}
