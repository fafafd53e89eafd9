/*
 * Holds the framework-wide settings as a lazily created singleton. defaultConfiguration returns a
 * builder preloaded with the steps and flows modules, and extensions and setters add to it. The
 * builder's configure creates the single SjfConfiguration, and later configure calls are ignored.
 * Construction wires a logger, an optional background error notifier with its own executor and
 * shutdown hook, a dependency resolver built from the collected modules and packages, and a
 * BookmarkStore looked up through that resolver. Callers reach all of this through
 * configuredInstance, which returns null until configure has run.
 */
package com.zennenia.flows.core;

import com.zennenia.di.core.DependencyResolver;
import com.zennenia.di.core.DependencyResolverConfig;
import com.zennenia.di.core.DependencyResolverFactory;
import com.zennenia.flows.FlowsModule;
import com.zennenia.flows.exceptions.SjfException;
import com.zennenia.flows.steps.StepsModule;
import com.zennenia.lambda.executable.Provider;
import com.zennenia.lambda.function.Consumer;
import com.zennenia.lambda.util.Try;
import com.zennenia.lambda.util.retry.RetryContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SjfConfiguration {

  /**
   * Name under which the resolver configuration is registered with DependencyResolverFactory and
   * later fetched back.
   */
  private static final String SJF_CONTEXT = "sjf-core";
  private static SjfConfiguration instance;
  private final List<Object> modules;
  private final List<String> packages;
  private final Consumer<String> logger;
  private final RetryContext retryContext;
  private final Consumer<Exception> errorNotifier;
  private final ExecutorService errNotExecService;
  private final DependencyResolver dependencyResolver;
  private final BookmarkStore bookmarkStore;

  private SjfConfiguration(List<Object> modules,
                           List<String> packages,
                           Consumer<String> logger,
                           RetryContext retryContext,
                           Consumer<Exception> errorNotifier) {
    this.modules = modules;
    this.packages = packages;
    // Falls back to printing each message on standard output when no logger is given.
    this.logger = Optional.ofNullable(logger).orElse(msg -> System.out.println(msg));
    this.retryContext = retryContext;
    this.errorNotifier = errorNotifier;
    // An executor is started only when a notifier is given. Its single thread keeps notifications
    // in submission order, and the shutdown hook calls erase so the executor is shut down on exit.
    if (errorNotifier != null) {
      this.errNotExecService = Executors.newSingleThreadExecutor();
      Runtime.getRuntime().addShutdownHook(new Thread(this::onShutdown));
      System.out.println("/***\n" +
          "SJF Tip:\n" +
          "\tErrors will be notified in a background thread using a single thread pool executor! " +
          "Hence, consider calling `SjfConfiguration.configuredInstance.erase()` on exit to clear shutdown the executor and exit properly.\n" +
          "\tHowever, a shutdown hook will clear the resources on force exit of the application!\n" +
          "***/");
    } else
      this.errNotExecService = null;
    // Order matters: findBookmarkStore reads the dependencyResolver field, so the resolver must be
    // assigned first.
    this.dependencyResolver = initDependencyResolver();
    this.bookmarkStore = findBookmarkStore();
  }

  /**
   * Copies the module and package lists into arrays for the builder and routes resolver logging to
   * this configuration's logger. It then registers the config under SJF_CONTEXT before asking the
   * factory for the matching resolver.
   */
  private DependencyResolver initDependencyResolver() {
    Object[] moduleArr = new Object[modules.size()];
    int idx = 0;
    for (Object mod : modules)
      moduleArr[idx++] = mod;
    String[] packageArr = new String[packages.size()];
    idx = 0;
    for (String pkg : packages)
      packageArr[idx++] = pkg;
    DependencyResolverConfig.Builder builder = DependencyResolverConfig.builder();
    builder.setLoggerF(logger::consume);
    DependencyResolverConfig config = builder.setDependencyProviders(moduleArr)
        .setBasePackages(packageArr)
        .build();
    DependencyResolverFactory.configureResolver(SJF_CONTEXT, config);
    return DependencyResolverFactory.resolver(SJF_CONTEXT);
  }

  /**
   * Without the sjf.bookmark.store.id property, a BookmarkStore is resolved by type, and any
   * failure is logged and replaced by the in-memory store. With the property set, the store is
   * resolved by that id, and a failure becomes an SjfException thrown out of the constructor, so
   * configure fails.
   */
  private BookmarkStore findBookmarkStore() {
    String bookmarkStoreId = System.getProperty("sjf.bookmark.store.id", null);
    BookmarkStore res;
    if (bookmarkStoreId == null)
      res = Try.execute((Provider<BookmarkStore>) () -> dependencyResolver.resolve(BookmarkStore.class))
          .log(ex -> logger.consume(" - SJF: Using default In-Memory BookmarkStore as none is provided explicitly!"))
          .recover(ex -> InMemoryBookmark.getInstance())
          .result()
          .right();
    else res = Try.execute((Provider<BookmarkStore>) () -> dependencyResolver.resolve(bookmarkStoreId, BookmarkStore.class))
          .mapException(ex -> new SjfException("Could not resolve any BookmarkStore instance against id \"" + bookmarkStoreId
              + "\" (Provided in 'sjf.bookmark.store.id' system property)!\n"
              + "Hint: Provide the dependency as SjfExtension or remove the id from system properties."))
          .resultOrThrow();
    return res;
  }

  private void onShutdown() {
    System.out.println("Shutdown initiated - clearing SjfConfiguration...");
    erase();
    System.out.println("Shutdown initiated - cleared SjfConfiguration!");
  }

  /**
   * Can be called repeatedly; it shuts the notifier executor down only if one exists and is still
   * running. Already queued notifications still run, since shutdown does not interrupt them.
   */
  public void erase() {
    if (errNotExecService != null && !errNotExecService.isShutdown())
      errNotExecService.shutdown();
  }

  /**
   * Double-checked creation: only the first call builds the instance, and the arguments of any
   * later call are discarded without notice.
   */
  private static void configure(List<Object> modules,
                                List<String> packages,
                                Consumer<String> logger,
                                RetryContext retryContext,
                                Consumer<Exception> errorNotifier) {
    if (instance == null) {
      synchronized (SjfConfiguration.class) {
        if (instance == null)
          instance = new SjfConfiguration(modules, packages, logger, retryContext, errorNotifier);
      }
    }
  }

  public static SjfConfiguration configuredInstance() {
    return instance;
  }

  /**
   * Each call returns a fresh builder with new lists holding StepsModule and FlowsModule, so
   * changes to one builder don't affect another.
   */
  public static SjfDefaultConfiguration defaultConfiguration() {
    List<Object> modules = new LinkedList<>();
    List<String> packages = new LinkedList<>();
    modules.add(new StepsModule());
    modules.add(new FlowsModule());
    return new SjfDefaultConfiguration(modules, packages);
  }

  public Consumer<String> defaultLogger() {
    return logger;
  }

  public RetryContext defaultRetryContext() {
    return retryContext;
  }

  /**
   * Does nothing without a notifier. Otherwise the caller's thread name is captured here, because
   * the task runs on the executor thread, and that name is used in the background log lines.
   */
  public void notifyError(Exception ex) {
    if (errorNotifier != null) {
      String tName = Thread.currentThread().getName();
      errNotExecService.submit(() -> backgroundNotifyError(tName, ex));
    }
  }

  /**
   * Logs before and after calling the notifier and reports the elapsed wall-clock milliseconds; an
   * exception from the notifier ends the task before the second log line.
   */
  private void backgroundNotifyError(String tName, Exception ex) {
    defaultLogger().consume(tName + " - Notifying application about exception type '" + ex.getClass().getSimpleName() + "'!");
    long s = System.currentTimeMillis();
    errorNotifier.consume(ex);
    long e = System.currentTimeMillis() - s;
    defaultLogger().consume(tName + " - Notified application about exception! Took " + e + " millis.");
  }

  DependencyResolver getDependencyResolver() {
    return dependencyResolver;
  }

  BookmarkStore getBookmarkStore() {
    return bookmarkStore;
  }

  static boolean isConfigured() {
    return instance != null;
  }

  public static final class SjfDefaultConfiguration {

    private final List<Object> modules;
    private final List<String> packages;
    private Consumer<String> defaultLogger;
    private RetryContext defaultRetryCtx;
    private Consumer<Exception> defaultErrNotifier;

    private SjfDefaultConfiguration(List<Object> modules, List<String> packages) {
      this.modules = modules;
      this.packages = packages;
    }

    public SjfDefaultConfiguration withDefaultLogger(Consumer<String> logger) {
      this.defaultLogger = logger;
      return this;
    }

    public SjfDefaultConfiguration withDefaultRetryContext(RetryContext retryContext) {
      this.defaultRetryCtx = retryContext;
      return this;
    }

    public SjfDefaultConfiguration withDefaultErrorNotifier(Consumer<Exception> errorNotifier) {
      this.defaultErrNotifier = errorNotifier;
      return this;
    }

    /**
     * Appends the extension's modules and packages to the lists later handed to the resolver, so
     * it only takes effect when called before configure.
     */
    public final SjfDefaultConfiguration bindExtension(SjfExtension extension) {
      this.modules.addAll(extension.modules());
      this.packages.addAll(extension.packages());
      return this;
    }

    /**
     * Hands the collected settings to the static configure. An unset logger, retry context or
     * notifier is passed as null, and a null logger becomes standard output.
     */
    public final void configure() {
      SjfConfiguration.configure(modules, packages, defaultLogger, defaultRetryCtx, defaultErrNotifier);
    }
  }
}
