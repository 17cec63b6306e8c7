/*
 * Collects elapsed-time samples in nanoseconds, grouped by id, and reports count, total, average,
 * minimum and maximum for each id. Each thread has its own stack of TimeStat groups, seeded with
 * one group so that get() works before any enter(). enter() and leave() push and pop nested
 * groups. Within a group, start(id) and end() must pair up in last-in-first-out order on each
 * thread, because end() closes the entry most recently started on the calling thread.
 */
package com.ixnovia.xedutil.time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TimeStat
{
    public static class Entry 
    {
        private final String id;
        private long startTime;
        private long endTime;
        public Entry(String id) {
            this.id = id;
        }
        public String getId() {
            return id;
        }
        public long getStartTime() {
            return startTime;
        }
        public long getEndTime() {
            return endTime;
        }
        public long getDelta() {
            // endTime stays 0 until end() sets it, so an entry that is still open yields a delta
            // of minus its start time.
            return endTime - startTime;
        }
    }
        
    /**
     * Every entry ever started, listed per id and shared by all threads using this group. Writes
     * in start() lock on this map.
     */
    private final Map<String, List<Entry>> entries = new HashMap<String, List<Entry>>();
    /**
     * Holds the open entries of the calling thread, so start/end pairs on different threads do not
     * interfere.
     */
    private final ThreadLocal<Stack<Entry>> entryStack = new ThreadLocal<Stack<Entry>>() {
            protected Stack<Entry> initialValue() {
                return new Stack<Entry>();
            }
        };


    private static final ThreadLocal<Stack<TimeStat>> tsStack = new ThreadLocal<Stack<TimeStat>>() {
        protected Stack<TimeStat> initialValue() {
            Stack<TimeStat> stack = new Stack<TimeStat>();
            // Seeds each thread's stack with a default group. Calling leave() more often than
            // enter() removes it, and the next get() throws EmptyStackException.
            stack.push(new TimeStat());
            return stack;
        }
    };

    /**
     * Called to start a new counter group
     */
    public static TimeStat enter() {
        TimeStat timeStat = new TimeStat();
        tsStack.get().push(timeStat);
        return timeStat;
    }

    /**
     * Called to end a counter group
     */
    public static TimeStat leave() {
        return tsStack.get().pop();
    }

    /**
     * Gets the current counter group
     */
    public static TimeStat get() {
        return tsStack.get().peek();
    }
        
    public void start(String id) {
        final Entry entry = new Entry(id);
        synchronized(entries) {
            List<Entry> list = entries.get(id);
            if(list == null) {
                list = new ArrayList<Entry>();
                entries.put(id, list);
            }
            list.add(entry);
        }
        entryStack.get().push(entry);
        // The clock is read last, after the map lock and the stack push, so that this bookkeeping
        // is not counted in the sample.
        entry.startTime = System.nanoTime();
    }


    public Entry end() {
        // Reads the clock before popping for the same reason. end() without a matching start() on
        // this thread throws EmptyStackException.
        final long endTime = System.nanoTime();
        final Entry entry = entryStack.get().pop();
        entry.endTime = endTime;
        return entry;
    }

    public long getCount(final String id) {
        List<Entry> list = entries.get(id);
        // Returns -1 for an id that was never started. No real count can be -1, and start() always
        // adds an entry before an id appears.
        if(list == null) return -1L;
        return list.size();
    }

    public long getTotal(final String id) {
        List<Entry> list = entries.get(id);
        if(list == null) return -1L;
        long total = 0L;
        Iterator<Entry> iter = list.iterator();
        while(iter.hasNext()) {
            Entry entry = iter.next();
            total += entry.getDelta();
        }
        return total;
    }

    public long getAverage(final String id) {
        List<Entry> list = entries.get(id);
        if(list == null) return -1L;
        long total = 0L;
        Iterator<Entry> iter = list.iterator();
        while(iter.hasNext()) {
            Entry entry = iter.next();
            total += entry.getDelta();
        }
        // Uses integer division: deltas of 3 and 4 ns average to 3. The list is never empty here,
        // because start() adds an entry whenever it creates a list.
        return total / list.size();
    }

    public long getMax(final String id) {
        List<Entry> list = entries.get(id);
        if(list == null) return -1L;
        // The maximum starts at 0, so the result is at least 0.
        long max = 0L;
        Iterator<Entry> iter = list.iterator();
        while(iter.hasNext()) {
            Entry entry = iter.next();
            long d = entry.getDelta();
            if(d > max) {
                max = d;
            }
        }
        return max;
    }

    public long getMin(final String id) {
        List<Entry> list = entries.get(id);
        if(list == null) return -1L;
        // Starts at Long.MAX_VALUE, so the first delta always replaces it.
        long min = Long.MAX_VALUE;
        Iterator<Entry> iter = list.iterator();
        while(iter.hasNext()) {
            Entry entry = iter.next();
            long d = entry.getDelta();
            if(d < min) {
                min = d;
            }
        }
        return min;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, List<Entry>>> iter = entries.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, List<Entry>> list = iter.next();
            sb.append('\n').append(list.getKey()).append(':');
            sb.append("Count:").append(getCount(list.getKey())).append(',');
            // Values are divided by 1,000,000 to print milliseconds, truncating, so 2,500,000 ns
            // shows as 2. The -1 for an unknown id cannot appear, since only stored ids are
            // listed.
            sb.append("Total:").append(getTotal(list.getKey())/1000000).append(',');
            sb.append("Avg:").append(getAverage(list.getKey())/1000000).append(',');
            sb.append("Min:").append(getMin(list.getKey())/1000000).append(',');
            sb.append("Max:").append(getMax(list.getKey())/1000000);
        }
        return sb.toString();
    }
        

}
