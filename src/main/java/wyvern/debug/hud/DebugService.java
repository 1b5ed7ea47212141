/*
 * Android service that shows debug output in a full-screen overlay view. onCreate adds a HudView
 * to the window manager as a system overlay, and onDestroy removes it. Between those calls, text
 * reaches the view in two ways: through the binder returned from onBind, whose log call carries a
 * color, or through the IDebugLog methods when they are called in-process. Every log path checks
 * the view first, so messages are dropped if they arrive before creation, after destruction, or
 * when no window manager was available.
 */
package wyvern.debug.hud;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.WindowManager;

import wyvern.debug.IDebugLog;

@TargetApi(Build.VERSION_CODES.FROYO)
public class DebugService
	extends Service
	implements IDebugLog
{
	
	private HudView view;
	
	/**
	 * Calls through this stub may come from a thread other than the main one. HudView's log
	 * methods are synchronized and repaint through postInvalidate, which is meant for such
	 * callers.
	 */
	private final IDebugService.Stub mBinder = new IDebugService.Stub()
	{
		@Override
		public void log(int color, String message)
			throws RemoteException
		{
			if (view != null)
				view.log(color, message);
		}
	};
	
	public DebugService() 
	{
		super();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		System.out.println("DebugService.onCreate()");
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null)
		{	
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			params.height = WindowManager.LayoutParams.FILL_PARENT;
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			// Without focus or touch, all input passes through to whatever lies beneath the
			// overlay.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			params.format = PixelFormat.TRANSLUCENT;
			params.setTitle("DebugView");
			System.out.println("DebugService.onCreate() added view");
			view = new HudView(this);
			wm.addView(view, params);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		System.out.println("DebugService.onStartCommand()");
		System.out.println(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		if (view != null) 
		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			if (wm != null) 
			{
				wm.removeView(view);
				// With the field cleared, later log calls become no-ops instead of reaching a view
				// that is no longer attached.
				view = null;
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.String)
	 */
	@Override
	public void log(String message) 
	{
		if (view != null)
			view.log(message);
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.Throwable)
	 */
	@Override
	public void log(Throwable exc) 
	{
		if (view != null)
			view.log(exc);
	}

}
