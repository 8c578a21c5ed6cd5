/*
 * Drives the top-up flow end to end under Robolectric: each test starts logged in as a device-id
 * user with the top-up page built and its product list filled, and ends by clearing the user and
 * calling ActivityStack.exit. Robolectric only records activity starts, so the helpers find each
 * intent with started() and build the activity from it. Requests run on other threads against
 * ApiStubServer, so waitFor idles the main looper and polls a condition rather than idling once.
 * Balances are read back through the product request and purchases through a separately connected
 * BillingClient, so the tests check what server and store hold rather than only the screen.
 */
package com.video.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;



import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.controller.activity.topup.TopUpActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.controller.activity.logo.LogoActivity;
import com.video.chat.controller.activity.topup.pay.TopUpPayActivity;
import com.video.chat.controller.dialog.topup.GoldCoinNotEnoughDialogFragment;
import com.video.chat.controller.dialog.topup.TopUpDiscountDialogFragment;
import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.pay.google.GooglePayReporter;
import com.video.chat.module.product.ProductCallback;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.ActivityStack;
import com.video.http.httpenum.HttpMethodEnum;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Gold top-up through billing (the stand-in answers unpaid unless a test says otherwise) and purchase reconciliation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class TopUpTest {

    /**
     * Built in the set-up from the intent that the page's open call records; gold(),
     * discountProducts() and the purchase helper pass it as the context of their requests, and
     * products() and item() read its list.
     */
    private TopUpActivity topUp;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any set-up sends its login request, and shared
        // by every test, so lists such as paymentReports() grow across tests and each test
        // compares against a size it takes first.
        ApiStubServer.start();
        new App().releaseAppContext();
    }

    /** From the program's start: splash, login by device id as a new user, then the top-up page as home opens it. */
    @Before
    public void logInAndOpenTopUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The splash is built from the launcher intent, as the system would start the program,
        // rather than from a bare intent.
        Robolectric.buildActivity(LogoActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Advances the main looper clock by 1.1 s so work the splash posts with a delay of up to
        // that long runs, and its start of the login page is recorded before started() looks for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        // The click sends the login to ApiStubServer on another thread, so a single idle is not
        // enough; waitFor polls until the user data reports a login.
        login.findViewById(R.id.tvLogin).performClick();
        waitFor(() -> UserDataManager.ins().isLogin());
        // messaging signs in as the program's start does for a saved login (SdkInitializer)
        IMManagerVideo.instance().autoLogin();
        // This start is only recorded, so the next line builds the page itself from the recorded
        // intent; started() also drains the earlier starts, such as home after login.
        TopUpActivity.open(login, null);
        topUp = Robolectric.buildActivity(TopUpActivity.class, started(TopUpActivity.class)).setup().get();
        // The page asks the server for its products when it opens; tests read rows only after the
        // adapter holds at least one.
        waitFor(() -> products().getAdapter().getItemCount() > 0);
    }

    /** Logs out and ends the process state as BaseApplication.restartApp does, so the next test starts anew. */
    @After
    public void restart() {
        // Clearing the saved account and the user data before the activities exit and the app
        // context is released makes the next set-up go through the login page again.
        HelperUtil.App().saveUserAccount("", LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
        UserDataManager.ins().clear();
        ActivityStack.exit();
        ((AbsApp) RuntimeEnvironment.getApplication()).releaseAppContext();
    }

    @Test
    public void listsProductsWithTheDiscountCountdown() throws Exception {
        // a new account is offered the first top-up discount, listed first with its countdown
        assertEquals(4, products().getAdapter().getItemCount());
        // Four rows are expected, the discounted offer first, and the balance in the header must
        // equal the one gold() reads back from the server's product answer.
        assertEquals(String.valueOf(gold()), text(topUp, R.id.topUpActivity_tv_goldCoinNumber));
        // item() lays the list out before fetching each row, so positions 0 and 1 have holders
        // even if the list was never drawn.
        View offer = item(0), plain = item(1);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.topUpProductAdapter_tv_discountDesc).getVisibility());
        assertEquals("First top-up: 300 Gold", text(offer, R.id.topUpProductAdapter_tv_discountProductName));
        assertEquals(View.GONE, plain.findViewById(R.id.topUpProductAdapter_tv_discountDesc).getVisibility());
        assertEquals("100 Gold", text(plain, R.id.topUpProductAdapter_tv_productName));
        String countdown = text(offer, R.id.topUpProductAdapter_tv_discountDesc);
        // The countdown text is compared after both a real 1.1 s sleep and one second of looper
        // time, so it must change whether it reads the wall clock or ticks through posted
        // messages.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(countdown, text(offer, R.id.topUpProductAdapter_tv_discountDesc));
    }

    @Test
    public void unpaidPurchaseCreditsNothingAndClosesThePayPage() {
        // Both baselines are taken before buying; ApiStubServer keeps its report list for the
        // whole class, so only growth from this size counts.
        long before = gold();
        int reports = ApiStubServer.paymentReports().size();
        // Position 1 is the plain 100 Gold row; clicking its price records a start of the pay
        // page, which buy() then builds.
        TopUpPayActivity pay = buy(1);
        // Left unpaid, the pay page finishes by itself; the test waits for that because the store
        // and server answers arrive through the looper.
        waitFor(pay::isFinishing);
        // No result dialog, an unchanged balance and no new payment report together show that an
        // unpaid purchase is neither credited nor reported.
        assertNull(pay.getSupportFragmentManager().findFragmentByTag("TopUpResultDialogFragment"));
        assertEquals(before, gold());
        assertEquals(reports, ApiStubServer.paymentReports().size());
    }

    @Test
    public void paidPurchaseIsReportedConsumedAndCredited() {
        long before = gold();
        // Called before buy() so the purchase the pay page launches is answered as paid; the
        // unpaid test does not call it.
        BillingClient.letNextPurchaseSucceed();
        TopUpPayActivity pay = buy(1);
        // The dialog appears asynchronously after the store answers, so the test waits for it
        // before reading its text.
        waitFor(() -> resultDialog(pay) != null);
        assertEquals(pay.getString(R.string.top_up_succeed_desc, 100),
                text(resultDialog(pay).requireView(), R.id.topUpResultDialog_tv_desc));
        // The balance rises by exactly the 100 of the bought row, and an empty store list shows
        // the purchase was consumed.
        assertEquals(before + 100, gold());
        assertTrue(ownedPurchases().isEmpty());
        // the server's wallet message brings the new balance to the top-up page below
        waitFor(() -> String.valueOf(before + 100).equals(text(topUp, R.id.topUpActivity_tv_goldCoinNumber)));
        // Closing the dialog must finish the pay page; the idle lets the work the click posts run
        // before the check.
        resultDialog(pay).requireView().findViewById(R.id.topUpResultDialog_tv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void goldNotEnoughDialogsLeadToTopUp() {
        // The not-enough-gold dialog is shown over the top-up page; its get-gold button must start
        // the top-up page again carrying the chat id passed to make().
        GoldCoinNotEnoughDialogFragment.make(topUp, "chat-1").show();
        shadowOf(Looper.getMainLooper()).idle();
        dialog(topUp, "GoldCoinNotEnoughDialogFragment").requireView().findViewById(R.id.topUpResultDialog_tv_getGold).performClick();
        assertOpensTopUp("chat-1");

        // discountProducts() must run first: its callback fills discountVideoUrl, which is null
        // until then.
        ProductEntity offer = discountProducts().get(0);
        String videoUrl = discountVideoUrl;
        // Registers the video URL with Robolectric's shadow player so the dialog's player can take
        // it as a data source; a default MediaInfo is enough because playback is not checked here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo());
        TopUpDiscountDialogFragment.make(topUp, "chat-2", offer, videoUrl, true).show();
        shadowOf(Looper.getMainLooper()).idle();
        View discount = dialog(topUp, "TopUpDiscountDialogFragment").requireView();
        // The dialog shows the same first-discount product as the list's top row, and its buy
        // button must also start top-up, with its own chat id.
        assertEquals("First top-up: 300 Gold", text(discount, R.id.topUpDiscountDialog_tv_discountProductName));
        discount.findViewById(R.id.topUpDiscountDialog_tv_buy).performClick();
        assertOpensTopUp("chat-2");
    }

    @Test
    public void dialogShownTooLateOrClosedEarlyLeavesNothingBehind() throws Exception {
        // shown after its page saved its state, the dialog is not counted as showing: it shows once the page is back
        ActivityController<FragmentActivity> page = Robolectric.buildActivity(FragmentActivity.class).setup().pause().stop();
        DialogHint late = GoldCoinNotEnoughDialogFragment.make(page.get(), "chat-1");
        late.show();
        page.restart().resume();
        // Showing again after restart and resume must add the fragment, which is then found by its
        // tag.
        late.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog(page.get(), "GoldCoinNotEnoughDialogFragment"));

        // the discount dialog closed while its video still prepares lets the player go
        ProductEntity offer = discountProducts().get(0);
        // A MediaInfo with a 1000 ms duration and a 60 s preparation delay keeps the player
        // preparing for the rest of the test, so the close below happens mid-preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(discountVideoUrl), new ShadowMediaPlayer.MediaInfo(1000, 60_000));
        TopUpDiscountDialogFragment.make(topUp, "chat-2", offer, discountVideoUrl, true).show();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment discount = dialog(topUp, "TopUpDiscountDialogFragment");
        // The player is private to the dialog, so the test reads the mMediaPlayer field by
        // reflection; renaming that field breaks this test.
        Field player = TopUpDiscountDialogFragment.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        discount.requireView().findViewById(R.id.goldNotEnoughDialog_iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state the shadow player reaches on release(), so this shows that closing
        // released the player while it was still preparing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(discount)).getState());
    }

    @Test
    public void homeStartReportsOnlyAnUnconsumedPaidPurchase() throws Exception {
        // First round: no purchase is left over, so a new process and home start must send no
        // report; with nothing to wait for, idleUntilQuiet gives it about half a second.
        int reports = ApiStubServer.paymentReports().size();
        newProcess();
        startHome();
        idleUntilQuiet();
        assertEquals(reports, ApiStubServer.paymentReports().size());

        long before = gold();
        // Second round: a purchase bought but not consumed is left in the store, then the process
        // mark is cleared again so home reconciles once more.
        leaveAPaidPurchaseUnconsumed("1");
        newProcess();
        startHome();
        // Reconciliation is done once the store no longer lists the purchase; exactly one report,
        // silentUser, must have been added since the first baseline, and the balance must rise by
        // 100.
        waitFor(() -> ownedPurchases().isEmpty());
        assertEquals(Collections.singletonList("silentUser"),
                ApiStubServer.paymentReports().subList(reports, ApiStubServer.paymentReports().size()));
        assertEquals(before + 100, gold());
    }

    // ------------------------------------------------------------------ helpers

    /** Reconciliation runs once per five minutes of a process: this clears that mark as a new process starts with none. */
    private static void newProcess() throws Exception {
        // The field is static, so setLong takes null as the instance; setAccessible lets the test
        // write it whatever its access.
        Field mark = GooglePayReporter.class.getDeclaredField("gLastOnlineGooglePayDataTime");
        mark.setAccessible(true);
        mark.setLong(null, 0L);
    }

    /** The program started again as a launcher does: logged in, the splash opens home. */
    private static void startHome() {
        // Same splash start as the set-up but with a user already logged in; the home page is then
        // built from its recorded start, since home is where the reconciliation under test begins.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LogoActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Robolectric.buildActivity(HomeActivity.class, started(HomeActivity.class)).setup();
    }

    private void assertOpensTopUp(String chatId) {
        // Relies on started() draining older starts, so the latest TopUpActivity start, the one
        // the dialog's button made, is the one checked.
        assertEquals(chatId, started(TopUpActivity.class).getStringExtra("chat_id"));
    }

    private TopUpPayActivity buy(int position) {
        // The click goes to the price view, not the row, to start the pay page; item() lays the
        // list out first so that view exists.
        item(position).findViewById(R.id.topUpProductAdapter_tv_price).performClick();
        return Robolectric.buildActivity(TopUpPayActivity.class, started(TopUpPayActivity.class)).setup().get();
    }

    /** A trade paid in the store whose report never reached the server: bought, not consumed. */
    private void leaveAPaidPurchaseUnconsumed(String productId) {
        // A one-element array lets the anonymous callback store the answer that waitFor then
        // checks for.
        JSONObject[] trade = new JSONObject[1];
        // Asks ApiStubServer's /api/trade for a trade on this product and keeps the raw JSON;
        // onParseData returns it unchanged, and a failure leaves trade[0] null so waitFor times
        // out.
        new OwnRequest.OwnRequestBuilder(topUp, new OwnRequest.OwnRequestCallback<JSONObject>() {
            @Override
            protected void onRequestSuccess(JSONObject response) {
                trade[0] = response;
            }

            @Override
            protected void onRequestFailed(int errno, String errMsg) {
            }

            @Override
            protected JSONObject onParseData(JSONObject jsonObject) {
                return jsonObject;
            }
        }).interfaceName("/api/trade").httpMethodEnum(HttpMethodEnum.POST).param("provider", "google")
                .param("productId", productId).buildOwn().enqueue();
        waitFor(() -> trade[0] != null);
        // The trade's googleParameters carry the store product id and two ids that go into the
        // billing flow params below.
        JSONObject google = trade[0].optJSONObject("googleParameters");
        BillingClient store = connectedStore();
        List<SkuDetails> details = new ArrayList<>();
        // The SKU details callback fills the list during the idle; details.get(0) below fails if
        // the store knows no such product.
        store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                .setSkusList(Collections.singletonList(google.optString("productId"))).build(), (r, list) -> details.addAll(list));
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.letNextPurchaseSucceed();
        // Nothing here reports or consumes the purchase, which is what leaves it owned; the
        // assertion confirms the store now lists it.
        store.launchBillingFlow(topUp, BillingFlowParams.newBuilder().setSkuDetails(details.get(0))
                .setObfuscatedAccountId(google.optString("obfuscatedAccountId"))
                .setObfuscatedProfileId(google.optString("obfuscatedProfileId")).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ownedPurchases().isEmpty());
    }

    private static BillingClient connectedStore() {
        // Each call builds and connects a new client whose listeners ignore every callback;
        // callers use only its query and launch methods.
        BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, l) -> {
        }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return store;
    }

    private static List<?> ownedPurchases() {
        // An empty list means no in-app purchase is left unconsumed; the tests wait on this as the
        // sign that the pay page or reconciliation is done with the store.
        return connectedStore().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /**
     * Written by the discountProducts() callback, so it is read only after that helper has
     * returned.
     */
    private String discountVideoUrl;

    private List<ProductEntity> discountProducts() {
        List<List<ProductEntity>> got = new ArrayList<>();
        // The overload with the extra 1 answers with the product list and the video URL that the
        // discount dialog is given.
        VCSdk.product().provideProducts(topUp, 1, new ProductCallback() {
            @Override
            public void onFailed(int code, String msg) {
            }

            @Override
            public void onSucceed(long coin, String videoUrl, List<ProductEntity> productEntities) {
                discountVideoUrl = videoUrl;
                got.add(productEntities);
            }
        });
        // Answers are collected into a list so an empty product list still counts as answered; the
        // first answer is returned.
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    /** The balance as the server reports it with the product list. */
    private long gold() {
        // -1 marks no answer yet; waitFor stops at any value of 0 or more, so a zero balance still
        // counts as answered.
        long[] coins = {-1};
        VCSdk.product().provideProducts(topUp, new ProductCallback() {
            @Override
            public void onFailed(int code, String msg) {
            }

            @Override
            public void onSucceed(long coin, String videoUrl, List<ProductEntity> productEntities) {
                coins[0] = coin;
            }
        });
        waitFor(() -> coins[0] >= 0);
        return coins[0];
    }

    private RecyclerView products() {
        return topUp.findViewById(R.id.topUpActivity_rv_products);
    }

    private View item(int position) {
        RecyclerView list = products();
        // Forces a measure and layout at a fixed 1080 by 1920 so the RecyclerView binds its rows;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static DialogFragment resultDialog(FragmentActivity activity) {
        return dialog(activity, "TopUpResultDialogFragment");
    }

    /**
     * Looks a dialog up by the tag it was shown with and returns null when none is added, which
     * the unpaid test asserts.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest start of that activity; the starts before it (home after login, ...) are passed over. */
    private static Intent started(Class<? extends Activity> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // Drains every recorded start and keeps the last one whose component matches, so a later
        // call sees only starts made after this one, and a class started twice yields the newer
        // intent.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull("not started: " + cls.getSimpleName(), found);
        return found;
    }

    /** Runs the main looper while the app's requests go to the stand-in server on other threads. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of idle, check, then a 20 ms sleep, about 10 s before it fails; the
        // sleep gives the request threads time, and the idle runs the callbacks they post.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Idles the looper 25 times with 20 ms sleeps, about half a second, for checks that something
     * does not happen and so have no condition to wait on.
     */
    private static void idleUntilQuiet() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
