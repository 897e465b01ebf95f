/*
 * Reads the connect and read timeouts, in milliseconds, from JVM system properties once when the
 * class is initialized. Each value is clamped to at least its default, and the result is logged.
 * The getters then return these fixed values for as long as the class stays loaded.
 */
package com.vmware.draasclientplugin.vmomi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection parameters.
 */
public class ConnectionParams {

   private static final Log LOGGER = LogFactory.getLog(ConnectionParams.class);

   private static final String CONNECT_TIMEOUT_KEY = "srmPluginSocketConnectTimeout";
   private static final String SOCKET_TIMEOUT_KEY = "srmPluginSocketReadTimeout";

   private static final int SOCKET_TIMEOUT_DEFAULT = 30000;
   private static final int CONNECT_TIMEOUT_DEFAULT = 20000;

   /**
    * For example, a property of 5000 gives max(5000, 20000) = 20000, while 60000 is kept as 60000;
    * an absent or unparsable value gives the default.
    */
   private static final int CONNECT_TIMEOUT;
   private static final int SOCKET_TIMEOUT;

   static {
      // Static initialization block to initialize timeout configurations
      CONNECT_TIMEOUT =
            Math.max(getIntValue(CONNECT_TIMEOUT_KEY, CONNECT_TIMEOUT_DEFAULT),
                     CONNECT_TIMEOUT_DEFAULT);
      SOCKET_TIMEOUT =
            Math.max(getIntValue(SOCKET_TIMEOUT_KEY, SOCKET_TIMEOUT_DEFAULT),
                     SOCKET_TIMEOUT_DEFAULT);
      logSettings();
   }

   /**
    * Returns the default when the property is absent or not a valid int, and logs the parse
    * failure with its key; negative or small values pass through, and the caller clamps them.
    */
   private static int getIntValue(String sysKey, int defaultValue) {
      String value = System.getProperty(sysKey);

      if (value == null) {
         return defaultValue;
      }

      try {
         return Integer.parseInt(value);
      } catch(NumberFormatException nfe) {
         String msg = String.format("Failed to parse value for key '%s'.", sysKey);
         LOGGER.error(msg, nfe);
         return defaultValue;
      }

   }

   private static void logSettings() {
      StringBuilder timeoutMsg = new StringBuilder();
      timeoutMsg.append("\n");
      timeoutMsg.append("SRM Client Plugin connection settings:");
      timeoutMsg.append("\n");
      timeoutMsg.append(CONNECT_TIMEOUT_KEY);
      timeoutMsg.append(": ");
      timeoutMsg.append(CONNECT_TIMEOUT);
      timeoutMsg.append("\n");
      timeoutMsg.append(SOCKET_TIMEOUT_KEY);
      timeoutMsg.append(": ");
      timeoutMsg.append(SOCKET_TIMEOUT);

      // Written at error level, once per class initialization.
      LOGGER.error(timeoutMsg.toString());
   }

   public static int getConnectTimeout() {
      return CONNECT_TIMEOUT;
   }

   public static int getSocketTimeout() {
      return SOCKET_TIMEOUT;
   }

}
