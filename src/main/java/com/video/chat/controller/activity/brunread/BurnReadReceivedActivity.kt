/*
 * Shows a received burn-after-reading image that can be seen only while the button is held. The
 * message comes from SaveBurnReadMsg, which must be filled before open is called; receiveParam
 * closes the screen when it is empty, and onDestroy clears it. initData loads the image once, puts
 * the original in a hidden view with a mosaic copy above it, and shows the button. Pressing starts
 * a countdown of about five seconds that reveals the original and marks the message read.
 * Releasing, or the countdown ending, hides the image for good, and after that a press closes the
 * screen.
 */
package com.video.chat.controller.activity.brunread

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.video.chat.baseui.base.BaseActivity
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.module.im.IMManagerVideo
import com.video.chat.module.im.message.PrivateBurnReadMessage
import com.video.chat.tool.helper.HelperUtil
import com.video.chat.util.MosaicUtil
import com.video.chat.util.sysbar.StatusBarUtil
import com.yikt.tc.R

import java.text.DecimalFormat

/**
 * 阅后即焚
 */
class BurnReadReceivedActivity : BaseActivity() {
    private var mTvBurnReadReceivedTitle: BaseTextView? = null
    private var mIvBurnReadReceivedBg: ImageView? = null
    private var mIvBurnReadReceivedOriginalImage: ImageView? = null
    private var mTvBurnReadReceivedBtn: BaseTextView? = null

    /**
     * Only set from the intent extra; when it is null, updateMsg never records the read state.
     */
    private var targetUser: BaseUserEntity? = null
    private var url: String? = null


    /**
     * Set by the first press or by setBtnDisabled and never reset, so the image can be viewed once
     * per screen; once it is true, a press closes the screen.
     */
    private var isRead = false
    /**
     * Deadline in milliseconds copied from the message and compared with HelperUtil's server time
     * on each press.
     */
    private var expireDate: Long = 0L
    /**
     * Shows the remaining seconds with one decimal, e.g. 2870 ms gives 2.87, shown as "2.9".
     */
    private val df = DecimalFormat("0.0")

    /**
     * Read on first access, in receiveParam; the cached value stays even after onDestroy clears
     * the holder.
     */
    private val burnReadMessage: PrivateBurnReadMessage? by lazy {
        SaveBurnReadMsg.getMsg()
    }

    companion object {
        @JvmStatic
        fun open(
            context: Context?,
            targetUser: BaseUserEntity?,
        ) {
            if (context == null) {
                return
            }
            val intent = Intent(context, BurnReadReceivedActivity::class.java)
            intent.putExtra(
                "base_user_entity",
                targetUser
            )
            // A context that is not an activity, such as the application context, needs a new task
            // to start an activity.
            if (context !is ComponentActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun receiveParam() {
        // With no saved message there is nothing to show, so the screen closes before reading any
        // extras.
        if (burnReadMessage == null) {
            finish()
            return
        }
        targetUser = intent.getParcelableExtra<BaseUserEntity?>("base_user_entity")
        val message = burnReadMessage!!
        url = message.generateOriginalImageUri()
        expireDate = message.expireDate
    }

    override fun initViews() {

        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the image is
        // on screen.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)


        StatusBarUtil.setStatusBarMode(
            this,
            R.color.white
        )


        setContentView(R.layout.activity_burn_read_received)

        mTvBurnReadReceivedTitle =
            findViewById(R.id.mTvBurnReadReceivedTitle)

        mIvBurnReadReceivedBg =
            findViewById(R.id.mIvBurnReadReceivedBg)

        mIvBurnReadReceivedOriginalImage =
            findViewById(R.id.mIvBurnReadReceivedOriginalImage)

        mTvBurnReadReceivedBtn =
            findViewById(R.id.mTvBurnReadReceivedBtn)


        // The title starts at the full countdown value before the timer first ticks.
        mTvBurnReadReceivedTitle!!.setText(
            getString(
                R.string.burn_read_send_countdown,
                "5.0"
            )
        )
        // 按住查看，松开即焚毁
        mTvBurnReadReceivedBtn!!.setOnTouchListener() { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // A press after the image was viewed or burned closes the screen.
                if (isRead) {
                    onBackPressed()
                } else {
                    // An expired message is never revealed: the press goes straight to the burned
                    // state.
                    if (expireDate < HelperUtil.App().serverTimeMillisByLocal) {
                        timer.cancel()
                        setBtnDisabled()
                    } else {
                        startTime()
                    }
                }
            }
            // Releasing burns the image at once, whatever time is left on the countdown.
            if (event.action == MotionEvent.ACTION_UP) {
                timer.cancel()
                setBtnDisabled()
            }
            // Returning true claims the DOWN event; without it the listener would not receive the
            // matching UP.
            true
        }
    }

    /**
     * Cached in memory only; the image is not written to the disk cache.
     */
    private val imageOptions =
        DisplayImageOptions.Builder()
            .showImageOnLoading(com.video.chat2c.R.drawable.profile_defaultphoto)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .build()

    override fun initData() {

        mIvBurnReadReceivedBg?.let {

            // loadImage is not bound to a view, so the callback fills both image views by hand.
            ImageLoader.getInstance().loadImage(
                url,
                imageOptions, object : SimpleImageLoadingListener(){

                    override fun onLoadingComplete(
                        imageUri: String?,
                        view: View?,
                        loadedImage: Bitmap?
                    ) {
                        // The button becomes visible only after a successful load, so a failed
                        // load leaves nothing to press.
                        if (loadedImage != null) {
                            val imageView = loadedImage;

                            mIvBurnReadReceivedOriginalImage?.setImageBitmap(imageView)

                            // The background view gets a mosaic of the same bitmap, which covers
                            // the image until a press reveals the original.
                            it.setImageBitmap(
                                MosaicUtil.getMosaic(
                                    imageView,
                                    30
                                )
                            )

                            mTvBurnReadReceivedBtn?.visibility = View.VISIBLE
                        }
                    }
                })
        }

    }


    override fun onDestroy() {
        timer.cancel()
        // Clears the shared holder so a later screen cannot show this message again.
        SaveBurnReadMsg.clearMsg()
        super.onDestroy()
    }

    /**
     * 阅后即焚
     */
    private val timer: CountDownTimer = object : CountDownTimer(5050, 100) {
        // Called about every 100 ms with the time left, updating the title in seconds.
        override fun onTick(millisUntilFinished: Long) {
            val msg: String = df.format(millisUntilFinished.toDouble() / 1000)
            mTvBurnReadReceivedTitle?.text = getString(
                R.string.burn_read_send_countdown,
                msg
            )
        }

        // Running out of time burns the image the same way as releasing the button.
        override fun onFinish() {
            setBtnDisabled()
        }
    }

    /**
     * Moves the screen to the burned state: marks it read, restyles the button as a close button,
     * shows "0.0", hides the original and shows the burn placeholder instead of the mosaic.
     */
    private fun setBtnDisabled() {
        isRead = true
        mTvBurnReadReceivedBtn?.apply {
            background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_solid_ffcc32_radius_20dp
            )
            setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            text = getString(R.string.burn_read_send_close)
        }

        mTvBurnReadReceivedTitle?.apply {
            text = getString(
                R.string.burn_read_send_countdown,
                "0.0"
            )
        }

        // INVISIBLE hides the original but keeps its layout space.
        mIvBurnReadReceivedOriginalImage?.visibility = View.INVISIBLE

        mIvBurnReadReceivedBg?.visibility = View.VISIBLE
        mIvBurnReadReceivedBg?.apply {
            scaleType = ImageView.ScaleType.CENTER

            setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_dfdfdf
                )
            )

            setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    com.video.chat2c.R.drawable.burn_read_img
                )
            )
        }
    }


    /**
     * The isRead guard means the timer starts and the message is updated at most once. isRead is
     * set before the timer starts, so any later press closes the screen.
     */
    private fun startTime() {
        if (isRead) {
            return
        }
        isRead = true
        timer.start()

        mTvBurnReadReceivedBtn?.apply {
            background = ContextCompat.getDrawable(
                context,
                R.drawable.shape_solid_80ffcc32_radius_20dp
            )
            setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
        }

        // Removing the mosaic view leaves the original image in view.
        mIvBurnReadReceivedBg?.visibility = View.GONE

        mIvBurnReadReceivedOriginalImage?.visibility = View.VISIBLE

        updateMsg(burnReadMessage)
    }

    /**
     * Marks the message read and bought and passes it to the IM ext chat. This is skipped when the
     * message or the user is missing, or isRead is false.
     */
    private fun updateMsg(message: PrivateBurnReadMessage?) {
        val extChat = IMManagerVideo.instance().getExtChat()
        if (message != null && targetUser != null && isRead) {
            message.isRead = true
            message.isBuy = true
            extChat.updateMessageExt(targetUser, message)
        }
    }

}
