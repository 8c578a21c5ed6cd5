/*
 * Drives the feedback screen: it keeps the chosen category and the picked photo file, runs the
 * permission and album flow, and submits the feedback. When the intent arrives it registers a
 * multiple-permission launcher and wraps it in a PermissionNoticeUtils helper; a photo tap shows
 * that helper's permission dialog and, once permission is granted, opens the system album. Submit
 * rejects empty text, then uploads the photo first when one is picked and passes its URL and
 * upload session to the feedback request, or sends the text alone. Success toasts and closes the
 * screen; a failed request only toasts.
 */
package com.video.chat.controller.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.video.chat.VCSdk;
import com.video.chat.baseui.tools.permission.PermissionNoticeUtils;
import com.video.chat.baseui.tools.permission.PermissionsTypeV2;
import com.video.chat.baseui.tools.permission.SimpleIonDialogClickListener;
import com.video.chat.module.album.AlbumCallback;
import com.video.chat.module.album.AlbumModule;
import com.video.chat.module.upload.UploadCallback;
import com.video.chat.module.upload.entity.UploadEntity;
import com.video.chat.module.user.UserData;
import com.video.chat.util.event.EventProxy;
import com.yikt.tc.R;

import java.io.File;
import java.util.Map;

public class FeedbackPresenter extends FeedbackContract.IPresenter implements FeedbackContract.IModel.IModelCallback {

    /**
     * Last file picked from the album; null means submit sends text only.
     */
    private File mFile;

    private String mQuestionType;

    /**
     * Stays null if the activity was missing or finishing at registration time, and then photo
     * taps do nothing.
     */
    private PermissionNoticeUtils mPermissionNoticeUtils = null;

    /**
     * AndroidX rejects registerForActivityResult once the activity is STARTED, so it runs from the
     * intent callback rather than when the photo button is tapped.
     */
    private void registerForActivityResult() {
        final FragmentActivity activity = mView.onProvideActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ActivityResultLauncher<String[]> launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                // Publishes the permission result map on EventProxy keyed by the helper's
                // hashCode; the field is assigned right after registration, before any result can
                // arrive.
                EventProxy.notifyEvent(mPermissionNoticeUtils.hashCode(), result);
            }
        });
        mPermissionNoticeUtils = new PermissionNoticeUtils(launcher);
    }

    @Override
    protected void onIViewReceivedIntent(Intent intent, boolean isCreate, Bundle savedInstanceState) {
        super.onIViewReceivedIntent(intent, isCreate, savedInstanceState);
        registerForActivityResult();
    }

    @Override
    protected final void onIViewCreated() {
        mModel.setCallback(this);
        // The view answers by preselecting the first category, which comes back into
        // saveSelectQuestion.
        mView.onReceiveQuestionData(mModel.getQuestionData(mView.onProvideActivity()));
    }

    @Override
    protected void onIViewResumed() {
        super.onIViewResumed();
    }

    @Override
    protected final void onIViewDestroyed() {
        super.onIViewDestroyed();
    }

    @Override
    public void toSubmitFeedback(String feedback) {
        if (TextUtils.isEmpty(feedback)) {
            mView.onReceivedToastNotify(R.string.feedback_no_content_hint);
            return;
        }
        if (mFile != null) {
            // Feedback is sent only when the upload reports exactly one entity; its URL and the
            // upload session are passed on.
            VCSdk.upload().upload(mView.onProvideActivity(), 4, new UploadCallback() {
                @Override
                public void onUploadStarted() {
                }

                @Override
                public void onUploadSucceed(String session, UploadEntity[] entities) {
                    if (entities != null && entities.length == 1) {
                        UploadEntity feedbackPhotoUrl = entities[0];
                        requestFeedback(feedback, feedbackPhotoUrl.url, session);
                    }
                }

                @Override
                public void onUploadFailed(int errNo) {

                }

                @Override
                public void onUploadProgressUpdated(int errNo, int finishCount, File file, long uploadFinish, long uploadTotal, long allFileUploadFinish, long allUploadFileTotal) {

                }
            }, mFile);
        } else {
            requestFeedback(feedback, null, null);
        }
    }

    private void requestFeedback(String feedback, String imgUrl, String session) {
        // mQuestionType may be null when no categories were loaded; imgUrl and session are null
        // for text-only feedback.
        new UserData().feedback(mView.onProvideActivity(), mQuestionType, feedback, imgUrl, session, new UserData.IFeedbackListener() {
            @Override
            public void onSuccess() {
                mView.onReceivedToastNotify(R.string.str_operation_success);
                mView.onReceivedFinishInstructions();
            }

            @Override
            public void onError(int errNo, String errMsg) {
                mView.onReceivedToastNotify(R.string.str_operation_fail);
            }
        });
    }

    @Override
    public void saveSelectQuestion(String questionType) {
        this.mQuestionType = questionType;
    }

    @Override
    public void selectQuestionPhoto() {
        requestPermission();

    }

    private void openAlbum() {
        VCSdk.album().selectSingleImageFromSystemAlbum(mView.onProvideActivity(), AlbumModule.TYPE_SQUARE, new AlbumCallback() {
            @Override
            public void onSelectSucceed(File file) {
                // Assigned even when null, so a null result clears an earlier pick; the preview
                // only updates for a real file.
                FeedbackPresenter.this.mFile = file;
                if (file != null) {
                    mView.onReceivedSelectPhoto(file.getAbsolutePath());
                }
            }

            @Override
            public void onSelectFailed(int errNo) {

            }

            @Override
            public void onSelectCanceled() {

            }
        });
    }

    private void requestPermission() {
        if (mPermissionNoticeUtils != null) {
            // The CAMERA_DETECTION permission type gates the album here, and only a granted result
            // opens it.
            mPermissionNoticeUtils.showPermissionDialog(mView.onProvideActivity(), PermissionsTypeV2.CAMERA_DETECTION, new SimpleIonDialogClickListener() {
                @Override
                public void onPermissionResult(boolean isSuccess, PermissionsTypeV2 permissionsType, long currentTime) {
                    if (isSuccess) {
                        openAlbum();
                    }
                }
            });
        }
    }

}
