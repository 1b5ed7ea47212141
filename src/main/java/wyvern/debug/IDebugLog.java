/*
 * Receives debug output as either a text message or a Throwable.
 */
package wyvern.debug;

public interface IDebugLog 
{
	public void log(String message);
	public void log(Throwable exc);
}
