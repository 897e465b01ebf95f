/*
 * Validates a URL string and delegates the reachability check to ConnectionUtil. Bad input is
 * turned into RuntimeExceptions with localized message keys rather than a false result.
 */
package com.vmware.draasclientplugin.service;

import com.vmware.draasclientplugin.model.LocalizedMessages;
import com.vmware.draasclientplugin.util.ConnectionUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsUrlReachableServiceImpl implements IsUrlReachableService {
   private static final Log LOGGER = LogFactory.getLog(IsUrlReachableServiceImpl.class);

   @Override
   public Boolean isUrlReachable(String url) {
      // Null, empty and whitespace-only strings are rejected before any parsing.
      if (url == null || url.trim().length() == 0) {
         throw new RuntimeException(LocalizedMessages.INVALID_URL);
      }

      URL urlToCheck;
      try {
         urlToCheck = new URL(url);
      } catch (MalformedURLException e) {
         RuntimeException ex = new RuntimeException(LocalizedMessages.CHECK_REACHABLE_MALFORMED_URL, e);
         LOGGER.error(e);
         throw ex;
      }
      // Parsing only checks syntax; what counts as reachable is decided entirely by
      // ConnectionUtil.checkUrlIsReachable.
      return ConnectionUtil.checkUrlIsReachable(urlToCheck);
   }
}
