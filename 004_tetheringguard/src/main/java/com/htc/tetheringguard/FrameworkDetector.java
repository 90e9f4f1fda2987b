/*
 * Probes the running framework by reflection and stores what it finds in static fields that the
 * rest of the package reads: SDK level, the Ice Cream Sandwich code, the highest network type,
 * vendor tether codes, APN reply codes and a window flag. Each probe has a fallback, so
 * constructing an instance fills every field even where a hidden API is absent, and each
 * construction probes again. The instance methods then call hidden ConnectivityManager and
 * system-property methods reflectively, returning -1, null or false when those methods cannot be
 * reached.
 */
package com.htc.tetheringguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FrameworkDetector {
	
	/**
	 * These static fields are filled by the constructor and hold zero until a FrameworkDetector
	 * has been built.
	 */
	public static int sdkInt;
	public static int iceCreamSandwichCode;
	public static int maxNetworkType;
	
	public static int apnAlreadyActive;
	public static int apnRequestStarted;
	public static int apnTypeNotAvailable;
	public static int apnRequestFailed;
	
    public static int tetherTypeAll;
    public static int permittedTetherProgressing;
    public static int permittedTetherAllow;
    public static int permittedTetherDeny;
    public static int permittedTetherNotRequested;
    public static int permittedTetherPreparing;
    
    /**
     * This flag is accumulated with OR, so repeat constructions set the same bit again rather than
     * adding new ones.
     */
    public static int addUiFlag;
	/**
	 * Cached lazily by isSystemPropertiesAvailable and isSystemPropertiesBooleanAvailable. A
	 * failed lookup stays null and is retried on the next call.
	 */
	private static Class systemPropertiesClass;
	private static Method systemPropertiesBooleanMethod;
	/**
	 * Name of the emergency callback property. isEmergencyModeEnabled looks it up on first use and
	 * retries while it is null.
	 */
	private static String emergencyModeProp ;
	private static final boolean logEnabled = TetheringDefines.debugEnabled;
	
	public FrameworkDetector()
	{
		if(logEnabled) Log.i("Gle","Detecting framework...");
		try
		{
			// Reflection is tried first, with a direct read of Build.VERSION.SDK_INT as the
			// fallback.
			Class<?> c = Class.forName("android.os.Build$VERSION");
			sdkInt = (Integer) c.getField("SDK_INT").get(null);
			if(logEnabled) Log.i("Gle","SDK version : "+sdkInt);
		}
		catch (Exception ex)
		{
			Log.d("Gle","SDK version ex: "+ex);
			sdkInt = android.os.Build.VERSION.SDK_INT;
		}
		
		try
		{
			Class<?> c = Class.forName("android.os.Build$VERSION_CODES");
			iceCreamSandwichCode = (Integer) c.getField("ICE_CREAM_SANDWICH").get(null);
			if(logEnabled) Log.i("Gle","ICE_CREAM_SANDWICH code : "+iceCreamSandwichCode);
		}
		catch(Exception ex)
		{
			Log.d("Gle","ICE_CREAM_SANDWICH code ex: "+ex);
			iceCreamSandwichCode = 14;
		}
		
		try
		{
			Class<?> c = Class.forName("android.net.ConnectivityManager");
			// A negative value here, whether read or set by the catch, triggers the scan below.
			maxNetworkType = (Integer) c.getField("MAX_NETWORK_TYPE").get(null);
			if(logEnabled) Log.i("Gle","Max network : "+maxNetworkType);
		}
		catch(Exception ex)
		{
			Log.d("Gle","Finding max network : "+ex);
			maxNetworkType = -1;
		}
		// Fallback scan: with types 0 to 17 valid and 18 invalid, the loop stops at 18 and steps
		// back to 17. If type 0 is invalid, the result stays 0.
		if(maxNetworkType < 0)
		{
			// Count up the valid network types from 0
			int i = 0;
			// The bound stops the loop before i++ could pass Integer.MAX_VALUE.
			while(i < Integer.MAX_VALUE)
			{
				if(!ConnectivityManager.isNetworkTypeValid(i))
				{
					break;
				}
				i++;
			}
			if(i > 0)
			{
				i--;
			}
			maxNetworkType = i;

			Log.d("Gle","Auto detect max network : "+maxNetworkType);
		}
		
		// Defaults are set before the probe. Fields read before a missing one keep their read
		// values, and the rest keep these defaults.
		tetherTypeAll = 3;
		permittedTetherProgressing = 2;
		permittedTetherAllow = 0;
		permittedTetherDeny = 1;
		permittedTetherNotRequested = 3;
		permittedTetherPreparing = -1;
		try
		{
			Class<?> c = Class.forName("android.net.ConnectivityManager");
			Field field = c.getField("HTC_TETHER_TYPE_ALL");
			if(field != null)
			{
				tetherTypeAll = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","All tetherable : "+tetherTypeAll);
			}
			
			field = c.getField("HTC_PERMITTED_TETHER_PROGRASSING");
			if(field != null)
			{
				permittedTetherProgressing = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Tetherable PROGRASSING : "+permittedTetherProgressing);
			}
			
			field = c.getField("HTC_PERMITTED_TETHER_ALLOW");
			if(field != null)
			{
				permittedTetherAllow = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Tetherable ALLOW : "+permittedTetherAllow);
			}
			
			field = c.getField("HTC_PERMITTED_TETHER_DENY");
			if(field != null)
			{
				permittedTetherDeny = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Tetherable DENY : "+permittedTetherDeny);
			}
			
			field = c.getField("HTC_PERMITTED_TETHER_NOT_REQUESTED");
			if(field != null)
			{
				permittedTetherNotRequested = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Tetherable NOT_REQUESTED : "+permittedTetherNotRequested);
			}
			
			field = c.getField("HTC_PERMITTED_TETHER_PREPARING");
			if(field != null)
			{
				permittedTetherPreparing = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Tetherable PREPARING : "+permittedTetherPreparing);
			}
		}
		catch(Exception e)
		{
			Log.d("Gle","No tetherable types");
		}
		
		// Unlike the tether block, one missing field ends this probe, and the catch resets all
		// four codes to 0 through 3, discarding any already read.
		try
		{
			Class<?> c = Class.forName("com.android.internal.telephony.Phone");
			Field field = c.getField("APN_ALREADY_ACTIVE");
			if(field != null)
			{
				apnAlreadyActive = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Connectivity response type AAA : "+apnAlreadyActive);
			}
			else
			{
				apnAlreadyActive = -1;
				Log.d("Gle","Connectivity response type AAA : "+apnAlreadyActive);
			}
			
			field = c.getField("APN_REQUEST_STARTED");
			if(field != null)
			{
				apnRequestStarted = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Connectivity response type ARS : "+apnRequestStarted);
			}
			else
			{
				apnRequestStarted = -1;
				Log.d("Gle","Connectivity response type ARS : "+apnRequestStarted);
			}
			
			field = c.getField("APN_TYPE_NOT_AVAILABLE");
			if(field != null)
			{
				apnTypeNotAvailable = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Connectivity response type ATN : "+apnTypeNotAvailable);
			}
			else
			{
				apnTypeNotAvailable = -1;
				Log.d("Gle","Connectivity response type ATN : "+apnTypeNotAvailable);
			}
			
			field = c.getField("APN_REQUEST_FAILED");
			if(field != null)
			{
				apnRequestFailed = (Integer)field.get(null);
				if(logEnabled) Log.i("Gle","Connectivity response type ARF : "+apnRequestFailed);
			}
			else
			{
				apnRequestFailed = -1;
				Log.d("Gle","Connectivity response type ARF : "+apnRequestFailed);
			}
		}
		catch(Exception e)
		{
			Log.d("Gle","Connectivity response type ex: "+e);
			apnAlreadyActive = 0;
			apnRequestStarted = 1;
			apnTypeNotAvailable = 2;
			apnRequestFailed = 3;
		}
		
		try
		{
			// FLAG_SYSTEM_ERROR is used when it can be read, otherwise the fixed bit 0x40000000;
			// either way it is ORed into whatever addUiFlag already holds.
			Class<?> c = Class.forName("android.view.WindowManager$LayoutParams");
			int flag = (Integer) c.getField("FLAG_SYSTEM_ERROR").get(null);
			if(logEnabled) Log.i("Gle","Add UI flag : 0x"+Integer.toHexString(flag));
			addUiFlag |= flag;
		}
		catch (Exception e)
		{
			Log.d("Gle","Add UI flag ex: "+e);
			addUiFlag |= 0x40000000;
		}
		
	}
	
	/**
	 * Finds SystemProperties.getBoolean(String, boolean) once and caches it. It returns false
	 * while either the class or the method cannot be found, and each such call tries again.
	 */
	public static boolean isSystemPropertiesBooleanAvailable()
	{
		if(systemPropertiesBooleanMethod == null && FrameworkDetector.isSystemPropertiesAvailable())
		{					
			try
			{
				Class<?>[] paramClasses = new Class<?>[2];
	            paramClasses[0] = String.class;
	            paramClasses[1] = boolean.class;
	            
	            Method method = systemPropertiesClass.getMethod("getBoolean", paramClasses);
	            systemPropertiesBooleanMethod = method;
	            
	            if(logEnabled) Log.i("Gle","SystemPropertiesBoolean " + (method != null));
			}
			catch (Exception ex)
			{
				Log.d("Gle","Can't access SystemPropertiesBoolean " + ex);
			}
		}
		return (systemPropertiesBooleanMethod != null);
	}
	
	/**
	 * Loads android.os.SystemProperties by name once, and returns true once the class has been
	 * found.
	 */
	private static boolean isSystemPropertiesAvailable()
    {
		if(systemPropertiesClass == null)
		{					
			try
			{
				Class<?> c = Class.forName("android.os.SystemProperties");
	            systemPropertiesClass = c;
	            
	            if(logEnabled) Log.i("Gle","SystemProperties " + (systemPropertiesClass != null));
			}
			catch (Exception ex)
			{
				Log.d("Gle","Can't access SystemProperties " + ex);
			}
		}
		return (systemPropertiesClass != null);
    }
	
	/**
	 * Reads the HTC_TETHER and HTC_TETHER_CHECK constants and the htcRequestPermittedTether method
	 * by reflection, then returns that method's integer result. It returns -1 when the
	 * connectivity service is missing, the method cannot be found or the call throws.
	 */
	public int getTetherStatus (Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			Method method = null;
			int htcTetherCmd;
			int htcTetherCheckCmd;
			try
			{
				Class<?> c = Class.forName("android.net.ConnectivityManager");
				
				htcTetherCmd = (Integer)c.getField("HTC_TETHER").get(null);
				if(logEnabled) Log.i("Gle","Tetherable command start : "+htcTetherCmd);

				htcTetherCheckCmd = (Integer)c.getField("HTC_TETHER_CHECK").get(null);
				if(logEnabled) Log.i("Gle","Tetherable command check : "+htcTetherCheckCmd);
				
				method = c.getMethod("htcRequestPermittedTether",int.class,int.class,String.class);
				if(method != null)
				{
					if(logEnabled) Log.i("Gle","Tetherable interface query existed");
				}
				else
				{
					Log.d("Gle","Tetherable interface query not existed");
				}
			}
			catch(Exception e)
			{
				Log.d("Gle","No tetherable query command : "+e);
				htcTetherCmd = -2;
				htcTetherCheckCmd = 32;
			}
			if(method != null)
			{
				// Query command is HTC_TETHER - HTC_TETHER_CHECK - tetherTypeAll
				int start = htcTetherCmd - htcTetherCheckCmd;
				try {
					// For example, HTC_TETHER 100, HTC_TETHER_CHECK 4 and tetherTypeAll 3 give
					// start 96 and a first argument of 93. tetherTypeAll is 3 unless the
					// constructor read a framework value.
					return (Integer) method.invoke(cm, start-tetherTypeAll,-1,null);
				} catch (Exception e) {
					Log.d("Gle","Unable to query status : "+e);
				}
			}
		}
		else
		{
			Log.d("Gle","Unable to query status - ConnMgr");
		}
		return -1;
	}
	
	/**
	 * Records the pair through PermissionProvider first, then passes source and target as decimal
	 * strings to htcSetupPermittedTether, so source 2 and target 0 are sent as "2" and "0".
	 * Failures are only logged, so the caller gets no sign of whether the framework call ran.
	 */
	public void setupPermittedTether(Context context,int source,int target)
	{
		PermissionProvider.updatePermission(context, source, target);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			Method method = null;
			try
			{
				Class<?> c = Class.forName("android.net.ConnectivityManager");
				
				method = c.getMethod("htcSetupPermittedTether",String.class,String.class);
				if(method != null)
				{
					if(logEnabled) Log.i("Gle","Tetherable interface setup existed for ("+source+", "+target+")");
				}
				else
				{
					Log.d("Gle","Tetherable interface setup not existed for ("+source+", "+target+")");
				}
			}
			catch(Exception e)
			{
				Log.d("Gle","No tetherable setup command ("+source+", "+target+"): "+e);
			}
			if(method != null)
			{
				try {
					method.invoke(cm, Integer.toString(source),Integer.toString(target));
				} catch (Exception e) {
					Log.d("Gle","Unable to setup result for ("+source+", "+target+"): "+e);
				}
			}
		}
		else
		{
			Log.d("Gle","Unable to setup result - ConnMgr for ("+source+", "+target+")");
		}
	}
	
	/**
	 * Returns the framework's mobile data switch as a Boolean, or null when getMobileDataEnabled
	 * cannot be found or called, so callers must tell null apart from false.
	 */
	public Boolean getMobileDataSetting(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			Method method = null;
			try
			{
				Class<?> c = Class.forName("android.net.ConnectivityManager");
				
				method = c.getMethod("getMobileDataEnabled");
				if(method != null)
				{
					if(logEnabled) Log.i("Gle","Setting interface existed");
				}
				else
				{
					Log.d("Gle","Setting interface not existed");
				}
			}
			catch(Exception e)
			{
				Log.d("Gle","Setting interface : "+e);
			}
			if(method != null)
			{
				Boolean status = null;
				try {
					status = (Boolean) method.invoke(cm);
					if(logEnabled) Log.i("Gle","Setting mobile data : "+status);
					return status;
				} catch (Exception e) {
					Log.d("Gle","Unable to get settings : "+e);
				}
			}
		}
		else
		{
			Log.d("Gle","Unable to find setting - ConnMgr");
		}
		return null;
	}
	
	/**
	 * Looks up the PROPERTY_INECM_MODE name once, then reads that system property through the
	 * cached getBoolean with false as the default. Any failure along the way, whether in the name,
	 * the class or the read, gives false.
	 */
	public boolean isEmergencyModeEnabled()
	{
		if(emergencyModeProp == null)
		{					
			try
			{
				Class<?> c = Class.forName("com.android.internal.telephony.TelephonyProperties");
				Field field = c.getField("PROPERTY_INECM_MODE");
	            if(field != null)
				{
				    emergencyModeProp = (String) field.get(null);
	                if(logEnabled) Log.i("Gle","Emergency mode prop : " + emergencyModeProp);
				}
	            else
				{
						Log.d("Gle","No default emergency mode prop");
				}
	            	
			}
			catch (Exception ex)
			{
				Log.d("Gle","Emergency mode prop ex:" + ex);
			}
		}
		
		if(emergencyModeProp != null)
		{
			Boolean enabled = null;
			if(FrameworkDetector.isSystemPropertiesBooleanAvailable())
			{
				try
				{
					// getBoolean is static, so the target is null; the property name and the
					// default false are its two arguments.
					enabled = (Boolean) systemPropertiesBooleanMethod.invoke(null, emergencyModeProp,false);
				}
				catch(Exception ex)
				{
					Log.e("Gle","Get emergency mode prop :" + ex);
				}
			}
			if(enabled == null)
			{
				enabled = false;
			}
			if(enabled != null)
			{
				return enabled;
			}
		}
		return false;
	}
}
