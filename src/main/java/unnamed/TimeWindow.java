/*
 * Plain mutable pair of start and end times held as longs.
 */
package unnamed;

public final class TimeWindow { public long startTime; public long endTime; }
