/*
 * Wraps three anchor withdrawal calls made through OwnRequest: fetching withdrawal info,
 * submitting a withdrawal, and fetching withdrawal records. Each call builds a request whose
 * callback parses the data JSON in onParseData, then passes success or error to an optional
 * listener. The submit call first copies the returned commission figures into UserDataManager. The
 * info and submit calls share one interface path and differ by HTTP method and parameters. The
 * class holds no fields, so the methods can be called in any order.
 */
package com.video.chat.module.user;

import android.content.Context;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.user.entity.WithdrawInfo;
import com.video.chat.module.user.entity.WithdrawRecordInfo;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnchorWithdrawData {


    /**
     * Sends a GET with no parameters. The parsed WithdrawInfo reaches listener.onSuccess, and with
     * a null listener the result is dropped.
     */
    public void requestWithdrawData(Context context, final IOnWithdrawDataListener listener) {
        new OwnRequest.OwnRequestBuilder<WithdrawInfo>(context, new OwnRequest.OwnRequestCallback<WithdrawInfo>() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(WithdrawInfo o) {
                if (null != listener) {
                    listener.onSuccess(o);
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMsg) {
                if (null != listener) {
                    listener.onError(errCode, errMsg);
                }
            }

            @Override
            protected WithdrawInfo onParseData(JSONObject dataJson) {
                return new WithdrawInfo(dataJson);
            }
        })
                .interfaceName("/api/anchor/withdraw")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .buildOwn()
                .enqueue();
    }

    /**
     * Sends every argument as a string parameter; commission goes through String.valueOf, so 1500
     * becomes "1500". On success the listener gets no payload, only the updated balances in
     * UserDataManager.
     */
    public void applyWithdraw(Context context, long commission, String vendorId, String account, String country,
                              String bankName, String bankUserName, final IOnWithdrawListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("commission", String.valueOf(commission));
        params.put("vendorId", vendorId);
        params.put("account", account);
        params.put("country", country);
        params.put("bankName", bankName);
        params.put("bankUserName", bankUserName);

        new OwnRequest.OwnRequestBuilder<WithdrawAfterData>(context, new OwnRequest.OwnRequestCallback<WithdrawAfterData>() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(WithdrawAfterData data) {
                // The balances are stored before the listener runs, so a listener that reads
                // UserDataManager in onSuccess sees the new values.
                UserDataManager.ins().setCommission(data.getCommission());
                UserDataManager.ins().setAvailableCommission(data.getAvailableCommission());
                if (null != listener) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMsg) {
                if (null != listener) {
                    listener.onError(errCode, errMsg);
                }
            }

            @Override
            protected WithdrawAfterData onParseData(JSONObject dataJson) {
                return new WithdrawAfterData(dataJson);
            }
        }).interfaceName("/api/anchor/withdraw")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(params)
                .buildOwn()
                .enqueue();
    }

    /**
     * Holds the two balances returned after a withdrawal. optLong turns a missing key into 0, and
     * a null data object leaves both at 0; these zeros are then written to UserDataManager
     * unchanged.
     */
    private static class WithdrawAfterData {
        long commission;
        long availableCommission;

        public WithdrawAfterData(JSONObject dataJson) {
            if(null != dataJson) {
                commission = dataJson.optLong("commission");
                availableCommission = dataJson.optLong("availableCommission");
            }
        }

        public long getCommission() {
            return commission;
        }

        public long getAvailableCommission() {
            return availableCommission;
        }
    }


    /**
     * createTime is sent as its decimal string, for example 42 becomes "42".
     */
    public void requestWithdrawRecordData(Context context, long createTime, final IOnWithdrawRecordListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("createTime", createTime + "");
        new OwnRequest.OwnRequestBuilder<List<WithdrawRecordInfo>>(context, new OwnRequest.OwnRequestCallback<List<WithdrawRecordInfo>>() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess(List<WithdrawRecordInfo> o) {
                if (null != listener) {
                    listener.onSuccess(o);
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMsg) {
                if (null != listener) {
                    listener.onError(errCode, errMsg);
                }
            }

            @Override
            protected List<WithdrawRecordInfo> onParseData(JSONObject dataJson) {
                // The result is a list in every case: a missing data object or "records" array
                // yields an empty list, never null.
                List<WithdrawRecordInfo> result = new ArrayList<>();
                if(null != dataJson) {
                    JSONArray array = dataJson.optJSONArray("records");
                    if(null != array) {
                        for(int i = 0; i < array.length(); i ++) {
                            // optJSONObject returns null for an entry that is not an object, and
                            // that null is passed on to WithdrawRecordInfo.
                            result.add(new WithdrawRecordInfo(array.optJSONObject(i)));
                        }
                    }
                }
                return result;
            }
        })
                .interfaceName("/api/anchor/withdraw/records")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(params)
                .buildOwn()
                .enqueue();
    }

    /**
     * Listeners are optional; each request checks for null before calling onSuccess or onError.
     */
    public interface IOnWithdrawDataListener {
        void onSuccess(WithdrawInfo withdrawInfo);

        void onError(int errCode, String errMsg);
    }

    public interface IOnWithdrawListener {
        void onSuccess();

        void onError(int errCode, String errMsg);
    }

    public interface IOnWithdrawRecordListener {
        void onSuccess(List<WithdrawRecordInfo> list);

        void onError(int errCode, String errMsg);
    }
}
