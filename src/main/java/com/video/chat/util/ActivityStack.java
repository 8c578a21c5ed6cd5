/*
 * Keeps a process-wide, bottom-to-top list of live activities, fed by Application lifecycle
 * callbacks once init has registered them. It answers queries about the top entry, an entry at a
 * given position, or whether a class is present. A counter of started activities flips the static
 * isBackground flag and notifies registered foreground/background listeners on each transition.
 * The private list helpers take one ReentrantLock, and the static methods delegate to the single
 * instance.
 */
package com.video.chat.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public final class ActivityStack {
	/**
	 * Ordered oldest first: add appends at the end, so the last element is the top of the stack.
	 */
	private final LinkedList<Activity> mActivityLinkedList = new LinkedList<>();
	/**
	 * The queue allows duplicates: a listener offered twice is notified twice, and each unregister
	 * removes one copy.
	 */
	private final LinkedBlockingQueue<AppBroughtToBackgroundListener> mAppBroughtToBackgroundListeners = new LinkedBlockingQueue<>();
	private final ReentrantLock mLocker = new ReentrantLock();
	/**
	 * Holds a single listener; a later init replaces it and destroy clears it.
	 */
	private volatile IStackListener mActivityStackListener;
    private static final ActivityStack instance = new ActivityStack();
    /**
     * Starts true, so the first activity start counts as coming to the foreground and notifies
     * listeners.
     */
    private static volatile boolean isBackground = true;

	private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbackListener = new Application.ActivityLifecycleCallbacks() {
		// Counts activities that are started but not yet stopped; only the lifecycle callbacks
		// change it.
		private int mCount = 0;
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			add(activity);
			if (mActivityStackListener != null) {
				mActivityStackListener.onNewActivityCreated(activity, savedInstanceState);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Fires only on the transition from zero to one while marked background. Switching
			// between the app's own activities normally starts the new one before stopping the
			// old, so the count stays above zero and nothing fires.
			if (++mCount == 1 && isBackground) {
			    LogUtil.d("XXXXX","应用进入前台");
                isBackground = false;
                Iterator<AppBroughtToBackgroundListener> iterator = mAppBroughtToBackgroundListeners.iterator();
                while (iterator.hasNext()) {
                    AppBroughtToBackgroundListener listener = iterator.next();
                    if (listener == null) {
                        iterator.remove();
                    } else {
                        listener.onAppBroughtToForeground();
                    }
                }
            }
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (mActivityStackListener != null) {
				mActivityStackListener.onActivityResumed(activity);
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {
		    // Uses <= 0, so a count pushed below zero by stops without matching starts still
		    // reports background once.
		    int afterCount = --mCount;
			if (afterCount <= 0 && !isBackground) {
			    LogUtil.d("XXXXX","应用退出后台");
                isBackground = true;
                Iterator<AppBroughtToBackgroundListener> iterator = mAppBroughtToBackgroundListeners.iterator();
                while (iterator.hasNext()) {
                    AppBroughtToBackgroundListener listener = iterator.next();
                    if (listener == null) {
                        iterator.remove();
                    } else {
                        listener.onAppBroughtToBackground();
                    }
                }
            }
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Activities enter the list on create and leave it on destroy, so an activity that is
			// finishing but not yet destroyed still appears in queries.
			remove(activity);
		}
	};

    private ActivityStack() {

    }

    /**
     * A null application only updates the listener.
     */
    private void register(Application application, IStackListener listener) {
        mLocker.lock();
        try {
            if (null != application) {
                application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbackListener);
            }
            this.mActivityStackListener = listener;
        } finally {
            mLocker.unlock();
        }
    }

    private void unregister(Application application) {
        mLocker.lock();
        try {
            if (null != application) {
                application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbackListener);
            }
            this.mActivityStackListener = null;
        } finally {
            mLocker.unlock();
        }
    }

	private void add(Activity activity) {
		if (null == activity) {
			return;
		}
		mLocker.lock();
		try {
			mActivityLinkedList.add(activity);
		} finally {
			mLocker.unlock();
		}
	}

	/**
	 * Compares exact runtime classes, so a subclass instance does not match its parent class.
	 * Returns true as soon as any entry matches any given class, and false when no classes are
	 * given.
	 */
	private boolean has(final Class...classes) {
		boolean has = false;
		if (null != classes && classes.length > 0) {
            mLocker.lock();
            try {
                Iterator<Activity> iterator = mActivityLinkedList.iterator();
                while (iterator.hasNext()) {
                    Activity next = iterator.next();
                    if (next != null) {
                        Class<? extends Activity> nextClass = next.getClass();
                        for (Class classItem : classes) {
                            if (classItem == nextClass) {
                                has = true;
                                break;
                            }
                        }
                    }
                    if (has) {
                        break;
                    }
                }
            } finally {
                mLocker.unlock();
            }
        }

		return has;
	}

	/**
	 * Searches from the top and removes only the topmost entry equal to the activity, so a
	 * duplicate entry stays until it is removed again.
	 */
	private void remove(Activity activity) {
		if (null == activity) {
			return;
		}
		mLocker.lock();
		try {
			for (int i = mActivityLinkedList.size() - 1; i >= 0; i--) {
				final Activity item = mActivityLinkedList.get(i);
				if (item != null && item.equals(activity)) {
					mActivityLinkedList.remove(i);
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {

        } finally {
			mLocker.unlock();
		}
	}

	/**
	 * Pops entries from the top down and finishes each one that is not already finishing. It loops
	 * the original size times and ignores exceptions from finish, so one failure does not stop the
	 * rest.
	 */
	private void clear() {
		mLocker.lock();
		try {
			int flag = mActivityLinkedList.size();

			while (flag > 0) {
				Activity topActivity = null;
				try {
					topActivity = mActivityLinkedList.removeLast();
				} catch (NoSuchElementException e) {

				}
				if (null != topActivity && !topActivity.isFinishing()) {
					try {
						topActivity.finish();
					} catch (Exception e) {

					}
				}
				flag--;
			}
		} finally {
			mLocker.unlock();
		}
	}

    /**
     * first is the top activity and second is the one below it, or null when only one exists;
     * returns null for an empty list.
     */
    public Pair<Activity, Activity> topPair() {
        Pair<Activity, Activity> pair = null;
        mLocker.lock();
        try {
            int size = mActivityLinkedList.size();
            if (size > 1) {
                final Activity top = mActivityLinkedList.get(size - 1);
                final Activity top1 = mActivityLinkedList.get(size - 2);
                pair = new Pair<>(top, top1);
            } else if (size > 0) {
                final Activity top = mActivityLinkedList.get(size - 1);
                pair = new Pair<>(top, null);
            }
        } finally {
            mLocker.unlock();
        }

        return pair;
    }

	/**
	 * Returns true only when some activity matches the listener and every activity above the
	 * topmost matching one is finishing.
	 */
	private boolean hasTopVisible(final IConditionListener listener) {
		boolean visible = false;
		if (null != listener) {
			mLocker.lock();
			try {
				final int originSize = mActivityLinkedList.size();
				if (originSize > 0) {
					int topBigIndex = originSize - 1;//从top开始依次向上查找
					int topSmallIndex = -1;
					int i = originSize - 1;
					for (; i >= 0; i--) {
						// Finds the topmost match; entries below it are never checked.
						if (listener.onCompare(mActivityLinkedList.get(i))) {
							topSmallIndex = i;
							break;
						}
					}
					// Example: list [A, B, C] and the listener matches only A, so topSmallIndex is
					// 0. If C and B are both finishing, topBigIndex walks 2→1→0 and the result is
					// true. If C is not finishing, the walk stops at 2 and the result is false.
					if (topSmallIndex > -1) {
						//存在满足listener条件的activity,则需要对其每个activity进行isFinishing的判断,
						//不满足的不突然关闭页面的目标页面可返回true
						while (topBigIndex > topSmallIndex) {
							if (mActivityLinkedList.get(topBigIndex).isFinishing()) {
								topBigIndex--;
							} else {
								break;
							}
						}
						if (topBigIndex <= topSmallIndex) {
							visible = true;
						}
					}
				}
			} finally {
				mLocker.unlock();
			}
		}
		return visible;
	}

	/**
	 * getLast throws on an empty list, and that exception is caught so the method returns null.
	 */
	private Activity top() {
		Activity top = null;
		mLocker.lock();
		try {
			top = mActivityLinkedList.getLast();
		} catch (NoSuchElementException e) {

		} finally {
			mLocker.unlock();
		}

		return top;
	}

	/**
	 * Calls onCompare on entries from the top down, so listener must not be null; the public
	 * getters always pass a ConditionSimple.
	 */
	private Activity top(IConditionListener listener) {
		Activity top = null;
		mLocker.lock();
		try {
			for (int i = mActivityLinkedList.size() - 1; i >= 0; i--) {
				Activity item = mActivityLinkedList.get(i);
				if (listener.onCompare(item)) {
					top = item;
					break;
				}
			}
		} catch (IndexOutOfBoundsException e) {

        } finally {
			mLocker.unlock();
		}

		return top;
	}

	/**
	 * index counts from the top starting at 1, so 1 gives the top. Example: size 3 and index 2
	 * reads get(1). Returns null for an index of 0 or below, or one larger than the size.
	 */
	private Activity index(int index) {
		Activity activity = null;
		if (index > 0) {
			mLocker.lock();
			try {
				int size = mActivityLinkedList.size();
				if (size >= index) {
					activity = mActivityLinkedList.get(size - index);
				}
			} catch (IndexOutOfBoundsException e) {
			} finally {
				mLocker.unlock();
			}
		}

		return activity;
	}

	/**
	 * Finds curActivity by identity, scanning from the bottom, and returns the entry just below
	 * it. Example: in [A, B, C], C gives B; A, or an activity not in the list, gives null.
	 */
	private Activity indexOfBefore(Activity curActivity) {
		Activity activity = null;
		if (curActivity != null) {
			mLocker.lock();
			try {
				int index = -1;
				for (int i = 0;i<mActivityLinkedList.size();i++) {
					Activity temp = mActivityLinkedList.get(i);
					if (temp == curActivity) {
						index = i - 1;
						break;
					}
				}
				if (index >= 0 && index < mActivityLinkedList.size()) {
					activity = mActivityLinkedList.get(index);
				}
			} catch (IndexOutOfBoundsException e) {
			} finally {
				mLocker.unlock();
			}
		}

		return activity;
	}

	/**
	 * 判断App是否在后台
	 */
	public static boolean isBackground() {
	    return isBackground;
    }

    /**
     * 判断目标类型的Activity是否存在
     */
    public static boolean isExist(Class clazz) {
        return instance.has(clazz);
    }

    /**
     * Must run once with the Application before the list, the isBackground flag or the stack
     * listener reflect anything.
     */
    public static void init(Application application, IStackListener listener) {
        instance.register(application, listener);
    }

    /**
     * Adds an activity outside the lifecycle callbacks. Pair this with
     * specialRemoveForImmersiveHintDialog, because a destroy callback removes only one equal
     * entry.
     */
    public static void specialAddForImmersiveHintDialog(Activity activity) {
        instance.add(activity);
    }

    public static void specialRemoveForImmersiveHintDialog(Activity activity) {
        instance.remove(activity);
    }

    public static void exit() {
        instance.clear();
    }

    /**
     * 获取栈内最顶部的Activity
     */
	public static Activity getTop() {
		// ConditionSimple(null) matches every entry, so this returns the last element even if it
		// is finishing, or null when the list is empty.
		return instance.top(new ConditionSimple(null));
	}

    /**
     * 获取栈内最顶部的未finish/destroy的activity
     */
    public static Activity getTopWithoutFinish() {
        // Skips finishing activities from the top down.
        return instance.top(new ConditionWithoutFinish());
    }

    public static Activity getTop(final IConditionListener listener) {
        return instance.top(new ConditionSimple(listener));
    }

    @Deprecated
    public static Pair<Activity, Activity> getTopPair() {
        return instance.topPair();
    }

    /**
     * 判断满足listener条件的activity是否可见,不可见时应该尝试finish
     * @param listener 符合条件的目标可能不在top或不可见，必须明确目标
     * @return true 创建于listener包含的activity的任意页面可见,false需要丢弃掉的页面
     */
    public static boolean isTopVisible(IConditionListener listener) {
		return instance.hasTopVisible(listener);
    }

	/**
	 * 获取在栈内给定的activity之前的activity
	 */
	public static Activity getAfter(Activity curActivity) {
		return instance.indexOfBefore(curActivity);
	}

    public static void destroy(Application application) {
        instance.unregister(application);
    }

    /**
     * 关闭除指定类型外的所有Activity
     */
    public static void killActivity(Class<?> clazz) {
        // Removes and finishes every activity whose exact class differs from clazz, keeping all
        // instances of clazz.
        instance.killActivityExcept(clazz);
    }

    /**
     * Removes and finishes every instance of exactly clazz and leaves other activities in place.
     */
    public void killActivity1(Class<?> clazz) {
        if (mActivityLinkedList == null)
            return;
        synchronized (ActivityStack.class) {
            Iterator<Activity> iterator = mActivityLinkedList.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                if (activity.getClass().equals(clazz)) {
                    iterator.remove();
                    activity.finish();
                }
            }
        }
    }

    public void killActivityExcept(Class<?> clazz) {
        if (mActivityLinkedList == null)
            return;

        synchronized (ActivityStack.class) {
            Iterator<Activity> iterator = mActivityLinkedList.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                if (!activity.getClass().equals(clazz)) {
                    iterator.remove();
                    activity.finish();
                }
            }
        }
    }

    /**
     * Null listeners are ignored by both register and unregister.
     */
    public static void registerAppBroughtToBackgroundListener(AppBroughtToBackgroundListener listener) {
        if (listener != null)
            instance.mAppBroughtToBackgroundListeners.offer(listener);
    }

    public static void unregisterAppBroughtToBackgroundListener(AppBroughtToBackgroundListener listener) {
        if (listener != null)
            instance.mAppBroughtToBackgroundListeners.remove(listener);
    }

    public interface IConditionListener {
		boolean onCompare(final Activity activity);
	}

	/**
	 * A null inner listener matches every activity.
	 */
	static class ConditionSimple implements IConditionListener {

		private final IConditionListener mListener;

		ConditionSimple(IConditionListener listener) {
			mListener = listener;
		}

		@Override
		public boolean onCompare(Activity activity) {
			return mListener != null ? mListener.onCompare(activity) : true;
		}
	}

	/**
	 * Matches only activities that are not finishing.
	 */
	public static class ConditionWithoutFinish extends ConditionSimple {

		public ConditionWithoutFinish() {
			super(new IConditionListener() {
				@Override
				public boolean onCompare(Activity activity) {
					return !activity.isFinishing();
				}
			});
		}
	}

	public interface IStackListener {
        void onNewActivityCreated(Activity activity, Bundle savedInstanceState);
		void onActivityResumed(Activity activity);
	}

    /**
     * Both methods are called only on state transitions, in registration order.
     */
    public interface AppBroughtToBackgroundListener {
	    void onAppBroughtToForeground();
	    void onAppBroughtToBackground();
    }
}
