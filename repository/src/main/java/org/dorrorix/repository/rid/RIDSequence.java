package org.dorrorix.repository.rid;

import java.util.Iterator;
import java.util.UUID;

/**
 * The RIDGenerator Component can generate a reservation for RIDs (RID sequence) very efficiently. This specifies the
 * return from the reservation request as an iterator.
 * 
 */
public class RIDSequence implements Iterator<UUID> 
{

	private long time;
	private long clockID;
	private int start;
	private int amount;
	private int i = 0;

	/**
	 * clockIDValue is the unshifted clock-id. The IDs produced are start through start+amount-1,
	 * all with the same time.
	 */
	public RIDSequence(final long timeValue, final long clockIDValue, final int startValue, final int amountValue) 
	{
		super();
		time = timeValue;
		clockID = clockIDValue;
		start = startValue;
		amount = amountValue;
	}

	@Override
	public UUID next() 
	{		
		// Builds each ID the same way RIDGenerator does, so sequence IDs match those from newIDs
		// for the same range.
		long least = composeLeast(clockID << 32, start + i);
		i++;
		return new UUID(time, least);
	}

	private long composeLeast(long clock, int sequence) 
	{
		return clock | (sequence & 0xFFFFFFFFL);
	}
	
	@Override
	public boolean hasNext() 
	{
		return i < amount;
	}

	@Override
	public void remove() throws UnsupportedOperationException 
	{
		throw new UnsupportedOperationException();
	}
}
