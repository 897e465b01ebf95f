/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A future that another thread completes with set or setException. */
public class BlockingFuture<V> implements Future<V> {
   private final CountDownLatch _done = new CountDownLatch(1);
   private volatile V _value;
   private volatile Throwable _error;

   public void set() {
      set(null);
   }

   public void set(V value) {
      _value = value;
      _done.countDown();
   }

   public void setException(Throwable error) {
      _error = error;
      _done.countDown();
   }

   @Override
   public V get() throws InterruptedException, ExecutionException {
      _done.await();
      return result();
   }

   @Override
   public V get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      if (!_done.await(timeout, unit)) {
         throw new TimeoutException();
      }
      return result();
   }

   private V result() throws ExecutionException {
      if (_error != null) {
         throw new ExecutionException(_error);
      }
      return _value;
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
   }

   @Override
   public boolean isCancelled() {
      return false;
   }

   @Override
   public boolean isDone() {
      return _done.getCount() == 0;
   }
}
