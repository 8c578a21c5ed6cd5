/*
 * Runs the screen for editing the user's profile: edits made through dialogs and photo picks are
 * held as pending fields and sent to the model in one `editInfo` call. The click listener routes
 * each tapped row to a selection dialog or to the album picker. Submitting first checks the
 * nickname and signature. It then uploads the avatar, then the gallery photos, and only then calls
 * `submit`. The model reports back through the `IModelCallback` methods, which update the view,
 * close the loading dialogs and, on success, clear the pending state and load the profile again.
 * `mPhotoFiles` is kept in step with the local items in the photo adapter, and `onIViewCreated`
 * registers the callback before the first request.
 */
package com.video.chat.controller.activity.user

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.video.chat.VCSdk
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.tools.hint.dialog.DialogConfig
import com.video.chat.baseui.tools.hint.dialog.DialogHint
import com.video.chat.baseui.tools.hint.dialog.custom.LoadingDialog2
import com.video.chat.controller.adapter.MultiSelectAdapter
import com.video.chat.controller.adapter.UserInfoEditPhotoAdapter
import com.video.chat.data.config.DeviceConfig
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.data.user.UserDataManager
import com.video.chat.module.album.AlbumCallback
import com.video.chat.module.album.AlbumModule
import com.video.chat.module.upload.UploadCallback
import com.video.chat.module.upload.entity.UploadEntity
import com.video.chat.module.user.entity.UserInformationInfo
import com.video.chat.module.user.entity.UserPhotoEntity
import com.video.chat.tool.helper.HelperUtil
import com.video.chat.util.FileUtils
import com.video.chat.util.LogUtil
import com.video.chat.util.SoftKeyboardUtils
import com.video.chat.util.ToastUtils
import com.video.chat.util.config.SDCardConfig
import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import com.yikt.tc.R

/**
 * Acts both as presenter and as the model's callback, so model results arrive here once
 * `onIViewCreated` has called `setCallback(this)`.
 */
class UserInfoEditPresenter :
    UserInfoEditContract.IPresenter(), UserInfoEditContract.IModel.IModelCallback {
    /**
     * Read from the view only inside `submit`, so it always holds the text shown at submit time.
     */
    private var mNickname: String? = null
    /**
     * URL of the first entity returned by a successful avatar upload; it stays null when no avatar
     * was picked, and that null is passed to `editInfo`.
     */
    var mAvatar: String? = null
    /**
     * Holds the gender `type` code, not its display name; while empty, the gender dialog
     * preselects from `mUserEntity.gender`.
     */
    private var mGender: String? = null
    private var mCountry: String? = null
    private var mAge: String? = null
    /**
     * Comma-separated language names from the multi-select dialog, with the final character
     * removed; `languageToList` splits it back into a list.
     */
    private var mLanguage = StringBuilder()
    private var mSignature: String? = null
    /**
     * Built only by `dealPhoto`, which runs only when `isOperatePhoto` is set; otherwise it stays
     * null for `editInfo`.
     */
    private var mPhotos: String? = null
    /**
     * Holds at most one file, because each avatar pick clears the list before adding to it.
     */
    var mAvatarFile = ArrayList<File>()
    /**
     * Local photo files waiting for upload; rebuilt from the adapter's local items on every
     * `onDataRefresh`.
     */
    var mPhotoFiles = ArrayList<File>()
    /**
     * Upload ids joined by commas, with the avatar's id first and the photo upload's id after it.
     */
    var mUploadId = StringBuilder()
    /**
     * Formats progress to one decimal place, so 12.34 becomes "12.3" in the loading text.
     */
    val df = DecimalFormat("0.0")
    /**
     * Running progress value, raised by each progress callback and capped at 100; `removeSaveAll`
     * resets it to 0.
     */
    var mLoadingTip = 0f
    var mLoadingDialog2: LoadingDialog2? = null
    private var mBuilder: AlertDialog.Builder? = null
    /**
     * Set when a photo is added, replaced or removed, so untouched photos leave `mPhotos` null in
     * the submit.
     */
    var isOperatePhoto = false

    /**
     * Fallback values for the dialogs while no pending choice exists; replaced after each
     * successful profile load.
     */
    private var mUserEntity: BaseUserEntity = UserDataManager.ins().newUserEntity()
    private var mDefaultsNickname: String? = null
    private var mDefaultsSignature: String? = null

    /**
     * Picks the action from the clicked view's id; unknown ids and null views do nothing.
     */
    private val mOnBaseClickListener: OnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            val id: Int? = v?.id
            if (id != null && id == R.id.mFlUserInfoEditAvatarRoot) {
                // Opens the album picker in avatar mode, which replaces the single pending avatar
                // file.
                choosePhoto(typeAvatar)
            } else if (id != null && id == R.id.mTvUserInfoEditAdd) {
                choosePhoto(typePhoto)
            } else if (id != null && id == R.id.mClUserInfoEditGender) {
                val view: UserInfoEditContract.IView? = mView
                if (view != null) {
                    val activity: Activity? = view.onProvideActivity()
                    if (activity != null) {
                        val title: String = activity.getString(R.string.user_info_edit_gender)
                        val type: String =
                            if (TextUtils.isEmpty(mGender)) mUserEntity.gender.toString() else mGender!!
                        showGenderSelect(title, type)
                    }
                }
            } else if (id != null && id == R.id.mClUserInfoEditCountry) {
                val view: UserInfoEditContract.IView? = mView
                if (view != null) {
                    val activity: Activity? = view.onProvideActivity()
                    if (activity != null) {
                        val title: String = activity.getString(R.string.user_info_edit_country)
                        val name: String =
                            if (TextUtils.isEmpty(mCountry)) mUserEntity.country else mCountry.toString()
                        showCountrySelect(title, name)
                    }
                }
            } else if (id != null && id == R.id.mClUserInfoEditAge) {
                val view: UserInfoEditContract.IView? = mView
                if (view != null) {
                    val activity: Activity? = view.onProvideActivity()
                    if (activity != null) {
                        val title: String = activity.getString(R.string.user_info_edit_age)
                        // A pending age string is parsed to Int; otherwise a negative stored age
                        // counts as unset and preselects 20, so an age of -1 opens the dialog on
                        // 20.
                        val age = if (!TextUtils.isEmpty(mAge)) mAge!!.toInt()
                        else if (mUserEntity.age < 0) 20 else mUserEntity.age
                        showAgeSelect(title, age)
                    }
                }
            } else if (id != null && id == R.id.mClUserInfoEditLanguage) {
                val view: UserInfoEditContract.IView? = mView
                if (view != null) {
                    val activity: Activity? = view.onProvideActivity()
                    if (activity != null) {
                        val s: String = activity.getString(R.string.user_info_edit_language)
                        val language: ArrayList<String> =
                            if (TextUtils.isEmpty(mLanguage)) mUserEntity.languageToList else languageToList
                        showMultiSelect(s, language)
                    }
                }
            } else if (id != null && id == R.id.mTvUserInfoEditSubmit) {
                // Closes the keyboard first, so validation dialogs are not hidden behind it.
                SoftKeyboardUtils.closeSoftKeyBoard(
                    v!!.context
                )
                // On failure `submitApply` has already shown its own error dialog, so nothing else
                // happens here.
                if (submitApply()) {
                    if (mView == null) {
                        return
                    }
                    val activity = mView.onProvideActivity()
                    // A non-cancellable loading dialog blocks the screen until `hideOwnDialog`
                    // closes it in the upload or edit callbacks.
                    val loadingDialog: DialogHint = DialogHint.makeLoadingDialog(
                        activity
                    )
                    loadingDialog.redefineCancelable(false)
                    loadingDialog.redefineCancelableOutsideTouch(false)
                    loadingDialog.show()
                    // Starts the chain avatar upload → photo upload → `submit`; each step is
                    // called from the completion of the one before.
                    uploadImg()
                }
            }
        }
    }

    /**
     * Built lazily and once, so its item listener is attached a single time and every caller
     * shares the same adapter.
     */
    private val mPhotoAdapter: UserInfoEditPhotoAdapter by lazy {
        val adapter = UserInfoEditPhotoAdapter()
        // Apply the listener
        adapter.setOnItemClickListener(object : UserInfoEditPhotoAdapter.OnItemClickListener {
            override fun onItemRemoveClick(data: UserPhotoEntity?) {
                // Counts as a photo change even when `data` is null.
                isOperatePhoto = true
                if (data != null) {
                    // Finds the last pending file whose file URI string equals the removed item's
                    // `localUrl`. Server photos carry an empty `localUrl`, which never equals a
                    // file URI, so removing one leaves `mPhotoFiles` unchanged.
                    var i = 0
                    var index = -1
                    for (file in mPhotoFiles) {
                        val uri = Uri.fromFile(file)
                        if (uri.toString() == data.localUrl) {
                            index = i
                        }
                        i++
                    }
                    // Removes only when a match was found inside the list's bounds.
                    if (index >= 0 && mPhotoFiles.size - 1 >= index) {
                        mPhotoFiles.removeAt(index)
                    }
                }
            }

            override fun onItemClick(position: Int) {
                // Tapping an existing item picks a new image that replaces it at the same
                // position.
                choosePhoto(typePhoto, position)
            }

            override fun onDataRefresh() {
                // Rebuilds the pending files from the adapter's local items, so this list follows
                // the adapter after any change.
                mPhotoFiles.clear()
                for (entity in adapter.localUrl) {
                    mPhotoFiles.add(entity)
                }
                // Recomputes the add button each time the adapter's data changes.
                dealAddPhotoBtn()
            }
        })
        adapter
    }

    private val mMultiSelectAdapter: MultiSelectAdapter by lazy { MultiSelectAdapter() }

    override fun getOnBaseClick(): OnBaseClickListener {
        return mOnBaseClickListener
    }

    override fun getPhotoAdapter(): UserInfoEditPhotoAdapter {
        return mPhotoAdapter
    }

    override fun request() {
        // Results arrive later through `onUserInformationSuccess` or `onUserInformationFailure`.
        mModel?.request()
    }

    override fun onIViewCreated() {
        // Must come before `request()`, or the first response would have no callback to reach.
        mModel?.setCallback(this)
        request()
    }

    override fun onIViewDestroyed() {
        super.onIViewDestroyed()
        // Runs after the base teardown and deletes the album image cache folder together with its
        // files.
        deleteFile()
    }

    override fun onUserInformationSuccess(info: UserInformationInfo?) {
        // The view gets the raw info first; a null info skips both this and the photo rebuild.
        info?.let { mView?.onUserInformationSuccess(it) }
        // Reloaded on every success, so dialog fallbacks use the latest user data from
        // `UserDataManager`.
        mUserEntity = UserDataManager.ins().newUserEntity()
        info?.let {
            // Server photos become entities with an empty `localUrl` and only an online URL, and
            // they replace all adapter data.
            val list = ArrayList<UserPhotoEntity>()
            it.photos?.forEach { url ->
                list.add(UserPhotoEntity().apply {
                    localUrl = ""
                    onLineUrl = url
                })
            }
            mPhotoAdapter.data = list
            mDefaultsNickname = it.user?.nickname
            mDefaultsSignature = it.signature
            // A missing user or a negative age sets the pending age to "20", so the next submit
            // sends 20 even if the age row was never opened.
            if (it.user == null || it.user!!.age < 0) {
                mAge = "20"
            }
        }
    }

    override fun onUserInformationFailure(errno: Int, msg: String?) {
        // A null message reaches the view as an empty string.
        mView?.onUserInformationFailure(errno, msg ?: "")
    }

    override fun onUserInformationEditInfoSuccess() {
        val view: UserInfoEditContract.IView? = mView
        if (view != null) {
            // Pending state is cleared before the reload, so the next edit starts from the freshly
            // loaded profile.
            removeSaveAll()
            request()
            // Both loading dialogs are closed: the one opened on submit and the progress dialog.
            DialogHint.hideOwnDialog(view.onProvideActivity())
            mLoadingDialog2?.dismiss()
            mLoadingDialog2 = null
            ToastUtils.showShortToast(view.onProvideActivity()?.getString(R.string.str_operation_success))
        }
    }

    override fun onUserInformationEditInfoFailure(errno: Int, msg: String?) {
        val view: UserInfoEditContract.IView? = mView
        if (view != null) {
            // Pending fields are kept on failure, so another submit sends them again.
            DialogHint.hideOwnDialog(view.onProvideActivity())
            mLoadingDialog2?.dismiss()
            mLoadingDialog2 = null
            val message: String? = view.onProvideActivity()?.getString(R.string.str_operation_fail)
            ToastUtils.showShortToast(message)
        }
    }

    //头像 type为0
    private val typeAvatar = 0

    //照片 type为1
    val typePhoto = 1

    /**
     * @param type     头像 or 照片
     * @param position 编辑情况下使用
     */
    fun choosePhoto(type: Int = 0, position: Int = -1) {
        // Opens the single-image album picker only while the activity exists and is not finishing;
        // `type` 0 means avatar, 1 means photo.
        val view: UserInfoEditContract.IView? = mView
        if (view != null && view.onProvideActivity() != null && !view.onProvideActivity()!!.isFinishing) {
            val albumModule = AlbumModule()
            albumModule.selectSingleImageFromSystemAlbum(
                view.onProvideActivity(),
                AlbumModule.TYPE_SQUARE,
                object : AlbumCallback {
                    override fun onSelectFailed(errorCode: Int) {
                        LogUtil.d("----------------图片选取失败了----")
                    }

                    override fun onSelectSucceed(file: File?) {
                        // A null file is ignored, with no state change.
                        if (file == null) return
                        if (type == 0) {
                            // Replaces the pending avatar and shows the local preview at once; the
                            // upload happens only on submit.
                            mAvatarFile.clear()
                            mAvatarFile.add(file)
                            view.onChooseLocalAvatar(file)
                        } else if (type == 1) {
                            isOperatePhoto = true
                            // `position` -1 appends, but only below 9 items, so a pick made with 9
                            // items is dropped; any other position replaces that item.
                            if (position == -1) {
                                if (mPhotoAdapter.itemCount < 9) mPhotoAdapter.addData(
                                    UserPhotoEntity().apply { localUrl = Uri.fromFile(file).toString() })
                            } else {
                                mPhotoAdapter.replaceData(
                                    UserPhotoEntity().apply { localUrl = Uri.fromFile(file).toString() },
                                    position
                                )
                            }
                        }
                    }

                    override fun onSelectCanceled() {
                        LogUtil.d("----------------图片选取取消了----")
                    }
                })
        }
    }

    private fun showMultiSelect(title: String, language: ArrayList<String>) {
        // Reuses the shared language list from `HelperUtil`, resetting every `isChoose` flag and
        // then marking the names found in `language`; an empty list shows no dialog.
        val languages = HelperUtil.App().language
        if (languages.size == 0) return
        for (languageInfo in languages) {
            languageInfo.isChoose = false
            for (information in language) {
                if (information == languageInfo.name) languageInfo.isChoose = true
            }
        }
        mView?.let { v ->
            v.onProvideActivity()?.let { activity ->
                val listView = RecyclerView(activity)
                listView.layoutManager =
                    LinearLayoutManager(activity)
                listView.adapter = mMultiSelectAdapter
                // The adapter gets the list with its `isChoose` flags already marked, so the
                // dialog opens with the current languages checked.
                mMultiSelectAdapter.setData(languages)
                mBuilder = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(R.string.user_info_edit_language_tip)
                    .setView(listView)
                    .setPositiveButton(
                        activity.getString(R.string.sure)
                    ) { dialog, which ->
                        mLanguage.clear()
                        // The chosen names go into `mLanguage`, and the last character is dropped
                        // so the value fits the comma split in `languageToList`; an empty choice
                        // stays empty.
                        mLanguage.append(mMultiSelectAdapter.getCurrentChooseName())
                        if (mLanguage.isNotEmpty()) mLanguage.deleteCharAt(mLanguage.length - 1)
                        mView?.let {
                            it.onLanguageChoose(
                                mLanguage.toString()
                            )
                        }
                    }
                val dialog: AlertDialog = mBuilder!!.create()
                // Keeps the list no taller than 62% of the device height; on a 2000 px screen, a
                // list taller than 1240 px is set to 1240.
                listView.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                    val listViewHeight: Int = listView.height
                    val maxHeight = (DeviceConfig.deviceHeightPixels() * 0.62).toInt()
                    if (listViewHeight > maxHeight) {
                        val layoutParams = listView.layoutParams
                        layoutParams.height = maxHeight
                        listView.layoutParams = layoutParams
                    }
                }
                dialog.show()
            }
        }
    }

    private fun showGenderSelect(title: String, gender: String) {
        // An empty gender list shows no dialog.
        val genders = HelperUtil.App().gender
        if (genders.size == 0) return
        val genderStr = ArrayList<String>()
        var position = 0
        for ((index, genderInfo) in genders.withIndex()) {
            genderStr.add(genderInfo.name!!)
            // Preselects the index whose `type` equals the given gender, else index 0.
            if (gender == genderInfo.type) position = index
        }
        // Radio taps only move `currentPosition`; the pending gender changes only when the
        // positive button is pressed.
        var currentPosition = position
        mView?.let { v ->
            v.onProvideActivity()?.let { activity ->
                mBuilder = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(
                        genderStr.toTypedArray(),
                        position
                    ) { dialog, which -> currentPosition = which }
                    .setPositiveButton(
                        activity.getString(R.string.sure)
                    ) { dialog, which ->
                        mGender = genders[currentPosition].type
                        // The view shows the display name, while `mGender` keeps the `type` code.
                        mView?.let {
                            it.onGenderChoose(
                                genderStr[currentPosition]
                            )
                        }
                    }
                val dialog: AlertDialog = mBuilder!!.create()
                dialog.show()
            }
        }
    }

    private fun showCountrySelect(title: String, country: String) {
        // Same flow as the gender dialog: if no country `type` matches, the first country is
        // preselected.
        val countries = HelperUtil.App().country
        if (countries.size == 0) return
        val countryStr = ArrayList<String>()
        var position = 0
        for ((index, countryInfo) in countries.withIndex()) {
            countryStr.add(countryInfo.name!!)
            if (country == countryInfo.type) position = index
        }
        var currentPosition = position
        mView?.let { v ->
            v.onProvideActivity()?.let { activity ->
                mBuilder = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(
                        countryStr.toTypedArray(),
                        position
                    ) { dialog, which -> currentPosition = which }
                    .setPositiveButton(
                        activity.getString(R.string.sure)
                    ) { dialog, which ->
                        mCountry = countries[currentPosition].type
                        mView?.let {
                            it.onCountryChoose(
                                countryStr[currentPosition]
                            )
                        }
                    }
                val dialog: AlertDialog = mBuilder!!.create()
                // The list view exists once `create()` has run, which is why the height listener
                // is attached after it.
                val listView = dialog.listView
                listView.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                    val listViewHeight: Int = listView.height
                    val maxHeight = (DeviceConfig.deviceHeightPixels() * 0.62).toInt()
                    if (listViewHeight > maxHeight) {
                        val layoutParams = listView.layoutParams
                        layoutParams.height = maxHeight
                        listView.layoutParams = layoutParams
                    }
                }
                dialog.show()
            }
        }
    }

    /**
     * 年龄选择 18~60岁
     *
     * @param age
     */
    private fun showAgeSelect(title: String, age: Int = 20) {
        // Offers ages 18 to 60, which is 43 entries. Age 25 maps to position 7, and any age
        // outside the range preselects position 0, which is 18.
        val ages = ArrayList<String>()
        var position = 0
        for (i in 18..60) {
            ages.add(i.toString())
            if (age == i) position = i - 18
        }
        var currentPosition = position
        mView?.let { v ->
            v.onProvideActivity()?.let { activity ->
                mBuilder = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(ages.toTypedArray(), position) { dialog, which ->
                        currentPosition = which
                    }
                    .setPositiveButton(
                        activity.getString(R.string.sure)
                    ) { dialog, which ->
                        mAge = ages[currentPosition]
                        // The chosen age is stored as a string, which the age row parses back with
                        // `toInt` next time.
                        mView?.let {
                            it.onAgeChoose(
                                mAge.toString()
                            )
                        }
                    }
                val dialog: AlertDialog = mBuilder!!.create()
                val listView = dialog.listView
                listView.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                    val listViewHeight: Int = listView.height
                    val maxHeight = (DeviceConfig.deviceHeightPixels() * 0.62).toInt()
                    if (listViewHeight > maxHeight) {
                        val layoutParams = listView.layoutParams
                        layoutParams.height = maxHeight
                        listView.layoutParams = layoutParams
                    }
                }
                dialog.show()
            }
        }
    }

    /**
     * Splits the pending languages on commas; if nothing is pending, the list is empty.
     */
    val languageToList: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            if (!TextUtils.isEmpty(mLanguage)) list.addAll((mLanguage.split(",")))
            return list
        }

    /**
     * `type` 1 uploads the avatar and `type` 2 the photos. With no avatar file, step 1 clears the
     * ids and moves to step 2; with no photo files, step 2 submits at once.
     */
    fun uploadImg(type: Int = 1) {
        if (type == 1) {
            if (mAvatarFile.size == 0) {
                mUploadId.clear()
                uploadImg(2)
                return
            }
        } else if (type == 2) {
            if (mPhotoFiles.size == 0) {
                submit()
                return
            }
        }
        // The upload SDK receives the pending files for the current step as varargs.
        val files: Array<File> = if (type == 1) mAvatarFile.toTypedArray() else mPhotoFiles.toTypedArray()
        mView?.let {
            val activity: Activity? = it.onProvideActivity()
            if (activity != null) {
                VCSdk.upload()
                    .upload(activity, type, object : UploadCallback {
                        override fun onUploadStarted() {
                        }

                        override fun onUploadProgressUpdated(
                            count: Int,
                            countAll: Int,
                            file: File,
                            fileProgress: Long,
                            fileLength: Long,
                            totalProgress: Long,
                            totalLength: Long
                        ) {
                            when (type) {
                                // Adds the overall fraction of the current upload, halved when the
                                // other step also has files. With both present, 50 of 100 bytes
                                // adds 0.25.
                                1 -> mLoadingTip += if (mPhotoFiles.size == 0) totalProgress.toFloat() / totalLength else (0.5f * (totalProgress.toFloat() / totalLength))
                                2 -> mLoadingTip += if (mAvatarFile.size == 0) totalProgress.toFloat() / totalLength else (0.5f * (totalProgress.toFloat() / totalLength))
                            }
                            // The capped value is posted to the UI thread, because the callback
                            // may run on another thread.
                            if (mLoadingTip >= 100) mLoadingTip = 100f
                            val editView = mView
                            editView!!.onProvideActivity()!!.runOnUiThread {
                                val editViewOnUi = mView
                                showLoading(editViewOnUi!!.onProvideActivity()!!.getString(R.string.user_info_loading_progress, df.format(mLoadingTip)))
                            }
                        }

                        override fun onUploadSucceed(
                            uploadId: String,
                            entities: Array<UploadEntity>
                        ) {
                            // The avatar URL is kept and the id list is reset to this upload's id
                            // before the photo step runs.
                            if (type == 1 && entities.isNotEmpty()) {
                                mAvatar = entities[0].url
                                mUploadId.clear()
                                mUploadId.append(uploadId)
                                uploadImg(2)
                            } else if (type == 2 && entities.isNotEmpty()) {
                                for (entity in entities) {
                                    // Each uploaded entity replaces its local item in the adapter,
                                    // so `uploadEdUrl` can include it in `dealPhoto`.
                                    mPhotoAdapter.replaceLocalData(entity)
                                }
                                // A photo-only upload gives "id,", whose trailing comma `submit`
                                // trims; after an avatar the result is "avatarId,photoId".
                                if (TextUtils.isEmpty(mUploadId)) mUploadId.append(uploadId).append(",") else mUploadId.append(
                                    ","
                                ).append(uploadId)
                                submit()
                            }
                        }

                        override fun onUploadFailed(errno: Int) {
                            // A failed upload stops the chain, so `submit` is not called; both
                            // dialogs close and a failure toast is shown.
                            DialogHint.hideOwnDialog(activity as Activity)
                            mLoadingDialog2?.dismiss()
                            mLoadingDialog2 = null
                            val view: UserInfoEditContract.IView? = mView
                            if (view != null) {
                                val message: String? = view.onProvideActivity()?.getString(R.string.str_operation_fail)
                                ToastUtils.showShortToast(message)
                            }
                        }
                    }, *files)
            }
        }
    }

    fun submit() {
        val activity: FragmentActivity? = if (mView == null) null else mView!!.onProvideActivity()
        // Skips the submit when the view is gone or the activity is finishing.
        if (activity == null || activity.isFinishing) return
        mView?.let {
            mNickname = it.onUserNickname()
            mSignature = it.onUserSignature()
        }
        // Photo URLs are rebuilt only if photos changed, so `mPhotos` stays null otherwise.
        if (isOperatePhoto) dealPhoto()
        // Removes the trailing comma added in the photo-only case; an avatar id has none to lose.
        if (mUploadId.endsWith(",")) mUploadId.deleteCharAt(mUploadId.length - 1)
        // Fields never set in this session go to the model as null; the languages always go as a
        // string, possibly empty.
        mModel?.editInfo(mNickname, mAvatar, mGender, mCountry, mAge, mLanguage.toString(),
            mSignature, mPhotos, mUploadId.toString())
    }

    private fun dealPhoto() {
        // Resets to empty rather than null, so an adapter with no uploaded URLs sends an empty
        // photo list.
        mPhotos = ""
        if (mPhotoAdapter.uploadEdUrl.size > 0) {
            val stringBuilder = StringBuilder()
            for (s in mPhotoAdapter.uploadEdUrl) {
                stringBuilder.append(s).append(",")
            }
            // Joins the uploaded URLs with commas and drops the trailing one: ["a","b"] becomes
            // "a,b".
            if (stringBuilder.isNotEmpty() && stringBuilder.length > 1) mPhotos = stringBuilder.deleteCharAt(stringBuilder.length - 1).toString()
        }
    }

    private fun submitApply(): Boolean {
        // The trimmed nickname must have at least 4 characters, and a non-empty trimmed signature
        // at most 100. For example, " abc " trims to "abc", which has 3 characters and fails.
        return if (mView == null) false else if (!TextUtils.isEmpty(mView.onUserNickname()) && mView.onUserNickname()!!.trim().length >= 4) {
            if (!TextUtils.isEmpty(mView.onUserSignature())
                && mView.onUserSignature()!!.trim().length > 100
            ) {
                // Type 1 picks the signature message; type 0 below picks the nickname message.
                checkConditionFail(mView.onProvideActivity()!!, 1)
                return false
            }
            true
        } else {
            checkConditionFail(mView.onProvideActivity()!!, 0)
            false
        }
    }

    private fun checkConditionFail(context: Context, type: Int) {
        // Shows a cancellable hint with the matching message and a single close button.
        DialogHint.make(
            DialogConfig.Type.Cancelable,
            (context as Activity),
            if (type == 0) R.string.user_info_edit_nickname_illegal else R.string.user_info_edit_signature_illegal,
            R.string.close_str,
            null
        ).show()
    }

    fun showLoading(str: String?) {
        // If the dialog is showing, only its text changes. A new one is created only while the
        // field is null, so a dialog that exists but is hidden gets no update.
        if (mLoadingDialog2 != null && mLoadingDialog2!!.isShowing) {
            mLoadingDialog2!!.setTipText(str)
            return
        }
        mView?.let { v ->
            v.onProvideActivity()?.let { activity ->
                if (mLoadingDialog2 == null) {
                    mLoadingDialog2 = LoadingDialog2(activity, str, null)
                    // Progress cannot be cancelled by back or outside touch; the upload and edit
                    // callbacks close it.
                    val hint: DialogHint = DialogHint.make(mLoadingDialog2)
                    hint.redefineCancelable(false)
                    hint.redefineCancelableOutsideTouch(false)
                    hint.show()
                }
            }
        }
    }

    /**
     * 删除文件夹和文件夹里面的文件
     */
    private fun deleteFile() {
        // Clears the album image cache used by the picker when the view is destroyed.
        val dir = File(SDCardConfig.FILE_CACHE_ALBUM_IMAGE)
        FileUtils.deleteDirWithFileX(dir)
    }

    fun dealAddPhotoBtn() {
        if (mView == null) return
        // Hides the add button at 9 or more items, matching the 9-item limit in `choosePhoto`.
        if (mPhotoAdapter.itemCount >= 9) mView.onAddPhotoBtn(false) else mView.onAddPhotoBtn(
            true
        )
    }

    private fun removeSaveAll() {
        // Clears every pending edit and resets progress to 0, so later submits send only new
        // changes.
        mAvatarFile.clear()
        mPhotoFiles.clear()
        mNickname = null
        mAvatar = null
        mGender = null
        mCountry = null
        mAge = null
        mLanguage.clear()
        mSignature = null
        mPhotos = null
        mUploadId.clear()
        mLoadingTip = 0f
    }
}
