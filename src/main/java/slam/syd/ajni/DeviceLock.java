package slam.syd.ajni;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The one lock on the reader device: a call holds it from its command to the reply, so commands
 * from several threads never interleave on the link. SIM file calls may follow a long SIM
 * operation, so they wait longer for it.
 */
public class DeviceLock {
	private static final Semaphore lock = new Semaphore(1);

	public static boolean acquire()
	{
		return take(5000);
	}

	public static boolean acquireForSim()
	{
		return take(15000);
	}

	public static synchronized void release()
	{
		// a release without a hold leaves the one permit as it is
		if (lock.availablePermits() == 0)
			lock.release();
	}

	private static boolean take(long ms)
	{
		try {
			return lock.tryAcquire(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}
}
