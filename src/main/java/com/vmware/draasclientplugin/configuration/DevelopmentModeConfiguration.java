package com.vmware.draasclientplugin.configuration;

import com.vmware.af.VmAfClient;
import com.vmware.draasclientplugin.util.ClassLoaderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to read the development mode configuration (lookup service url and
 * keystore) and to resolve the lookup service url.
 */
public class DevelopmentModeConfiguration {

   private static final Log LOGGER = LogFactory.getLog(DevelopmentModeConfiguration.class);
   private static final String WEBCLIENT_PROPERTIES_LOCATION = "vsphere-client" + File.separator + "webclient.properties";
   private static final String CM_URL = "cm.url";
   private static final String CM_PATTERN = "/cm/sdk/";
   private static final String LS_PATTERN = "/lookupservice/sdk";
   private static final String VMWARE_CFG_DIR = "VMWARE_CFG_DIR";

   private static final String KEYSTORE_PATH = "keystore.jks.path";
   private static final String KEYSTORE_PASSWORD = "keystore.jks.password";

   private static final String AFD_URL = "localhost";

   private String _lookupServiceUrl;
   private String _keystorePath;
   private String _keystorePassword;
   private Boolean _inDevelopmentMode;
   private final Object _platformLS;

   private static final String LS_GET_URL_METHOD = "getServiceUrl";
   /**
    * Initialize the configuration object.
    * @param platformLS the platform service LookupService instance object loaded
    * in the correct context; this is done upstream to avoid a circular dependency.
    */
   public DevelopmentModeConfiguration(Object platformLS) {
      _platformLS = platformLS;
   }

   /**
    * Gets PSC URL.
    *
    * @return the lookup service url.
    */
   public String getLookupServiceUrl() {
      // Development mode returns the URL read from the file; otherwise the platform service is
      // asked first, then AFD on localhost.
      initDevelopmentMode();

      if (inDevelopmentMode()) {
         return _lookupServiceUrl;
      } else {
         // 1. Try getting url from Platform service.
         try {
            String url = getUrlFromPlatformLS();
            // A null or empty URL, like an exception, falls through to AFD.
            if (!isEmpty(url)) {
               LOGGER.info("LS url from platform service: " + url);
               return url;
            }
         } catch (Exception exc) {
            LOGGER.warn("Unable to get lookup service url from platform service.", exc);
         }

         // 2. Fallback to read from AFD
         VmAfClient afdClient = new VmAfClient(AFD_URL);
         // Failures from the AFD fallback are not caught and reach the caller.
         return afdClient.getLSLocation();
      }
   }

   /**
    * Gets the keystore path.
    *
    * @return the keystore path.
    */
   public String getKeystorePath() {
      verifyDevelopmentMode();

      return _keystorePath;
   }

   /**
    * Gets the keystore password.
    *
    * @return the keystore password.
    */
   public String getKeystorePassword() {
      verifyDevelopmentMode();

      return _keystorePassword;
   }

   /**
    * Checks if the application is in development mode.
    *
    * @return true if is in development mode.
    */
   public boolean inDevelopmentMode() {
      initDevelopmentMode();

      return _inDevelopmentMode;
   }

   private Boolean loadConfiguration(String configFolder) {
      Properties properties = new Properties();
      InputStream stream = null;

      try {
         stream = new FileInputStream(buildCompletePath(configFolder));
         properties.load(stream);
      }
      catch (IOException e) {
         // A missing or unreadable file means production mode, not an error.
         return Boolean.FALSE;
      }
      finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ex) {
               LOGGER.error("Can't close input stream", ex);
            }
         }
      }

      return loadProperties(properties);
   }

   private boolean loadProperties(Properties properties) {
      String lookupServiceUrl = properties.getProperty(CM_URL);

      if (lookupServiceUrl != null) {
         _lookupServiceUrl =
            lookupServiceUrl.replace(CM_PATTERN, LS_PATTERN);
      }

      _keystorePath = properties.getProperty(KEYSTORE_PATH);
      _keystorePassword = properties.getProperty(KEYSTORE_PASSWORD);

      // Development mode needs all three values non-empty; a file with cm.url but no password
      // yields production mode.
      return !isEmpty(_lookupServiceUrl) && !isEmpty(_keystorePath)
         && !isEmpty(_keystorePassword);
   }

   private String buildCompletePath(String configFolder) {
      // Example: /etc/vmware becomes /etc/vmware/vsphere-client/webclient.properties; an unset
      // VMWARE_CFG_DIR leaves a path relative to the working directory.
      if (isEmpty(configFolder)) {
         configFolder = "";
      } else if (!configFolder.endsWith(File.separator)) {
         configFolder = configFolder + File.separator;
      }

      return configFolder + WEBCLIENT_PROPERTIES_LOCATION;
   }

   private void verifyDevelopmentMode() {
      initDevelopmentMode();

      // After initialization the flag is never null, so this throws exactly in production mode.
      if (Boolean.FALSE.equals(_inDevelopmentMode)) {
         throw new RuntimeException(
            "Attempting to loading development mode values while in production mode");
      }
   }

   private void initDevelopmentMode() {
      // The mode is resolved once and cached; later changes to the file or environment are not
      // seen by this instance.
      if (_inDevelopmentMode == null) {
         String configFolder = System.getenv(VMWARE_CFG_DIR);
         _inDevelopmentMode = loadConfiguration(configFolder);
      }
   }

   private static boolean isEmpty(String str) {
      return str == null || str.equals("");
   }

   @SuppressWarnings("rawtypes")
   private String getUrlFromPlatformLS() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
      // Load LS object in correct class loader and get URL.
      ClassLoaderUtil.switchLoader(_platformLS.getClass().getClassLoader());
      // The platform object's class loader is switched in before the reflective call and restored
      // in finally, even if the call throws.
      try {
         Class lsClass = _platformLS.getClass();
         Method method = lsClass.getMethod(LS_GET_URL_METHOD);
         return (String) method.invoke(_platformLS);
      } finally {
         ClassLoaderUtil.restoreLoader();
      }
   }
}
