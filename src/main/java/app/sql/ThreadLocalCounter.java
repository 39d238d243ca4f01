package app.sql;

// Per-thread long value that starts at zero
public final class ThreadLocalCounter extends ThreadLocal<Long> {
	/**
	 * Each thread reads 0 from get() until that thread calls set.
	 */
	@Override
	public final Long initialValue() {
		return 0L;
	}
	
	public ThreadLocalCounter() {}

	public ThreadLocalCounter(int i) {}
}
