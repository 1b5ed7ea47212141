/*
 * Static logging entry point that forwards messages and throwables to a replaceable IDebugLog,
 * which starts as one writing to Android's Log. Setting instance to null makes every call fall
 * back to Log.d directly.
 */
package wyvern.debug;

import android.util.Log;

public abstract class DebugLog 
{
	private DebugLog() {}
	
	public static final IDebugLog DEFAULT_INSTANCE = new IDebugLog() 
	{
		public void log(String message) 
		{
			Log.d("DebugLog", "log: " + message);
		}
		
		public void log(Throwable exc) 
		{
			Log.e("DebugLog", "log Throwable: ", exc);
		}
	};
	public static IDebugLog instance = DEFAULT_INSTANCE;
	
	public static void log(String message) 
	{
		if (instance != null)
			instance.log(message);
		else
			Log.d("DebugLog", message);
	}
	
	public static void log(Throwable exc) 
	{
		if (instance != null)
			instance.log(exc);
		else
			Log.d("DebugLog", "Throwable", exc);
	}
}
