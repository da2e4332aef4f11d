package cdev;

/**
 * FIFO of objects on a ring that doubles when full. next returns null when empty.
 */
class
Fifo {

    /* 
     * Default capacity
     */
    public static final int
	DEFAULT_SIZE = 50;

    private Object []
	ring;

    private int
	nextRead,
	nextWrite;

    public Fifo(int capacity) {

	ring = new Object[capacity];
    }


    public Fifo() {

	ring = new Object[DEFAULT_SIZE];
    }


    public void add(Object obj) {
	/*
	 * No overlapping writes. The ring grows when the write
	 * index catches up with the read index.
	 */
	synchronized(this) {
	    // Equal indices mean empty, so the ring is grown as soon as a write makes them equal; it
	    // never stays full.
	    ring[nextWrite++] = obj; // put the object in place.

	    if (nextWrite >= ring.length)
		{
		    nextWrite = 0;
		}

	    if (nextWrite == nextRead)
	    {
		Object [] newring;
		/*
		 * The ring is full: double it, keeping the unread part
		 * from nextRead onwards and appending the wrapped part
		 * behind it.
		 */
		newring = new Object[ring.length * 2];
		// Example: with length 4 and both indices at 2, slots 2..3 stay at 2..3 and slots 0..1
		// move to 4..5. nextWrite becomes 6 in 8 slots.
		System.arraycopy(ring, nextRead, newring, nextRead,
		    ring.length - nextRead); // first half
		System.arraycopy(ring, 0, newring, ring.length, nextWrite); // second
		nextWrite += ring.length;
		ring = newring;
	    }
	}
    }


    /**
     * If no elements remain, returns null.
     */
    public Object next() {
	Object result;

	synchronized(this) {
	    if (nextRead == nextWrite)
		{
		    result = null;
		} else {
		    result = ring[nextRead++];
		    if (nextRead >= ring.length)
		    {
			nextRead = 0;
		    }
		}
	}
	return result;
    }

    /**
     * Returns capacity, not the element count; count gives the number of elements.
     */
    public int size() {
	return ring.length;
    }


    public int count() {
	int len = ring.length;
	int occupancy = nextWrite - nextRead;
	if (occupancy < 0)
	    {
		occupancy += len;
	    }
	return occupancy;
    }


    public boolean isEmpty() {
	return nextRead == nextWrite;
    }


    public boolean notEmpty() {
	return nextRead != nextWrite;
    }

/**
 * End cdev.Fifo.
 */
}
