package org.dorrorix.repository.rid;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The RIDGenerator Component generates resource IDs (RIDs) for resources of any kind. Each RID is a UUID whose
 * 64 high bits hold the time and whose 64 low bits hold a 32-bit clock-id followed by a 32-bit sequence number.
 * 
 * The clock-id is initialized from the Java SecureRandom facility, so it changes each time the generator is
 * initialized.
 * 
 */
public final class RIDGenerator 
{
    private static Logger logger = LogManager.getLogger(RIDGenerator.class); 
    /**
     * Created once during class initialization. The private constructor keeps other classes from
     * making more.
     */
    private static final RIDGenerator singleton = new RIDGenerator();
    private long previousTime;
    private int clockID = 0;
    /**
     * Starting at MIN_VALUE makes all 2^32 int values usable for each time and clock-id pair.
     */
    private int sequence = Integer.MIN_VALUE;
    private TimeProvider tp = null;

    /**
     * Creates the singleton RIDGenerator using the system time.
     */
    private RIDGenerator()
    {
        if (singleton != null)
        {
            throw new RuntimeException("Encountered RIDGenerator singleton contract violation attempt!");
        }

        this.tp = new SystemTimeProvider();
        this.init();
    }

    /**
     * This constructor is here to be used by test programs to be able to test the RIDGenerator initialization. It must
     * be protected so that it is not exposed to other classes outside of the package.
     */
    protected RIDGenerator(TimeProvider testTP)
    {
        // Builds a separate generator outside the singleton, with time supplied by the caller.
        this.tp = testTP;
        this.init();
    }

    public static RIDGenerator getInstance()
    {
        return singleton;
    }

    private void init()
    {
        byte[] bytes = new byte[4];
        SecureRandom secureRandom = null;

        try
        {
                // SHA1PRNG is requested by name. If this JVM lacks it, the platform default
                // SecureRandom is used.
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e)
        {
                logger.warn("RIDGenerator: Falling back to default random generator...");
                secureRandom = new SecureRandom();
        }

        secureRandom.nextBytes(bytes);

        // Compose the clock-id here...
        this.clockID = 0;
        // Masking with 0xff stops negative bytes from sign-extending. The bytes are packed high to
        // low, so 0x01,0x02,0x03,0x04 gives 0x01020304.
        this.clockID |= bytes[0] & 0xff;
        this.clockID <<= 8;
        this.clockID |= bytes[1] & 0xff;
        this.clockID <<= 8;
        this.clockID |= bytes[2] & 0xff;
        this.clockID <<= 8;
        this.clockID |= bytes[3] & 0xff;

        logger.info("Initialized RID clock-id to:" + this.clockID);
    }

    /**
     * This method sets the sequence number back to its minimum value.
     */
    private void resetSequence()
    {
        this.sequence = Integer.MIN_VALUE;
    }

    /**
     * This method sets the clock-id (upper 32 bits of the low half of the RID) back to its minimum value.
     */
    private void resetClockID()
    {
        this.clockID = Integer.MIN_VALUE;
    }

    private void setPreviousTime(long value)
    {
        this.previousTime = value;
    }

    private long getPreviousTime()
    {
        return this.previousTime;
    }

    private int getSequence()
    {
        return this.sequence;
    }

    /**
     * This method increments the "sequence" (the lower 32 bits of the low half of the RID).
     */
    private void incrementSequence()
    {
        this.sequence++;
    }

    private int getClockID()
    {
        return this.clockID;
    }

    /**
     * This method increments the "clock-id" (the upper 32 bits of the low half of the RID).
     */
    private void incrementClockID()
    {
        // Increment clockID, wrapping around to MIN_VALUE once the maximum is reached.
        if (this.clockID < Integer.MAX_VALUE)
        {
            // Wraps from MAX_VALUE to MIN_VALUE instead of overflowing.
            this.clockID++;
        }
        else
        {
            resetClockID();
        }
        logger.info("Incremented clock-id, value now:" + this.clockID);
    }

    private long getTime()
    {
        return tp.timeNow();
    }

    private void increaseSequenceBy(int anAmount)
    {
        this.sequence = this.sequence + anAmount;
    }

    /**
     * Returns true if there are still enough sequences left (32-bits worth) for the requested amount, otherwise false.
     */
    private boolean hasSequencesLeft(int anAmount)
    {
        // Checks that sequence + anAmount stays at or below MAX_VALUE. It is written as a
        // subtraction so the sum itself cannot overflow, given the positive amount that
        // prepareForBulkAllocation enforces.
        if ((Integer.MAX_VALUE - anAmount) >= this.sequence)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isUUID()
    {
        return false;
    }

    /**
     * This method generates a new unique RID from the current time, the clock-id and the sequence. The clock-id is
     * incremented when the time goes backwards or the sequence runs out.
     */
    public synchronized UUID newID()
    {
        long time = getTime();

        // A new time value restarts the sequence. When time moves backwards, the clock-id also
        // changes, so reused time values still give different IDs.
        if (time != previousTime)
        {
            boolean clockWentBack = time < previousTime;
            setPreviousTime(time);
            resetSequence();

            if (clockWentBack)
            {
                incrementClockID();
            }
        }

        int s = getSequence();
        long least = composeLeast(getClockID(), s);
        UUID result = new UUID(time, least);

        // After MAX_VALUE has been handed out, the next call moves to a new clock-id instead of
        // wrapping within the same one.
        if (s < Integer.MAX_VALUE)
        {
            incrementSequence();
        }
        else
        {
            incrementClockID();
            resetSequence();
        }

        return result;
    }

    private long composeLeast(int clock, int sequence)
    {
        // The cast must come before the shift, because shifting an int by 32 leaves it unchanged.
        return composeLeast(((long) clock) << 32, sequence);
    }

    private long composeLeast(long clock, int sequence)
    {
        // The mask keeps a negative sequence from sign-extending into the clock-id bits. For
        // example, sequence -1 contributes 0x00000000FFFFFFFF.
        return clock | (sequence & 0xFFFFFFFFL);
    }

    public boolean flag = false;

    /**
     * Generates the requested number of IDs in a single allocation.
     * 
     * @param amount
     *            int value, the number of IDs requested
     * @return UUID[] an array of UUIDs of size amount
     */
    public synchronized UUID[] newIDs(int amount)
    {
        // Must run first, because it may change previousTime, the clock-id and the sequence read
        // below.
        prepareForBulkAllocation(amount);
        int start = getSequence();
        // Reserves the whole range now, so later calls start after it.
        increaseSequenceBy(amount);
        UUID[] results = new UUID[amount];

        long clockid = getClockID();
        clockid = clockid << 32;

        // After a backward clock step previousTime is not updated, so this batch carries the last
        // time seen together with the new clock-id.
        long time = getPreviousTime();

        for (int i = 0; i < amount; i++)
        {
            results[i] = new UUID(time, composeLeast(clockid, start + i));
        }

        return results;
    }

    private void prepareForBulkAllocation(int amount)
    {
        if (amount <= 0)
        {
            throw new RuntimeException("Invalid sequence range!");
        }

        long time = getTime();

        // Unlike newID, only a forward time step resets the sequence while keeping the clock-id.
        if (time > this.previousTime)
        {
            setPreviousTime(time);
            resetSequence();
        }
        else if (time == getPreviousTime() && hasSequencesLeft(amount))
        {
            // Same millisecond and the requested sequences are available, so proceed.
        }
        else
        {
            // Time went backwards or the sequences are used up, so move
            // to the next clock-id and reset the Sequence number.
            incrementClockID();
            resetSequence();
        }
    }

    public synchronized RIDSequence getIDSequence(int amount)
    {
        prepareForBulkAllocation(amount);
        int start = getSequence();
        increaseSequenceBy(amount);
        // Reserves the range exactly as newIDs does, but the IDs are built one at a time by the
        // iterator.
        return new RIDSequence(getPreviousTime(), getClockID(), start, amount);
    }

}
