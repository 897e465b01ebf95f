package com.vmware.draasclientplugin.util.cache;

import com.vmware.draasclientplugin.util.Exceptions;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches data for the give time to live in milliseconds.
 * In case of an Exception thrown from the underlying function (#updateFn), it is wrapped in RuntimeException.
 * Only RuntimeExceptions are re-thrown by the #get method, as they are 'blind'.
 *  
 * @param <V> The type of the data to be cached
 */
public class InMemoryCache<V> {
   
   /**
    * Immutable result of one update: either a value or the error the update threw. Both are kept
    * until the same expiry.
    */
   private static final class Snapshot<T> {
      private final T _value;
      private final Throwable _error;
      private final Date _expirationDate;
      
      Snapshot(final T value, final Date expirationDate) {
         this(value, expirationDate, null);
      }

      Snapshot(final Throwable t, final Date killDate) {
         this(null, killDate, t);
      }
      
      Snapshot(final T value, final Date expirationDate, final Throwable t) {
         _value = value;
         _expirationDate = expirationDate;
         _error = t;
      }

      T getValue() {
         return _value;
      }

      boolean isExpired() {
         return this._expirationDate.before(new Date());
      }

      Throwable getError() {
         return _error;
      }
   }
   
   private static final Log LOGGER = LogFactory.getLog(InMemoryCache.class);

   private static final long TIME_TO_LIVE_DEFAULT = 60 * 1000; //60 seconds
   
   /**
    * Shared, already completed placeholder whose snapshot expired at epoch 0. The first get() on
    * every cache therefore always triggers an update.
    */
   private static final FutureTask INIT_FT = new FutureTask(
      new Callable() {
         @Override
         public Snapshot<?> call() throws Exception {
            return new Snapshot<Object>(null, new Date(0));
         }
      } );
   static {
      INIT_FT.run();
   }

   private final long _timeToLive;
   private final Callable<V>   _updateFn;
   /**
    * Holds the task producing the current snapshot. Swapping the task rather than the snapshot
    * lets concurrent callers wait on one in-flight update.
    */
   private final AtomicReference<FutureTask<Snapshot<V>>> _cache;
   
   public InMemoryCache(final Callable<V> updateFn) {
      this(TIME_TO_LIVE_DEFAULT, updateFn);
   }
   
   public InMemoryCache(final long timeToLive, final Callable<V> updateFn) {
      _timeToLive = timeToLive;
      _updateFn = updateFn;
      _cache = new AtomicReference<>((FutureTask<Snapshot<V>>) INIT_FT);
   }
   
   /**
    * Returns the value (V) from cache if the data is not expired.
    * If the data is expired a new value is fetched in the same request from the underlying updateFn (#_updateFn).
    * 
    * @return V if data is cached or update is successful.
    * @throws RuntimeException if update has failed. The exception is thrown every time an update was unsuccessful in a single threaded same request context, or in different request contexts.
    * @throws IllegalStateException if thread was interrupted while fetching the data or the fetch failed
    */
   public V get() {
      Snapshot<V> snapshot;
      // Only the thread whose CAS replaces the expired task runs the update, synchronously within
      // its own call. Other threads loop and block in ft.get() on the new task. A snapshot counts
      // as valid only while its expiry is not before now.
      while (true) { //SPIN waiting for a snapshot not to expire.
         FutureTask<Snapshot<V>> ft = _cache.get();
         try {
            snapshot = ft.get();
         } catch (InterruptedException | ExecutionException e) {
            LOGGER.error(e);
            throw new IllegalStateException(e);
         }
         if (!snapshot.isExpired()) {
            break;
         }
         
         //attempt to update only once (the successful CAS will start the FutureTask with update fn)
         //WARNING: the expired data gets cleared here anyway, as the local Snapshot object death is imminent.
         FutureTask<Snapshot<V>> newUpdateFn = new FutureTask<>(toSnapshotCallable(_updateFn));
         if (_cache.compareAndSet(ft, newUpdateFn )) {
            newUpdateFn.run();
         }
      }
      // Failed updates are cached like values, so every caller gets the same error until the
      // snapshot expires, which is 60 s with the default.
      if (snapshot.getError() != null) {
         throw Exceptions.getRuntimeException(snapshot.getError());
      }
      return snapshot.getValue();
   }
   
   /**
    * Expiry is measured from when the update finishes. With the default of 60000 ms, a call ending
    * at time t stays valid until t + 60000.
    */
   private Callable<Snapshot<V>> toSnapshotCallable(final Callable<V> callable) {
      return new Callable<Snapshot<V>>() {
         @Override
         public Snapshot<V> call() {
            Snapshot<V> value;
            try {
               V data = callable.call();
               Date current = new Date();
               current.setTime(current.getTime() + _timeToLive);
               value = new Snapshot<>(data, current);
            } catch (Exception e) {
               Date current = new Date();
               current.setTime(current.getTime() + _timeToLive);
               value = new Snapshot<>(e, current);
            }
            return value;
         }
      };
   }
   
   
}
