package com.video.chat;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.yikt.tc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The home screen inflates in the app theme with the view types and layout params HomeActivity casts to. */
    @Test
    public void homeLayoutInflatesInAppTheme() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.activity_home, null);

        assertTrue(root.findViewById(R.id.mTbHomeTab) instanceof TabLayout);
        assertTrue(root.findViewById(R.id.mVpHomePager) instanceof ViewPager2);
        assertTrue(root.findViewById(R.id.mTvHomeCoinNum).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
    }
}
