/*
 * Runs one Google Play purchase for a product passed in the intent and shows the outcome on a
 * translucent screen with no transition animation. open packs the product and an optional chat id
 * into extras, receiveParam reads them back, and initData relies on those fields to start the
 * payment at once. Success shows a result dialog with the granted gold and reports the sale to
 * Branch and, in release builds, to the Facebook logger. Failures other than a cancel, and a
 * missing product, show a failure dialog. Dismissing any result dialog finishes the activity,
 * while a user cancel finishes it directly.
 */
package com.video.chat.controller.activity.topup.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.appevents.AppEventsLogger;
import com.video.chat.BranchAnalysisModule;
import com.video.chat.VCSdk;
import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.controller.dialog.topup.TopUpResultDialogFragment;
import com.video.chat.data.config.ServerConfig;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.module.pay.PayCallback;
import com.video.chat.module.pay.PayErrorCode;
import com.video.chat.module.pay.config.PayMethod;
import com.video.chat.tool.ServerTime;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

import java.math.BigDecimal;
import java.util.Currency;

public final class TopUpPayActivity extends BaseActivity {

    /**
     * Returns without starting anything when the activity or product is null; the chat id extra is
     * only added when one is given.
     */
    public static void open(Activity act, ProductEntity product, String chatId) {
        if (act == null || product == null) {
            return;
        }
        Intent it = new Intent(act, TopUpPayActivity.class);
        it.putExtra("product", product);
        if (chatId != null) {
            it.putExtra("chat_id", chatId);
        }
        act.startActivity(it);
        // Zero animation ids suppress the enter transition, matching the call made again in
        // receiveParam.
        act.overridePendingTransition(0, 0);
    }

    private ProductEntity product;
    private String chatId;

    @Override
    protected void receiveParam() {
        StatusBarUtil.setStatusBarTranslucentMode(this, true);
        overridePendingTransition(0, 0);
        Intent it = getIntent();
        if (it != null) {
            Parcelable obj = it.getParcelableExtra("product");
            // An extra of another type, or none at all, leaves product null, which initData turns
            // into an immediate failure dialog.
            if (obj instanceof ProductEntity) {
                product = (ProductEntity) obj;
            }
            chatId = it.getStringExtra("chat_id");
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_top_up_pay);
    }

    @Override
    public synchronized void onBackPressed() {
        // 不允许通过返回的方式离开该页面
    }

    @Override
    protected void initData() {
        // Shared by every result dialog so that closing it always ends this screen.
        TopUpResultDialogFragment.TopUpResultDialogFragmentListener listener = new TopUpResultDialogFragment.TopUpResultDialogFragmentListener() {
            @Override
            public void onDismissed() {
                finish();
            }
        };
        if (product != null) {

            VCSdk.pay().pay(TopUpPayActivity.this, PayMethod.GOOGLE, product, chatId, new PayCallback() {

                final AppEventsLogger logger = AppEventsLogger.newLogger(TopUpPayActivity.this);

                @Override
                public void onPaySucceed(int gold, ProductEntity product, String chatId, String tradeId, String googlePayOriginalJson) {
                    TopUpResultDialogFragment.make(TopUpPayActivity.this, true, gold, listener).show();
                    // The amount is treated as hundredths, so an amount of 499 is reported as
                    // 4.99.
                    BranchAnalysisModule.ins().eventBuy(product.getName(), product.getAmount() / 100.0, tradeId, googlePayOriginalJson, ServerTime.getServerTimeByLocal());
                    if (logger != null && ServerConfig.isRelease()) {
                        logger.logPurchase(BigDecimal.valueOf(product.getAmount() * 0.01f), Currency.getInstance("USD"));
                    }
                }

                @Override
                public void onPayFailed(int errNo, ProductEntity product, String chatId) {
                    if (errNo != PayErrorCode.ERROR_CANCEL) {
                        TopUpResultDialogFragment.make(TopUpPayActivity.this, false, 0, listener).show();
                    } else {
                        // Cancellation skips the dialog and leaves straight away.
                        finish();
                    }
                }
            });
        } else {
            TopUpResultDialogFragment.make(TopUpPayActivity.this, false, 0, listener).show();
        }
    }
}
