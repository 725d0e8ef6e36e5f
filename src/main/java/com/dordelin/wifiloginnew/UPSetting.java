/*
 * Holds one network's login values (network name, user name, password, two extra lines and a
 * script) and implements Serializable so it can travel as an intent extra and inside exported
 * backups. persist writes each value to its own file through SettingStore.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;

import java.io.Serializable;

/**
	 * you can not change the class name and the obj property if you want the compatbility with the old version of the software
	 */
	public class UPSetting implements Serializable {	
		
		/**
		 * Fixed so that previously exported backups keep deserializing; a mismatch makes
		 * deserialize throw InvalidClassException, which decodeSettings routes to its fallback
		 * decoder.
		 */
		private static final long serialVersionUID = -403250971215465050L;
		public String UserName;
		public String PassWD;
		public String ThridLine;
		public String FourthLine;
		public String WiFiName;
		public String Script;
		public UPSetting() {
			// The other fields stay null here.
			Script="";
		};
		public UPSetting(String wiFiName,
				String userName, 
				String passWD,
				String thridLine, 
				String fourthLine,
				String script) {
			
			super();
			WiFiName = wiFiName;
			UserName = userName;
			PassWD = passWD;
			ThridLine = thridLine;
			FourthLine = fourthLine;
			Script = script;
			
		}
		public void persist(Context c) {
			 // Four field files plus a script file are written per network, all keyed by WiFiName,
			 // so a setting with another WiFiName is stored separately.
			 SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.usernameKey,WiFiName, UserName, c);
			 SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.passwordKey,WiFiName, PassWD, c);
			 SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.thirdLineKey,WiFiName, ThridLine, c);
			 SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.fourthLineKey,WiFiName, FourthLine, c);
			 SavedSettingListActivity.SettingStore.writeScript(WiFiName, Script, c); 
		 }
}
