/*
 * Hands out one static cached thread pool for background work. The pool creates threads on demand
 * and reuses idle ones, and each new thread is a daemon named with a rising counter.
 */
package com.vmware.draasclientplugin.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The plug-in's shared executor. Its threads are daemons, so they never keep the host alive.
 */
public class ExecutorUtil {

   /**
    * incrementAndGet keeps thread names unique even when the pool creates threads at the same
    * moment; the first thread gets suffix 1.
    */
   private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

   private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable task) {
         Thread thread = new Thread(task, "draas-plugin-" + THREAD_COUNT.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      }
   });

   /**
    * Typed as Executor, so the interface callers see offers execute but no shutdown.
    */
   public static Executor getExecutor() {
      return EXECUTOR;
   }
}
