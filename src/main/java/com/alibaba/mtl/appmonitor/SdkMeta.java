/*
 * Holds one static metadata map for the whole process, seeded with "daily" and "sdk-version";
 * setExtra merges caller entries into it.
 */
package com.alibaba.mtl.appmonitor;

import java.util.HashMap;
import java.util.Map;

public class SdkMeta {
	private static final Map<String,String> metaData;
	public static final String SDK_VERSION = "2.1.0";
	static {
		metaData = new HashMap<String, String>();
		metaData.put("daily", "0");
		metaData.put("sdk-version", SDK_VERSION);
	}
	
	public static Map<String,String> getSDKMetaData(){
		// Returns the live map itself, so callers see and cause later changes.
		return metaData;
	}
	
	public static void setExtra(Map<String,String> extra){
		if (extra != null) {
			// putAll overwrites existing keys, including "sdk-version".
			metaData.putAll(extra);
		}
	}
}
