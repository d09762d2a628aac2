package Plugins.jMailAgent.stream;

import java.io.IOException;
import java.io.OutputStream;

public class WrappedOutputStream extends OutputStream
{
	protected OutputStream target;
	
	/**
	 * Errors from flush are swallowed so the target is always closed.
	 */
	public void close() throws IOException
	{
		try
		{
			flush();
		}
		catch(IOException _e)
		{}
		
		target.close();
	}
	
	public WrappedOutputStream(OutputStream _target)
	{
		target = _target;
	}
	
	public void write(int _byte) throws IOException
	{
		target.write(_byte);
	}
	
	public void write(byte[] _bytes) throws IOException
	{
		write(_bytes, 0, _bytes.length);
	}
	
	/**
	 * Bytes are passed one at a time through the target's single-byte write.
	 */
	public void write(byte[] _buffer, int _offset, int _length) throws IOException
	{
		for(int i=0; i<_length; i++)
			target.write(_buffer[_offset + i]);
	}
	
	public void flush() throws IOException
	{
		target.flush();
	}
}
