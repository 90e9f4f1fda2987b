/*
 * Central lookup for device and carrier settings used across the package. The version string, SKU
 * ids and device type come from systemReader, and the rule and other keys come from
 * provisionReader; initReaders creates both lazily. Provision integers pass through a per-key
 * cache that setAccInt can override and resetAccInt clears. Each rule predicate compares getRule
 * against one number, and the LTE checks test bits of HtcTelephonyCapability constants read by
 * reflection.
 */
package com.htc.tetheringguard;

import android.util.Log;

import java.util.Hashtable;

public final class TetheringDefines {
	// Debug logging flag taken from the shared HTC library
	public static final boolean debugEnabled = com.htc.a.b.a.a;
	
	// Emergency callback mode broadcast, watched by NetworkMonitor
	public static final String CONSTANT_EMERGENCY_INTENT = "android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED";

	// Data connection error broadcast (extras apnType, state, failCause, networkType), for a
	// framework whose TelephonyIntents lacks ACTION_REPORT_DATA_CONNECTION_ERROR_CODE
	public static final String CONSTANT_DATA_ERROR_INTENT = "android.intent.action.REPORT_DATA_CONNECTION_ERROR_CODE";

	// SystemReader
	private static com.htc.a.a.b systemReader = null;
	
	// TetheringProvisionReader
	private static com.htc.a.a.b provisionReader = null;
	
	// Cache for TetheringProvision keys
	static Hashtable accCache = new Hashtable();
	
	// Get integer from TetheringProvision reader, cached per key
	public static int getAccInt(String name) {
		// Misses are cached too, so a -1 from a missing reader stays until resetAccInt clears it
		// or setAccInt replaces it.
		int value = -1;
		initReaders();
		if(!accCache.containsKey(name)){
			if(provisionReader != null){
				value = provisionReader.a(name, -1);
			} else {
				if(debugEnabled) Log.w("HtcDefines","Fail to initial TetheringProvisionReader.");    		
			}
			if(debugEnabled) Log.d("HtcDefines","getACCInt: "+name+"="+value);
			accCache.put(name, new Integer(value));
		} else {
			value = (Integer)accCache.get(name);
			if(debugEnabled) Log.d("HtcDefines","cache acc int name: "+name+", value: "+value);
		}	
		return value;    		
	}
	
	// Set integer to TetheringProvision cache
	public static void setAccInt(String name, int value){
		if(debugEnabled) Log.d("HtcDefines","setACCInt: "+name+"="+value);
		// Only the cache changes: provisionReader is not written, and resetAccInt discards the
		// value.
		accCache.put(name, new Integer(value));
	}
	
	public static final boolean isRuleOne(){
		return getRule() == 1;
	}
	
	public static final boolean isRuleTwo(){
		return getRule() == 2;
	}
	
	public static final boolean isRuleThree(){
		return getRule() == 3;
	}
	
	public static final boolean isRuleFour(){
		return getRule() == 4;
	}
	
	public static final boolean isRuleSix(){
		return getRule() == 6;
	}
	
	public static final boolean isRuleSeven(){
		return getRule() == 7;
	}
	
	// Rule 8, or the ACG carrier property on SKU 12 before Sense 8.
	public static final boolean isRuleEightOrAcgCarrier(){
		return ( getRule() == 8 ||
		        ( !isSenseEightOrLater() && 
		        (getSkuId() == 12) && 
		        SystemProps.getSystemInt("persist.radio.acg_carrier", -1) == 13 ));
	}
	
	public static final boolean isRuleUnsupportedA(){
		return false;
	}
	public static final boolean isRuleUnsupportedB(){
		return false;
	}
	
	public static final boolean isRuleNine(){
		return getRule() == 9;
	}
	
	public static final String getSenseVersionString(){
    	return getSenseVersion();
    }
	
	public static final boolean isSenseFourOrLater(){
		try{
    		// Takes the major number before the first dot, so "5.5" gives 5 and the result is
    		// true. A null or non-numeric version throws inside the try and gives false.
    		String[] vr = getSenseVersionString().split("[.]");
    		if( Integer.parseInt(vr[0]) >= 4 ){
    			return true;
    		}
    	}catch(Exception e){
    	}
    	return false;
	}
	
	public static void resetAccInt(){
		if(debugEnabled) Log.d("HtcDefines","resetACCInt");
		accCache.clear();
	}
	
	public static String getSenseVersion(){
		// "5.5" survives only when systemReader could not be made.
		String result = "5.5";
		initReaders();
		if(systemReader != null){
			result = systemReader.a("sense_version",(String) null);
		} else {
			if(debugEnabled) Log.w("HtcDefines","Fail to initial SystemReader.");	    		
		}
		if(debugEnabled) Log.d("HtcDefines","getSenseVersion: "+result);
		return result;
	}
	
	public static boolean isSenseEightOrLater(){
    	try{
    		// The "5.5" fallback falls below 8, so the SKU checks below stay active with that
    		// fallback.
    		String[] vr = getSenseVersion().split("[.]");
    		if( Integer.parseInt(vr[0]) >= 8 ){
    			return true;
    		}
    	}catch(Exception e){
    	}
    	return false;
    }
	
	public static int getSkuId(){
		int result = -1;
		initReaders();
		if(systemReader != null){
			result = systemReader.a("sku_id", -1);
		} else {
			if(debugEnabled) Log.w("HtcDefines","Fail to initial SystemReader.");	    		
		}
		if(debugEnabled) Log.d("HtcDefines","getSkuId: "+result);
		return result;
	}
	
	public static int getSubSkuId(){
		int result = -1;
		initReaders();
		if(systemReader != null){
			result = systemReader.a("sub_sku_id", -1);
		} else {
			if(debugEnabled) Log.w("HtcDefines","Fail to initial SystemReader.");	    		
		}
		if(debugEnabled) Log.d("HtcDefines","getSubSkuId: "+result);
		return result;
	}
	
	public static int getRule(){
		return getAccInt("TetheringGuard_Rule");
	}
	
	public static boolean isDeviceTypeTwo(){
		return getDeviceType() == 2;
	}
	
	public static int getDeviceType(){
		// Unlike the other reader lookups, device type logs no failure and defaults to 1.
		int result = 1;
		initReaders();
		if(systemReader != null){
			result = systemReader.a("device_type", 1);
		} 
		return result;
	}
	
	public static boolean isLteBoundAny(){
		return isLteBoundUmts() || isLteBoundCdma();
	}
	
	public static boolean isLteBoundUmts(){
		boolean result = false;
		try{
			// A missing capability class or field is caught and printed, giving false.
			int rat = ((Integer) Class.forName("com.android.internal.telephony.HtcTelephonyCapability")
					.getField("BUILT_RAT_MAIN_FLAG_LTE_BOUND_UMTS").get(null)).intValue();
			result = hasRatCapability(rat);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(debugEnabled) Log.d("HtcDefines", "isLTEBoundUMTS: "+ result );
		return result;
	}
	
	public static boolean isLteBoundCdma(){
		boolean result = false;
		try{
			int rat = ((Integer) Class.forName("com.android.internal.telephony.HtcTelephonyCapability")
					.getField("BUILT_RAT_MAIN_FLAG_LTE_BOUND_CDMA").get(null)).intValue();
			result = hasRatCapability(rat);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(debugEnabled) Log.d("HtcDefines", "isLTEBoundCDMA: "+ result );
		return result;
	}
	
	public static boolean isSkuEightyOne(){
		// From version 8 on, both SKU checks return false without reading the SKU.
		if(isSenseEightOrLater()) return false;
		return 81 == getSkuId();
	}
	
	public static boolean isSubSkuOneTwentyNine(){
		if(isSenseEightOrLater()) return false;
		return 129 == getSubSkuId();
	}
	
	private static void initReaders(){
		// Both readers are rebuilt whenever either is still null, so a reader that keeps failing
		// causes a new build attempt on each lookup.
		if(systemReader == null || provisionReader == null){
			com.htc.a.a.a builder = new com.htc.a.a.a();
			if(builder != null){
				systemReader = builder.a("System", 1, false);
				provisionReader = builder.a("Tethering_provision", 1, false);
			}
		}
	}
	/**
	 * True only when every bit of featureFlag is set in BUILT_RAT_CAPABILITIES. Flag 0b0110 with
	 * capabilities 0b1110 masks to 0b0110, so true; with capabilities 0b0100 it masks to 0b0100,
	 * so false. Once the capabilities are read, a flag of 0 always passes.
	 */
	private static boolean hasRatCapability(int featureFlag)
	{
		boolean enable = false;
		try
		{
			Class<?> c = Class.forName("com.android.internal.telephony.HtcTelephonyCapability");
			int rat = ((Integer) c.getField("BUILT_RAT_CAPABILITIES").get(null)).intValue();
			enable =  (featureFlag == (featureFlag & rat));
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return enable;
	}
	
	/**
	 * Maps only "dun", "hipri" and "supl"; null or any other string gives -1. Matching is exact
	 * and case-sensitive.
	 */
	public static int apnTypeStringToInt(String apnType)
	{
		int apnTypeId = -1;
		if(apnType != null)
		{
			if(apnType.equals("dun"))
			{
				apnTypeId = 4;
			}
			else if(apnType.equals("hipri"))
			{
				apnTypeId = 5;
			}
			else if(apnType.equals("supl"))
			{
				apnTypeId = 3;
			}
		}
		if(debugEnabled) Log.d("HtcDefines", "apnTypeStringToInt: "+ apnType+"->"+apnTypeId );
		return apnTypeId;	
	}
}
