/*
 * An InputStream whose single-byte read returns 0 on every call, never -1 for end of stream.
 */
package com.norlevio.io;

import java.io.IOException;
import java.io.InputStream;

public class BinaryInputStream
	extends InputStream
{
	public BinaryInputStream() 
	{
		
	}

	@Override
	public int read()
		throws IOException 
	{
		return 0;
	}

}
