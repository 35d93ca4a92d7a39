/*
 * The test checks that starting the application under Robolectric sets RappManager's static
 * mPackage and mRinfraOtp values and gives DvrApp the RInfraCommon singleton. It also checks that
 * IntroActivity's content view has a TextView showing the app_name string as its first child.
 */
package com.torrinix.BOSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DvrAppTest {
	@Test
	public void appStartsAsBossAndIntroShowsItsLayout() {
		DvrApp app = (DvrApp) RuntimeEnvironment.getApplication();
		assertEquals(RappManager.PACKAGE_BOSS, RappManager.mPackage);
		assertEquals(RappManager.OTP_BITSET_FIREBASE, RappManager.mRinfraOtp);
		assertSame(RInfraCommon.getInstance(), app.mRInfraCommon);

		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its layout is attached before findViewById reads it.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewGroup content = intro.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof TextView);
		assertEquals(intro.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
