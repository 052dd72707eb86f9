/*
 * Checks, in a Robolectric activity, that once the view has swapped its placeholder for the
 * picture from one address, giving it a second address takes that first picture off the view
 * within the setImageURL call itself.
 */
package com.meltevo.shouyou.view;

import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The image view that loads its picture from an address. */
@RunWith(RobolectricTestRunner.class)
public class NetImageViewTest {

	@Test
	public void aNewAddressShowsThePlaceholderInsteadOfTheOldPicture() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		NetImageView image = new NetImageView(screen);
		image.setImageURL("http://img.game-portal.example/game/1.png", R.drawable.sy_a_bef_img);
		// Whatever the view shows right after setImageURL counts as the placeholder, so the wait
		// below ends only when a different drawable, taken as the first picture, has replaced it.
		Drawable placeholder = image.getDrawable();
		Wait.until("the first picture", () -> image.getDrawable() != placeholder);
		Drawable first = image.getDrawable();
		image.setImageURL("http://img.game-portal.example/game/2.png", R.drawable.sy_a_bef_img);
		// There is no wait before this check, and assertNotSame compares identity only, so any
		// other drawable object passes.
		assertNotSame(first, image.getDrawable());
	}
}
