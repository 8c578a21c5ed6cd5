/*
 * Runs one gallery pick on a screen with no transition animations and reports the chosen Uri to
 * the caller's callback. The static entry point parks the callback in a static field and starts
 * the activity with the MIME type. receiveParam moves the callback into the instance, clears the
 * static, maps the MIME prefix to a MediaStore collection and registers the pick contract.
 * initData depends on receiveParam having run first, because that is the only place mLauncher is
 * set; it then launches the pick. The result callback forwards the Uri and closes the screen.
 */
package com.video.chat.module.album.receive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.video.chat.baseui.base.BaseActivity;

public final class AlbumDataTransformActivity extends BaseActivity {
    private static final String KEY_MIME = "mime";

    /**
     * Holds a single pending callback between selectAlbumImage and receiveParam, so a second call
     * made before the screen reads it replaces the first one.
     */
    private static AlbumDataTransformActivityCallback mCallbackTransformer;
    private AlbumDataTransformActivityCallback mCallback;
    private String mMime = "image/*";
    private Uri mContentType;

    private ActivityResultLauncher<String[]> mLauncher;

    /**
     * 跳转到相册
     *
     * @param context 上下文
     */
    public static void selectAlbumImage(Context context, String mimeContentType, AlbumDataTransformActivityCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback can not be null!");
        }
        if (context == null) {
            throw new IllegalArgumentException("context can not be null!");
        }
        mCallbackTransformer = callback;
        final Intent dataTransform = new Intent(context, AlbumDataTransformActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            dataTransform.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        dataTransform.putExtra(KEY_MIME, mimeContentType);
        context.startActivity(dataTransform);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void receiveParam() {
        final Intent intent = getIntent();
        if (intent != null) {
            final String mimeType = intent.getStringExtra(KEY_MIME);
            if (mimeType != null && mimeType.length() > 0) {
                mMime = mimeType;
                if (mimeType.startsWith("video")) {
                    mContentType = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (mimeType.startsWith("image")) {
                    mContentType = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
            }
        }

        setDefaultTransitionAnim(false);
        overridePendingTransition(0, 0);

        // Taking the callback and clearing the static means only the first instance started after
        // selectAlbumImage gets it. Any other instance finds null, never registers a launcher and
        // closes in initData.
        final AlbumDataTransformActivityCallback callback = mCallback = mCallbackTransformer;
        mCallbackTransformer = null;

        if (callback != null) {
            mLauncher = registerForActivityResult(new ActivityResultContract<String[], Uri>() {
                @Override
                public Intent createIntent(Context context, String[] input) {
                    // The String[] input is ignored; the Uri and type come from fields.
                    // setDataAndType is used because setting data or type separately clears the
                    // other.
                    final Intent intent = new Intent();
                    intent.setDataAndType(mContentType, mMime);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.setAction(Intent.ACTION_PICK);
                    return intent;
                }

                @Override
                public Uri parseResult(int resultCode, Intent intent) {
                    // A cancelled pick, or a result with no Intent, becomes null, and the callback
                    // still receives that null.
                    return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
                }

            }, new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // Callers must therefore handle a null Uri here.
                    mCallback.onAlbumImageSelected(uri);
                    finish();
                }
            });
        }
    }

    @Override
    protected void initData() {
        // With no callback the launcher was never registered, so the screen just closes.
        if (mLauncher == null) {
            finish();
            return;
        }
        mLauncher.launch(new String[]{mMime});
    }

    @Override
    public void finish() {
        // Suppressing the closing animation matches the zero-animation open done in receiveParam.
        super.finish();
        overridePendingTransition(0, 0);
    }

    public interface AlbumDataTransformActivityCallback {
        void onAlbumImageSelected(Uri uri);
    }
}
