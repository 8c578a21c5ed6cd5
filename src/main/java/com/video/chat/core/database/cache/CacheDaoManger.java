/*
 * Generic data-access base that runs each OrmLite operation on type T inside one short-lived
 * database session. Every public method takes the static gLock, opens a fresh CacheOpenHelper
 * through openHelper, checks its arguments, asks the helper for a Dao for the given class, makes
 * one call, and closes the helper in finally. The helper field is replaced on each call, so calls
 * must stay inside gLock; otherwise one thread could close the helper another thread is still
 * using. SQLException is swallowed and turned into a default result: -1, null, 0 or a silent
 * return.
 */
package com.video.chat.core.database.cache;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.video.chat.util.LogUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class CacheDaoManger<T> {
  CacheOpenHelper recordOpenHelper;
  /**
   * Static, so it serializes database access across every instance and every subclass, not just
   * within one manager.
   */
  static final Object gLock = new Object();

  CacheDaoManger() {
  }

  /**
   * Replaces recordOpenHelper with a new helper on each call. The caller must hold gLock and pair
   * this with closeHelper, which the finally blocks do even when an argument check returns early.
   */
  boolean openHelper() {
    recordOpenHelper = new CacheOpenHelper();
    return recordOpenHelper.isOpen();
  }

  /**
   * Does nothing when the helper is null or already closed, so finally blocks may call it after an
   * early return or a failed open.
   */
  void closeHelper() {
    if (recordOpenHelper != null && recordOpenHelper.isOpen()) {
      recordOpenHelper.close();
      LogUtil.d("DB", "Close Helper @" + Thread.currentThread().getId());
    }
  }

  /**
   * Returns the row count reported by Dao.create. It returns -1 when the helper fails to open,
   * clazz is null, no Dao is returned, or an SQLException occurs.
   */
  public int insert(Class<T> clazz, T t) {
    int res = -1;
    synchronized (gLock) {
      try {
        if (!openHelper()) return res;
        if (clazz == null) return res;
        Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          res = dao.create(t);
        }
        return res;
      } catch (SQLException ex) {
        return res;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Creates every object of the list inside one callBatchTasks call. Only SQLException is caught;
   * any other exception thrown by the batch reaches the caller, after finally has closed the
   * helper.
   */
  public void insertAll(final Class<T> clazz, final List<T> t) throws Exception {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        if (t == null) return;
        final Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          dao.callBatchTasks(
              new Callable<Boolean>() {
                public Boolean call() throws Exception {
                  for (T object : t) {
                    dao.create(object);
                  }
                  return true;
                }
              });
        }
      } catch (SQLException ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Uses createOrUpdate, so an object that has no stored row yet is inserted rather than skipped.
   */
  public void update(Class<T> clazz, T t) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        if (t == null) return;

        Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          dao.createOrUpdate(t);
        }
      } catch (SQLException ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Runs a batch of plain Dao.update calls, so objects with no matching row are not inserted,
   * unlike in updateOrCreateAll.
   */
  public void updateAll(final Class<T> clazz, final List<T> t) throws Exception {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        if (t == null) return;
        final Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          dao.callBatchTasks(
              new Callable<Boolean>() {
                public Boolean call() throws Exception {
                  for (T object : t) {
                    dao.update(object);
                  }
                  return true;
                }
              });
        }
      } catch (SQLException ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Catches Exception rather than SQLException, so unlike insertAll and updateAll it never throws
   * to the caller.
   */
  public void updateOrCreateAll(final Class<T> clazz, final List<T> t) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        if (t == null) return;

        final Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          dao.callBatchTasks(
              new Callable<Boolean>() {
                public Boolean call() {
                  for (T object : t) {
                    try {
                      // An SQLException on one object returns false at once and leaves the
                      // remaining objects unwritten; that false is not passed back to the caller.
                      dao.createOrUpdate(object);
                    } catch (SQLException e) {
                      return false;
                    }
                  }
                  return true;
                }
              });
        }
      } catch (Exception ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Deletes every row whose column s equals o, so a value shared by five rows removes all five.
   */
  public void deleteBuilder(Class<T> clazz, String s, Object o) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        // An empty column name or a null value returns before any where clause is built, so no
        // delete runs without a condition.
        if (TextUtils.isEmpty(s)) return;
        if (o == null) return;
        Dao<T, String> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          DeleteBuilder<T, String> builder = dao.deleteBuilder();
          builder.where().eq(s, o);
          builder.delete();
        }
      } catch (SQLException ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Delegates to Dao.delete, which removes the row matching the object's id.
   */
  public void delete(Class<T> clazz, T t) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        if (t == null) return;
        Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          dao.delete(t);
        }
      } catch (SQLException ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Collection overload that removes, in one Dao call, the stored rows matching the ids of the
   * given objects.
   */
  public void delete(Class<T> clazz, Collection<T> t) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return;
        if (clazz == null) return;
        if (t == null) return;
        Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          dao.delete(t);
        }
      } catch (SQLException ex) {
        return;
      } finally {
        closeHelper();
      }
    }
  }

  /**
   * Returns null, not an empty list, when the helper fails to open, clazz is null, no Dao is
   * returned or the query fails, so callers must check for null.
   */
  public List<T> queryAll(Class<T> clazz) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (clazz == null) return null;
        Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          return dao.queryForAll();
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
    }
    // Reached only when getDao returned null; finally has already closed the helper by then.
    return null;
  }

  public T queryById(Class<T> clazz, Integer id) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (clazz == null) return null;
        Dao<T, Integer> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          return dao.queryForId(id);
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
    }
    return null;
  }

  /**
   * String-key variant that checks id for emptiness instead of checking clazz.
   */
  public T queryById(Class<T> clazz, String id) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (TextUtils.isEmpty(id)) return null;
        Dao<T, String> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          return dao.queryForId(id);
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
    }
    return null;
  }

  /**
   * Returns the first row whose column s equals o, or null when none matches or an argument is
   * empty or null. No ordering is set, so with several matches the database's row order decides
   * which one comes back.
   */
  public T queryBuilder(Class<T> clazz, String s, Object o) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (clazz == null) return null;
        if (TextUtils.isEmpty(s)) return null;
        if (o == null) return null;

        Dao<T, String> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          QueryBuilder<T, String> builder = dao.queryBuilder();
          builder.where().eq(s, o);
          return builder.queryForFirst();
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
      return null;
    }
  }

  public List<T> queryBuilderAll(Class<T> clazz, String s, Object o) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (clazz == null) return null;
        if (TextUtils.isEmpty(s)) return null;
        if (o == null) return null;

        Dao<T, String> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          QueryBuilder<T, String> builder = dao.queryBuilder();
          builder.where().eq(s, o);
          return builder.query();
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
    }
    return null;
  }

  /**
   * Runs the same query as queryBuilderAll, returning all rows where column s equals o.
   */
  public List<T> queryBuilderByUserId(Class<T> clazz, String s, Object o) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (clazz == null) return null;
        if (TextUtils.isEmpty(s)) return null;
        if (o == null) return null;
        Dao<T, String> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          QueryBuilder<T, String> builder = dao.queryBuilder();
          builder.where().eq(s, o);
          return builder.query();
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
    }
    return null;
  }

  /**
   * Two-column variant that returns the first row where column s equals o and column s1 equals o1.
   * Any empty name or null value returns null.
   */
  public T queryBuilder(Class<T> clazz, String s, Object o, String s1, Object o1) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return null;
        if (clazz == null) return null;
        if (TextUtils.isEmpty(s)) return null;
        if (o == null) return null;
        if (TextUtils.isEmpty(s1)) return null;
        if (o1 == null) return null;

        Dao<T, String> dao = recordOpenHelper.getDao(clazz);

        if (dao != null) {
          QueryBuilder<T, String> builder = dao.queryBuilder();
          builder.where().eq(s, o).and().eq(s1, o1);
          return builder.queryForFirst();
        }
      } catch (SQLException ex) {
        return null;
      } finally {
        closeHelper();
      }
    }
    return null;
  }

  /**
   * Counts the rows whose column s equals the int o. It returns 0 both for no match and for any
   * failure, so callers cannot tell these apart. Unlike the query methods, s is not checked for
   * emptiness.
   */
  protected long getCount(Class<T> clazz, String s, int o) {
    synchronized (gLock) {
      try {
        if (!openHelper()) return 0;
        if (clazz == null) return 0;
        Dao<T, String> dao = recordOpenHelper.getDao(clazz);
        if (dao != null) {
          QueryBuilder<T, String> builder = dao.queryBuilder();
          builder.where().eq(s, o);
          return builder.countOf();
        }
      } catch (SQLException ex) {
        return 0;
      } finally {
        closeHelper();
      }
      return 0;
    }
  }
}
