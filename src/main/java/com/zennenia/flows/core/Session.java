/*
 * Keeps a per-thread key-value store. Each thread sees its own Session, held in a ThreadLocal,
 * whose map holds arbitrary objects under string keys. The public static setters create a Session
 * for the thread on its first write. The typed getters and the evict methods return null, or a
 * supplied default, when the thread has no Session, the key is absent or the stored value is not
 * an instance of the requested type. The package-private set, update and current let framework
 * code install, replace or read the thread's Session object itself.
 */
package com.zennenia.flows.core;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Session implements Serializable {

  /**
   * Shared by every thread, but each thread's get returns only the Session that thread set.
   */
  private static final transient ThreadLocal<Session> THREAD_LOCAL = new ThreadLocal<>();

  private final Map<String, Object> objMap;

  protected Session() {
    this.objMap = new HashMap<>();
  }

  /**
   * Installs the given Session only when the thread has none yet, so an existing Session is never
   * replaced here; null is ignored.
   */
  static void set(Session session) {
    if (session != null && THREAD_LOCAL.get() == null)
      THREAD_LOCAL.set(session);
  }

  /**
   * Unlike set, replaces whatever Session the thread holds; null leaves the current one in place.
   */
  static void update(Session session) {
    if (session != null)
      THREAD_LOCAL.set(session);
  }

  static Session current() {
    return THREAD_LOCAL.get();
  }

  /**
   * Creates the thread's Session lazily on first write, and storing under an existing key
   * overwrites the earlier value. The Session is set back into the ThreadLocal so that a newly
   * created one becomes visible.
   */
  public static <T> void set(String key, T value) {
    Session s = THREAD_LOCAL.get();
    if (s == null)
      s = new Session();
    s.objMap.put(key, value);
    THREAD_LOCAL.set(s);
  }

  /**
   * Stores every Var's key and val in order, so a later Var with a duplicate key wins.
   */
  public static <T> void set(Var... vars) {
    Session s = THREAD_LOCAL.get();
    if (s == null)
      s = new Session();
    for (Var v : vars) {
      s.objMap.put(v.key(), v.val());
    }
    THREAD_LOCAL.set(s);
  }

  public static <T> T get(String key, Class<T> type) {
    return getOpt(key, type).orElse(null);
  }

  /**
   * The default's runtime class decides which type is accepted, so defaultVal must be non-null.
   * For example, a stored Integer 5 read with the default "x" yields "x", not 5.
   */
  public static <T> T get(String key, T defaultVal) {
    return Optional.ofNullable(THREAD_LOCAL.get())
        .map(s -> s.objMap.get(key))
        .filter(defaultVal.getClass()::isInstance)
        .map(x -> (T) x)
        .orElse(defaultVal);
  }

  /**
   * The given exception instance itself is thrown, not a new one, when the key is missing or holds
   * another type.
   */
  public static <E extends Exception, T> T getOrThrow(String key, Class<T> type, E ex) throws E {
    return getOpt(key, type).orElseThrow(() -> ex);
  }

  /**
   * The entry is removed before the type check, so a value of the wrong type is still taken out of
   * the map while null is returned.
   */
  public static <T> T evict(String key, Class<T> type) {
    return Optional.ofNullable(THREAD_LOCAL.get())
        .map(s -> s.objMap.remove(key))
        .filter(type::isInstance)
        .map(type::cast)
        .orElse(null);
  }

  public static Byte getByte(String key) {
    return get(key, Byte.class);
  }

  public static Boolean getBool(String key) {
    return get(key, Boolean.class);
  }

  public static Character getChar(String key) {
    return get(key, Character.class);
  }

  public static Short getShort(String key) {
    return get(key, Short.class);
  }

  public static Integer getInt(String key) {
    return get(key, Integer.class);
  }

  public static Long getLong(String key) {
    return get(key, Long.class);
  }

  public static Float getFloat(String key) {
    return get(key, Float.class);
  }

  public static Double getDouble(String key) {
    return get(key, Double.class);
  }

  public static LocalDate getDate(String key) {
    return get(key, LocalDate.class);
  }

  public static LocalDateTime getDateTime(String key) {
    return get(key, LocalDateTime.class);
  }

  public static String get(String key) {
    return get(key, String.class);
  }

  /**
   * These overloads box their primitive default and return it when the value is absent or of
   * another class. No numeric conversion occurs, so a Long stored under the key and read through
   * getInt yields the default.
   */
  public static Byte getByte(String key, byte defaultVal) {
    return getOpt(key, Byte.class)
        .orElse(defaultVal);
  }

  public static Boolean getBool(String key, boolean defaultVal) {
    return getOpt(key, Boolean.class)
        .orElse(defaultVal);
  }

  public static Character getChar(String key, char defaultVal) {
    return getOpt(key, Character.class)
        .orElse(defaultVal);
  }

  public static Short getShort(String key, short defaultVal) {
    return getOpt(key, Short.class)
        .orElse(defaultVal);
  }

  public static Integer getInt(String key, int defaultVal) {
    return getOpt(key, Integer.class)
        .orElse(defaultVal);
  }

  public static Long getLong(String key, long defaultVal) {
    return getOpt(key, Long.class)
        .orElse(defaultVal);
  }

  public static Float getFloat(String key, float defaultVal) {
    return getOpt(key, Float.class)
        .orElse(defaultVal);
  }

  public static Double getDouble(String key, double defaultVal) {
    return getOpt(key, Double.class)
        .orElse(defaultVal);
  }

  public static LocalDate getDate(String key, LocalDate defaultVal) {
    return getOpt(key, LocalDate.class)
        .orElse(defaultVal);
  }

  public static LocalDateTime getDateTime(String key, LocalDateTime defaultVal) {
    return getOpt(key, LocalDateTime.class)
        .orElse(defaultVal);
  }

  public static String get(String key, String defaultVal) {
    return getOpt(key, String.class)
        .orElse(defaultVal);
  }

  public static Byte evictByte(String key) {
    return evict(key, Byte.class);
  }

  public static Boolean evictBool(String key) {
    return evict(key, Boolean.class);
  }

  public static Character evictChar(String key) {
    return evict(key, Character.class);
  }

  public static Short evictShort(String key) {
    return evict(key, Short.class);
  }

  public static Integer evictInt(String key) {
    return evict(key, Integer.class);
  }

  public static Long evictLong(String key) {
    return evict(key, Long.class);
  }

  public static Float evictFloat(String key) {
    return evict(key, Float.class);
  }

  public static Double evictDouble(String key) {
    return evict(key, Double.class);
  }

  public static LocalDate evictDate(String key) {
    return evict(key, LocalDate.class);
  }

  public static LocalDateTime evictDateTime(String key) {
    return evict(key, LocalDateTime.class);
  }

  public static String evict(String key) {
    return evict(key, String.class);
  }

  /**
   * Shared lookup behind most getters: an absent Session, a missing key, a null value and a type
   * mismatch all collapse into an empty Optional.
   */
  private static <T> Optional<T> getOpt(String key, Class<T> type) {
    return Optional.ofNullable(THREAD_LOCAL.get())
        .map(s -> s.objMap.get(key))
        .filter(type::isInstance)
        .map(type::cast);
  }
}
