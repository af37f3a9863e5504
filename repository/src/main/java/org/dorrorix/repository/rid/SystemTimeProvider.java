package org.dorrorix.repository.rid;

/**
 * The TimeProvider on the system clock.
 * 
 */
public class SystemTimeProvider implements TimeProvider 
{

	/**
	 * Wall-clock milliseconds since the epoch; this clock can step backwards.
	 */
	public long timeNow() 
	{
		return System.currentTimeMillis();
	}
}
