package com.vmware.draasclientplugin.vmomi.osgi;

import com.vmware.draasclientplugin.util.ExecutorUtil;
import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.plexus.util.dag.CycleDetectedException;
import org.codehaus.plexus.util.dag.DAG;

/**
 * Loads internal versions of vmodl packages.
 **/
public class VmodlContextInitializer {
   private static final Log LOGGER = LogFactory
         .getLog(VmodlContextInitializer.class);

   private static final String CORE_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl";

   private static final String QUERY_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl.query";

   /**
    * Determines if the package of a version class is one of the core vmodl
    * packages.
    * 
    * @param version
    *           the version class to verify.
    * @return true if the package is a core vmodl package.
    */
   private static boolean isInCoreVmodlPackage(Class<?> version) {
      String pkg = getPackageFor(version);
      return pkg.equals(CORE_VMODL_PACKAGE) || pkg.equals(QUERY_VMODL_PACKAGE);
   }

   /**
    * The package for a given version class.
    * 
    * @param version
    *           the class to get the package from.
    * @return the package name.
    */
   private static String getPackageFor(Class<?> version) {
      // Drops every ".internal" and ".version" segment so that version classes map to the package
      // they describe; for example "a.b.internal.version" becomes "a.b".
      String packageName = version.getPackage().getName();
      return packageName.replace(".internal", "").replace(".version", "");
   }

   /**
    * Builds version dependency graph.
    *
    * @param version
    *           the top compatible version class to analyze.
    * @param graph
    *           the resulting graph including the node and all
    *           ancestors.
    * @param processedVersions
    *           the set of visited version classes. This is used to avoid
    *           loops.
    */
   private static void addVersion(Class<?> version, DAG graph,
         Set<Class<?>> processedVersions) throws CycleDetectedException {
      // A class reached through several children is expanded only once, which also stops endless
      // recursion.
      if (!processedVersions.add(version)) {
         return;
      }

      final String pkg = getPackageFor(version);
      graph.addVertex(pkg);

      final compatible compat = version.getAnnotation(compatible.class);
      if (compat == null) {
         return;
      }
      final Class<?>[] parentVersions = compat.value();
      for (Class<?> parent : parentVersions) {
         // Core vmodl packages are never added to the graph, so no load task is ever started for
         // them.
         if (isInCoreVmodlPackage(parent)) {
            continue;
         }

         // The parent is handled first, so its vertex exists before the edge to it is added.
         addVersion(parent, graph, processedVersions);

         final String parentPkg = getPackageFor(parent);
         // Versions in the same package would give a self-edge, which the graph treats as a cycle.
         if (pkg.equals(parentPkg)) {
            continue;
         }
         // Keeps each parent-to-child edge once, so each package appears once in the parent and
         // child lists. An edge means the parent package must load before the child.
         if (!graph.hasEdge(parentPkg, pkg)) {
            graph.addEdge(parentPkg, pkg);
         }
      }
   }

   /**
    * Builds the version dependency graph for a given version.
    *
    * @param version
    *           the topmost compatible.
    * @return the <code>DAG</code>.
    */
   private static DAG buildVersionsGraph(Class<?> version)
         throws CycleDetectedException {
      DAG dag = new DAG();
      addVersion(version, dag, new HashSet<Class<?>>());
      return dag;
   }

   public static class VmodlContextInitException extends RuntimeException {
      VmodlContextInitException(Throwable cause) {
         super(cause.getLocalizedMessage(), cause);
      }
   }

   private class LoaderTask implements Callable<Void> {
      private final String _package;

      public LoaderTask(String pkg) {
         _package = pkg;
      }

      @Override
      public Void call() throws Exception {
         LOGGER.debug("Loading vmodl package '" + _package + "'.");
         try {
            // An already loaded package counts as success; other errors are rethrown so the
            // FutureTask records them.
            _vmodlContext.loadVmodlPackages(new String[]
            {_package}, false);
            LOGGER.debug("Vmodl package '" + _package + "' loaded.");
         } catch (VmodlAlreadyLoadedException alExc) {
            LOGGER.debug("Vmodl package '" + _package + "' already loaded.");
         } catch (Exception exc) {
            LOGGER.error("Vmodl package '" + _package + "' failed to load.", exc);
            throw exc;
         }
         return null;
      }
   }

   private static final Executor EXEC = ExecutorUtil.getExecutor();

   /** Ensures that loading is done only once. */
   private final AtomicBoolean _initialized = new AtomicBoolean(false);

   /** The tasks keyed by package name. */
   private final ConcurrentMap<String, FutureTask<Void>> _taskByPackage = new ConcurrentHashMap<>();

   /** The package dependencies graph. */
   private final DAG _packageGraph;

   /** The vmodl context to initialize. */
   private final VmodlContext _vmodlContext;

   /** The package of the version to load. */
   private final String _targetPackage;

   /** The completion countdown. */
   private final CountDownLatch _completed = new CountDownLatch(1);

   /** The first error occured during the loading. */
   private final AtomicReference<Throwable> _firstError = new AtomicReference<>(null);

   /**
    * Creates an initializer for the given version.
    * 
    * @param vmodlContext
    *           the vmodl context to initialize.
    * @param version
    *           the version to load.
    * @throws VmodlContextInitException
    *            thrown if the version dependencies contain a cycle.
    */
   public VmodlContextInitializer(VmodlContext vmodlContext,
         Class<? extends Annotation> version) throws VmodlContextInitException {
      if (version == null) {
         throw new IllegalArgumentException("versionToLoad");
      }
      try {
         _packageGraph = buildVersionsGraph(version);
      } catch (CycleDetectedException e) {
         throw new VmodlContextInitException(e);
      }
      _targetPackage = getPackageFor(version);
      _vmodlContext = vmodlContext;
   }

   /**
    * Starts loading the version asynchronously.
    */
   public void load() {
      // Only the first call starts loading. Only packages with no parents are started here; the
      // rest are started from packageLoaded as their parents finish.
      if (_initialized.compareAndSet(false, true)) {
         Iterator<String> iter = _packageGraph.getLabels().iterator();
         while (iter.hasNext()) {
            final String pkg = iter.next();
            List<String> parents = _packageGraph.getParentLabels(pkg);
            if (parents.isEmpty()) {
               startLoadTask(pkg);
            }
         }
      }
   }

   /**
    * Waits for the version to be loaded.
    *
    * @throws VmodlContextInitException
    *            thrown if some vmodl error has
    *            occurred during loading.
    * @throws InterruptedException
    *            thrown if the wait is interrupted.
    */
   public void waitToComplete() throws VmodlContextInitException,
         InterruptedException {
      // Starts loading if it has not been started yet, so waiting alone cannot block forever.
      load();
      _completed.await();
      Throwable t = _firstError.get();
      if (t != null) {
         throw new VmodlContextInitException(t);
      }
   }

   public VmodlContext getVmodlContext() {
      return _vmodlContext;
   }

   /**
    * Starts the loading of the indicated package.
    *
    * @param pkg
    *           the package name to load.
    * @return true if the load task is indeed started.
    */
   private boolean startLoadTask(String pkg) {
      // Once the target is done or an error has been recorded, no further packages are started.
      if (isComplete()) {
         return false;
      }
      FutureTask<Void> task = new FutureTask<Void>(new LoaderTask(pkg)) {
         @Override
         protected void set(Void v) {
            // The super call comes first so the task already reports done when packageLoaded
            // checks the parents.
            super.set(v);
            packageLoaded(pkg);
         }

         @Override
         protected void setException(Throwable t) {
            super.setException(t);
            packageLoadFailed(t);
         }

         @Override
         public boolean cancel(boolean interrupt) {
            // A cancelled task is reported as a failure so that waiters are released.
            if (super.cancel(interrupt)) {
               packageLoadFailed(new CancellationException());
               return true;
            }
            return false;
         }
      };
      // Two parents finishing at the same time may both find the child ready; only the first
      // registered task runs.
      if (_taskByPackage.putIfAbsent(pkg, task) == null) {
         try {
            EXEC.execute(task);
            return true;
         } catch (RejectedExecutionException ree) {
            // Records the failure before rethrowing, so waitToComplete returns instead of
            // blocking.
            packageLoadFailed(ree);
            throw ree;
         }
      }
      return false;
   }

   /**
    * Called when a package is successfully loaded.
    * 
    * @param pkg
    *           the package name.
    */
   private void packageLoaded(String pkg) {
      List<String> dependentPackages = _packageGraph.getChildLabels(pkg);
      boolean startedTask = false;
      for (String dp : dependentPackages) {
         if (areAllParentPackagesReady(dp)) {
            startedTask |= startLoadTask(dp);
         }
      }
      // Releases waiters only when this was the last step: nothing new was started and the target
      // is done.
      if (!startedTask && isComplete()) {
         _completed.countDown();
      }
   }


   /**
    * Called when a package fails to load.
    * 
    * @param t
    *           the error catched.
    */
   private void packageLoadFailed(Throwable t) {
      // Only the first error is kept and releases the latch; later errors are ignored.
      if (_firstError.compareAndSet(null, t)) {
         _completed.countDown();
      }
   }

   /**
    * Is the loading finished or the target package loaded yet?
    * 
    * @return true of false.
    */
   private boolean isComplete() {
      // A count of zero means loading finished or failed.
      if (_completed.getCount() == 0) {
         return true;
      }
      // Completion depends on the target package alone, so packages on branches that do not lead
      // to it may still be loading.
      return isPackageLoaded(_targetPackage);
   }

   /**
    * Are all parents for a given package loaded?
    * 
    * @param pkg
    *           the package name to analyze.
    * @return true if all parent packages have been loaded.
    */
   private boolean areAllParentPackagesReady(String pkg) {
      List<String> parentPackages = _packageGraph.getParentLabels(pkg);
      for (String parent : parentPackages) {
         if (!isPackageLoaded(parent)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Is a package loaded?
    * 
    * @param pkg
    *           the package name to verify.
    * @return true if the package has been loaded, false otherwise.
    */
   private boolean isPackageLoaded(String pkg) {
      Future<Void> task = _taskByPackage.get(pkg);
      // A package counts as loaded once its task is done, which is also true after it failed or
      // was cancelled.
      return task != null && task.isDone();
   }
}
