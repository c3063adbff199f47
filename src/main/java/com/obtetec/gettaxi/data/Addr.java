/*
 * Models a structured street address as city and district indexes into City.mCity, plus road,
 * section, lane, alley and number parts, and renders it into one Chinese-language address string.
 * empty() sets every field to its blank value, and the default constructor starts from it.
 * getFullAddress builds the text, and genAddress also stores it in mAddress.
 */
package com.obtetec.gettaxi.data;

public class Addr {
	/**
	 * Indexed by mSection, with index 0 as a placeholder; a positive mSection above 10 makes
	 * getFullAddress throw ArrayIndexOutOfBoundsException outside its try block.
	 */
	public final static String[] SEC_NAMES = { "(無)", "一", "二", "三", "四", "五", "六", "七",
			"八", "九", "十" };
	public int mCity;
	public int mDistrict;
	public String mRoad;
	public int mSection;
	public String mLane;
	public int mAlley;
	public String mNumber;
	public String mDescription;
	public String mLongitude;
	public String mLatitude;
	public String mAddress;

	public Addr() {
		empty();
	}

	public Addr(Addr addr) {
		mCity = addr.mCity;
		mDistrict = addr.mDistrict;
		mRoad = addr.mRoad;
		mSection = addr.mSection;
		mLane = addr.mLane;
		mAlley = addr.mAlley;
		mNumber = addr.mNumber;
		mDescription = addr.mDescription;
		mAddress = addr.mAddress;
		mLongitude = addr.mLongitude;
		mLatitude = addr.mLatitude;
	}

	public void empty() {
		mCity = 0;
		mDistrict = 0;
		mRoad = "";
		mSection = 0;
		mLane = "";
		mAlley = 0;
		mNumber = "";
		mDescription = "";
		mLongitude = "";
		mLatitude = "";
		mAddress = "";
	}

	public boolean isInvalid() {
		if (mCity == 0)
			return true;
		if (mRoad.length() == 0)
			return true;
		return false;
	}

	/**
	 * Unlike isInvalid, an address with a city and road but no lane, number or description still
	 * counts as empty; alley and section are not checked.
	 */
	public boolean isEmpty() {
		if (mCity == 0)
			return true;
		if (mRoad.length() == 0)
			return true;
		if (mLane.length() != 0)
			return false;
		if (mNumber.length() != 0)
			return false;
		if (mDescription.length() != 0)
			return false;
		return true;
	}

	public String getAlley() {
		if (mAlley == 0)
			return "";
		return Integer.toString(mAlley);
	}

	/**
	 * Any text that does not parse as an int, including null or "", leaves mAlley at 0, which
	 * getAlley then shows as blank.
	 */
	public void setAlley(String s) {
		try {
			mAlley = Integer.parseInt(s);
		} catch (Exception e) {
			mAlley = 0;
		}
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String s) {
		mNumber = s;
	}

	public String getFullAddress() {
		if (mCity == 0)
			return "";
		String s;
		try {
			// An out-of-range city or district index, or a missing entry, is caught here and makes
			// the whole address "".
			s = City.mCity[mCity].mName + City.mCity[mCity].mDistrict[mDistrict];
		} catch (Exception e) {
			return "";
		}
		s = s + mRoad;
		if (mSection > 0) {
			s = s + SEC_NAMES[mSection] + "段";
		}
		// Writes the trimmed lane back, so this getter changes the object. For example, road "R",
		// section 2, lane "5", alley 3 and number "10" give city+district+"R二段5巷3弄10號".
		mLane = mLane.trim();
		if (mLane.length() > 0) {
			s = s + mLane + "巷";
		}
		String t = getAlley();
		if (t.length() > 0) {
			s = s + t + "弄";
		}
		t = getNumber();
		if (t.length() > 0) {
			s = s + t + "號";
		}
		return s;
	}

	public String genAddress() {
		mAddress = getFullAddress();
		return mAddress;
	}
}
