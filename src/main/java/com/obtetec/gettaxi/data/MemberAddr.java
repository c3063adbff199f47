/*
 * Extends Addr with an mName string, adding a copy constructor, an element-by-element array copy
 * and an empty() that also clears mName.
 */
package com.obtetec.gettaxi.data;

public final class MemberAddr extends Addr {
	public String mName;
	public MemberAddr (MemberAddr addr) {
		super(addr);
		mName = addr.mName;
	}
	public MemberAddr () {
		empty();
	}
	public static MemberAddr[] duplicate(MemberAddr[]addrs){
		MemberAddr[] dup = new MemberAddr[addrs.length];
		for (int i = 0; i<addrs.length; ++i) {
			dup[i] = new MemberAddr(addrs[i]);
		}
		return dup;
	}
    @Override
    public void empty() {
        super.empty();
        mName = "";
    }
}
