/*
 * Client-side logger that starts DebugService, binds to it, and forwards log calls through
 * IDebugService. Until the binder connects, messages and throwables are queued in prebuffer in
 * arrival order; onServiceConnected replays them and then empties the list. The constructor also
 * installs a default uncaught-exception handler that logs the exception and then passes it to the
 * previously installed handler. destroyDebugService unbinds and stops the service, unless
 * keepAlive was set explicitly or by a crash, in which case the service keeps running.
 */
package wyvern.debug.hud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import wyvern.debug.IDebugLog;

public class DebugServiceHandler
	implements IDebugLog 
{
	
	public static final String ACTION_START_EXPORTED_DEBUG_SERVICE = 
		"wyvern.debug.DebugService.START_EXPORTED";
	
	private final Context context;
	private Intent serviceIntent;
	private List<Object> prebuffer;
	private IDebugService service;
	private ServiceConnection connection = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			service = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder bnd) 
		{
			service = IDebugService.Stub.asInterface(bnd);
			logPreBuffer();
		}
	};
	private boolean keepAlive = false;
	
	public DebugServiceHandler(Context ctx) 
	{
		context = ctx;
		prebuffer = new ArrayList<Object>();
		// log uncaught exceptions before passing them on to the previous handler
		final Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex) 
			{
				try {
					// This is set before logging, so a later destroyDebugService leaves the
					// service running.
					keepAlive = true;
					log(ex);
				} finally {
					// Placing this in finally means the previous handler runs even if logging
					// throws.
					def.uncaughtException(thread, ex);
				}
			}
		});
		serviceIntent = new Intent(ctx, DebugService.class);
		// With flags 0 the binding does not create the service by itself. startService does that,
		// and the connection callback fires once the service is up.
		ctx.bindService(serviceIntent, connection, 0);
		ctx.startService(serviceIntent);
	}

	public void destroyDebugService() 
	{
		context.unbindService(connection);
		if (!keepAlive) 
			context.stopService(serviceIntent);
	}
	
	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.String)
	 */
	@Override
	public synchronized void log(String message) 
	{
		if (service == null)
			prebuffer.add(message);
		else 
		{
			try 
			{
				ExceptionLogger.log(Color.WHITE, message, service);
			}
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.Throwable)
	 */
	@Override
	public synchronized void log(Throwable exc) 
	{
		if (service == null)
			prebuffer.add(exc);
		else 
		{
			try 
			{
				ExceptionLogger.log(Color.RED, exc, service);
			}
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This runs from onServiceConnected after service is set, so each replayed entry goes straight
	 * to the service rather than being added back into prebuffer while the list is being iterated.
	 */
	private synchronized void logPreBuffer() 
	{
		for (Object o : prebuffer) {
			if (o instanceof String)
				log((String) o);
			else if (o instanceof Throwable)
				log((Throwable) o);
			else
				log(o.toString());
		}
		prebuffer.clear();
	}

	public void setKeepAlive(boolean keepAlive) 
	{
		this.keepAlive = keepAlive;
	}
}
