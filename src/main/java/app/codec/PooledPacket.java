package app.codec;

import java.util.Arrays;

/**
 * Pooled holder for a named, coded data buffer with a timestamp.
 */
public class PooledPacket {
	private static final Object POOL_LOCK = new Object();
	private static final int MAX_POOL_SIZE = 20;
	private static PooledPacket poolHead = null;
	private static int poolSize = 0;

	public PooledPacket next;
	private boolean recycled;

	private String name;
	private int code;
	private byte[] data;
	private long timestamp;

    private PooledPacket() {}

	/**
	 * Gets an instance of this class from the static pool or creates a new one if none are available.
	 */
    public static PooledPacket obtain(final String name, final int code, byte[] data, final long timestamp) {
		PooledPacket packet;
		synchronized (POOL_LOCK) {
			if (poolHead != null) {
				packet = poolHead;
				poolHead = packet.next;
				packet.next = null;
				packet.recycled = false;
				poolSize--;
			} else {
				packet = new PooledPacket();
			}
		}

        // Filled outside the lock because the packet is already unlinked, so no other obtain can
        // hand it out.
        packet.name = name;
        packet.code = code;
		packet.data = Arrays.copyOf(data, data.length);
		packet.timestamp = timestamp;
   		return packet;
	}

	/**
     * Returns this object to the shared pool.
     */
	public void recycle() {
		synchronized (POOL_LOCK) {
            // Repeat calls do nothing, so a packet is never pushed twice and the free list cannot
            // loop.
            if (!recycled) {
                data = null;
                code = 0;
                name = null;

                recycled = true;
                // With 20 pooled, the packet is dropped but stays marked recycled; timestamp is
                // not cleared.
                if (poolSize < MAX_POOL_SIZE) {
                    next = poolHead;
                    poolHead = this;
                    poolSize++;
                }
            }
		}
    }

	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Data is null after recycle, so call only on a live packet.
	 */
	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	public int getCode() {
		return code;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}
}
