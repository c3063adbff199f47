/*
 * Flattened display copy of a MemberAddr that turns its name code into a readable name through
 * DataUtil, using "" when that lookup throws.
 */
package com.obtetec.gettaxi.data;

public final class AddrInfo {
	public String mName;
	public String mAddress;
	public String mDescription;

	public AddrInfo(MemberAddr src) {
		try {
			mName = DataUtil.getAddrNameByCode(src.mName);
		} catch (Exception e) {
			mName = "";
		}
		mAddress = src.mAddress;
		mDescription = src.mDescription;
	}

	public static AddrInfo[] duplicate(MemberAddr[] src) {
		AddrInfo[] dest = new AddrInfo[src.length];
		for (int i = 0; i < src.length; i++) {
			dest[i] = new AddrInfo(src[i]);
		}
		return dest;
	}

	public void empty() {
		mDescription = "";
		mAddress = "";
		mName = "";
	}
}
