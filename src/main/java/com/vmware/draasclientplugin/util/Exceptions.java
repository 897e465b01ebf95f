/*
 * Converts any Throwable into a RuntimeException for callers that may only throw unchecked
 * exceptions, trimming the converter's own frame from new wrappers' stack traces.
 */
package com.vmware.draasclientplugin.util;

import java.util.Arrays;

public class Exceptions {

   public static RuntimeException getRuntimeException(final Throwable e) {
      if (e instanceof RuntimeException)
         return (RuntimeException) e;
      if (e instanceof Exception)
         return fixStackTrace(new RuntimeException(e));
      //else
      RuntimeException wrapper = new RuntimeException(e.getLocalizedMessage(), e);
      // Errors and other non-Exception throwables get a message-carrying wrapper, then an outer
      // wrapper whose trace is copied from the trimmed inner one.
      RuntimeException te = new RuntimeException(fixStackTrace(wrapper));
      te.setStackTrace(wrapper.getStackTrace());
      return te;
   }
   
   public static <E extends RuntimeException> E fixStackTrace(final E e) {
      StackTraceElement[] stackTrace = e.getStackTrace();
      int length = stackTrace.length;
      if (length > 0) {
         // drop the top frame
         StackTraceElement[] newTrace = Arrays.copyOfRange(stackTrace, 1, length);
         e.setStackTrace(newTrace);
      }
      return e;
   }
   
}
