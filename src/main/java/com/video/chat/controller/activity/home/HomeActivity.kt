/*
 * Home screen that shows a coin count, a message reminder badge, a recharge discount banner and a
 * four-tab pager of fragments supplied by the presenter. initViews binds the views and routes the
 * coin, message, user-center and banner clicks to the presenter's single click listener. initData
 * then moves the coin text below the status bar, builds the pager and the tab strip, and keeps the
 * two in sync. The presenter and model come from providePresenter and provideModel, and the
 * presenter pushes results back through the IView callbacks at the bottom. Those callbacks only
 * change the visibility and text of views already bound in initViews.
 */
package com.video.chat.controller.activity.home

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.video.chat.baseui.RemindLampView
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity
import com.video.chat.data.product.ProductEntity
import com.video.chat.util.DipPxConversion
import com.video.chat.util.sysbar.StatusBarUtil
import com.yikt.tc.R

class HomeActivity : BaseMVPFrameActivity<HomeContract.IPresenter, HomeContract.IModel>(),
    HomeContract.IView {

    companion object {

        const val TYPE_HOMEPAGE_HOT = "hot"
        const val TYPE_HOMEPAGE_NEW = "new"
        const val TYPE_HOMEPAGE_LIKE = "like"
        const val TYPE_HOMEPAGE_SEEN = "seen"

        /**
         * Starts the home screen; a null context is silently ignored rather than throwing.
         */
        @JvmStatic
        fun open(context: Context?) {
            if (context == null) return
            val intent = Intent(context, HomeActivity::class.java)
            if (context !is ComponentActivity) {
                // 如果context不是activity，需要设置该标志位
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var mTvHomeCoinNum: BaseTextView? = null
    private var mIvHomeMessage: ImageView? = null
    private var mIvHomeUserCenter: ImageView? = null
    private var mTvHomeMessage: RemindLampView? = null
    private var mTbHomeTab: TabLayout? = null
    private var mVpHomePager: ViewPager2? = null

    // 充值提醒popu
    private var mClHomeRechargeTip: ConstraintLayout? = null
    private var mTvHomeRechargeText: BaseTextView? = null
    private var mTvHomeRechargeIconDiscount: BaseTextView? = null
    private var mTvHomeRechargeIconOriginal: BaseTextView? = null

    /**
     * String resources for the tab labels. Index i becomes tab i, and selecting tab i moves the
     * pager to page i, so this order must match the order of the presenter's fragment list.
     */
    private val titles = arrayOf<Int>(
        R.string.home_tab_hot,
        R.string.home_tab_new,
        R.string.home_tab_like,
        R.string.home_tab_seen
    )

    /**
     * Status bar height in pixels, computed once on first use. It is 0 when the status bar cannot
     * be customised, and then the coin text gets only its 12dp margin.
     */
    private val mBarHeight: Int by lazy {
        if (StatusBarUtil.isAbleToSetStatusBar()) StatusBarUtil.getStatusBarHeight(this) else 0
    }

    override fun initViews() {
        // The status bar is made translucent before the layout is inflated, which is why initData
        // adds mBarHeight to the coin text's top margin.
        StatusBarUtil.setStatusBarTranslucentMode(this, true)
        setContentView(R.layout.activity_home)

        mTvHomeCoinNum = findViewById(R.id.mTvHomeCoinNum)
        mIvHomeMessage = findViewById(R.id.mIvHomeMessage)
        mIvHomeUserCenter = findViewById(R.id.mIvHomeUserCenter)
        mTvHomeMessage = findViewById(R.id.mTvHomeMessage)
        mTbHomeTab = findViewById(R.id.mTbHomeTab)
        mVpHomePager = findViewById(R.id.mVpHomePager)

        mClHomeRechargeTip = findViewById(R.id.mClHomeRechargeTip)
        mTvHomeRechargeText = findViewById(R.id.mTvHomeRechargeText)
        mTvHomeRechargeIconDiscount = findViewById(R.id.mTvHomeRechargeIconDiscount)
        mTvHomeRechargeIconOriginal = findViewById(R.id.mTvHomeRechargeIconOriginal)

        // All four clickable views share one listener from the presenter, so any new clickable
        // view must also be handled there.
        mTvHomeCoinNum?.setOnClickListener(mPresenter.getOnBaseClick())
        mIvHomeMessage?.setOnClickListener(mPresenter.getOnBaseClick())
        mIvHomeUserCenter?.setOnClickListener(mPresenter.getOnBaseClick())
        mClHomeRechargeTip?.setOnClickListener(mPresenter.getOnBaseClick())
    }

    override fun initData() {
        mTvHomeCoinNum?.let { tv ->
            val layoutParams = tv.layoutParams as ConstraintLayout.LayoutParams
            // Top margin is the status bar height plus 12dp. For example, a 24px bar and 12dp at
            // density 2.0 give 24 + 24 = 48px.
            layoutParams.setMargins(
                0, mBarHeight + DipPxConversion.dip2px(tv.context, 12f), 0, 0
            )
            tv.requestLayout()
        }

        mVpHomePager?.let { pager ->
            pager.offscreenPageLimit = 4
            pager.isUserInputEnabled = true
            // The adapter reads the presenter's list on each call, so the item count and fragments
            // follow whatever getFragments returns at that moment. Tab positions assume the list
            // has one entry per title.
            pager.adapter = object : FragmentStateAdapter(this) {

                override fun getItemCount(): Int {
                    return mPresenter.getFragments().size
                }

                override fun createFragment(position: Int): Fragment {
                    return mPresenter.getFragments()[position]
                }
            }

            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                    // Swiping moves the tab selection to match. That selection fires onTabSelected
                    // below, which sets the pager to the page it already shows, so the two
                    // listeners don't keep calling each other.
                    mTbHomeTab?.let { tab ->
                        tab.selectTab(tab.getTabAt(position), false)
                    }
                }
            })
        }

        // 配置TabLayout
        mTbHomeTab?.let { tab ->
            for (i in titles.indices) {

                val rootView =
                    LayoutInflater.from(tab.context).inflate(
                        R.layout.item_tab_text_layout,
                        tab,
                        false
                    )

                val textView = rootView.findViewById<BaseTextView>(R.id.mTvTopTitle)!!
                textView.setText(titles[i])

                // TabLayout auto-selects the first tab added, but the selection listener is
                // attached only after this loop, so tab 0 gets the selected style here by hand.
                if (i == 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
                    textView.setTextColor(
                        ContextCompat.getColor(
                            textView.context,
                            R.color.yc_black
                        )
                    )
                }

                val customView = tab.newTab().setCustomView(rootView)
                tab.addTab(customView)
            }

            // Selected tabs get 32sp black text and unselected ones 20sp yc_black_30 text. These
            // values must match the initial styling of tab 0 above.
            tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let { t ->

                        var textView = t.customView?.findViewById<TextView>(R.id.mTvTopTitle)
                        textView?.let {
                            it.setTextSize(
                                TypedValue.COMPLEX_UNIT_SP,
                                32f
                            )
                            it.setTextColor(
                                ContextCompat.getColor(
                                    it.context,
                                    R.color.yc_black
                                )
                            )
                            it.invalidate()
                        }

                        // Tapping a tab moves the pager to the same index.
                        mVpHomePager?.currentItem = t.position
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.let { t ->

                        var textView = t.customView?.findViewById<TextView>(R.id.mTvTopTitle)
                        textView?.let {
                            it.setTextSize(
                                TypedValue.COMPLEX_UNIT_SP,
                                20f
                            )
                            it.setTextColor(
                                ContextCompat.getColor(
                                    it.context,
                                    R.color.yc_black_30
                                )
                            )
                            it.invalidate()
                        }
                    }
                }

                // Reselecting the current tab does nothing.
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })
        }
    }

    override fun providePresenter(): HomeContract.IPresenter {
        return HomePresenter()
    }

    override fun provideModel(): HomeContract.IModel {
        // The model gets this activity as its context for the user and product requests.
        return HomeModel(this)
    }

    /**
     * Shows the raw count with no formatting, e.g. 1500 becomes "1500".
     */
    override fun onCoinNum(coin: Long) {
        mTvHomeCoinNum?.let { tv ->
            tv.setText(coin.toString())
        }
    }

    override fun onHomeShowReminderHide() {
        // INVISIBLE rather than GONE keeps the badge's space, so nearby views don't shift when it
        // comes and goes.
        mTvHomeMessage?.visibility = View.INVISIBLE
    }

    override fun onHomeShowReminderSmall() {
        mTvHomeMessage?.let { lamp ->
            lamp.visibility = View.VISIBLE
            // Dot style, with no count, for a reminder without a number.
            lamp.setRemindLampType(RemindLampView.RemindLampEnum.DOT)
        }
    }

    override fun onHomeShowReminderNum(num: Long) {
        mTvHomeMessage?.let { lamp ->
            lamp.visibility = View.VISIBLE
            lamp.setRemindLampType(RemindLampView.RemindLampEnum.NUMBER_SMALL)
            // The count is shown as given, e.g. 120 becomes "120"; no cap is applied here.
            lamp.setText(num.toString())
        }
    }

    override fun onHomeShowDiscountInfo(entity: ProductEntity?) {
        // A null entity leaves the banner as it was, whether shown or hidden.
        entity?.let { info ->

            mClHomeRechargeTip?.let { it.visibility = View.VISIBLE }
            mTvHomeRechargeText?.let { it.setText(info.safeDiscountName) }

            mTvHomeRechargeIconOriginal?.let {
                // The original price line puts amountDisplayText into the top_up_price string.
                it.setText(
                    it.context.getString(
                        R.string.top_up_price,
                        info.amountDisplayText
                    )
                )
            }
        }
    }

    override fun onHomeHideDiscountInfo() {
        // GONE removes the banner from the layout, unlike the message badge, which is only made
        // invisible.
        mClHomeRechargeTip?.let { it.visibility = View.GONE }
    }

}
