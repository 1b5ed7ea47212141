/*
 * OutputStream that gathers written bytes into lines, so that a Throwable's printStackTrace output
 * can be sent line by line over IDebugService in a single color. The static log helpers pass their
 * arguments through to an IDebugService or an IDebugLog, and do nothing when that target is null.
 */
package wyvern.debug.hud;

import android.graphics.Color;
import android.os.RemoteException;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import wyvern.debug.IDebugLog;

public class ExceptionLogger
	extends OutputStream
{
	
	private final int color;
	private StringBuilder builder;
	private List<String> list;
	
	private ExceptionLogger(int color) 
	{
		builder = new StringBuilder();
		list = new ArrayList<String>();
		this.color = color;
	}
	
	public ExceptionLogger() 
	{
		this(Color.WHITE);
	}

	@Override
	public void write(int oneByte) 
	{
		char c = (char) oneByte;
		// lines are split on '\n' only
		if (c == '\n') 
		{
			list.add(builder.toString());
			builder.delete(0, builder.length());
		}
		else
			builder.append(c);
	}
	
	public void completeLog(IDebugService service) 
		throws RemoteException
	{
		// Lines are sent last first. HudView draws its newest line at the top, so for printed
		// lines A, B, C the sends are C, B, A and the view shows A at the top.
		for (int i = list.size() - 1; i >= 0; --i)
			service.log(color, list.get(i));
		list.clear();
	}
	
	public static void log(int color, Throwable exc, IDebugService service) 
		throws RemoteException
	{
		if (service != null) 
		{
			ExceptionLogger out = new ExceptionLogger(color);
			exc.printStackTrace(new PrintStream(out));
			out.completeLog(service);
		}
	}
	
	public static void log(int color, String msg, IDebugService service) 
		throws RemoteException
	{
		if (service != null) 
			service.log(color, msg);
	}
	
	public static void log(String msg, IDebugLog service)
	{
		if (service != null) 
			service.log(msg);
	}
	
	public static void log(Throwable exc, IDebugLog service)
	{
		if (service != null) 
			service.log(exc);
	}

}
