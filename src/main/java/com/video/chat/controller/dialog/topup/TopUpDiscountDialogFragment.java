/*
 * Shows a discount offer for one product. It fills in the product's name, price and discount
 * count, plays a looping video from a URL in a TextureView, and ticks a countdown to the
 * discount's expiry once a second. make stores the activity's resources, the product, video URL,
 * mute flag and chat id in fields, which bindView and onViewCreated read later, so the factory
 * must run before the dialog is shown. onViewCreated starts the countdown and prepares the
 * MediaPlayer asynchronously. The flags isVideoPlaying and isVideoStarted and the saved
 * SurfaceTexture mST coordinate the prepared, surface and teardown callbacks. onViewDestroyed
 * stops the ticks and releases the player, and the buy button opens TopUpActivity for the chat id.
 */
package com.video.chat.controller.dialog.topup;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.AutoAdaptHeightFrameLayout;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.dialog.BaseDialogFragmentBizarreTypeDialog;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.controller.activity.topup.TopUpActivity;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.tool.ServerTime;
import com.video.chat.util.DipPxConversion;
import com.video.chat.util.TimeFormat;
import com.yikt.tc.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class TopUpDiscountDialogFragment extends BaseDialogFragmentBizarreTypeDialog {

    /*---------   以下是生成一个DialogFragment的代码   ---------*/
    private Resources mResources;
    /**
     * Product whose offer is shown; when it is null, bindView leaves the layout's own texts and
     * the countdown never starts.
     */
    private ProductEntity mDiscountProduct;
    private String mVideoUrl;
    /**
     * When true, both player channels are set to volume 0 before preparing.
     */
    private boolean isMute;
    private String mChatId;

    @NonNull
    @Override
    protected String provideTag() {
        return "TopUpDiscountDialogFragment";
    }

    @StyleRes
    @Override
    protected int provideThemeStyle() {
        return R.style.CustomDialogFragmentWithClipBoard;
    }

    @Override
    protected int provideDialogFragmentStyle() {
        return STYLE_NO_FRAME;
    }

    /**
     * Every argument lands in a field that bindView, onViewCreated or the click listener reads
     * later; the Resources come from the activity, not from the dialog's context.
     */
    public static DialogHint make(@NonNull FragmentActivity activity, @NonNull String chatId, @NonNull ProductEntity discountProduct, @NonNull String videoUrl, boolean mute) {
        TopUpDiscountDialogFragment dialogFragment = new TopUpDiscountDialogFragment();
        dialogFragment.setDependentActivity(activity);

        Resources resources = activity.getResources();
        dialogFragment.mResources = resources;
        dialogFragment.mDiscountProduct = discountProduct;
        dialogFragment.mVideoUrl = videoUrl;
        dialogFragment.isMute = mute;
        dialogFragment.mChatId = chatId;
        return DialogHint.make(dialogFragment);
    }

    /*---------   以下是具体Dialog实现的代码   ---------*/
    private AutoAdaptHeightFrameLayout goldNotEnoughDialog_aahfl_videoArea;
    private TextureView goldNotEnoughDialog_tv_texture;
    private ImageView goldNotEnoughDialog_iv_close;
    private TextView topUpDiscountDialog_tv_discountTimeCountdown;
    private TextView topUpDiscountDialog_tv_discountDesc;
    private TextView topUpDiscountDialog_tv_discountProductName;
    private TextView topUpDiscountDialog_tv_buy;

    @Override
    protected View onInflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        LayoutInflater newInflater = LayoutInflater.from(inflater.getContext());
        View view = newInflater.inflate(R.layout.dialog_top_up_discount, container, false);
        bindView(view);
        return view;
    }

    @Override
    protected void onDialogCreated(@NonNull Dialog dialog) {
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.width = DipPxConversion.dip2px(dialog.getContext().getResources(), 265F);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    private void bindView(@NonNull View view) {
        // Clips the root's content to its outline, so children such as the resized video are drawn
        // only inside the dialog's shape.
        view.setClipToOutline(true);

        goldNotEnoughDialog_aahfl_videoArea = view.findViewById(R.id.goldNotEnoughDialog_aahfl_videoArea);
        goldNotEnoughDialog_tv_texture = view.findViewById(R.id.goldNotEnoughDialog_tv_texture);
        goldNotEnoughDialog_iv_close = view.findViewById(R.id.goldNotEnoughDialog_iv_close);
        topUpDiscountDialog_tv_discountTimeCountdown = view.findViewById(R.id.topUpDiscountDialog_tv_discountTimeCountdown);
        topUpDiscountDialog_tv_discountDesc = view.findViewById(R.id.topUpDiscountDialog_tv_discountDesc);
        topUpDiscountDialog_tv_discountProductName = view.findViewById(R.id.topUpDiscountDialog_tv_discountProductName);
        topUpDiscountDialog_tv_buy = view.findViewById(R.id.topUpDiscountDialog_tv_buy);

        goldNotEnoughDialog_iv_close.setOnClickListener(mClickListener);
        topUpDiscountDialog_tv_buy.setOnClickListener(mClickListener);

        ProductEntity discountProduct = this.mDiscountProduct;
        if (discountProduct != null) {
            // The discount name is set first; updateDiscountTimeCountdown replaces it with the
            // plain name when the product has no discount.
            topUpDiscountDialog_tv_discountProductName.setText(discountProduct.getSafeDiscountName());
            // The buy label fills the top_up_price template with the product's display amount, and
            // the description fills top_up_discount_desc_short with its discount count.
            topUpDiscountDialog_tv_buy.setText(mResources.getString(R.string.top_up_price, discountProduct.getAmountDisplayText()));
            topUpDiscountDialog_tv_discountDesc.setText(mResources.getString(R.string.top_up_discount_desc_short, discountProduct.getDiscountCount()));
        }
    }

    @Override
    protected void onViewCreated() {
        // 折扣时间倒数开始
        startDiscountTimeCountdown();

        // 播放视频
        try {
            // setDataSource can throw IOException; the catch below then clears both flags, so
            // nothing is started and onViewDestroyed only releases the player.
            mMediaPlayer.setDataSource(mVideoUrl);
            // 设置缩放模式
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            // The video size is reported once it is known, and the TextureView is then resized to
            // cover the video area, which may not be laid out yet.
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    int areaWidth = goldNotEnoughDialog_aahfl_videoArea.getWidth();
                    int areaHeight = goldNotEnoughDialog_aahfl_videoArea.getHeight();
                    // A zero width or height means the area has not been measured, so the resize
                    // waits for a global layout pass.
                    if (areaWidth > 0 && areaHeight > 0) {
                        resetTextureViewSize(areaWidth, areaHeight, width, height);
                    } else {
                        // 区域尚未完成布局，等布局完成后再调整
                        goldNotEnoughDialog_aahfl_videoArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int areaWidth = goldNotEnoughDialog_aahfl_videoArea.getWidth();
                                int areaHeight = goldNotEnoughDialog_aahfl_videoArea.getHeight();
                                if (areaWidth > 0 && areaHeight > 0) {
                                    // The listener removes itself at the first pass that gives a
                                    // real size, so the resize happens once; passes that still
                                    // report zero leave it registered.
                                    goldNotEnoughDialog_aahfl_videoArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    resetTextureViewSize(areaWidth, areaHeight, width, height);
                                }
                            }
                        });
                    }
                }
            });
            goldNotEnoughDialog_tv_texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    // The surface is kept in mST so onPrepared can attach it if preparation
                    // finishes later; if the player has already started, the surface is attached
                    // here at once.
                    TopUpDiscountDialogFragment.this.mST = surface;
                    if (isVideoStarted) {
                        mMediaPlayer.setSurface(new Surface(surface));
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                    // mST is cleared only when it holds this surface; returning true lets the
                    // TextureView release the SurfaceTexture itself.
                    if (TopUpDiscountDialogFragment.this.mST == surface) {
                        TopUpDiscountDialogFragment.this.mST = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // isVideoPlaying is false if the view was torn down or the source failed
                    // during preparation, and then the prepared player is not started.
                    if (isVideoPlaying) {
                        mp.setLooping(true);
                        mp.start();
                        isVideoStarted = true;
                        // With no surface yet, playback runs without output until
                        // onSurfaceTextureAvailable supplies one.
                        if (mST != null) {
                            mp.setSurface(new Surface(mST));
                        }
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false leaves the error unhandled here, so MediaPlayer goes on to
                    // its completion callback, and none is set.
                    return false;
                }
            });
            mMediaPlayer.setLooping(true);
            if (isMute) {
                mMediaPlayer.setVolume(0F, 0F);
            }
            // Preparation is asynchronous; the flag below marks playback as wanted for onPrepared
            // to check.
            mMediaPlayer.prepareAsync();

            isVideoPlaying = true;
        } catch (IOException e) {
            isVideoStarted = false;
            isVideoPlaying = false;
        }
    }

    @Override
    protected void onViewDestroyed() {
        // The countdown is stopped first, so no pending tick touches views that are going away.
        stopDiscountTimeCountdown();

        isVideoPlaying = false;
        // The player is stopped only once it has started, and released in any case, also when it
        // is still preparing or its source failed.
        if (isVideoStarted) {
            isVideoStarted = false;
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                // ignore
            }
        }
        mMediaPlayer.release();
    }


    /*---------   逻辑实现部分   ---------*/
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Last available SurfaceTexture, or null while none exists; the surface listener writes it and
     * onPrepared reads it.
     */
    private SurfaceTexture mST;
    /**
     * True from a successful prepareAsync call until an error or teardown; onPrepared starts
     * playback only while it holds.
     */
    private boolean isVideoPlaying;
    /**
     * True once start has been called; it decides whether a new surface is attached at once and
     * whether teardown calls stop.
     */
    private boolean isVideoStarted;

    /**
     * 重新设置TextureView的大小
     *
     * @param areaWidth   区域宽度
     * @param areaHeight  区域高度
     * @param videoWidth  播放的视频宽度
     * @param videoHeight 播放的视频高度
     */
    private void resetTextureViewSize(int areaWidth, int areaHeight, int videoWidth, int videoHeight) {
        // 缩放到 TextureView 适合的区域，缩放倍数可能 > 1 可能 < 1
        float scale = Math.max(areaWidth * 1F / videoWidth, areaHeight * 1F / videoHeight);

        // Taking the larger ratio makes the video cover the area on both axes, and the excess is
        // cropped. For example, an 800x600 area and a 1280x720 video give scale = max(0.625,
        // 0.833) = 0.833, which sizes the view to 1067x600.
        float scaleWidth = videoWidth * scale;
        float scaleHeight = videoHeight * scale;

        // Adding 0.5 before the cast rounds these positive sizes to the nearest pixel, so 1066.67
        // becomes 1067.
        int resetWidth = (int) (scaleWidth + 0.5F);
        int resetHeight = (int) (scaleHeight + 0.5F);

        ViewGroup.LayoutParams lp = goldNotEnoughDialog_tv_texture.getLayoutParams();
        if (lp != null) {
            lp.width = resetWidth;
            lp.height = resetHeight;
            goldNotEnoughDialog_tv_texture.setLayoutParams(lp);
        }
    }

    /*------  时间倒数逻辑 ----*/
    private final TimeCountdownHandler mTimeCountdownHandler = new TimeCountdownHandler(this);

    private void startDiscountTimeCountdown() {
        // The first update runs right away, so the text is filled before the first one-second
        // tick, and the handler starts only if the discount is still running.
        if (updateDiscountTimeCountdown()) {
            mTimeCountdownHandler.startTimeCountdown();
        }
    }

    /**
     * @return 是否需要启动时间倒数刷新
     */
    private boolean updateDiscountTimeCountdown() {
        ProductEntity discountProduct = mDiscountProduct;
        if (discountProduct != null) {
            if (discountProduct.hasDiscount()) {
                // The remaining time is the product's expiry minus ServerTime's current
                // milliseconds and is negative once the expiry has passed.
                long currentTimeMillis = ServerTime.getServerTimeMillisByLocal();

                long expireTimeMillis = discountProduct.getDiscountExpireTime();
                boolean discountActive = expireTimeMillis > currentTimeMillis;
                long duration = expireTimeMillis - currentTimeMillis;
                // The countdown is shown only within 72 hours (72 * 3600_000 = 259,200,000 ms,
                // which fits in an int). A discount ending in 80 hours hides the text but still
                // returns true, so ticking goes on and the text appears once the remaining time
                // drops below the limit.
                if (duration <= 72 * 3600_000) {
                    // Math.max keeps the shown time at zero after expiry. For example, an expiry
                    // 500 ms ago shows zero and returns false, which ends the ticks.
                    topUpDiscountDialog_tv_discountTimeCountdown.setText(TimeFormat.formatDurationMillisWithHour(Math.max(0, duration)));
                    topUpDiscountDialog_tv_discountTimeCountdown.setVisibility(View.VISIBLE);
                } else {
                    topUpDiscountDialog_tv_discountTimeCountdown.setVisibility(View.GONE);
                }
                // True only while the expiry is still ahead; this result is what keeps the handler
                // rescheduling.
                return discountActive;
            } else {
                // Without a discount, the plain product name replaces the discount name and no
                // countdown runs.
                topUpDiscountDialog_tv_discountProductName.setText(discountProduct.getName());
                return false;
            }
        }
        return false;
    }

    private void stopDiscountTimeCountdown() {
        mTimeCountdownHandler.stopTimeCountdown();
    }

    private final View.OnClickListener mClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(@NonNull View view) {
            if (view == goldNotEnoughDialog_iv_close) {
                dismiss();
            } else if (view == topUpDiscountDialog_tv_buy) {
                FragmentActivity activity = getActivity();
                // The top-up screen opens only when checkRun accepts the activity, and the dialog
                // is dismissed in both cases.
                if (checkRun(activity)) {
                    TopUpActivity.open(activity, mChatId);
                }
                dismiss();
            }
        }
    };

    /**
     * Delivers a tick once per second on the main looper, so updates touch views on the UI thread.
     * The weak reference keeps a queued message from holding on to the fragment. Ticking ends when
     * the fragment is gone, when the update returns false, or when stopTimeCountdown runs.
     */
    private static class TimeCountdownHandler extends Handler {
        private final long INTERVAL = 1_000L;
        private final WeakReference<TopUpDiscountDialogFragment> mDialogWeakReference;
        private boolean isStarted;

        private TimeCountdownHandler(TopUpDiscountDialogFragment dialog) {
            super(Looper.getMainLooper());
            mDialogWeakReference = new WeakReference<>(dialog);
        }

        private void startTimeCountdown() {
            isStarted = true;
            // -1 is only a message code; stopTimeCountdown removes every message regardless of its
            // code.
            sendEmptyMessageDelayed(-1, INTERVAL);
        }

        private void stopTimeCountdown() {
            isStarted = false;
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Drops any tick that is delivered after stopTimeCountdown.
            if (!isStarted) {
                return;
            }

            TopUpDiscountDialogFragment dialog = mDialogWeakReference.get();
            if (dialog != null) {
                boolean needTimeCountdown = dialog.updateDiscountTimeCountdown();
                // The next tick is queued only while the discount is active and the countdown is
                // not stopped; a collected fragment ends the chain.
                if (needTimeCountdown && isStarted) {
                    sendEmptyMessageDelayed(-1, INTERVAL);
                }
            }
        }
    }
}
