/*
 * Returns the work id of the app's focused work, or null when no work is in focus, which keeps
 * ChatGetWidStatus from starting a poll.
 */
package com.obtetec.gettaxi.chatting.utils;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Work;

public class ChatGlobalVars {
	
	public static String getWorkId() {
		TaxiApp app = (TaxiApp)TaxiApp.getAppContext();
		
		Work focusWork = app.getFocusWork();
		String workId = null;
		if(focusWork != null) {
			workId = focusWork.getWorkId();
		}
		return workId;
	}
	
}
