/*
 * Checks the paged task lists. One test opens all tasks from the home header's task button and
 * expects 12 rows, 16 after pulling up and 12 after pulling down. It also expects a disabled
 * button on the fourth row and a detail intent with tid 2 from the second. The other test first
 * checks that a guest who cancels login leaves the task screen. It then logs in an account that
 * started thirteen tasks and opens my tasks from the account screen. Both lists load 12 rows, mine
 * grows to 13 and the recommended list to 14 and back, and no started task appears among the
 * recommended ones.
 */
package com.meltevo.shouyou.task;

import com.meltevo.shouyou.Server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.shouyou.MainActivity;
import com.meltevo.shouyou.Pull;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.Wait;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The task lists: all tasks from the home tab, and my and recommended tasks from my account. */
@RunWith(RobolectricTestRunner.class)
public class TaskListsTest {
	/** A fresh account, logged in, that has started the given tasks. */
	static User fresh(int... tids) throws Exception {
		// Each tid is started with a tasktrigger call of type 1, making it one of the account's
		// own tasks.
		User user = Server.freshUser("task");
		for (int tid : tids) {
			Server.call("api", "tasktrigger", "username", user.getName(), "sessionid", user.getSessionid(), "tid", "" + tid, "type", "1");
		}
		return user;
	}

	private static ListAdapter rows(View list) {
		ListView lv = ((PullToRefreshListView) list).getRefreshableView();
		// The list's adapter wraps the row adapter with headers, so the unwrapped adapter counts
		// only data rows.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static String name(View list, int position) {
		// The row is built anew from the adapter instead of being read from the screen, so
		// off-screen positions such as 15 work.
		View row = rows(list).getView(position, null, null);
		return ((TextView) row.findViewById(R.id.TaskNameTextView)).getText().toString();
	}

	/** Pulls the list up (next page) or down (page 1) and waits for the reply. */
	private static void pull(View list, boolean down, int rows) {
		Pull.drag((PullToRefreshListView) list, down);
		// The wait also covers the end of the refresh so that the next pull is not dropped.
		Wait.until("list of " + rows, () -> rows(list).getCount() == rows
				&& !((PullToRefreshListView) list).isRefreshing());
	}

	@Test
	public void allTasksFromHomeTabPageAndOpenDetail() throws Exception {
		fresh();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Wait.until("home header", () -> main.findViewById(R.id.taskBtn) != null);
		main.findViewById(R.id.taskBtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskAllActivity.class.getName(), intent.getComponent().getClassName());
		Activity all = Robolectric.buildActivity(TaskAllActivity.class, intent).setup().get();
		View list = all.findViewById(R.id.AllTasklistView);
		Wait.until("page 1", () -> rows(list).getCount() == 12);
		assertEquals("Play Star Legend", name(list, 0));
		pull(list, false, 16);
		assertEquals("Moon Hero walk", name(list, 15));
		pull(list, true, 12);

		assertFalse(rows(list).getView(3, null, null).findViewById(R.id.TaskDetail).isEnabled());
		// Row 1 is the second task, so its detail intent carries tid 2.
		rows(list).getView(1, null, null).findViewById(R.id.TaskDetail).performClick();
		Intent detail = shadowOf(all).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("tid", 0));
	}

	@Test
	public void myAndRecommendedTasksFromMyAccountEachPage() throws Exception {
		AppContext.getInstance().Logout();
		Activity guest = Robolectric.buildActivity(TaskActivity.class).setup().get();
		// Without a login, TaskActivity asks Login_MainActivity for a result, and a cancelled
		// result makes it finish.
		Intent login = shadowOf(guest).getNextStartedActivityForResult().intent;
		assertEquals(Login_MainActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(guest).receiveResult(login, Activity.RESULT_CANCELED, null); // back without logging in
		assertTrue(guest.isFinishing());

		// Thirteen tasks, skipping 4, fill one page of 12 and leave one for the next page.
		fresh(1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
		Activity account = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		account.findViewById(R.id.myinfo_main_downforpoint_ll).performClick();
		TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		Wait.until("first pages", () -> tasks.mydata.size() == 12 && tasks.data.size() == 12);
		View mine = tasks.findViewById(R.id.countBoxList), recommended = tasks.findViewById(R.id.GiftListView);
		assertEquals(12, rows(mine).getCount());
		assertEquals("Build a city", name(mine, 2));
		pull(mine, false, 13);
		assertEquals("Empire War campaign", name(mine, 12));

		// textView2 switches to the recommended list, which must not hold "Build a city", a task
		// the account already started.
		tasks.findViewById(R.id.textView2).performClick();
		assertEquals("Play Star Legend", name(recommended, 0));
		assertTrue(tasks.data.stream().noneMatch(t -> "Build a city".equals(t.get("name"))));
		pull(recommended, false, 14);
		pull(recommended, true, 12);
	}
}
