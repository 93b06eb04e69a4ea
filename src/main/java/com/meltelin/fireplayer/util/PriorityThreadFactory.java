/*
 * Builds threads named from a base name plus a counter that goes up by one per thread, so a
 * factory named "io" gives "io-0", "io-1" and so on. Each thread sets its own Android scheduling
 * priority when it starts running.
 */
package com.meltelin.fireplayer.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
	  private final int mPriority;
	  private final AtomicInteger mNumber = new AtomicInteger();
	  private final String mName;

	  public PriorityThreadFactory(String name, int priority) {
	    mName = name;
	    mPriority = priority;
	  }

	  @Override
	  public Thread newThread(Runnable r) {
	    return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
	      @Override
	      public void run() {
	        // Set inside run because setThreadPriority changes the thread that calls it, which
	        // here is the new thread.
	        android.os.Process.setThreadPriority(mPriority);
	        super.run();      
	      }
	    };
	  }
	}
