/*
 * Fragment base offering guarded ways to open activities and to find sibling fragments. Each start
 * method reads the host with getActivity and proceeds only when checkRun finds it present and not
 * finishing. It then merges optional extras into the intent, swallows any exception from the start
 * call, reports success as a boolean and applies a pending transition. The Class overloads build
 * an explicit Intent and delegate to the Intent overloads. The plain ones use the push-left
 * animations; the WithPendingTransition ones take caller animation ids.
 */
package com.video.chat.baseui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.video.chat.baseui.R;
import com.video.chat.util.CollectionUtil;

import java.util.List;

public class BaseFragment extends Fragment {

    protected <T extends View> T findViewById(int id) {
        View view = getView();
        // Returns null while the fragment has no view, before onCreateView or after its view is
        // destroyed. The cast is unchecked, so a wrong T only fails where the caller uses the
        // result.
        return view != null ? (T) view.findViewById(id) : null;
    }

    /**
     * True only for a non-null activity that is not finishing; every launch path checks this
     * before touching the activity.
     */
    protected final boolean checkRun(Activity t) {
        return (t != null && !t.isFinishing());
    }

    @Deprecated
    protected final boolean checkRun() {
        Activity t = getActivity();
        return checkRun(t);
    }

    protected boolean startEnterActivity(Class cls) {
        return startEnterActivity(cls, new Bundle());
    }

    protected boolean startEnterActivity(Class dstActivity, Bundle extras) {
        if (dstActivity == null) {
            return false;
        }
        boolean success = false;
        Activity t = this.getActivity();
        if (checkRun(t)) {
            Intent intent = new Intent(t, dstActivity);
            success = startEnterActivity(intent, extras);
        }
        return success;
    }

    protected boolean startEnterActivity(Intent intent) {
        return startEnterActivity(intent, null);
    }

    /**
     * Extras are merged into the given Intent itself, so the caller's Intent is changed. A throw
     * from startActivity, such as no matching activity, is swallowed and yields false with no
     * animation.
     */
    protected boolean startEnterActivity(Intent intent, Bundle extras) {
        if (intent == null) {
            return false;
        }
        boolean success = false;
        Activity t = this.getActivity();
        if (checkRun(t)) {
            if (extras != null) {
                intent.putExtras(extras);
            }
            try {
                startActivity(intent);
                success = true;
            } catch (Exception e) {
            }
            if (success) {
                // overridePendingTransition has to follow the start call to affect the transition
                // it began, so it runs only after a successful start.
                animLeftToRight(t);
            }
        }
        return success;
    }

    protected void animLeftToRight(Activity t) {
        if (checkRun(t)) {
            t.overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
        }
    }

    public boolean startEnterActivityForResult(Class dstActivity,
                                               int requestCode) {
        return startEnterActivityForResult(dstActivity, null, requestCode);
    }

    protected boolean startEnterActivityForResult(Class dstActivity,
                                                  Bundle extras, int requestCode) {
        if (dstActivity == null) {
            return false;
        }
        boolean success = false;
        Activity t = this.getActivity();
        if (checkRun(t)) {
            Intent intent = new Intent(t, dstActivity);
            success = startEnterActivityForResultWithPendingTransition(intent,
                    extras, requestCode, R.anim.push_left_in,
                    R.anim.push_left_out);
        }
        return success;
    }

    protected boolean startEnterActivityForResultWithPendingTransition(
            Intent intent, Bundle extras, int requestCode, int enterAnim,
            int exitAnim) {
        if (intent == null) {
            return false;
        }
        boolean success = false;
        Activity t = this.getActivity();
        if (checkRun(t)) {
            if (extras != null) {
                intent.putExtras(extras);
            }
            try {
                // Started through the fragment, not the activity, so the result for requestCode is
                // routed back to this fragment's onActivityResult.
                this.startActivityForResult(intent, requestCode);
                success = true;
            } catch (Exception e) {
            }
            // The activity is checked again after the launch, before the transition is overridden.
            if (success && checkRun(t)) {
                t.overridePendingTransition(enterAnim, exitAnim);
            }
        }
        return success;
    }

    protected boolean startEnterActivityWithPendingTransition(Class cls,
                                                              int enterAnim, int exitAnim) {
        return startEnterActivityWithPendingTransition(cls, null, enterAnim,
                exitAnim);
    }

    protected boolean startEnterActivityWithPendingTransition(Class cls,
                                                              Bundle extras, int enterAnim, int exitAnim) {
        if (cls == null) {
            return false;
        }
        boolean success = false;
        Activity t = this.getActivity();
        if (checkRun(t)) {
            Intent intent = new Intent(t, cls);
            success = startEnterActivityWithPendingTransition(intent, extras,
                    enterAnim, exitAnim);
        }
        return success;
    }

    protected boolean startEnterActivityWithPendingTransition(Intent intent,
                                                              Bundle extras, int enterAnim, int exitAnim) {
        if (intent == null) {
            return false;
        }
        boolean b = false;
        Activity t = this.getActivity();
        if (checkRun(t)) {
            if (extras != null) {
                intent.putExtras(extras);
            }
            try {
                this.startActivity(intent);
                b = true;
            } catch (Exception e) {
            }
            if (b && checkRun(t)) {
                t.overridePendingTransition(enterAnim, exitAnim);
            }
        }
        return b;
    }

    /**
     * Matches by exact class with ==, so a subclass instance does not match, and the first match
     * in the manager's list order wins. Null is returned when there is no manager, no fragments or
     * no match. getFragmentManager is the manager holding this fragment, so siblings are searched,
     * not children.
     */
    public Fragment getTargetFragment(Class classFragment) {
        FragmentManager fm = this.getFragmentManager();
        if (fm == null) {
            return null;
        }
        List<Fragment> fragments = fm.getFragments();
        if (CollectionUtil.isEmpty(fragments)) {
            return null;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Class<?> clazz = fragment.getClass();
                if (clazz == classFragment) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
