/*
 * Swaps the current thread's context class loader and later puts the old one back; switchLoader
 * and restoreLoader must be paired on the same thread.
 */
package com.vmware.draasclientplugin.util;

/**
 * Switches and restores the context class loader of the current thread.
 */
public class ClassLoaderUtil {

   /**
    * Holds one saved loader per thread, so a second switchLoader before restoreLoader overwrites
    * the first saved loader.
    */
   private static final ThreadLocal<ClassLoader> PREV_LOADER =
         new ThreadLocal<ClassLoader>();

   /**
    * Sets new class loader on the current thread.
    *
    * @param newLoader A new class loader.
    */
   public static void switchLoader(ClassLoader newLoader) {
      PREV_LOADER.set(Thread.currentThread().getContextClassLoader());
      Thread.currentThread().setContextClassLoader(newLoader);
   }

   /**
    * Restores class loader from the previous call of switch class loader.
    */
   public static void restoreLoader() {
      // Without an earlier switchLoader on this thread, this sets the context loader to null.
      Thread.currentThread().setContextClassLoader(PREV_LOADER.get());
      PREV_LOADER.remove();
   }
}
