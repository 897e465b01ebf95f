/*
 * Turns an exception thrown while handling a web request into a logged error, an HTTP 500 status
 * and a small string map naming the exception and its direct cause. Subclasses expose
 * handleException as their exception handler.
 */
package com.vmware.draasclientplugin.mvc;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

public abstract class DrControllerBase {

   private static final Log LOGGER = LogFactory.getLog(DrControllerBase.class);

   public static final String EXCEPTION_CLASS   = "exceptionClass";
   public static final String EXCEPTION_MESSAGE = "exceptionMessage";
   public static final String CAUSE_CLASS       = "causeClass";
   public static final String CAUSE_MESSAGE     = "causeMessage";

   /**
    * A message entry is added only when its message is non-null. The cause entries are added only
    * when a cause exists and is not the exception itself, so the map holds one to four entries.
    */
   public Map<String,String> handleException(Exception ex, HttpServletResponse response) {
      LOGGER.error("Request handling completed with an error.", ex);
      response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
      final Map<String, String> errorMap = new HashMap<String, String>();
      errorMap.put(EXCEPTION_CLASS, ex.getClass().getName());
      if (ex.getLocalizedMessage() != null) {
         errorMap.put(EXCEPTION_MESSAGE, ex.getLocalizedMessage());
      }
      if (ex.getCause() != null && ex.getCause() != ex) {
         errorMap.put(CAUSE_CLASS, ex.getCause().getClass().getName());
         if (ex.getCause().getLocalizedMessage() != null) {
            errorMap.put(CAUSE_MESSAGE, ex.getCause().getLocalizedMessage());
         }
      }
      return errorMap;
   }
}
