/*
 * Serializes objects without writing a stream header, so output can be appended after an existing
 * serialized stream.
 */
package com.dsi.efmaudit.custom;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class AppendingObjectOutputStream extends ObjectOutputStream
{
	public AppendingObjectOutputStream(OutputStream out) throws IOException
	{
		super(out);
	}

	@Override
	protected void writeStreamHeader() throws IOException
	{
		// do not write a header, but reset
		reset();
	}
}
