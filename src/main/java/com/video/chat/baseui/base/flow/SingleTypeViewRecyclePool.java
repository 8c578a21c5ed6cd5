/*
 * Holds recycled views of a single kind in first-in, first-out order so an adapter can reuse them
 * instead of inflating new ones; nothing checks the type of the views it is given.
 */
package com.video.chat.baseui.base.flow;

import android.view.View;

import java.util.Collection;
import java.util.LinkedList;

/**
 * 其内只装一种视图的容器。
 * 要求容器内视图的类型必须与预置ViewType保持一致，因为该容器并没有对容器内视图的类型进行检测。
 * <pre/>
 * 最好配合Adapter使用。
 * 比如： {@link android.widget.BaseAdapter}
 * 比如： {@link android.support.v7.widget.RecyclerView.Adapter}
 */
public class SingleTypeViewRecyclePool {
    private final LinkedList<View> mRecycledViews = new LinkedList<>();

    public View obtain() {
        // Returns null when the pool is empty, so the caller must then create a view.
        return mRecycledViews.poll();
    }

    /**
     * @param view 不会检测你传的是哪一个type。这个交由你来把关。
     */
    public void recycle(View view) {
        if (null != view) {
            mRecycledViews.offer(view);
        }
    }

    /**
     * @param views 不会检测你传的是哪一个type。这个交由你来把关。
     */
    public void recycle(Collection<View> views) {
        if ((null != views) && (views.size() > 0)) {
            // Unlike the single-view overload, null elements inside the collection are added as
            // they are.
            mRecycledViews.addAll(views);
        }
    }

    public void clear() {
        mRecycledViews.clear();
    }

}
