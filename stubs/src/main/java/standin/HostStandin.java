/*
 * Stand-in for the host web client (a host program that is not rebuilt): it loads the plug-in as
 * the host does, through the plug-in's own Spring wiring (META-INF/spring/bundle-context.xml) as
 * the child of a host context that supplies the host's services, and serves the plug-in's
 * DispatcherServlet with embedded Jetty on loopback. It also takes the host's data requests over
 * HTTP in the plainest form (HostDataServlet) and can start the lookup service, VC and appliance
 * stand-ins first. Configuration: a properties file (see README.md); paths in it are relative to
 * its folder.
 *
 * Usage: HostStandin <host.properties>
 */
package standin;

import com.vmware.provider.VecsProvider;
import com.vmware.af.VmAfClient;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.type;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class HostStandin implements Closeable {
   public static final String PLUGIN_CONTEXT = "classpath:META-INF/spring/bundle-context.xml";

   private final List<Closeable> _standins = new ArrayList<>();
   private Server _jetty;
   private DispatcherServlet _dispatcher;
   private UserSessions _sessions;
   private HostDataService _dataService;

   public static void main(String[] args) throws Exception {
      HostStandin host = start(Paths.get(args[0]));
      System.out.println("Host stand-in serving the plug-in at http://127.0.0.1:" + host.getPort()
            + "/services/");
      host._jetty.join();
   }

   public static HostStandin start(Path propertiesFile) throws Exception {
      Properties config = new Properties();
      try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
         config.load(reader);
      }
      HostStandin host = new HostStandin();
      try {
         host.startAll(config, propertiesFile.toAbsolutePath().getParent());
      } catch (Exception e) {
         host.close();
         throw e;
      }
      return host;
   }

   private void startAll(Properties config, Path dir) throws Exception {
      String keyStore = path(dir, config.getProperty("tls.keystore"));
      String password = config.getProperty("tls.password");
      if (config.getProperty("afd.ls.url") != null) {
         System.setProperty(VmAfClient.LS_LOCATION_PROPERTY, config.getProperty("afd.ls.url"));
      }
      if (config.getProperty("vecs.TRUSTED_ROOTS") != null) {
         System.setProperty(VecsProvider.STORE_FILE_PROPERTY_PREFIX + "TRUSTED_ROOTS",
                            path(dir, config.getProperty("vecs.TRUSTED_ROOTS")));
      }
      if (Security.getProvider("VECS") == null) {
         Security.addProvider(new VecsProvider());
      }
      if (config.getProperty("ls.data") != null) {
         _standins.add(LookupServiceStandin.start(Integer.parseInt(config.getProperty("ls.port")),
               keyStore, password, path(dir, config.getProperty("ls.data"))));
      }
      if (config.getProperty("vc.data") != null) {
         _standins.add(VcStandin.start(Integer.parseInt(config.getProperty("vc.port")),
               keyStore, password, path(dir, config.getProperty("vc.data"))));
      }
      if (config.getProperty("appliance.data") != null) {
         _standins.add(ApplianceStandin.start(config.getProperty("appliance.ports"),
               keyStore, password, path(dir, config.getProperty("appliance.data"))));
      }

      ObjectReferences references = new ObjectReferences();
      _sessions = new UserSessions(path(dir, config.getProperty("user.session")));
      _dataService = new HostDataService(references);
      // In this stub the host's services are beans of a parent Spring context, which the plug-in's
      // context finds by these names; the vSphere Web Client instead hands them to a plug-in
      // bundle as OSGi service references.
      GenericApplicationContext hostContext = new GenericApplicationContext();
      hostContext.registerBean("userSessionService", UserSessions.class, () -> _sessions);
      hostContext.registerBean("objectReferenceService", ObjectReferences.class, () -> references);
      hostContext.registerBean("vimObjectReferenceService", ObjectReferences.class, () -> references);
      hostContext.registerBean("dataService", HostDataService.class, () -> _dataService);
      hostContext.registerBean("dataServiceExtensionRegistry", HostDataService.class, () -> _dataService);
      hostContext.registerBean("platformLookupService", PlatformLookupService.class,
            () -> new PlatformLookupService(config.getProperty("platform.ls.url")));
      hostContext.refresh();

      XmlWebApplicationContext pluginContext = new XmlWebApplicationContext();
      pluginContext.setParent(hostContext);
      pluginContext.setConfigLocation(PLUGIN_CONTEXT);
      _dispatcher = new DispatcherServlet(pluginContext);

      _jetty = new Server();
      ServerConnector connector = new ServerConnector(_jetty);
      connector.setHost("127.0.0.1");
      connector.setPort(Integer.parseInt(config.getProperty("host.port", "0")));
      _jetty.addConnector(connector);
      ServletContextHandler handler = new ServletContextHandler();
      handler.setContextPath("/");
      ServletHolder dispatcher = new ServletHolder("plugin", _dispatcher);
      dispatcher.setInitOrder(0);
      handler.addServlet(dispatcher, "/");
      handler.addServlet(new ServletHolder("host", new HostDataServlet(this)), "/host/*");
      _jetty.setHandler(handler);
      _jetty.start();

      // The host offers each DataProviderAdapter of the plug-in for the type of its @type.
      for (Map.Entry<String, DataProviderAdapter> adapter
            : pluginContext.getBeansOfType(DataProviderAdapter.class).entrySet()) {
         type annotation = adapter.getValue().getClass().getAnnotation(type.class);
         if (annotation != null) {
            _dataService.addDataProvider(annotation.value(), adapter.getValue());
         }
      }
   }

   private static String path(Path dir, String file) {
      return file == null ? null : dir.resolve(file).toString();
   }

   public int getPort() {
      return ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort();
   }

   /** @return the plug-in's context as the host built it. */
   public ApplicationContext getPluginContext() {
      return _dispatcher.getWebApplicationContext();
   }

   public UserSessions getUserSessions() {
      return _sessions;
   }

   public HostDataService getDataService() {
      return _dataService;
   }

   @Override
   public void close() throws IOException {
      try {
         if (_jetty != null) {
            _jetty.stop();
         }
      } catch (Exception e) {
         throw new IOException(e);
      } finally {
         for (Closeable standin : _standins) {
            standin.close();
         }
      }
   }
}
