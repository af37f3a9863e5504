package org.dorrorix.repository.rid;

/**
 * The source of the time that goes into the high 64 bits of each RID.
 * 
 */
public interface TimeProvider 
{

	/**
	 * @return the current time in milliseconds
	 */
	long timeNow();
}
