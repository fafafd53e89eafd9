// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.core;

import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.di.annotations.Realtime;
import com.zennenia.di.exceptions.SdfException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Resolves a requested type through the @DependencyProvider methods of the given modules and of the
 * classes found in the base packages. @Realtime parameters take their values from the request.
 */
public final class DependencyResolver {

    private final List<ProviderMethod> providers = new ArrayList<>();

    DependencyResolver(DependencyResolverConfig config) {
        for (Object module : config.dependencyProviders)
            register(module);
        for (String pkg : config.basePackages) {
            for (String className : classNames(pkg)) {
                try {
                    Class<?> clazz = Class.forName(className);
                    if (hasProviders(clazz)) {
                        Constructor<?> constructor = clazz.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        register(constructor.newInstance());
                        config.loggerF.accept("Found dependency providers in " + className);
                    }
                } catch (ReflectiveOperationException | LinkageError ex) {
                    throw new SdfException("Failed to load dependency providers of " + className, ex);
                }
            }
        }
    }

    public <T> T resolve(Class<T> type) {
        return resolve(null, type, Collections.emptyMap());
    }

    public <T> T resolve(String id, Class<T> type) {
        return resolve(id, type, Collections.emptyMap());
    }

    public <T> T dynamicResolve(TypeClass<T> typeClass, Map<String, Object> params) {
        return resolve(null, typeClass.getRawType(), params);
    }

    public <T> T dynamicResolve(String id, TypeClass<T> typeClass, Map<String, Object> params) {
        return resolve(id, typeClass.getRawType(), params);
    }

    private <T> T resolve(String id, Class<T> type, Map<String, Object> params) {
        for (ProviderMethod p : providers) {
            if ((id == null || id.equals(p.method.getName())) && type.isAssignableFrom(p.method.getReturnType()))
                return type.cast(p.get(params));
        }
        throw new SdfException("No dependency provider for type " + type.getName() + (id == null ? "" : " with id '" + id + "'"));
    }

    private void register(Object module) {
        for (Method m : module.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(DependencyProvider.class)) {
                m.setAccessible(true);
                providers.add(new ProviderMethod(module, m));
            }
        }
    }

    private static boolean hasProviders(Class<?> clazz) {
        for (Method m : clazz.getDeclaredMethods())
            if (m.isAnnotationPresent(DependencyProvider.class))
                return true;
        return false;
    }

    /**
     * The names of the classes in the package and its sub-packages, from directories and jars on the
     * class path.
     */
    private static List<String> classNames(String pkg) {
        String path = pkg.replace('.', '/');
        List<String> res = new ArrayList<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // An uncached jar of our own, so that closing it leaves the shared one open.
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            addClassName(res, entry.getName());
                    }
                } else {
                    File dir = new File(url.toURI());
                    String base = dir.getPath().substring(0, dir.getPath().length() - path.length());
                    collect(dir, base, res);
                }
            }
        } catch (IOException | java.net.URISyntaxException ex) {
            throw new SdfException("Failed to scan package " + pkg, ex);
        }
        res.removeIf(name -> !name.startsWith(pkg + '.'));
        return res;
    }

    private static void collect(File file, String base, List<String> res) {
        File[] children = file.listFiles();
        if (children == null)
            addClassName(res, file.getPath().substring(base.length()).replace(File.separatorChar, '/'));
        else
            for (File child : children)
                collect(child, base, res);
    }

    private static void addClassName(List<String> res, String entry) {
        if (entry.endsWith(".class") && !entry.contains("$"))
            res.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
    }

    private static final class ProviderMethod {
        private final Object module;
        private final Method method;
        private final boolean singleton;
        private Object instance;

        private ProviderMethod(Object module, Method method) {
            this.module = module;
            this.method = method;
            this.singleton = method.getAnnotation(DependencyProvider.class).singleton();
        }

        private synchronized Object get(Map<String, Object> params) {
            if (singleton && instance != null)
                return instance;
            Parameter[] parameters = method.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Realtime rt = parameters[i].getAnnotation(Realtime.class);
                if (rt == null)
                    throw new SdfException("Parameter " + i + " of " + this + " is not @Realtime");
                args[i] = params.get(rt.key());
                if (args[i] == null && !rt.nullable())
                    throw new SdfException("No value for '" + rt.key() + "' required by " + this);
            }
            try {
                Object res = method.invoke(module, args);
                if (singleton)
                    instance = res;
                return res;
            } catch (InvocationTargetException ex) {
                throw new SdfException("Dependency provider " + this + " failed", ex.getCause());
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                throw new SdfException("Could not call dependency provider " + this, ex);
            }
        }

        @Override
        public String toString() {
            return method.getDeclaringClass().getName() + '.' + method.getName();
        }
    }
}
