/*
 * Title bar that inflates a shared layout into itself and offers setters for the title text, the
 * back icon, its visibility and the bar color. The child views are looked up once, right after
 * inflation. In the layout editor only a placeholder TextView of title height is added, and those
 * fields stay null. initCommonTop sets a title, installs the back handler and shows the close icon
 * in one call.
 */
package com.video.chat.baseui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.video.chat.baseui.base.BaseActivity;

/**
 * 标题栏的控件
 */
public class TopView extends RelativeLayout {

    /**
     * Kept so getInflater can return the same inflater to callers; stays null in edit mode.
     */
    private LayoutInflater inflater;
    /**
     * 通用的标题栏的布局文件
     */
    private View topLayout;

    private TextView tvTitle;//标题

    private ImageView imgBack;// 左侧返回按钮
    private LinearLayout llBackView;

    public TopView(Context context) {
        this(context, null);
    }

    public TopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    private void initView(Context mContext, AttributeSet attrs, int defStyle) {
        // isInEditMode is true in the layout preview; the placeholder avoids inflating the real
        // layout there.
        if (isInEditMode()) {
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.layout_title_height)));
            addView(textView);
            return;
        }
        inflater = LayoutInflater.from(mContext);
        // With a root and attachToRoot true, inflate returns the root itself, so topLayout is this
        // TopView and its background is the bar's background.
        topLayout = inflater.inflate(R.layout.common_top_view, this, true);
        initView();
    }

    /**
     * 初始化布局view
     */
    private void initView() {
        // These lookups need the ids imgBack, llBackView and tvTitle in common_top_view; a missing
        // id leaves a null field and the matching setter then fails.
        imgBack = (ImageView) topLayout.findViewById(R.id.imgBack);
        llBackView = (LinearLayout) topLayout.findViewById(R.id.llBackView);
        tvTitle = (TextView) topLayout.findViewById(R.id.tvTitle);
    }

    /**
     * 设置界面标题
     *
     * @param resId 标题的字符串资源
     */
    public void setAppTitle(int resId) {
        tvTitle.setText(getContext().getResources().getString(resId));
    }

    /**
     * 第二种方式设置标题
     *
     * @param str 标题文字
     */
    public void setAppTitle(String str) {
        tvTitle.setText(str);
    }

    /**
     * 设置左侧返回键的图片
     *
     * @param resId 图片资源
     */
    public void setLeftImageResource(int resId) {
        imgBack.setImageResource(resId);
    }

    public void setBackVisibility(int visibility) {
        // Takes View.VISIBLE, INVISIBLE or GONE and applies it to the whole back area, not only
        // the icon.
        llBackView.setVisibility(visibility);
    }

    /**
     * 绑定左侧返回键的点击事件
     */
    public void setLeftImgOnClickListener() {
        // The listener sits on the container, so the whole back area responds to taps.
        llBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = v.getContext();
                // A BaseActivity goes through onBackPressed, which also plays its back transition.
                // A plain Activity is only finished. Any other context, such as a wrapper, does
                // nothing.
                if (ctx instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) ctx;
                    // Skipping an activity that is already finishing ignores extra taps while it
                    // closes.
                    if (!baseActivity.isFinishing()) {
                        baseActivity.onBackPressed();
                    }
                } else if (ctx instanceof Activity) {
                    Activity activity = (Activity) ctx;
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * 修改Top布局的背景色
     *
     * @param color 背景色
     */
    public void setLayoutBackgroundColor(int color) {
        // Null only in edit mode, where the bar has no inflated layout.
        if (topLayout != null) {
            topLayout.setBackgroundColor(color);
        }
    }

    /**
     * 初始化标题栏通用的显示
     */
    public void initCommonTop(String str) {
        setAppTitle(str);
        setLeftImgOnClickListener();
        // Always sets the close icon here, replacing any icon given by the layout.
        setLeftImageResource(R.drawable.public_close);
    }

    public void initCommonTop(int resId) {
        setAppTitle(resId);
        setLeftImgOnClickListener();
        setLeftImageResource(R.drawable.public_close);
    }

    /**
     * 获得标题栏布局文件
     */
    public View getTopview() {
        return topLayout;
    }
}
