/*
 * Part of the host stand-in (the host client is not rebuilt): the host platform's lookup service
 * object that the plug-in asks for the lookup service URL by reflection (getServiceUrl). It
 * answers the URL of the host's configuration, or null when none is configured.
 */
package standin;

public class PlatformLookupService {
   private final String _serviceUrl;

   public PlatformLookupService(String serviceUrl) {
      _serviceUrl = serviceUrl == null || serviceUrl.isEmpty() ? null : serviceUrl;
   }

   public String getServiceUrl() {
      return _serviceUrl;
   }
}
