package com.obtetec.gettaxi.bean;

import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.RatingCannedMsg;

import java.util.ArrayList;

/**
 * App-wide scratch values: the driver and rating canned messages fetched after login, and the
 * dispatch info being edited by the message screen.
 */
public class TmpVar {
    public ArrayList<DriverCannedMsg> DriverMsg = null;
    public ArrayList<RatingCannedMsg> ratingCannedList = null;
    public DispatchInfo mDispatchInfo = new DispatchInfo();
}
