/*
 * Exposes POST endpoints under /services. Each one logs the request, delegates to one injected
 * service and wraps the answer in a one-entry map keyed "result", which Spring writes as the
 * response body. Any exception from a handler goes to handleException, which returns the
 * DrControllerBase error map with status 500 instead of the normal body. Every request also passes
 * through setNoCacheResponseHeader first, so responses carry headers that stop browser caching.
 */
package com.vmware.draasclientplugin.mvc;

import com.vmware.draasclientplugin.model.SrmHealthStatus;
import com.vmware.draasclientplugin.model.UiUrlInfo;
import com.vmware.draasclientplugin.model.VcListItem;
import com.vmware.draasclientplugin.model.VmReplicationData;
import com.vmware.draasclientplugin.model.VrHealthStatus;
import com.vmware.draasclientplugin.service.DrClientLocationService;
import com.vmware.draasclientplugin.service.DraasCheckService;
import com.vmware.draasclientplugin.service.IsUrlReachableService;
import com.vmware.draasclientplugin.service.LatestDrClientLocationService;
import com.vmware.draasclientplugin.service.LocalVcListService;
import com.vmware.draasclientplugin.service.SrmHealthStatusService;
import com.vmware.draasclientplugin.service.VmReplicationService;
import com.vmware.draasclientplugin.service.VrHealthStatusService;
import com.vmware.draasclientplugin.util.DrUiUtil;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vise.usersession.UserSessionService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/services")
public class DrServiceController extends DrControllerBase {
   /**
    * Has its own logger, separate from the one in DrControllerBase that records the errors.
    */
   private static final Log LOGGER = LogFactory.getLog(DrServiceController.class);

   private final DrClientLocationService _drLocationService;
   private final LocalVcListService _vcListService;
   private final VrHealthStatusService _vrHealthStatusService;
   private final SrmHealthStatusService _srmHealthStatusService;
   private final VmReplicationService _vmReplicationService;
   private final UserSessionService _userSessionService;
   private final DraasCheckService _draasCheckService;
   private final LatestDrClientLocationService _latestDrClientLocationService;
   private final IsUrlReachableService _isUrlReachableService;


   /**
    * All collaborators arrive through constructor injection and are kept in final fields, so each
    * endpoint only forwards its parameters and no handler keeps state between requests.
    */
   @Autowired
   public DrServiceController(DrClientLocationService drLocationService,
                              LocalVcListService vcListService,
                              VrHealthStatusService vrHealthStatusService,
                              SrmHealthStatusService srmHealthStatusService,
                              VmReplicationService vmReplicationService,
                              UserSessionService userSessionService,
                              DraasCheckService draasCheckService,
                              LatestDrClientLocationService latestDrClientLocationService,
                              IsUrlReachableService isUrlReachableService) {
      super();
      _drLocationService = drLocationService;
      _vcListService = vcListService;
      _vrHealthStatusService = vrHealthStatusService;
      _srmHealthStatusService = srmHealthStatusService;
      _vmReplicationService = vmReplicationService;
      _userSessionService = userSessionService;
      _draasCheckService = draasCheckService;
      _latestDrClientLocationService = latestDrClientLocationService;
      _isUrlReachableService = isUrlReachableService;
   }

   /**
    * The required vcGuid is forwarded unchanged. When the location service throws, for instance on
    * a blank guid in DrClientLocationServiceImpl, the caller gets the 500 error map instead of a
    * result.
    */
   @RequestMapping(value = "/getDrClientLocation", method = RequestMethod.POST)
   public @ResponseBody Map<String, UiUrlInfo> getDrClientLocation(
           @RequestParam(value = "vcGuid", required = true) String vcGuid) throws Exception {
      LOGGER.info("Handle request at /getDrClientLocation with vcGuid: " + vcGuid);

      Map<String, UiUrlInfo> result = new HashMap<String, UiUrlInfo>();
      result.put("result", _drLocationService.getDrClientLocation(vcGuid));
      return result;
   }

   /**
    * Takes no parameters. The array from the VC list service is placed under result exactly as
    * returned, so a null or empty array passes straight through.
    */
   @RequestMapping(value = "/getLocalVcs", method = RequestMethod.POST)
   public @ResponseBody Map<String, VcListItem[]> getLocalVcs() throws Exception {
      LOGGER.info("Handle request at /getLocalVcs");

      Map<String, VcListItem[]> result = new HashMap<String, VcListItem[]>();
      result.put("result", _vcListService.getLocalVcs());
      return result;
   }

   /**
    * URL and thumbprint are both required request parameters and go to the VR health service in
    * that order. A request missing either one is rejected before this method runs.
    */
   @RequestMapping(value = "/getVrHealthStatus", method = RequestMethod.POST)
   public @ResponseBody Map<String, VrHealthStatus> getVrHealthStatus(
      @RequestParam(value = "vrHealthServiceUrl", required = true) String vrHealthServiceUrl,
      @RequestParam(value = "vrHealthServiceThumbprint", required = true) String vrHealthServiceThumbprint
   ) throws Exception {
      LOGGER.info("Handle request at /getVrHealthStatus");

      Map<String, VrHealthStatus> result = new HashMap<String, VrHealthStatus>();
      result.put("result", _vrHealthStatusService.getVrHealthStatus(vrHealthServiceUrl,vrHealthServiceThumbprint));
      return result;
   }

   /**
    * Only the SRM service URL is needed here, with no thumbprint, unlike the VR health check.
    */
   @RequestMapping(value = "/getSrmHealthStatus", method = RequestMethod.POST)
   public @ResponseBody Map<String, SrmHealthStatus> getSrmHealthStatus(
      @RequestParam(value = "srmServiceUrl", required = true) String srmServiceUrl
   ) throws Exception {
      LOGGER.info("Handle request at /getSrmHealthStatus");

      Map<String, SrmHealthStatus> result = new HashMap<String, SrmHealthStatus>();
      result.put("result", _srmHealthStatusService.getSrmHealthStatus(srmServiceUrl));
      return result;
   }

   /**
    * Makes two separate calls for the same vmId, one for the replication config and one for the
    * encryption flag, and joins the results in a VmReplicationData. If either call throws, only
    * the error map is returned.
    */
   @RequestMapping(value = "/getRepConfig", method = RequestMethod.POST)
   public @ResponseBody Map<String, Object> getRepConfig(
      @RequestParam(value = "vmId", required = true) String vmId
   ) throws Exception {
      LOGGER.info("Handle request at /getRepConfig");

      final ReplicationConfigSpec spec = _vmReplicationService.getReplicationConfig(vmId);
      final boolean isEncrypted = _vmReplicationService.isEncrypted(vmId);
      final VmReplicationData result = new VmReplicationData();
      result.setRepConfig(spec);
      result.setEncrypted(isEncrypted);

      return Collections.singletonMap("result", result);
   }

   /**
    * Calls ping on the user session service and always answers true. It declares no checked
    * exception, but an unchecked one would still reach handleException.
    */
   @RequestMapping(value = "/pingSession", method = RequestMethod.POST)
   public @ResponseBody Map<String, Boolean> pingSession() {
      LOGGER.info("Handle request at /pingSession");

      _userSessionService.ping();
      return Collections.singletonMap("result", true);
   }

   /**
    * Returns the Boolean from isDraasDeployment as it is, so a null from the service would be sent
    * as a null result.
    */
   @RequestMapping(value = "/isCloud", method = RequestMethod.POST)
   public @ResponseBody Map<String, Boolean> isCloud(
           @RequestParam(value = "vrServiceUrl", required = true) String vrServiceUrl,
           @RequestParam(value = "vrServiceThumbprint", required = true) String vrServiceThumbprint
   ) throws Exception {
      LOGGER.info("Handle request at /isCloud");

      final Boolean result = _draasCheckService.isDraasDeployment(vrServiceUrl, vrServiceThumbprint);
      return Collections.singletonMap("result", result);
   }

   /**
    * Unlike getDrClientLocation, which returns one UiUrlInfo, this returns the whole list of
    * DrUiLocation entries from the latest-location service.
    */
   @RequestMapping(value = "/getLatestDrClientLocation", method = RequestMethod.POST)
   public @ResponseBody Map<String, List<DrUiUtil.DrUiLocation>> getLatestDrClientLocation(
      @RequestParam(value = "vcGuid", required = true) String vcGuid) throws Exception {
      LOGGER.info("Handle request at /getLatestDrClientLocation");

      List<DrUiUtil.DrUiLocation> result = _latestDrClientLocationService.getLatestDrClientLocation(vcGuid);
      return Collections.singletonMap("result", result);
   }

   /**
    * The url is passed on with no checks here, and reachability is decided entirely by the
    * injected service.
    */
   @RequestMapping(value = "/isUrlReachable", method = RequestMethod.POST)
   public @ResponseBody Map<String, Boolean> isUrlReachable(@RequestParam(value = "url", required = true) String url)
      throws Exception {
      LOGGER.info("Handle request at /isUrlReachable");

      final Boolean result = _isUrlReachableService.isUrlReachable(url);
      return Collections.singletonMap("result", result);
   }

   /**
    * Overrides only to attach ExceptionHandler and ResponseBody to the base method, so every
    * exception from this controller's handlers is answered with the base error map and status 500.
    */
   @ExceptionHandler(Exception.class)
   @ResponseBody
   @Override
   public Map<String, String> handleException(Exception ex, HttpServletResponse response) {
      return super.handleException(ex, response);
   }

   /**
    * Spring invokes ModelAttribute methods before each request-mapped handler of this controller,
    * so the header is set on every response. It adds nothing to the model because it returns void.
    */
   @ModelAttribute
   public void setNoCacheResponseHeader(HttpServletResponse response) {
      // Disables browser caching of requests.
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
   }

}
