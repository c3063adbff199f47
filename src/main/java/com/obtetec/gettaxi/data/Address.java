/*
 * Holds one place (address parts, display text, coordinates and optional guide, dispatch and
 * danger extras) and converts it between several JSON shapes and Java serialization. Three
 * constructors read JSON: a server place object with AddressComponent, Location and PlaceExtra
 * keys, a geocoder result whose layout is chosen by MapApiType, and the flat shape that toJson
 * writes and fromJson reads back. The private constructor sets the defaults that every other
 * Address constructor starts from, except the copy constructor, which takes every field from its
 * source. Display text falls back from full to address to the joined parts, and location is
 * serialized by hand because it is transient.
 */
package com.obtetec.gettaxi.data;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.util.MapApiType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Address implements Serializable {

	/**
	 * Three memo strings read from a Guide JSON object; a null object leaves all three empty, and
	 * toJson writes them back under the same keys.
	 */
	public static class Guide implements Serializable {

		private String driverMsg = "";
		private String userMsg = "";
		private String guideUrl = "";

		public Guide() {
		}

		public Guide(String driverMsg, String userMsg, String guideUrl) {
			this();
			this.driverMsg = driverMsg;
			this.userMsg = userMsg;
			this.guideUrl = guideUrl;
		}

		public Guide(JSONObject json) {
			this();
			if (json != null) {
				driverMsg = json.optString("DriverMemo");
				userMsg = json.optString("CustomMemo");
				guideUrl = json.optString("GuideUrl");
			}
		}

		public String getDriverMsg() {
			return driverMsg;
		}

		public String getUserMsg() {
			return userMsg;
		}

		public String getGuideUrl() {
			return guideUrl;
		}
	}

	/**
	 * Dispatch settings that can be read from either of two key spellings. The JSON constructor
	 * does not call the no-arg one, so a null object leaves the strings null and the flags false
	 * rather than empty.
	 */
	public static class Dph implements Serializable {

		private String cond;
		private boolean condFlag;
		private String dynamicFlag;
		private boolean dynamicFlagFlag;
		private String alert;
		private String url;
		private String fleetId;
		private boolean fleetIdFlag;

		public Dph() {
			cond = "";
			condFlag = false;
			dynamicFlag = "";
			dynamicFlagFlag = false;
			alert = "";
			url = "";
			fleetId = "";
			fleetIdFlag = false;
		}

		public Dph(String cond, boolean condFlag, String dynamicFlag, boolean dynamicFlagFlag, String fleetId, boolean fleetIdFlag, String alert, String url) {
			this.cond = cond;
			this.condFlag = condFlag;
			this.dynamicFlag = dynamicFlag;
			this.dynamicFlagFlag = dynamicFlagFlag;
			this.fleetId = fleetId;
			this.fleetIdFlag = fleetIdFlag;
			this.alert = alert;
			this.url = url;
		}

		public Dph(JSONObject json) {
			if (json != null) {
				// Each value falls back to its alternative key when the primary key is missing
				cond = json.optString(!json.has("Cond") ? "dispatch_cond" : "Cond");

				condFlag = json.optBoolean(!json.has("CondFlag") ? "dispatch_cond_flag" : "CondFlag");

				dynamicFlag = json.optString(!json.has("DynamicFlag") ? "dynamic_flag" : "DynamicFlag");

				// The capitalised key is read as a JSON boolean, while the fallback key counts as
				// true only when its string form is exactly "1": the string "1" or the number 1
				// gives true, and "true" gives false.
				dynamicFlagFlag = (json.has("DynamicFlagFlag") ? json.optBoolean("DynamicFlagFlag") : json.optString("dynamic_flag_flag").equals("1"));

				alert = json.optString(!json.has("Alert") ? "successAlert" : "Alert");

				url = json.optString(!json.has("Url") ? "url" : "Url");

				fleetId = json.optString(!json.has("FleetId") ? "fleet_id" : "FleetId");

				fleetIdFlag = (json.has("FleetIdFlag") ? json.optBoolean("FleetIdFlag") : json.optString("fleet_id_flag").equals("1"));
			}
		}

		public String getCond() {
			return cond;
		}

		public Boolean isCondFlag() {
			return condFlag;
		}

		public String getDynamicFlag() {
			return dynamicFlag;
		}

		public Boolean isDynamicFlagFlag() {
			return dynamicFlagFlag;
		}

		public String getAlert() {
			return alert;
		}

		public String getUrl() {
			return url;
		}

		public String getFleetId() {
			return fleetId;
		}

		public boolean isFleetIdFlag() {
			return fleetIdFlag;
		}
	}

	/**
	 * Timed warning data read from a Danger JSON object. Unlike Guide and Dph, the JSON
	 * constructor dereferences its argument without a check, so both Address JSON readers pass it
	 * only when the object exists.
	 */
	public static class Danger implements Serializable {

		private String action = "";
		private String preMessage = "";
		private String postMessage = "";
		private String startTime = "";
		private String endTime = "";
		private int abortTime = 0;

		public Danger() {
		}

		public Danger(String action, String preMessage, String postMessage, String startTime, String endTime, int abortTime) {
			this();
			this.action = action;
			this.preMessage = preMessage;
			this.postMessage = postMessage;
			this.startTime = startTime;
			this.endTime = endTime;
			this.abortTime = abortTime;
		}

		public Danger(JSONObject json) {
			action = json.optString("Action");
			preMessage = json.optString("PreMessage");
			postMessage = json.optString("PostMessage");
			startTime = json.optString("StartTime");
			endTime = json.optString("EndTime");
			abortTime = json.optInt("AbortTime");
		}

		public String getAction() {
			return action;
		}

		public String getPreMessage() {
			return preMessage;
		}

		public String getPostMessage() {
			return postMessage;
		}

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public int getAbortTime() {
			return abortTime;
		}
	}

	private String postalCode;
	private String country;
	private String district;
	private String street;
	private String number;
	/**
	 * Transient, so default serialization skips it and writeObject and readObject carry it as two
	 * doubles instead. Being public, it can also be assigned without setLocation.
	 */
	public transient LatLng location;
	private String address;
	private String full;
	private boolean visible;
	private String name;
	private String navi;
	private String desc;
	/**
	 * Kept as the string "1" or "0" rather than a boolean, defaulting to "1". The server JSON
	 * constructor maps its Precise boolean onto these two values, while fromJson copies whatever
	 * string was stored, or "" when the key is absent.
	 */
	private String precise;
	private Guide guide;
	private Dph dph;
	private String pageId;
	private Danger danger;
	private boolean specialRegion;
	private boolean dbNoData;
	private String dbNoDataHintText;
	private String localeDisplay;

	/**
	 * Sets the defaults: empty strings, visible true, precise "1", no location and no extras.
	 * fromJson also starts from these values.
	 */
	private Address() {
		postalCode = "";
		country = "";
		district = "";
		street = "";
		number = "";
		location = null;
		address = "";
		full = "";
		visible = true;
		name = "";
		navi = "";
		desc = "";
		precise = "1";
		guide = null;
		dph = null;
		pageId = "";
		danger = null;
		specialRegion = false;
		dbNoData = false;
		dbNoDataHintText = "";
		localeDisplay = "";
	}

	public Address(String full, LatLng location) {
		this(full, location, true);
	}

	/**
	 * Stores the same text as both address and full, so getDisplay and getAddress return it
	 * unchanged while it is non-empty.
	 */
	public Address(String full, LatLng location, boolean visible) {
		this();
		this.address = full;
		this.full = full;
		this.location = location;
		this.visible = visible;
		this.name = "";
		this.desc = "";
	}

	/**
	 * Takes display first and stores it in full; pageId, specialRegion and the two no-data fields
	 * keep their defaults.
	 */
	public Address(String display, LatLng location, String address, boolean visible, String navi, String name,
				   String desc, String country, String district, String street, String number, String precise,
				   String postalCode, Guide guide, Dph dph, Danger danger, String localeDisplay) {
		this();
		this.location = location;
		this.address = address;
		this.full = display;
		this.visible = visible;
		this.name = name;
		this.navi = navi;
		this.desc = desc;
		this.country = country;
		this.district = district;
		this.street = street;
		this.number = number;
		this.precise = precise;
		this.postalCode = postalCode;
		this.guide = guide;
		this.dph = dph;
		this.danger = danger;
		this.localeDisplay = localeDisplay;
	}

	/**
	 * Street is set but number keeps its empty default, so toString ends at the street.
	 */
	public Address(String display, String address, LatLng location, String name, String postalCode, String country, String district, String street) {
		this();
		this.full = display;
		this.address = address;
		this.location = location;
		this.name = name;
		this.postalCode = postalCode;
		this.country = country;
		this.district = district;
		this.street = street;
	}

	/**
	 * Street and number stay empty and address stays "", so getAddress and getDisplay can fall
	 * back to toString, which then yields only country and district.
	 */
	public Address(String display, LatLng location, String name, String postalCode, String country, String district) {
		this();
		this.full = display;
		this.location = location;
		this.name = name;
		this.postalCode = postalCode;
		this.country = country;
		this.district = district;
	}

	/**
	 * Unlike the other long constructor, this one also sets pageId and specialRegion, and takes
	 * the stored address text first and full second.
	 */
	public Address(String address, String full, String name, String postalCode, String country, String district, String street, String number, LatLng location, String navi,
				   boolean visible, String desc, String precise, Guide guide, Dph dph, String pageId, Danger danger, boolean specialRegion, String localeDisplay) {
		this();
		this.address = address;
		this.full = full;
		this.name = name;
		this.postalCode = postalCode;
		this.country = country;
		this.district = district;
		this.street = street;
		this.number = number;
		this.location = location;
		this.navi = navi;
		this.visible = visible;
		this.desc = desc;
		this.precise = precise;
		this.guide = guide;
		this.dph = dph;
		this.pageId = pageId;
		this.danger = danger;
		this.specialRegion = specialRegion;
		this.localeDisplay = localeDisplay;
	}

	/**
	 * Reads the server's place object. Each optString passes the current default as its fallback,
	 * so a missing key keeps the private constructor's value.
	 */
	public Address(JSONObject json) throws Exception {
		this();

		JSONObject m_AddressComponent = json.optJSONObject("AddressComponent");
		JSONObject m_Location = json.optJSONObject("Location");

		if (m_AddressComponent != null) {
			this.postalCode = m_AddressComponent.optString("PostalCode", postalCode);
			// The City key fills country and CityArea fills district.
			this.country = m_AddressComponent.optString("City", country);
			this.district = m_AddressComponent.optString("CityArea", district);
			this.street = m_AddressComponent.optString("Street", street);
			this.number = m_AddressComponent.optString("StreetNumber", number);
		}

		// If Location exists but lacks Lat or Lng, getDouble throws a JSONException out of the
		// constructor.
		if (m_Location != null) this.location = new LatLng(m_Location.getDouble("Lat"), m_Location.getDouble("Lng"));

		this.address = json.optString("Address", address);
		this.full = json.optString("Full", full);
		this.name = json.optString("Name", name);
		this.desc = json.optString("Desc", desc);
		this.navi = json.optString("Navi", navi);

		// An absent or unreadable Precise counts as true and gives "1"; only a false value gives
		// "0".
		this.precise = json.optBoolean("Precise", true) ? "1" : "0";
		this.specialRegion = json.optBoolean("Spr", specialRegion);

		JSONObject m_PlaceExtra = json.optJSONObject("PlaceExtra");
		// Once PlaceExtra exists, guide and dph are always created even if their sub-objects are
		// missing: Guide then holds empty strings and Dph holds nulls, so getGuide and getDph are
		// non-null. pageId and danger are set only when their sub-objects exist.
		if (m_PlaceExtra != null) {
			JSONObject m_Guide = m_PlaceExtra.optJSONObject("Guide");
			this.guide = new Guide(m_Guide);
			JSONObject m_Dph = m_PlaceExtra.optJSONObject("Dph");
			this.dph = new Dph(m_Dph);
			JSONObject m_App = m_PlaceExtra.optJSONObject("App");
			if (m_App != null) {
				this.pageId = m_App.optString("PageId");
			}
			JSONObject m_Danger = m_PlaceExtra.optJSONObject("Danger");
			if (m_Danger != null) this.danger = new Danger(m_Danger);
		}

		this.dbNoData = json.optBoolean("DbNoData", dbNoData);
		this.dbNoDataHintText = json.optString("DbNoDataHintText", dbNoDataHintText);
	}

	/**
	 * Field-by-field copy. Guide, Dph and Danger instances are shared with the source, not
	 * duplicated.
	 */
	public Address(Address address) {
		// Does not call the private constructor, so every field has to be listed here; a field
		// missing from this list would be null or false in the copy.
		this.postalCode = address.postalCode;
		this.country = address.country;
		this.district = address.district;
		this.street = address.street;
		this.number = address.number;
		this.location = address.location;
		this.address = address.address;
		this.full = address.full;
		this.visible = address.visible;
		this.name = address.name;
		this.navi = address.navi;
		this.desc = address.desc;
		this.precise = address.precise;
		this.guide = address.guide;
		this.dph = address.dph;
		this.pageId = address.pageId;
		this.danger = address.danger;
		this.specialRegion = address.specialRegion;
		this.dbNoData = address.dbNoData;
		this.dbNoDataHintText = address.dbNoDataHintText;
		this.localeDisplay = address.localeDisplay;
	}

	/**
	 * Reads one geocoder result, with the API type choosing the JSON layout. A null type throws a
	 * NullPointerException from the enum switch, and any value other than the two cases leaves the
	 * defaults and no location.
	 */
	public Address(JSONObject json, MapApiType googleApiType) throws Exception {
		this();
		switch (googleApiType) {
			case here:
				// Both objects are required: getJSONObject throws if either is missing, before any
				// field is set.
				JSONObject miscDisplayPosition = json.getJSONObject("DisplayPosition");
				JSONObject miscAddress = json.getJSONObject("Address");

				{
					this.postalCode = miscAddress.optString("PostalCode", "");
					// The County key fills country in this layout.
					this.country = miscAddress.optString("County", "");
					this.district = miscAddress.optString("District", "");
					this.street = miscAddress.optString("Street", "");
					String number = miscAddress.optString("HouseNumber", "");
					// Appends 號 unless the number already ends with it: "12" becomes "12號", "12號"
					// is left as is, and an empty number stays empty.
					if (number.length() > 0 && !"號".equals(number.substring(number.length() - 1))) {
						number += "號";
					}
					this.number = number;

					this.location = new LatLng(
							miscDisplayPosition.getDouble("Latitude"),
							miscDisplayPosition.getDouble("Longitude"));
				}
				break;
			case google:
				JSONArray addressComponents = json.getJSONArray("address_components");
				JSONObject geometry = json.getJSONObject("geometry");
				JSONObject location = geometry.getJSONObject("location");

				// Each component can carry several types and is matched against every one of them,
				// so one component can fill more than one field.
				for (int i = 0; i < addressComponents.length(); i++) {
					JSONObject jsonObject = addressComponents.getJSONObject(i);
					JSONArray types = jsonObject.getJSONArray("types");

					for (int j = 0; j < types.length(); j++) {
						switch (types.getString(j)) {
							case "postal_code":
								this.postalCode = jsonObject.optString("long_name", "");
								break;
							case "administrative_area_level_3":
								this.district = jsonObject.optString("long_name", "");
								break;
							case "administrative_area_level_2":
								// Level 2 fills country only while it is still empty, whereas
								// level 1 always overwrites it. So level 1 wins whichever order
								// the components come in, and level 2 is used only when level 1 is
								// absent.
								if (this.country == null || this.country.length() == 0) {
									this.country = jsonObject.optString("long_name", "");
								}
								break;
							case "administrative_area_level_1":
								this.country = jsonObject.optString("long_name", "");
								break;
							case "route":
								this.street = jsonObject.optString("long_name", "");
								break;
							case "street_number":
								String number = jsonObject.optString("long_name", "");
								if (number.length() > 0 && !"號".equals(number.substring(number.length() - 1))) {
									number += "號";
								}
								this.number = number;
								break;
						}
					}

				}

				// geometry.location must have lat and lng; a missing one throws after the address
				// parts have already been filled.
				this.location = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
				break;
		}
	}

	/**
	 * Copies only the four coarse parts, turning null into empty strings; number, location, the
	 * text fields and the extras of this object are kept. A null argument changes nothing.
	 */
	public void setAddress(Address address) {
		if (address != null) {
			String o = address.postalCode;
			this.postalCode = o == null ? "" : o;
			o = address.country;
			this.country = o == null ? "" : o;
			o = address.district;
			this.district = o == null ? "" : o;
			o = address.street;
			this.street = o == null ? "" : o;
		}
	}

	/**
	 * Joins the four parts with no separators: country "A", district "B", street "C" and number
	 * "5號" give "ABC5號". A null part is printed as the text null.
	 */
	public String toString() {
		return String.format("%s%s%s%s", country, district, street, number);
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostalCode() {
		return this.postalCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return this.country;
	}

	public void setDistrict(String sub_district) {
		this.district = sub_district;
	}

	public String getDistrict() {
		return this.district;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet() {
		return this.street;
	}

	public String getNumber() {
		return this.number;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public LatLng getLocation() {
		return this.location;
	}

	/**
	 * Returns full when it is non-empty, otherwise getAddress, which in turn falls back to
	 * toString when address is empty.
	 */
	public String getDisplay() {
		return this.full != null && this.full.length() > 0 ? this.full : getAddress();
	}

	public void setLocaleDisplay(String value) {
		this.localeDisplay = value;
	}

	public String getLocaleDisplay() {
		// Maps a null value, which setLocaleDisplay or the long constructors can store, to an
		// empty string.
		return this.localeDisplay == null ? "" : this.localeDisplay;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		// Falls back to the joined parts when the stored address text is empty.
		return address.length() > 0 ? this.address : toString();
	}

	public String getName() {
		return this.name;
	}

	public void setDisplay(String display) {
		this.full = display;
	}

	public String getPrecise() {
		return this.precise;
	}

	public String getNavi() {
		return this.navi;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public String getDesc() {
		return this.desc;
	}

	public Guide getGuide() {
		return this.guide;
	}

	public Dph getDph() {
		return this.dph;
	}

	public Danger getDanger() {
		return this.danger;
	}

	public boolean isB330() {
		// True only when dph exists and its fleet id equals this exact code. The null check on the
		// fleet id matters because a Dph built from a null object has a null fleet id.
		return dph != null && dph.getFleetId() != null && dph.getFleetId().equals("B330");
	}

	public boolean isB320() {
		return dph != null && dph.getFleetId() != null && dph.getFleetId().equals("B320");
	}

	public void setDbNoData(boolean isDbNoData) {
		this.dbNoData = isDbNoData;
	}

	public boolean isDbNoData() {
		return this.dbNoData;
	}
	public String getDbNoDataHintText() {
		return this.dbNoDataHintText;
	}

	/**
	 * Writes the default fields first, then latitude and longitude. A null location is written as
	 * 0.0, 0.0, so readObject always finds two doubles.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		if (location != null) {
			out.writeDouble(location.latitude);
			out.writeDouble(location.longitude);
		} else {
			out.writeDouble(0.0);
			out.writeDouble(0.0);
		}
	}

	/**
	 * Reads the two doubles in the order writeObject wrote them. Every deserialized object gets a
	 * LatLng, so a location that was null comes back as 0.0, 0.0.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		double latitude = in.readDouble();
		double longitude = in.readDouble();

		this.location = new LatLng(latitude, longitude);
	}

	/**
	 * Keeps the list's order and size; an address without a location contributes a null entry.
	 */
	public static ArrayList<LatLng> toLatLngArrayList(ArrayList<Address> addressList) {
		ArrayList<LatLng> latLngList = new ArrayList<LatLng>(addressList.size());

		for (Address address : addressList)
			latLngList.add(address.getLocation());

		return latLngList;
	}

	/**
	 * Any exception, including one from toJson or from a null list, discards the elements built so
	 * far and yields an empty array.
	 */
	public static JSONArray ArrayToJson(ArrayList<Address> addresses) {
		try {
			JSONArray array = new JSONArray();

			for (Address address : addresses) {
				array.put(address.toJson());
			}

			return array;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/**
	 * Returns null for a null or empty array and also when any element fails to parse, so the
	 * result is never a partial list.
	 */
	public static ArrayList<Address> ArrayFromJson(JSONArray addresses) {
		try {
			if (addresses != null && addresses.length() > 0) {
				ArrayList<Address> result = new ArrayList<Address>(addresses.length());

				for (int i = 0; i < addresses.length(); ++i) {
					result.add(Address.fromJson(addresses.getJSONObject(i)));
				}

				return result;
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Writes the flat shape fromJson reads: coordinates as strings under lat and lng only when
	 * location is set, visible as "1" or "0", and each extra under its own key. pageId,
	 * specialRegion and the two no-data fields are not written, so fromJson gives them their
	 * defaults.
	 */
	public JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();

		json.put("postalCode", this.postalCode);
		json.put("country", this.country);
		json.put("district", this.district);
		json.put("street", this.street);
		json.put("number", this.number);

		if (this.location != null) {
			json.put("lat", String.valueOf(this.location.latitude));
			json.put("lng", String.valueOf(this.location.longitude));
		}

		json.put("display", this.full);
		json.put("address", this.address);

		json.put("visible", this.visible ? "1" : "0");

		json.put("name", this.name);
		json.put("navi", this.navi);
		json.put("desc", this.desc);
		json.put("precise", this.precise);

		json.put("localeDisplay", this.localeDisplay);

		if (this.guide != null) {
			JSONObject guideItem = new JSONObject();
			guideItem.put("DriverMemo", this.guide.getDriverMsg());
			guideItem.put("CustomMemo", this.guide.getUserMsg());
			guideItem.put("GuideUrl", this.guide.getGuideUrl());

			json.put("Guide", guideItem);
		}

		if (this.dph != null) {
			JSONObject dphItem = new JSONObject();
			dphItem.put("Cond", this.dph.getCond());
			dphItem.put("CondFlag", this.dph.isCondFlag());
			dphItem.put("DynamicFlag", this.dph.getDynamicFlag());
			dphItem.put("DynamicFlagFlag", this.dph.isDynamicFlagFlag());
			dphItem.put("Alert", this.dph.getAlert());

			dphItem.put("FleetId", this.dph.getFleetId());
			dphItem.put("FleetIdFlag", this.dph.isFleetIdFlag());

			// This key is lowercase; Dph reads Url first and falls back to url, so the value still
			// round-trips.
			dphItem.put("url", this.dph.getUrl());

			json.put("Dph", dphItem);
		}

		if (this.danger != null) {
			JSONObject dangerItem = new JSONObject();
			dangerItem.put("Action", this.danger.getAction());
			dangerItem.put("PreMessage", this.danger.getPreMessage());
			dangerItem.put("PostMessage", this.danger.getPostMessage());
			dangerItem.put("StartTime", this.danger.getStartTime());
			dangerItem.put("EndTime", this.danger.getEndTime());
			dangerItem.put("AbortTime", this.danger.getAbortTime());

			json.put("Danger", dangerItem);
		}

		return json;
	}

	/**
	 * Reads the shape toJson writes. Any string missing from the object becomes "" rather than the
	 * constructor default, so a missing precise gives "" instead of "1".
	 */
	public static Address fromJson(JSONObject json) throws Exception {
		Address result = new Address();

		result.postalCode = json.optString("postalCode", "");
		result.country = json.optString("country", "");
		result.district = json.optString("district", "");
		result.street = json.optString("street", "");
		result.number = json.optString("number", "");

		double lat = json.optDouble("lat", 0.0);
		double lng = json.optDouble("lng", 0.0);

		// Location is set only when both coordinates are non-zero, and optDouble also parses the
		// string values toJson writes. For example, lat 0.0 with lng 121.5 leaves location null.
		if (lat != 0.0 && lng != 0.0) {
			result.location = new LatLng(lat, lng);
		}

		result.address = json.optString("address", "");
		// Prefers display, the key toJson writes, and falls back to full.
		result.full = json.optString(json.has("display") ? "display" : "full", "");
		// Only the exact string "0" hides the address; a missing key or any other value leaves it
		// visible.
		result.visible = !"0".equals(json.optString("visible", "1"));

		result.name = json.optString("name", "");
		result.navi = json.optString("navi", "");
		result.desc = json.optString("desc", "");
		result.precise = json.optString("precise", "");

		result.localeDisplay = json.optString("localeDisplay", "");

		JSONObject guideItem = json.optJSONObject("Guide");
		if (guideItem != null) {
			result.guide = new Guide(guideItem);
		}

		JSONObject dphItem = json.optJSONObject("Dph");
		if (dphItem != null) {
			result.dph = new Dph(dphItem);
		}

		JSONObject dangerItem = json.optJSONObject("Danger");
		if (dangerItem != null) {
			result.danger = new Danger(dangerItem);
		}

		return result;
	}

	public String getPageId() {
		return this.pageId;
	}

	public boolean isSpecialRegion() {
		return this.specialRegion;
	}
}
