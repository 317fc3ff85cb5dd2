/*
 * Gson model of one country entry, read through getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelCountryCode {

	/**
	 * country and name are separate keys: country fills country, and name fills countryName.
	 */
	@SerializedName("country")
	private String country;
	/**
	 * The JSON key phone fills countryCode and icon fills countryFlag, so the Java names differ
	 * from the names used on the wire.
	 */
	@SerializedName("phone")
	private String countryCode;
	@SerializedName("icon")
	private String countryFlag;
	@SerializedName("name")
	private String countryName;

	public String getCountry() {
		return this.country;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public String getCountryName() {
		return this.countryName;
	}

	public String getCountryFlag() {
		return this.countryFlag;
	}

	public String toString() {
		return "ModelCountryCode{" + "country='" + country + '\''
				+ ", countryCode='" + countryCode + '\'' + ", countryFlag='"
				+ countryFlag + '\'' + ", countryName='" + countryName + '\''
				+ '}';
	}
}
