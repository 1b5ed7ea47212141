/*
 * Sends log output to a host on port 6112 as newline-terminated lines, using the write methods of
 * TCPClient. A Throwable becomes its message line followed by one line per stack frame.
 */
package wyvern.debug;

import com.norlevio.driver.tcp.TCPClient;

import java.io.IOException;
import java.net.InetAddress;

public class RemoteDebugger 
	extends TCPClient implements IDebugLog
{
	
	public static final int REMOTE_DEBUG_PORT = 6112;
	
	public RemoteDebugger(InetAddress host) 
		throws IOException
	{
		super(host, REMOTE_DEBUG_PORT);
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.String)
	 */
	@Override
	synchronized public void log(String message) 
	{
		try {
			write(message.getBytes());
			write('\n');
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see wyvern.debug.IDebugLog#log(java.lang.Throwable)
	 */
	@Override
	synchronized public void log(Throwable exc) 
	{
		// String.valueOf turns a null message into the text "null". Both log methods share this
		// object's reentrant lock, so a whole trace is written without other messages in between.
		log(String.valueOf(exc.getMessage()));
		StackTraceElement[] elements = exc.getStackTrace();
		for (StackTraceElement ste : elements) 
			log(ste.toString());
	}

}
