package com.video.chat.baseui.tools.hint.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.video.chat.baseui.tools.hint.HintAction;
import com.video.chat.baseui.tools.hint.dialog.custom.LoadingDialog;
import com.video.chat.baseui.tools.hint.dialog.holder.OldUniversalDialogHolder;
import com.video.chat.baseui.tools.hint.dialog.holder.UniversalDialogHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handle of one dialog shown through the app's hint queue. Within an activity a dialog of lower
 * priority never covers one of higher priority: it waits and shows when the higher ones are gone.
 * A dialog of the same or higher priority shows at once.
 * <p>
 * Priorities: {@link AutoPriorityProvider#providePriority()} when the dialog has one (the loading
 * dialogs -2), else {@link #PRIORITY_DEFAULT}.
 */
public final class DialogHint {

    /** A dialog that DialogHint can show and hide. */
    public interface BizarreTypeDialog {
        void show();

        void dismiss();

        boolean isShowing();

        Activity provideActivity();
    }

    /** A dialog that names its own priority. */
    public interface AutoPriorityProvider {
        @DialogPriority
        int providePriority();
    }

    /** A dialog whose cancel rule can be changed after it was made. */
    public interface RedefinableDialog {
        void redefineCancelable(boolean isCancelable);

        void redefineCancelableOutsideTouch(boolean isCancelableOutsideTouch);
    }

    /** A dialog that reports being cancelled (back or touch outside). */
    public interface Able2ListenCancelDialog {
        void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener);
    }

    /** A dialog whose view reports being attached to and detached from its window. */
    public interface Able2ListenViewAttachWindowStatusDialog {
        void addAttachStatusListener(View.OnAttachStateChangeListener listener);
    }

    /**
     * Loading dialogs sit below this at -2. A default dialog asked for over a loading one shows at
     * once, while a loading dialog asked for over a default one waits.
     */
    @DialogPriority
    public static final int PRIORITY_DEFAULT = 0;

    /** Showing and waiting hints, guarded by DialogHint.class. */
    private static final List<DialogHint> sShowing = new ArrayList<>();
    /**
     * A hint is in at most one of the two lists; show() moves it from waiting to showing.
     */
    private static final List<DialogHint> sWaiting = new ArrayList<>();

    private final BizarreTypeDialog mDialog;
    private final int mPriority;

    /**
     * Held here because the dialog may keep its listeners weakly.
     */
    private final View.OnAttachStateChangeListener mAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Detaching means the dialog's window is gone, whether by dismiss or with its
            // activity.
            onGone(DialogHint.this);
        }
    };

    private DialogHint(BizarreTypeDialog dialog) {
        mDialog = dialog;
        // The priority is read once here; a later change in the dialog is not seen.
        mPriority = dialog instanceof AutoPriorityProvider ? ((AutoPriorityProvider) dialog).providePriority() : PRIORITY_DEFAULT;
        // Only one hook is set. For a dialog that has neither, its end is noticed only when a
        // later show or hide prunes the lists.
        if (dialog instanceof Able2ListenViewAttachWindowStatusDialog) {
            ((Able2ListenViewAttachWindowStatusDialog) dialog).addAttachStatusListener(mAttachListener);
        } else if (dialog instanceof UniversalDialog) {
            ((UniversalDialog) dialog).mDialog.setOnDismissListener(d -> onGone(this));
        }
    }

    public static DialogHint make(BizarreTypeDialog dialog) {
        return new DialogHint(dialog);
    }

    public static DialogHint makeLoadingDialog(Activity activity) {
        return make(new LoadingDialog(activity, null));
    }

    public static DialogHint make(DialogConfig.Type type, Activity activity, int content, int confirmText, HintAction confirmAction) {
        // getText keeps any styled spans of the resource text.
        return make(type, activity, activity.getText(content), confirmText, confirmAction);
    }

    public static DialogHint make(DialogConfig.Type type, Activity activity, CharSequence content, int confirmText, HintAction confirmAction) {
        return make(new UniversalDialog(type, activity, content, activity.getText(confirmText), confirmAction, null, null));
    }

    public static DialogHint make(DialogConfig.Type type, Activity activity, int content, int confirmText, HintAction confirmAction,
                                  int cancelText, HintAction cancelAction) {
        return make(new UniversalDialog(type, activity, activity.getText(content), activity.getText(confirmText), confirmAction,
                activity.getText(cancelText), cancelAction));
    }

    public DialogHint redefineCancelable(boolean isCancelable) {
        if (mDialog instanceof RedefinableDialog) {
            ((RedefinableDialog) mDialog).redefineCancelable(isCancelable);
        }
        return this;
    }

    public DialogHint redefineCancelableOutsideTouch(boolean isCancelableOutsideTouch) {
        if (mDialog instanceof RedefinableDialog) {
            ((RedefinableDialog) mDialog).redefineCancelableOutsideTouch(isCancelableOutsideTouch);
        }
        return this;
    }

    /**
     * Also tells the listener when the dialog is cancelled, for dialogs that report it.
     */
    public DialogHint extraSetOutsideCancelListener(DialogInterface.OnCancelListener listener) {
        if (mDialog instanceof Able2ListenCancelDialog) {
            ((Able2ListenCancelDialog) mDialog).setOnCancelListener(listener);
        }
        return this;
    }

    /**
     * Shows the dialog now, or once the dialogs of higher priority in its activity are gone.
     * Does nothing when its activity is gone or finishing.
     */
    public void show() {
        // Checked outside the lock; UniversalDialog.show() checks isFinishing again.
        Activity activity = mDialog.provideActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        synchronized (DialogHint.class) {
            // Pruning first stops a dialog that was closed some other way from holding back lower
            // ones.
            prune();
            // Calling show() again on a hint that is already showing does nothing.
            if (sShowing.contains(this)) {
                return;
            }
            // Strictly greater, so an equal priority shows at once on top. With nothing of the
            // activity showing, highestShowing gives MIN_VALUE and any priority passes.
            if (highestShowing(activity) > mPriority) {
                if (!sWaiting.contains(this)) {
                    sWaiting.add(this);
                }
                return;
            }
            sWaiting.remove(this);
            sShowing.add(this);
        }
        // Called outside the lock. The hint already counts as showing, so a lower one asked for
        // meanwhile waits.
        mDialog.show();
    }

    /**
     * Hides every dialog, shown or waiting, of the activity.
     */
    public static void hideOwnDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        // Collected under the lock and dismissed outside it. The hints are already out of both
        // lists, so the onGone that a dismiss triggers finds nothing to remove.
        List<DialogHint> hide = new ArrayList<>();
        synchronized (DialogHint.class) {
            // MAX_VALUE as the bound takes every priority.
            collect(sWaiting, activity, Integer.MAX_VALUE, hide);
            collect(sShowing, activity, Integer.MAX_VALUE, hide);
        }
        for (DialogHint hint : hide) {
            hint.mDialog.dismiss();
        }
    }

    /**
     * Hides every dialog, shown or waiting, whose priority is the given one or lower; waiting
     * dialogs above it may show then.
     */
    public static void hideBelowPriority(@DialogPriority int priority) {
        List<DialogHint> hide = new ArrayList<>();
        synchronized (DialogHint.class) {
            // A null activity matches the hints of every activity.
            collect(sWaiting, null, priority, hide);
            collect(sShowing, null, priority, hide);
        }
        for (DialogHint hint : hide) {
            hint.mDialog.dismiss();
        }
        // Runs only after every dismiss, so a waiting hint above the priority is not held back by
        // one that is about to go.
        for (DialogHint hint : hide) {
            showWaiting(hint.mDialog.provideActivity());
        }
    }

    private static void collect(List<DialogHint> from, Activity activity, int maxPriority, List<DialogHint> to) {
        Iterator<DialogHint> iterator = from.iterator();
        while (iterator.hasNext()) {
            DialogHint hint = iterator.next();
            // Removing through the iterator keeps the loop from throwing
            // ConcurrentModificationException.
            if ((activity == null || hint.mDialog.provideActivity() == activity) && hint.mPriority <= maxPriority) {
                iterator.remove();
                to.add(hint);
            }
        }
    }

    /** Drops the dialogs that are no longer showing, or whose activity is gone. */
    private static void prune() {
        Iterator<DialogHint> iterator = sShowing.iterator();
        while (iterator.hasNext()) {
            DialogHint hint = iterator.next();
            // A showing hint counts only while its dialog is up. A waiting hint stays until its
            // activity is gone or finishing.
            if (!hint.mDialog.isShowing() || hint.mDialog.provideActivity() == null) {
                iterator.remove();
            }
        }
        iterator = sWaiting.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().mDialog.provideActivity();
            if (activity == null || activity.isFinishing()) {
                iterator.remove();
            }
        }
    }

    private static int highestShowing(Activity activity) {
        int highest = Integer.MIN_VALUE;
        for (DialogHint hint : sShowing) {
            // Activities are compared by identity; dialogs of other activities never hold one
            // back.
            if (hint.mDialog.provideActivity() == activity && hint.mPriority > highest) {
                highest = hint.mPriority;
            }
        }
        return highest;
    }

    private static void onGone(DialogHint hint) {
        synchronized (DialogHint.class) {
            sShowing.remove(hint);
        }
        // Outside the lock; showWaiting takes the lock itself.
        showWaiting(hint.mDialog.provideActivity());
    }

    /** Shows the waiting dialog of highest priority of the activity, if nothing higher shows. */
    private static void showWaiting(Activity activity) {
        if (activity == null) {
            return;
        }
        DialogHint next = null;
        synchronized (DialogHint.class) {
            prune();
            for (DialogHint hint : sWaiting) {
                // Strict >, so among equal priorities the one queued first is chosen. Only one
                // waiting hint is shown per call.
                if (hint.mDialog.provideActivity() == activity && (next == null || hint.mPriority > next.mPriority)) {
                    next = hint;
                }
            }
        }
        if (next != null) {
            // show() decides again and may queue the hint anew if a higher one appeared in the
            // meantime.
            next.show();
        }
    }

    /**
     * The plain hint: a message with one or two buttons, behaving as its type is configured.
     */
    private static final class UniversalDialog implements BizarreTypeDialog, RedefinableDialog, Able2ListenCancelDialog {
        private final Activity mActivity;
        private final Dialog mDialog;
        private final boolean mActionDismiss;

        UniversalDialog(DialogConfig.Type type, Activity activity, CharSequence content, CharSequence confirmText,
                        HintAction confirmAction, CharSequence cancelText, HintAction cancelAction) {
            // The cancel rules and whether a button tap dismisses come from the type's config,
            // read once here.
            DialogTypeConfig config = DialogHintManager.$().getConfig(type);
            mActivity = activity;
            mActionDismiss = config.isActionDismiss();
            mDialog = new Dialog(activity);
            // Must come before any content is set; requestWindowFeature throws once the window has
            // content.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            UniversalDialogHolder holder = new OldUniversalDialogHolder(activity, mDialog);
            Window window = mDialog.getWindow();
            if (window != null) {
                // Transparent, so only the holder's own layout background shows and not the
                // default window frame.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            holder.updateTitle(null);
            holder.updateContent(content);
            // Both actions are wrapped, so even a null action gives a tap that may dismiss.
            holder.updateButtonText(confirmText, wrap(confirmAction), cancelText, wrap(cancelAction));
            mDialog.setCancelable(config.isCancelable());
            mDialog.setCanceledOnTouchOutside(config.isCancelableTouchOutside());
        }

        private HintAction wrap(final HintAction action) {
            return new HintAction() {
                @Override
                public void onAction() {
                    if (action != null) {
                        action.onAction();
                    }
                    // When the config does not dismiss on an action, the dialog stays up until the
                    // action or the user closes it.
                    if (mActionDismiss) {
                        dismiss();
                    }
                }
            };
        }

        @Override
        public void show() {
            // Nothing is shown for a finishing activity, and a dialog already up is not shown
            // twice.
            if (!mActivity.isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
        }

        @Override
        public void dismiss() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public boolean isShowing() {
            return mDialog.isShowing();
        }

        @Override
        public Activity provideActivity() {
            return mActivity;
        }

        @Override
        public void redefineCancelable(boolean isCancelable) {
            mDialog.setCancelable(isCancelable);
        }

        @Override
        public void redefineCancelableOutsideTouch(boolean isCancelableOutsideTouch) {
            mDialog.setCanceledOnTouchOutside(isCancelableOutsideTouch);
        }

        @Override
        public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            // The cancel listener is separate from the dismiss listener that DialogHint may set,
            // so both stay in place.
            mDialog.setOnCancelListener(onCancelListener);
        }
    }
}
