/*
 * Hosts a two-column pull-to-refresh grid of anchors inside a state layout, and turns presenter
 * callbacks into loading, content, failure and empty screens. The presenter and model come from
 * the provide methods. The grid's adapter is taken from the presenter, so the presenter builds and
 * fills the list while the fragment only shows state. Pulling down asks for a fresh first page and
 * pulling up asks for the current page. Each of the three result callbacks ends the pull
 * indicator.
 */
package com.video.chat.controller.fragment.home

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.video.chat.baseui.base.StateFrameLayout
import com.video.chat.baseui.base.mvp.BaseMVPFrameFragment
import com.video.chat.baseui.pullToRefresh.PullToRefreshBase
import com.video.chat.baseui.pullToRefresh.RecyclerViewAtViewPager2
import com.video.chat.baseui.pullToRefresh.decoration.GridDecoration
import com.video.chat.util.DipPxConversion
import com.yikt.tc.R

class HomePageFragment : BaseMVPFrameFragment<HomePageContract.IPresenter, HomePageContract.IModel>(), HomePageContract.IView{

    private var mSfHomePageState : StateFrameLayout? = null
    private var mRvHomePageRecycler : RecyclerViewAtViewPager2? = null

    companion object{
        @JvmStatic
        fun newInstance(type: String): HomePageFragment {
            val args = Bundle()
            // The category key is stored in the fragment arguments under "type".
            args.putString("type", type)

            val fragment =
                    HomePageFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun providePresenter(): HomePagePresenter {
        return HomePagePresenter()
    }

    override fun provideModel(): HomePageModel {
        return HomePageModel()
    }

    override fun provideLayoutResId(): Int {
        return R.layout.fragment_home_page
    }

    override fun onInitViews(content: View?) {
        content?.let {
            mSfHomePageState = it.findViewById(R.id.mSfHomePageState)
            mRvHomePageRecycler = it.findViewById(R.id.mRvHomePageRecycler)

            mSfHomePageState?.let {state->
                // 1 = loading
                state.setState(StateFrameLayout.STATE_LOADING)
                // Retry uses the presenter's default arguments, so it reloads from the first page.
                state.resetOnRetryListener {
                    state.setState(StateFrameLayout.STATE_LOADING)
                    mPresenter.request()
                }
            }

            mRvHomePageRecycler?.let { refresh ->
                refresh. setMode(PullToRefreshBase.Mode.BOTH)
                refresh.refreshableView.layoutManager = GridLayoutManager(refresh.context,2)
                refresh.refreshableView.setClipChildren(false)
                // Item spacing is 15 dp, converted to pixels for the current device.
                refresh.refreshableView.addItemDecoration(GridDecoration(DipPxConversion.dip2px(refresh.context,15f),1))
                refresh.refreshableView.adapter = mPresenter.getAdapter()
                refresh.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<RecyclerView> {
                    override fun onPullDownToRefresh(refreshView: PullToRefreshBase<RecyclerView>?) {
                        // Pull-down resets the presenter's page to 1, so the list is replaced
                        // rather than appended.
                        mPresenter.request(init = true, isRefresh = true)
                    }

                    override fun onPullUpToRefresh(refreshView: PullToRefreshBase<RecyclerView>?) {
                        // Pull-up keeps the presenter's current page number, so the results are
                        // merged into the existing list.
                        mPresenter.request(init = false, isRefresh = false)
                    }

                })
            }
        }
    }

    override fun onHomePageSuccess() {
        // 3 = content
        mSfHomePageState?.setState(StateFrameLayout.STATE_CONTENT)
        mRvHomePageRecycler?.onRefreshComplete()
    }

    override fun onHomePageFailure(errno: Int, msg: String?) {
        // 2 = failure
        mSfHomePageState?.setState(StateFrameLayout.STATE_FAILURE)
        mRvHomePageRecycler?.let {
            // Item views are cleared before the failure state is shown, and the pull indicator is
            // stopped so another pull can start.
            it.refreshableView?.removeAllViews()
            it.onRefreshComplete()
        }
    }

    override fun onHomePageEmpty() {
        // 4 = empty
        mSfHomePageState?.setState(StateFrameLayout.STATE_EMPTY)
        mRvHomePageRecycler?.let {
            it.refreshableView?.removeAllViews()
            it.onRefreshComplete()
        }
    }

    override fun onHomePageRefreshBoth() {
        mRvHomePageRecycler?.let {
            it.setMode(PullToRefreshBase.Mode.BOTH)
        }
    }

    override fun onHomePageDisabled() {
        mRvHomePageRecycler?.let {
            it.setMode(PullToRefreshBase.Mode.DISABLED)
        }
    }
}
