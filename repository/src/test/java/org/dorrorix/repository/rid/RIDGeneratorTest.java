/*
 * Tests RIDGenerator with a clock lambda that reads the mutable field now, so each test controls
 * time. The expected ID layout is the time in the most significant 64 bits, a clock ID in the
 * upper 32 bits of the least significant half, and a sequence in the lower 32 bits that starts at
 * Integer.MIN_VALUE.
 */
package org.dorrorix.repository.rid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class RIDGeneratorTest 
{

	private long now = 1000L;

	private final RIDGenerator generator = new RIDGenerator(() -> now);

	private static int clockID(UUID id) 
	{
		return (int) (id.getLeastSignificantBits() >>> 32);
	}

	private static int sequence(UUID id) 
	{
		// The int cast keeps only the lower 32 bits.
		return (int) id.getLeastSignificantBits();
	}

	@Test
	public void theSingletonHandsOutUniqueIDs() 
	{
		RIDGenerator singleton = RIDGenerator.getInstance();
		Set<UUID> ids = new HashSet<UUID>();
		ids.add(singleton.newID());
		for (UUID id : singleton.newIDs(3))
			ids.add(id);
		RIDSequence sequence = singleton.getIDSequence(2);
		while (sequence.hasNext())
			ids.add(sequence.next());
		// One single ID plus three from newIDs plus two from the sequence gives six, which must
		// all differ.
		assertEquals(6, ids.size());
	}

	@Test
	public void idsInOneMillisecondDifferOnlyInTheSequence() 
	{
		UUID first = generator.newID();
		UUID second = generator.newID();
		assertEquals(now, first.getMostSignificantBits());
		assertEquals(now, second.getMostSignificantBits());
		assertEquals(clockID(first), clockID(second));
		assertEquals(Integer.MIN_VALUE, sequence(first));
		assertEquals(Integer.MIN_VALUE + 1, sequence(second));
	}

	@Test
	public void aClockThatGoesBackMovesToANewClockID() 
	{
		UUID before = generator.newID();
		// Moving the clock back one millisecond must raise the clock ID by one and restart the
		// sequence.
		now--;
		UUID after = generator.newID();
		assertEquals(now, after.getMostSignificantBits());
		assertEquals(clockID(before) + 1, clockID(after));
		assertEquals(Integer.MIN_VALUE, sequence(after));
	}

	@Test
	public void bulkAllocationsReserveConsecutiveRanges() 
	{
		UUID[] ids = generator.newIDs(3);
		RIDSequence sequence = generator.getIDSequence(3);
		UUID later = generator.newID();
		for (int i = 0; i < 6; i++)
		{
			UUID id = i < 3 ? ids[i] : sequence.next();
			assertEquals(now, id.getMostSignificantBits());
			assertEquals(clockID(later), clockID(id));
			// newIDs(3) takes MIN_VALUE to MIN_VALUE+2, the sequence takes MIN_VALUE+3 to
			// MIN_VALUE+5, and the later single ID gets MIN_VALUE+6.
			assertEquals(Integer.MIN_VALUE + i, sequence(id));
		}
		assertFalse(sequence.hasNext());
		assertEquals(Integer.MIN_VALUE + 6, sequence(later));
	}

	@Test(expected = RuntimeException.class)
	public void anAmountOfZeroIsRefused() 
	{
		// An amount of zero must throw a RuntimeException.
		generator.getIDSequence(0);
	}
}
