/*
 * Checks that saved accounts outlive separate Users objects: a deleted account stays gone after
 * more are added, and a password changed through one instance is seen by another.
 */
package com.meltevo.shouyou.bean;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved accounts that the login screen lists and the start logs in with. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	@Test
	public void deletedAccountStaysGoneAndChangedPasswordIsSaved() {
		Context app = RuntimeEnvironment.getApplication();
		Users users = new Users(app);
		users.addUser("alice", "pw-a");
		users.addUser("bob", "pw-b");
		users.delUser("alice");
		users.addUser("carol", "pw-c");
		new Users(app).updateUser("bob", "pw-b2");
		// The JSON array lists the accounts in the order they were added, without alice and with
		// bob's new password.
		assertEquals("[{\"username\":\"bob\",\"password\":\"pw-b2\"},{\"username\":\"carol\",\"password\":\"pw-c\"}]",
				new Users(app).toString());
	}
}
