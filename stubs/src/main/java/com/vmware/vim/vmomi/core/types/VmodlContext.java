/*
 * Stand-in for the VMOMI client library (outside code that no registry serves): a small working
 * replacement with only the members that the plug-in calls.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types of the loaded binding packages. Each binding package lists its managed object types
 * in the resource vmodl-types.properties (VMODL type name = interface class), which is read
 * through the thread's context class loader.
 */
public class VmodlContext implements VmodlTypeMap {
   private static final String TYPES_RESOURCE = "vmodl-types.properties";

   private final Map<String, VmodlType> _types = new ConcurrentHashMap<>();
   private final Set<String> _loaded = ConcurrentHashMap.newKeySet();

   private VmodlContext() {
   }

   public static VmodlContext createContext(String[] packages, boolean strict) {
      VmodlContext context = new VmodlContext();
      context.loadVmodlPackages(packages, strict);
      return context;
   }

   public void loadVmodlPackages(String[] packages, boolean strict) {
      for (String pkg : packages) {
         if (!_loaded.add(pkg)) {
            throw new VmodlAlreadyLoadedException(pkg);
         }
         try {
            loadPackage(pkg);
         } catch (RuntimeException | IOException | ClassNotFoundException e) {
            _loaded.remove(pkg);
            throw new IllegalStateException("Cannot load vmodl package " + pkg, e);
         }
      }
   }

   private void loadPackage(String pkg) throws IOException, ClassNotFoundException {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) {
         loader = VmodlContext.class.getClassLoader();
      }
      String resource = pkg.replace('.', '/') + "/" + TYPES_RESOURCE;
      Properties types = new Properties();
      try (InputStream in = loader.getResourceAsStream(resource)) {
         if (in == null) {
            throw new IOException("No vmodl types in " + resource);
         }
         types.load(in);
      }
      for (String name : types.stringPropertyNames()) {
         Class<?> typeClass = Class.forName(types.getProperty(name).trim(), false, loader);
         _types.put(name, new ManagedObjectType(typeClass));
      }
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return this;
   }

   @Override
   public VmodlType getVmodlType(String name) {
      return _types.get(name);
   }
}
