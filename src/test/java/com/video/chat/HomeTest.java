/*
 * Robolectric tests that drive the home screen from the launcher activity onwards, against
 * ApiStubServer, which starts once per class and is left running. Each test first logs in by
 * device through the app's LoginManager, then startHome follows the splash to HomeActivity. The
 * page, state, pullView and list helpers find a pager page's fragment and the views inside it.
 * Server answers arrive on other threads, so every check polls through waitFor, which advances the
 * main looper. restart clears the user, the seen-anchor store, the activity stack and the app
 * context, so each test begins from nothing.
 */
package com.video.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.video.chat.baseui.base.StateFrameLayout;
import com.video.chat.baseui.pullToRefresh.RecyclerViewAtViewPager2;
import com.video.chat.controller.activity.detail.AnchorDetailsActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.logo.LogoActivity;
import com.video.chat.controller.fragment.home.seen.AnchorDaoModule;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.login.info.LoginInfo;
import com.video.chat.module.user.UserData;
import com.video.chat.module.user.entity.UseLikeInfo;
import com.video.chat.util.ActivityStack;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Home feed and anchor profile, from the program's start, logged in by device id against the API
 * stand-in (a fresh account per test: 100 gold, the first top-up discount, nothing liked).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set from Robolectric's application in logIn before each test; restart casts it to AbsApp to
     * release its context.
     */
    private Application app;

    /** Before the application is created, which fixes the API host once per process; left running for later tests. */
    @BeforeClass
    public static void startServer() throws IOException {
        ApiStubServer.start();
        new App().releaseAppContext();
    }

    /** Logs out and ends the process state, so the next test's App starts anew. */
    @After
    public void restart() {
        UserDataManager.ins().clear();
        // Releasing the seen-anchor store keeps anchors opened in one test out of the next test's
        // seen tab; anchorProfileLikeUnlikeAndSeenTab counts on exactly one entry there.
        AnchorDaoModule.INSTANCE.release();
        ActivityStack.exit();
        ((AbsApp) app).releaseAppContext();
    }


    /**
     * Logs in before any activity starts, so the splash built in startHome finds a logged-in user
     * and moves on to home.
     */
    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        LoginManager manager = new LoginManager(app);
        // The AtomicReference carries the login result out of the callback and stays null until
        // onLoginSuccess runs.
        AtomicReference<LoginInfo> info = new AtomicReference<>();
        manager.setLoginListener(new LoginManager.IOnLoginListener() {
            @Override
            public void onLoginSuccess(LoginInfo loginInfo) {
                info.set(loginInfo);
            }

            // A login error is not recorded: info stays null, and the waitFor below fails with
            // "timed out" after ten seconds.
            @Override
            public void onLoginError(int errNo, String errMsg) {
            }
        });
        // The nanoTime suffix gives each test a device account of its own, so likes and history
        // from earlier tests do not show up here.
        manager.login(LoginConfig.LoginType.DEVICE, "home-test-" + System.nanoTime(), null);
        waitFor(() -> info.get() != null);
    }

    @Test
    public void feedPagesBalanceDiscountAndEmptyTab() {
        HomeActivity home = startHome();
        RecyclerView hot = list(home, 0);
        // The count is checked only after the first page has been bound; before the answer arrives
        // the adapter is empty.
        waitFor(() -> hot.getAdapter().getItemCount() > 0);
        // The stand-in serves four anchors a page, online ones first, most liked first.
        assertEquals(4, hot.getAdapter().getItemCount());
        assertEquals("Lina", nickname(hot, 0));

        // Scrolling to row 3, the last of the four loaded, puts the list at its end before the
        // pull-up. The wait after the pull-up only needs the count to pass 4, not to reach an
        // exact number.
        hot.scrollToPosition(3);
        pullUp(pullView(home, 0));
        waitFor(() -> hot.getAdapter().getItemCount() > 4);

        TextView coin = home.findViewById(R.id.mTvHomeCoinNum);
        // contentEquals compares the shown CharSequence directly, whatever text type the view
        // holds, and the wait lasts until the balance from the server is bound.
        waitFor(() -> "100".contentEquals(coin.getText()));
        View tip = home.findViewById(R.id.mClHomeRechargeTip);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        // The tip text is read only after the tip has become visible, that is, after the discount
        // data has been bound.
        assertEquals("First top-up: 300 Gold",
                ((TextView) home.findViewById(R.id.mTvHomeRechargeText)).getText().toString());

        // Nothing liked yet: the like tab shows the empty state.
        select(home, 2);
        // Page 2 is looked up only after select has switched to it, because the pager creates its
        // page fragments lazily.
        StateFrameLayout likeState = state(home, 2);
        waitFor(() -> visibleText(likeState, R.string.state_frame_empty));
    }

    @Test
    public void anchorProfileLikeUnlikeAndSeenTab() {
        HomeActivity home = startHome();
        RecyclerView hot = list(home, 0);
        waitFor(() -> hot.getAdapter().getItemCount() > 0);

        // Robolectric only records the intent of the started activity, so the intent is read from
        // the shadow and the details screen is built by hand below. getIntExtra returns 0 if no
        // uid extra is present.
        hot.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AnchorDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1001, open.getIntExtra("uid", 0));

        // setup takes the details activity through create, start and resume with the intent it was
        // opened with.
        ActivityController<AnchorDetailsActivity> controller =
                Robolectric.buildActivity(AnchorDetailsActivity.class, open).setup();
        AnchorDetailsActivity details = controller.get();
        TextView nickname = details.findViewById(R.id.mTvAnchorDetailsNickname);
        waitFor(() -> "Lina".contentEquals(nickname.getText()));

        TextView like = details.findViewById(R.id.mTvAnchorDetailsLike);
        like.performClick();
        waitFor(like::isSelected);
        // likedUids asks the server, so this checks the server's state rather than only the view's
        // selection.
        assertEquals(List.of(1001), likedUids());
        // a second tap on the same view within half a second counts as a repeat tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        like.performClick();
        waitFor(() -> !like.isSelected());
        // List.of() equals any empty List, so an empty answer from the server passes.
        assertEquals(List.of(), likedUids());

        // Back home, the seen tab lists the anchor just opened.
        controller.pause().stop().destroy();
        // Waits for exactly one row. The account is new in every test, and the seen store is
        // released after each test.
        select(home, 3);
        RecyclerView seen = list(home, 3);
        waitFor(() -> seen.getAdapter().getItemCount() == 1);
        assertEquals("Lina", nickname(seen, 0));
    }

    /**
     * With no active network the hot tab shows its failure text. Clicking that text after the
     * network comes back must load one full page and hide the failure text.
     */
    @Test
    public void failedListShowsRetryThatReloads() {
        // The device is offline: the hot list fails and offers a retry.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be put back before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline to any code that asks
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = startHome();
        StateFrameLayout hot = state(home, 0);
        waitFor(() -> visibleText(hot, R.string.state_frame_failure));

        // Back online, the retry loads the list.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clicks the failure TextView itself, as findText finds it among the state layout's direct
        // children.
        findText(hot, R.string.state_frame_failure).performClick();
        RecyclerView list = list(home, 0);
        // Exactly 4 rows means one page was loaded, not an empty or partial list.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertFalse(visibleText(hot, R.string.state_frame_failure));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the program as a launcher does; logged in, the splash opens home. */
    private HomeActivity startHome() {
        // Resolves the manifest's launcher intent, so the splash gets the same intent a launcher
        // would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LogoActivity.class, launcher).setup();
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> {
            // getNextStartedActivity consumes the recorded intent. compareAndSet keeps the first
            // non-null intent, so a later poll that returns null cannot overwrite it.
            next.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(HomeActivity.class.getName(), next.get().getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next.get()).setup().get();
        // idle runs the work that setup posted, such as attaching the pager's first page.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment with "f" and its item id, which
     * equals the position when the adapter keeps the default ids. The wait also needs the
     * fragment's view, because pages are created lazily.
     */
    private static Fragment page(HomeActivity home, int position) {
        AtomicReference<Fragment> fragment = new AtomicReference<>();
        waitFor(() -> {
            fragment.set(home.getSupportFragmentManager().findFragmentByTag("f" + position));
            return fragment.get() != null && fragment.get().getView() != null;
        });
        return fragment.get();
    }

    private static StateFrameLayout state(HomeActivity home, int position) {
        return page(home, position).getView().findViewById(R.id.mSfHomePageState);
    }

    private static RecyclerViewAtViewPager2 pullView(HomeActivity home, int position) {
        return page(home, position).getView().findViewById(R.id.mRvHomePageRecycler);
    }

    /**
     * getRefreshableView returns the RecyclerView that sits inside the pull-to-refresh wrapper.
     */
    private static RecyclerView list(HomeActivity home, int position) {
        return pullView(home, position).getRefreshableView();
    }

    /**
     * Passing false turns off the smooth scroll, so the page switches at once. idle then lets the
     * pager attach that page's fragment.
     */
    private static void select(HomeActivity home, int position) {
        ViewPager2 pager = home.findViewById(R.id.mVpHomePager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nickname(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until the row has been laid out, so the
        // wait comes before the view is read.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        TextView name = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mTvHomePageNickname);
        return name.getText().toString();
    }

    /** Drags from near the bottom of the list to near its top, as a finger pulling up. */
    private static void pullUp(View view) {
        // For a 1000 px tall view the drag runs from y 900 to y 100: ten moves of 80 px each,
        // stamped 16 ms apart, then an up event at 200 ms, all at x 100.
        float fromY = view.getHeight() * 0.9f;
        float toY = view.getHeight() * 0.1f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns false when findText finds no match, so a missing text counts the same as a hidden
     * one.
     */
    private static boolean visibleText(ViewGroup root, int text) {
        View view = findText(root, text);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Searches only the direct children of root, not nested ones, and returns the first TextView
     * whose text equals the resource string. It returns null if none matches.
     */
    private static View findText(ViewGroup root, int text) {
        String wanted = root.getContext().getString(text);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && wanted.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    /** The stand-in's like list for this user, through the app's own request. */
    private List<Integer> likedUids() {
        AtomicReference<List<Integer>> uids = new AtomicReference<>();
        // Requests page 0 of the like list; onError leaves uids null, so a failed request ends in
        // the "timed out" assertion.
        new UserData().anchorLike(app, 0, new UserData.IAnchorLikeListListener() {
            @Override
            public void onSuccess(ArrayList<UseLikeInfo> list, long createTime, int total) {
                List<Integer> out = new ArrayList<>();
                for (UseLikeInfo info : list) {
                    out.add(info.getUser().getUid());
                }
                uids.set(out);
            }

            @Override
            public void onError(int errno, String errMsg) {
            }
        }, false);
        waitFor(() -> uids.get() != null);
        return uids.get();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    private static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time. Each round first advances the looper clock by 100 ms, then
        // checks the condition, then sleeps 20 ms so that background threads can post their
        // answers.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test only after a round in which the condition was still false past the
            // deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
