/*
 * Shows a full-screen-style prompt explaining why camera or camera-and-microphone access is
 * needed, configured entirely by a PermissionsTypeV2 value. setPermissionsType stores that value
 * in the fragment arguments and keeps the activity weakly; show() then stamps the time and adds
 * the fragment through that activity. onViewCreated reads the type back to pick the texts, button
 * label and permission rows. Clicking the button dismisses the dialog and reports false, the type
 * and the show time to the IonDialogClickListener, while cancels are forwarded to a separate
 * cancel listener.
 */
package com.video.chat.baseui.tools.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.R;
import com.video.chat.baseui.base.BaseDialogFragment;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;

import java.lang.ref.WeakReference;

public class PermissionsDialogV2 extends BaseDialogFragment implements DialogHint.BizarreTypeDialog, DialogHint.AutoPriorityProvider, DialogHint.Able2ListenCancelDialog {

    /**
     * Held weakly so the dialog does not keep the activity alive; show() and provideActivity()
     * both read it, so setPermissionsType must be called before either.
     */
    private WeakReference<FragmentActivity> mActivity;
    private IonDialogClickListener mIonDialogClickListener;
    private DialogInterface.OnCancelListener mCancelListener;

    private PermissionsTypeV2 mPermissionsType;
    /**
     * Epoch milliseconds set by show() and passed to the listener on click; stays 0 if show() is
     * never called.
     */
    private long showTime = 0L;

    /**
     * The type goes into the arguments Bundle, which the fragment framework restores after
     * recreation, while the activity reference lives only in this field.
     */
    public void setPermissionsType(FragmentActivity activity, PermissionsTypeV2 permissionsType) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("PermissionsTypeV2", permissionsType);
        setArguments(bundle);

        mActivity = new WeakReference<>(activity);
    }

    public PermissionsDialogV2() {
        // The style is set in the constructor so it is in place before the framework builds the
        // dialog.
        setStyle(STYLE_NO_FRAME, R.style.CustomDialogFragmentWithClipBoard);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.permissions_dialog_v2_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if no arguments were set; a Bundle without this key yields null
        // and takes the closing branch below.
        mPermissionsType = (PermissionsTypeV2) requireArguments().getSerializable("PermissionsTypeV2");
        BaseTextView tvButton = view.findViewById(R.id.submitView);
        tvButton.setOnClickListener(mClickListener);
        BaseTextView tvContent = view.findViewById(R.id.mTvContent);
        BaseTextView tvDesc = view.findViewById(R.id.mTvDesc);
        if (mPermissionsType != null) {
            // A title resource of -1 means no title, which hides the title view.
            if (mPermissionsType.getTitleStringRes() == -1) {
                tvContent.setVisibility(View.GONE);
            } else {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(mPermissionsType.getTitleStringRes());
            }
            // When a permission-name resource is set, its string fills both the first and second
            // format arguments of the text; every PermissionsTypeV2 constant uses -1, so all of
            // them take the plain branch.
            if (mPermissionsType.getPermissionStringRes() != -1) {
                tvDesc.setText(Html.fromHtml(getResources().getString(mPermissionsType.getTextStringRes(), getString(mPermissionsType.getPermissionStringRes()), getString(mPermissionsType.getPermissionStringRes()))));
            } else {
                tvDesc.setText(Html.fromHtml(getResources().getString(mPermissionsType.getTextStringRes())));
            }
            // Types 0, 1 and 5 label the button with permissions_determine, 2 and 4 with
            // permissions_go_to_set, and 3 with permissions_request_again; any other value keeps
            // the layout's label.
            if (mPermissionsType.getType() == 0) {
                tvButton.setVisibility(View.VISIBLE);
                tvButton.setText(getResources().getString(R.string.permissions_determine));
            } else if (mPermissionsType.getType() == 1) {
                tvButton.setVisibility(View.VISIBLE);
                tvButton.setText(getResources().getString(R.string.permissions_determine));
            } else if (mPermissionsType.getType() == 2) {
                tvButton.setVisibility(View.VISIBLE);
                tvButton.setText(getResources().getString(R.string.permissions_go_to_set));
            } else if (mPermissionsType.getType() == 3) {
                tvButton.setVisibility(View.VISIBLE);
                tvButton.setText(getResources().getString(R.string.permissions_request_again));
            } else if (mPermissionsType.getType() == 4) {
                tvButton.setVisibility(View.VISIBLE);
                tvButton.setText(getResources().getString(R.string.permissions_go_to_set));
            } else if (mPermissionsType.getType() == 5) {
                tvButton.setVisibility(View.VISIBLE);
                tvButton.setText(getResources().getString(R.string.permissions_determine));
            }

            // Permission type 0 shows both the camera and microphone rows and 1 shows only the
            // camera row; other values leave both rows as the layout sets them.
            if (mPermissionsType.getPermissionType() == 0) {
                view.findViewById(R.id.mLlCamera).setVisibility(View.VISIBLE);
                view.findViewById(R.id.mLlMicrophone).setVisibility(View.VISIBLE);
            } else if (mPermissionsType.getPermissionType() == 1) {
                view.findViewById(R.id.mLlCamera).setVisibility(View.VISIBLE);
                view.findViewById(R.id.mLlMicrophone).setVisibility(View.GONE);
            }
        } else {
            // Without a type there is nothing to show: if there is no dialog, the fragment
            // dismisses and tells the listener through onDismiss; otherwise cancelling the dialog
            // goes through onCancel, so the cancel listener is told instead.
            if (getDialog() == null) {
                dismiss();
                if (mIonDialogClickListener != null) {
                    mIonDialogClickListener.onDismiss();
                }
            } else {
                getDialog().cancel();
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The base handling runs first, then the stored cancel listener, if one is set, is told.
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mCancelListener = onCancelListener;
    }

    public void setIonDialogClickListener(IonDialogClickListener ionDialogClickListener) {
        mIonDialogClickListener = ionDialogClickListener;
    }

    private final OnBaseClickListener mClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View v) {
            if (v != null) {
                PermissionsDialogV2.this.onClick(v);
            }
        }
    };

    /**
     * Only the submit button reacts: the dialog is dismissed first, then the listener receives
     * false together with the type and the show time.
     */
    private void onClick(View v) {
        if (v.getId() == R.id.submitView) {
            dismiss();
            if (mIonDialogClickListener != null) {
                mIonDialogClickListener.onPermissionResult(false, mPermissionsType, showTime);
            }
        }
    }

    @Override
    public void show() {
        // The time is stamped before the fragment is added under its simple class name as the tag;
        // if the activity has been collected, nothing is shown.
        showTime = System.currentTimeMillis();
        if (mActivity.get() != null) {
            FragmentActivity activity = mActivity.get();
            if (activity != null) {
                super.show(activity.getSupportFragmentManager(), PermissionsDialogV2.class.getSimpleName());
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            // dismissAllowingStateLoss lets this run after the activity has saved its state, and
            // any exception it throws is swallowed.
            super.dismissAllowingStateLoss();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean isShowing() {
        // Counts as showing while the fragment is attached to an activity, without checking the
        // dialog itself.
        return getActivity() != null;
    }

    @Override
    public Activity provideActivity() {
        // May be null once the activity has been collected.
        return mActivity.get();
    }

    @Override
    public int providePriority() {
        // Fixed priority of 200 reported to DialogHint through AutoPriorityProvider.
        return 200;
    }

    /**
     * Callbacks to the dialog's owner: onPermissionResult after the button is clicked and
     * onDismiss when the dialog closes for lack of a type.
     */
    public interface IonDialogClickListener {
        void onPermissionResult(boolean confirmToReapply, PermissionsTypeV2 oldPermissionsType, long showTime);

        void onDismiss();

        void onExternalDismiss();
    }

}
