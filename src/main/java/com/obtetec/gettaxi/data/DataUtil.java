/*
 * Static helpers that map short codes to positions and display labels, copy address JSON into
 * MemberAddr objects, and turn group codes into display names. ADDR_NAME_CODES and ADDR_NAME_STRS
 * are parallel, so a position found in one indexes the other.
 */
package com.obtetec.gettaxi.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUtil {
	/** 先生/小姐/其它 */
	public static final String[] TITLE_CODES	= { "M", "F", "O" };

	/** 地址提示代碼 */
	public static final String[] ADDR_NAME_CODES	= { "", "1", "2", "3", "4", "5", "6", "7", "8", "x" };
	/** 地址提示文字 */
	public static final String[] ADDR_NAME_STRS	= { "", "住家1", "住家2", "公司1", "公司2", "學校", "父母家", "娘家", "夫家", "其他" };

	/**
	 * Returns the first matching index, or 0 when nothing matches; code must not be null. For
	 * example, "F" gives 1 and "Z" gives 0.
	 */
	public static int getTitleCodePos( String code ) {
		for ( int i = 0; i < TITLE_CODES.length; ++i ) {
			if ( code.equals( TITLE_CODES[i] ) ) {
				return i;
			}
		}
		return 0;
	}

	public static int getAddrCodePos( String code ) {
		for ( int i = 0; i < ADDR_NAME_CODES.length; ++i ) {
			if ( code.equals( ADDR_NAME_CODES[i]) ) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * An unknown code falls back to position 0, which is the empty label.
	 */
	public static String getAddrNameByCode(String code) {
		return ADDR_NAME_STRS[getAddrCodePos(code)];
	}

	/**
	 * Fills tgtAddr in place and returns the same object. A missing key stops parsing silently, so
	 * fields set before it keep their new values and later ones keep their old values. "coor"
	 * holds longitude at index 0 and latitude at index 1.
	 */
	public static MemberAddr getAddress(MemberAddr tgtAddr, JSONObject addrJson) {
		try {
			tgtAddr.mName = addrJson.getString( "type" );
			tgtAddr.mAddress = addrJson.getString( "addr" );
			tgtAddr.mDescription = addrJson.getString( "memo" );

			JSONArray posArray = addrJson.getJSONArray( "coor" );

			tgtAddr.mLongitude = posArray.getString( 0 );
			tgtAddr.mLatitude = posArray.getString( 1 );

		} catch ( Exception e ) {
		}
		return tgtAddr;
	}

	public static MemberAddr[] getAddresses(JSONArray jsonArray) {

		// Always returns five non-null entries; JSON elements past the fifth are ignored, and
		// slots without data or with bad data stay as fresh MemberAddr objects.
		MemberAddr[] addrs = new MemberAddr[5];
		addrs[0] = new MemberAddr();
		addrs[1] = new MemberAddr();
		addrs[2] = new MemberAddr();
		addrs[3] = new MemberAddr();
		addrs[4] = new MemberAddr();
		
		int max = jsonArray.length();

		for ( int i = 0; i < 5; ++i ) {
			try {
				if (i < max) {
					addrs[i] = getAddress(addrs[i], jsonArray.getJSONObject(i));
				}
			} catch ( Exception e ) {}
		}
		return addrs;
	}
	
	/****
	 * 
	 * 群組名稱
	 * 
	 */
	
	public final static String groupFullName(String groupName, String groupCode) {
		
		return (groupName != null ? groupName : groupFullName(groupCode));
	}
	
	public final static String groupFullName(String groupCode) {
		
		if (groupCode.compareTo("B002") == 0) {
			return "大都會衛星";
		} else
		if (groupCode.compareTo("B006") == 0) {
			return "優良衛星";
		}
		
		return groupCode;
	}
	
	public final static String groupName(String groupCode) {
		if (groupCode.equals("B002")) {
			return "大都會";
		} else
		if (groupCode.equals("B006")) {
			return "優良";
		}
		
		return groupCode;
	}

}
