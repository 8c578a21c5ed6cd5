/*
 * Wraps the app's user, anchor and account HTTP endpoints in one stateless class. Each public
 * method checks the Context, builds a string parameter map from its arguments, and enqueues an
 * OwnRequest. That request's callback turns the JSON reply into a result in onParseData and hands
 * it to a per-call listener interface in onRequestSuccess or onRequestFailed. Paired operations
 * (work on/off/state, follow/unfollow, comment/uncomment) share one private helper that differs
 * only in the HTTP method, and their success handlers report the outcome from that method. The
 * user-information reply and the first anchor-list page are also written to CacheModule under the
 * hashed endpoint path plus uid or category, so a later call can return cached data before the
 * network answers.
 */
package com.video.chat.module.user

import android.content.Context
import android.text.TextUtils
import androidx.core.util.Pair
import com.video.chat.core.network.OwnRequest
import com.video.chat.data.user.UserDataManager
import com.video.chat.module.cache.CacheModule
import com.video.chat.module.user.entity.AnchorInfo
import com.video.chat.module.user.entity.ChatRecordsInfo
import com.video.chat.module.user.entity.UseLikeExtraInfo
import com.video.chat.module.user.entity.UseLikeInfo
import com.video.chat.module.user.entity.UserInformationInfo
import com.video.chat.util.HashUtil
import com.video.http.httpenum.HttpMethodEnum
import com.video.http.httpenum.HttpRequestLoadingEnum
import org.json.JSONObject

/**
 * Holds no fields: every call builds its own parameter map and anonymous callback, and any shared
 * state lives in CacheModule and UserDataManager.
 */
class UserData {

    /**
     * Callback for userInfo. Read isLocal to tell the two sources apart: true means the value came
     * from the CacheModule copy, false means the network reply.
     */
    interface IOnUserInfoListener {
        /**
         * With needLocal set, one call can fire onSuccess twice, first with isLocal true and then
         * with isLocal false, so handlers must tolerate being run again with newer data.
         */
        fun onSuccess(info: UserInformationInfo?, isLocal: Boolean)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 用户信息
     * uid不输入，则为自己
     */
    fun userInfo(context: Context?, uid: String?, mListener: IOnUserInfoListener? = null, showLoading: Boolean = false, needLocal: Boolean = false) {
        // A null Context ends the call with no listener callback at all. Every request method
        // below starts with the same silent return.
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()
        // An empty or null uid leaves the parameter out, and onRequestSuccess treats that case as
        // the caller's own profile. The same null or empty uid is also the cache key for that
        // profile.
        if (!TextUtils.isEmpty(uid)) {
            map["uid"] = uid!!
        }

        if (needLocal) {
            // The cache key is the hashed endpoint path plus uid, the same pair that onParseData
            // writes with. Both places must stay in step, or this read never finds the stored
            // reply.
            val localData = CacheModule.getDataContent(HashUtil().md5String("/api/user/information"), uid)
            if (!TextUtils.isEmpty(localData)) {
                // Cached JSON that fails to parse is dropped without any callback, and the network
                // request below still goes out as usual.
                try {
                    val localJson = JSONObject(localData)
                    val dataInfo = UserInformationInfo(localJson)
                    // This runs synchronously, before the request is even built, so the caller
                    // receives the cached copy ahead of any network reply.
                    mListener?.onSuccess(dataInfo, true)
                } catch (e: Exception) {
                }
            }
        }


        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<UserInformationInfo>() {
            // Every reply overwrites the cache entry for this uid before it is turned into
            // UserInformationInfo, so the next needLocal call sees the latest server data.
            override fun onParseData(jsonObject: JSONObject?): UserInformationInfo? {
                // 写入到本地缓存中
                CacheModule.writeData(HashUtil().md5String("/api/user/information"), uid, jsonObject.toString())
                return UserInformationInfo(jsonObject)
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: UserInformationInfo) {
                // Only the own-profile reply, with no uid, is stored in UserDataManager. Looking
                // up another user never replaces the signed-in account's data.
                if (TextUtils.isEmpty(uid)) {
                    UserDataManager.ins().onUserInformationSave(result)
                }
                mListener?.onSuccess(result, false)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/user/information")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()
    }

    interface IOnChatRecordListener {
        /**
         * recordTime here is the value taken from the reply's recordTime field, or 0 when the
         * field is absent. chatRecord takes the same kind of value as its request parameter.
         */
        fun onSuccess(info: ArrayList<ChatRecordsInfo>?, recordTime: Long = 0)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 聊天记录
     */
    fun chatRecord(context: Context?, recordTime: Long = 0, mListener: IOnChatRecordListener?, showLoading: Boolean = false) {
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()

        // Only a positive recordTime is sent. The default 0, or any negative value, sends no
        // recordTime parameter at all.
        if (recordTime > 0) {
            map["recordTime"] = recordTime.toString()
        }

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<Pair<ArrayList<ChatRecordsInfo>?, Long>>() {
            override fun onParseData(jsonObject: JSONObject?): Pair<ArrayList<ChatRecordsInfo>?, Long> {
                // A null body yields a null list and time 0, and onRequestSuccess passes both
                // through to the listener unchanged.
                if (jsonObject == null) {
                    return Pair(null, 0)
                }

                val recordTime = jsonObject.optLong("recordTime", 0)
                val dataList = jsonObject.optJSONArray("records")
                val userList = ArrayList<ChatRecordsInfo>()
                if (dataList != null && dataList.length() > 0) {
                    val length = dataList.length()
                    for (i in 0 until length) {
                        val item = dataList.optJSONObject(i)
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array. For example, records [{..}, 5, {..}] gives two
                        // ChatRecordsInfo items.
                        if (item != null) {
                            val userInfo = ChatRecordsInfo(item)
                            userList.add(userInfo)
                        }
                    }
                }
                // A missing or empty records array gives an empty list, not null. A null list only
                // comes from a null body.
                return Pair(userList, recordTime)
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: Pair<ArrayList<ChatRecordsInfo>?, Long>) {
                // androidx Pair exposes first and second as fields: first is the record list and
                // second is the reply's recordTime.
                mListener?.onSuccess(result.first, result.second)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        })
                .interfaceName("/api/chat/records")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()
    }

    interface IFeedbackListener {
        fun onSuccess()
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 反馈
     */
    fun feedback(context: Context?, type: String?, reason: String?, photo: String?, uploadId: String?, mListener: IFeedbackListener?) {
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()
        // Each field is added only when it is non-empty. The photo argument goes out under the
        // plural key photos, the same key report and editInfo use.
        if (!TextUtils.isEmpty(type)) {
            map["type"] = type!!
        }
        if (!TextUtils.isEmpty(reason)) {
            map["reason"] = reason!!
        }

        if (!TextUtils.isEmpty(photo)) {
            map["photos"] = photo!!
        }

        if (!TextUtils.isEmpty(uploadId)) {
            map["uploadId"] = uploadId!!
        }

        // The body is passed through untouched. Success only tells the listener that the request
        // completed, and the body's contents are never read.
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/feedback")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .param(map)
                .buildOwn().enqueue()
    }

    interface IAccountLogoutListener {
        fun onSuccess()
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 注销当前账号
     */
    fun accountLogOut(context: Context?, reason: String?, mListener: IAccountLogoutListener?) {
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()
        // An empty reason is left out, so the DELETE can go out with no parameters at all.
        if (!TextUtils.isEmpty(reason)) {
            map["reason"] = reason!!
        }

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                // Local user data is cleared before the listener runs, so onSuccess handlers
                // already see an empty UserDataManager. On failure nothing is cleared.
                UserDataManager.ins().clear()
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/account/logout")
                .httpMethodEnum(HttpMethodEnum.DELETE)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .param(map)
                .buildOwn().enqueue()
    }

    interface IAnchorWorkingListener {
        /**
         * isWork is true only when the reply's startTime is positive, and tartTime then carries
         * that startTime. onForbidden carries the reply's fbWorkingTime.
         */
        fun onSuccess(isWork: Boolean = false, tartTime: Long = 0)
        fun onForbidden(endTime: Long = 0)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 获取主播上班状态
     */
    fun anchorWorkingState(context: Context?, mListener: IAnchorWorkingListener?, showLoading: Boolean = true) {
        // GET, DELETE and PATCH all hit the same endpoint and decode the reply the same way. So
        // each of these three entry points reports the state the server returns, not an echo of
        // what was asked.
        anchorWorking(context, HttpMethodEnum.GET, mListener, showLoading)
    }

    /**
     * 主播下班
     */
    fun anchorWorkingOff(context: Context?, mListener: IAnchorWorkingListener?, showLoading: Boolean = true) {
        // Uses DELETE on the shared working endpoint; the listener still learns the state from the
        // reply's startTime and fbWorkingTime.
        anchorWorking(context, HttpMethodEnum.DELETE, mListener, showLoading)
    }

    /**
     * 主播上班
     */
    fun anchorWorkingOn(context: Context?, mListener: IAnchorWorkingListener?, showLoading: Boolean = true) {
        // Uses PATCH on the shared working endpoint; as with the other two, the outcome comes from
        // the reply and not from the method.
        anchorWorking(context, HttpMethodEnum.PATCH, mListener, showLoading)
    }

    /**
     * 检查上班状态
     * @startTime上班时间，为0，则是下班状态
     * fbWorkingTime：禁止上线时间
     */
    private fun anchorWorking(context: Context?, httpMethodEnum: HttpMethodEnum, mListener: IAnchorWorkingListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }
        // No parameters are attached, so the HTTP method alone tells the server which action to
        // take.
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                val startTime = result.optLong("startTime", 0)
                val fbWorkingTime = result.optLong("fbWorkingTime", 0)
                // Three cases are handled. A positive startTime with fbWorkingTime 0 or earlier
                // means working (startTime 1000, fb 500 gives onSuccess(true, 1000)). Both values
                // 0 means off duty. startTime 0 with a positive fb means forbidden. Any other mix,
                // such as startTime 1000 with fb 2000, matches no branch and no listener method is
                // called.
                if (startTime > 0L && (fbWorkingTime == 0L || fbWorkingTime < startTime)) {
                    // 上班中
                    mListener?.onSuccess(startTime > 0, startTime)
                } else if (startTime == 0L && fbWorkingTime == 0L) {
                    // 未上班
                    mListener?.onSuccess(false, 0)
                } else if (startTime == 0L && fbWorkingTime > 0) {
                    // 禁止上班
                    mListener?.onForbidden(fbWorkingTime)
                }
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }

        }).interfaceName("/api/anchor/working")
                .httpMethodEnum(httpMethodEnum)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .buildOwn().enqueue()

    }

    interface IAnchorLikeListener {
        /**
         * isLike is set from the HTTP method that was used (POST gives true), not from any field
         * in the reply.
         */
        fun onSuccess(isLike: Boolean)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 关注主播
     */
    fun anchorLike(context: Context?, uid: String?, mListener: IAnchorLikeListener?, showLoading: Boolean = true) {
        // Two methods share the name anchorLike. The compiler picks between them by argument
        // types: a String uid with IAnchorLikeListener picks this follow call, while a Long
        // createTime with IAnchorLikeListListener picks the list fetch.
        anchorLike(context, uid, HttpMethodEnum.POST, mListener, showLoading)
    }

    fun anchorCancelLike(context: Context?, uid: String?, mListener: IAnchorLikeListener?, showLoading: Boolean = true) {
        // Same endpoint and parameters as the follow call, but sent as DELETE.
        anchorLike(context, uid, HttpMethodEnum.DELETE, mListener, showLoading)
    }

    /**
     * 关注主播 取消关注
     */
    private fun anchorLike(context: Context?, uid: String?, httpMethodEnum: HttpMethodEnum, mListener: IAnchorLikeListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()
        // Unlike anchorComment, an empty uid does not stop the call; the request is simply sent
        // without a uid parameter.
        if (!TextUtils.isEmpty(uid)) {
            map["uid"] = uid!!
        }
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                // POST reports true (now followed) and DELETE reports false. The reply body is
                // never read.
                mListener?.onSuccess(httpMethodEnum == HttpMethodEnum.POST)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }

        }).interfaceName("/api/anchor/like")
                .httpMethodEnum(httpMethodEnum)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()
    }

    interface IAnchorLikeListListener {
        /**
         * createTime and total come from UseLikeExtraInfo. When the body was null they fall back
         * to 0 and 0, and list is null.
         */
        fun onSuccess(list: ArrayList<UseLikeInfo>?, createTime: Long, total: Int)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 主播关注列表
     */
    fun anchorLike(context: Context?, createTime: Long = 0, mListener: IAnchorLikeListListener?, showLoading: Boolean = false) {
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()

        // Same endpoint as follow/unfollow but sent as GET. A positive createTime is sent as the
        // paging value; 0 or a negative value sends nothing.
        if (createTime > 0) {
            map["createTime"] = createTime.toString()
        }

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<Pair<ArrayList<UseLikeInfo>?, UseLikeExtraInfo?>>() {
            override fun onParseData(jsonObject: JSONObject?): Pair<ArrayList<UseLikeInfo>?, UseLikeExtraInfo?> {
                if (jsonObject == null) {
                    return Pair(null, null)
                }
                val userArray = jsonObject.optJSONArray("users")
                val userList = ArrayList<UseLikeInfo>()
                if (userArray != null && userArray.length() > 0) {
                    val length = userArray.length()
                    for (i in 0 until length) {
                        val item = userArray.optJSONObject(i)
                        // Non-object entries in users are skipped, just as in chatRecord.
                        if (item != null) {
                            val userInfo = UseLikeInfo(item)
                            userList.add(userInfo)
                        }
                    }
                }
                // UseLikeExtraInfo is built from the whole reply object, and it is built even when
                // users is missing or empty.
                return Pair(userList, UseLikeExtraInfo(jsonObject))
            }

            override fun onRequestStart() {

            }

            override fun onRequestSuccess(t: Pair<ArrayList<UseLikeInfo>?, UseLikeExtraInfo?>) {
                val likeExtraInfo = t.second
                // second is only null when onParseData saw a null body. In that case the listener
                // receives a null list with createTime 0 and total 0.
                if (likeExtraInfo != null) {
                    mListener?.onSuccess(t.first, likeExtraInfo.createTime, likeExtraInfo.total)
                } else {
                    mListener?.onSuccess(t.first, 0, 0)
                }
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/anchor/like")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()

    }

    interface IAnchorCommentListener {
        /**
         * position is the caller's own index, returned unchanged, so the caller can update the
         * matching row after an async reply.
         */
        fun onSuccess(isComment: Boolean, position: Int)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 主播点赞
     */
    fun anchorComment(context: Context?, uid: String?, tagId: String?, position: Int, mListener: IAnchorCommentListener?, showLoading: Boolean = true) {
        anchorComment(context, uid, tagId, position, HttpMethodEnum.POST, mListener, showLoading)
    }

    /**
     * 主播 取消点赞
     */
    fun anchorCancelComment(context: Context?, uid: String?, tagId: String?, position: Int, mListener: IAnchorCommentListener?, showLoading: Boolean = true) {
        anchorComment(context, uid, tagId, position, HttpMethodEnum.DELETE, mListener, showLoading)
    }

    /**
     * 主播点赞 取消点赞
     */
    private fun anchorComment(context: Context?, uid: String?, tagId: String?, position: Int, httpMethodEnum: HttpMethodEnum, mListener: IAnchorCommentListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }
        // A missing uid or tagId returns silently, and neither onSuccess nor onError is called.
        // Callers waiting on the listener never hear back.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tagId)) {
            return
        }
        val map = HashMap<String, String>()
        // Both values are known to be non-empty here, so the non-null assertions cannot throw.
        map["tagId"] = tagId!!
        map["uid"] = uid!!

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                // Reports true for POST (liked) and false for DELETE, as decided by the method,
                // with the same position the caller passed in.
                mListener?.onSuccess(httpMethodEnum == HttpMethodEnum.POST, position)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/anchor/comment")
                .httpMethodEnum(httpMethodEnum)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()
    }

    interface IReportListener {
        fun onSuccess()
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 举报
     */
    fun report(context: Context?, uid: String?, type: String?, photos: String?, uploadId: String?, mListener: IReportListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }
        // uid and type are required, and missing either returns with no callback. photos and
        // uploadId are optional and only sent when non-empty.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(type)) {
            return
        }

        val map = HashMap<String, String>()
        map["uid"] = uid!!
        map["type"] = type!!

        if (!TextUtils.isEmpty(photos)) {
            map["photos"] = photos!!
        }

        if (!TextUtils.isEmpty(uploadId)) {
            map["uploadId"] = uploadId!!
        }

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/report")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()

    }

    interface IAnchorListListener {
        /**
         * page is the page number to request next. isShowOnLine is false only for the cached
         * page-1 copy and true for every network result.
         */
        fun onSuccess(info: ArrayList<AnchorInfo>?, page: Int, isShowOnLine: Boolean = true)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 首页数据页面
     */
    fun anchorList(context: Context?, category: String?, page: Int = 0, isRefresh: Boolean = true, mListener: IAnchorListListener?, showLoading: Boolean = false) {
        if (context == null) {
            return
        }
        // Only a negative page is rejected; page 0 is still sent. Every cache step below applies
        // to page 1 alone.
        if (TextUtils.isEmpty(category) || page < 0) {
            return
        }

        // A refresh deletes the cached first page before requesting it. If that request then
        // fails, no cached copy exists until a later page-1 success writes one.
        if (page == 1 && isRefresh) { //每次刷新，第一次清空内容
            CacheModule.deleteData(HashUtil().md5String("/api/anchor/list"), category)
        }

        // For a non-refresh page 1, the cached list is sent first with page 1 and isShowOnLine
        // false, and then the network result follows.
        if (page == 1 && !isRefresh) {
            val localData = CacheModule.getDataContent(HashUtil().md5String("/api/anchor/list"), category)
            if (!TextUtils.isEmpty(localData)) {
                val localJson = JSONObject(localData)
                try {
                    val dataInfo = dealAnchorInfo(localJson)
                    mListener?.onSuccess(dataInfo, 1, false)
                } catch (e: Exception) {
                }
            }
        }

        val map = HashMap<String, String>()
        map["category"] = category!!
        map["page"] = page.toString()


        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<ArrayList<AnchorInfo>>() {
            override fun onParseData(jsonObject: JSONObject?): ArrayList<AnchorInfo>? {
                // Only page 1 is cached, so the entry for a category always holds that category's
                // first page. The raw reply is stored, not the parsed list.
                if (page == 1) {
                    CacheModule.writeData(HashUtil().md5String("/api/anchor/list"), category, jsonObject?.toString())
                }

                // dealAnchorInfo never returns null: a null body or a missing list gives an empty
                // ArrayList.
                return dealAnchorInfo(jsonObject)
            }

            override fun onRequestStart() {

            }

            override fun onRequestSuccess(result: ArrayList<AnchorInfo>) {
                var currentPage = page
                // The returned page moves forward only when data arrived. For example, page 3 with
                // 20 items reports 4, while page 3 with no items reports 3 again, so the next
                // request repeats that page.
                if (result.size > 0) {
                    currentPage++
                }
                mListener?.onSuccess(result, currentPage, true)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/anchor/list")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()
    }

    /**
     * 处理首页的数据
     */
    private fun dealAnchorInfo(jsonObject: JSONObject?): ArrayList<AnchorInfo> {
        // The same parser serves both the cached JSON and the network reply, so both paths yield
        // identical AnchorInfo lists. Non-object entries in list are skipped.
        val userList = ArrayList<AnchorInfo>()
        if (jsonObject == null) {
            return userList
        }
        val dataList = jsonObject.optJSONArray("list")

        if (dataList != null && dataList.length() > 0) {
            val length = dataList.length()
            for (i in 0 until length) {
                val item = dataList.optJSONObject(i)
                if (item != null) {
                    val userInfo = AnchorInfo(item)
                    userList.add(userInfo)
                }
            }
        }
        return userList
    }

    interface ILoginOutListener {
        fun onSuccess()
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 退出登录
     */
    fun loginOut(context: Context?, mListener: ILoginOutListener?, showLoading: Boolean = false) {
        if (context == null) {
            return
        }
        // Posts to the same path that accountLogOut calls with DELETE. This method does not clear
        // UserDataManager itself; on success it only calls the listener.
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/account/logout")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .buildOwn().enqueue()
    }

    interface IEditInfoListener {
        fun onSuccess()
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 编辑
     */
    fun editInfo(context: Context?, nickname: String?, avatar: String?, gender: String?, country: String?, age: String?, language: String?, signature: String?, photos: String?, uploadId: String?, greet: String?, mListener: IEditInfoListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }

        val map = HashMap<String, String>()

        // Empty fields are left out, so the PATCH only changes what was given. nickname and
        // signature are trimmed; the other values are sent as passed.
        if (!TextUtils.isEmpty(nickname)) {
            map["nickname"] = nickname!!.trim()
        }

        if (!TextUtils.isEmpty(avatar)) {
            map["avatar"] = avatar!!
        }

        if (!TextUtils.isEmpty(gender)) {
            map["gender"] = gender!!
        }

        if (!TextUtils.isEmpty(country)) {
            map["country"] = country!!
        }

        if (!TextUtils.isEmpty(age)) {
            map["age"] = age!!
        }

        if (!TextUtils.isEmpty(language)) {
            map["language"] = language!!
        }

        // signature is always sent: an empty or null value goes out as an empty string, while
        // non-empty text is trimmed first.
        if (!TextUtils.isEmpty(signature)) {
            map["signature"] = signature!!.trim()
        } else {
            map["signature"] = ""
        }

        // The check is false only for null, so an empty photos string is still sent as photos="",
        // unlike the isEmpty checks on the other fields.
        if (!photos.equals(null)) {
            map["photos"] = photos!!
        }

        if (!TextUtils.isEmpty(uploadId)) {
            map["uploadId"] = uploadId!!
        }

        // greet works like signature, always sent and empty when not given, but it is not trimmed.
        if (!TextUtils.isEmpty(greet)) {
            map["greet"] = greet!!
        } else {
            map["greet"] = ""
        }

        // PATCHes the same path that userInfo reads, but it updates neither CacheModule nor
        // UserDataManager. The cached profile stays as it was until the next userInfo network
        // reply rewrites it.
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/user/information")
                .httpMethodEnum(HttpMethodEnum.PATCH)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()

    }

    interface IAnchorApplyListener {
        fun onSuccess()
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 申请
     * textIntro：文字介绍
     * videoIntro：视频介绍
     */
    fun anchorApply(context: Context?, textIntro: String?, videoIntro: String?, nickname: String?, avatar: String?, gender: String?, country: String?, age: String?, language: String?, signature: String?, photos: String?, uploadId: String?, greet: String?, mListener: IAnchorApplyListener?, showLoading: Boolean = true) {
        // Every field is optional and empty ones are left out. This differs from editInfo, which
        // always sends signature and greet. textIntro, nickname and signature are trimmed before
        // sending.
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()
        if (!TextUtils.isEmpty(textIntro)) {
            map["textIntro"] = textIntro!!.trim()
        }

        if (!TextUtils.isEmpty(videoIntro)) {
            map["videoIntro"] = videoIntro!!
        }

        if (!TextUtils.isEmpty(nickname)) {
            map["nickname"] = nickname!!.trim()
        }

        if (!TextUtils.isEmpty(avatar)) {
            map["avatar"] = avatar!!
        }

        if (!TextUtils.isEmpty(gender)) {
            map["gender"] = gender!!
        }

        if (!TextUtils.isEmpty(country)) {
            map["country"] = country!!
        }

        if (!TextUtils.isEmpty(age)) {
            map["age"] = age!!
        }

        if (!TextUtils.isEmpty(language)) {
            map["language"] = language!!
        }

        if (!TextUtils.isEmpty(signature)) {
            map["signature"] = signature!!.trim()
        }

        if (!TextUtils.isEmpty(photos)) {
            map["photos"] = photos!!
        }

        if (!TextUtils.isEmpty(uploadId)) {
            map["uploadId"] = uploadId!!
        }

        if (!TextUtils.isEmpty(greet)) {
            map["greet"] = greet!!
        }



        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/anchor/apply")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()

    }

    interface IShowNotificationListener {
        fun onSuccess(isShowNotification: Boolean)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 设置Notification栏是否可以显示
     */
    fun setShowNotification(context: Context?, isShowNotification: Boolean, mListener: IShowNotificationListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }
        val map = HashMap<String, String>()
        // Encodes the flag as 1 for show and 2 for hide, not 0 and 1. For example,
        // isShowNotification false sends desktopPush=2.
        map["desktopPush"] = (if (isShowNotification) 1 else 2).toString()


        // Same PATCH endpoint as editInfo, but only the desktopPush field is sent.
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                // Reports the flag the caller asked for; the reply is never read to confirm the
                // stored value.
                mListener?.onSuccess(isShowNotification)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/user/information")
                .httpMethodEnum(HttpMethodEnum.PATCH)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()

    }

    interface IOnlineRecordsListener {
        /**
         * All three values arrive already scaled by 1000 from the reply's today, month and total
         * fields.
         */
        fun onSuccess(timeToday: Long, thirtyTime: Long, totalTime: Long)
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     *  主播在线时长统计（毫秒）
     *  thirtyTime（30天之内的在线时长）
     *  timeToday （当天时长）
     *  totalTime  (总时长)
     */
    fun requestOnlineRecords(context: Context?, mListener: IOnlineRecordsListener?, showLoading: Boolean = true) {
        if (context == null) {
            return
        }
        // The map stays empty; it is attached only to keep the builder chain the same as in the
        // other methods.
        val map = HashMap<String, String>()

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                // Each field falls back to 0 when absent, then is multiplied by 1000. For example,
                // today 90 becomes 90000 and a missing month gives 0.
                val timeToday = result.optLong("today", 0) * 1000
                val thirtyTime = result.optLong("month", 0) * 1000
                val totalTime = result.optLong("total", 0) * 1000
                mListener?.onSuccess(timeToday, thirtyTime, totalTime)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }
        }).interfaceName("/api/user/working/time")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT else HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .param(map)
                .buildOwn().enqueue()
    }
}
