package com.talvira.vehiclepurifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvira.lib.CDApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A member signed in through the login screen before each test. Tests set up the server's side of
 * what the member already owns (devices, addresses) through its routes, as another client would.
 */
public abstract class SignedInTestCase extends AccountTestCase {

	@Before
	public void signedIn() throws Exception {
		signIn();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the screens signing in opened are not the test's
		}
	}

	/** A route of the stand-in called for the signed-in member, with its id and token. */
	protected JSONObject memberApi(String route, String... form) throws Exception {
		String[] all = new String[form.length + 4];
		all[0] = "member_id";
		all[1] = String.valueOf(CDApplication.userInfo.getUserId());
		all[2] = "token";
		all[3] = CDApplication.userInfo.getToken();
		System.arraycopy(form, 0, all, 4, form.length);
		return api(route, all);
	}

	/** Binds a purifier to the member; its device id. */
	protected int addDevice(String mac) throws Exception {
		return memberApi("device/create", "bluetooth", mac).getJSONObject("data").getInt("device_id");
	}

	/** Stores an address in 深圳市-南山区 for the member, the default one when isDefault; its id. */
	protected int addAddress(String name, String addr, boolean isDefault) throws Exception {
		return memberApi("address/create", "name", name, "mobile", "13912345678", "area", "440305", "addr", addr,
				"zip", "518000", "default", isDefault ? "1" : "2").getJSONObject("data").getInt("addr_id");
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Waits until the screen's view shows some text, such as a server's answer. */
	protected static void awaitText(Activity screen, int id) throws Exception {
		waitUntil(() -> text(screen, id).length() > 0);
	}

	/** The row at position of a list, once the list holds that many rows. */
	protected static View row(ListView list, int rows, int position) throws Exception {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list.getAdapter().getView(position, null, list);
	}
}
