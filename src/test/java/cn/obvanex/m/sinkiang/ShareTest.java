/*
 * Robolectric tests of SMS sharing from the page. share opens ShareBySMS only after a page has
 * finished loading. SelectFriend merges phone contacts and SIM entries into one list without
 * duplicates, and sending skips numbers RegularUtil rejects and reports the radio result in a
 * toast. A dynamic proxy answers as the phone's SMS binder service, and contacts registers one
 * content provider per authority. A second test pins the mobile-number pattern.
 */
package cn.obvanex.m.sinkiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.obvanex.m.sinkiang.util.RegularUtil;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/** The host's contacts or SIM provider, holding name and number pairs. */
	private static void contacts(String authority, final String... nameNumbers) {
		// Whatever the query, the provider returns rows built from the name and number pairs.
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(projection);
				for (int i = 0; i < nameNumbers.length; i += 2) {
					// Each row holds name, number, 0 and the pair's offset i, in the projection's
					// column order. The second pair therefore has 2 in its fourth column, which
					// the test later reads back as the contact id.
					cursor.addRow(new Object[] { nameNumbers[i], nameNumbers[i + 1], 0, i });
				}
				return cursor;
			}

			public boolean onCreate() {
				return true;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pageSharesToCheckedFriends() throws Exception {
		// the phone's SMS service, answering 0, false or nothing
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null);
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		Main main = AppRun.main().get();
		ComWebActivity.JsInterface page = (ComWebActivity.JsInterface) shadowOf(Main.myWebView).getJavascriptInterface("android");
		// While the flag is clear, share starts nothing.
		GlobalConst.shareCanClick = false;
		page.share();
		assertNull(shadowOf(main).getNextStartedActivity());
		// A finished page load sets the flag again, so the next share opens ShareBySMS.
		shadowOf(Main.myWebView).getWebViewClient().onPageFinished(Main.myWebView, Portal.URL + "index.html");
		page.share();
		ShareBySMS share = Robolectric.buildActivity(ShareBySMS.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("短信分享", text(share, R.id.share_title));
		assertEquals(share.getString(R.string.share_message), text(share, R.id.share_message));
		share.findViewById(R.id.share_send).performClick();
		// Sending with nobody chosen only shows a toast.
		assertEquals("您还没选择要发送的好友", ShadowToast.getTextOfLatestToast());

		// 张三 appears with the same number in both providers. Because ContactEntity equality uses
		// name and number, he is listed once, giving four names from five entries.
		contacts("com.android.contacts", "张三", "13800138000", "李四", "12345", "王五", "13900139000");
		contacts("icc", "张三", "13800138000", "赵六", "15000150000");
		share.findViewById(R.id.share_select).performClick();
		SelectFriend select = Robolectric.buildActivity(SelectFriend.class, shadowOf(share).getNextStartedActivity()).setup().get();
		ListView list = (ListView) select.findViewById(R.id.all_friend);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ContactEntity) list.getItemAtPosition(i)).getContactName());
		}
		assertEquals("[李四, 王五, 张三, 赵六]", names.toString());
		// Writes 赵六, who comes from the SIM provider, to a parcel and reads past the name and
		// number to reach the id.
		Parcel sim = Parcel.obtain();
		((ContactEntity) list.getItemAtPosition(3)).writeToParcel(sim, 0);
		sim.setDataPosition(0);
		sim.readString();
		sim.readString();
		assertEquals(2, sim.readValue(null)); // 赵六's contact id, not its photo id
		// Checks 李四, 张三 and 赵六 at positions 0, 2 and 3, leaving 王五 out.
		for (int position : new int[] { 0, 2, 3 }) {
			// SelectFriend gives each row's check box its position as id
			((CheckBox) list.getAdapter().getView(position, null, list).findViewById(position)).performClick();
		}
		select.findViewById(R.id.share_save).performClick();

		share = Robolectric.buildActivity(ShareBySMS.class, shadowOf(select).getNextStartedActivity()).setup().get();
		share.findViewById(R.id.share_send).performClick();
		// 12345 fails the pattern, so 李四 gets a toast. The last multipart message went to 赵六's
		// number, and its parts join back into the share message.
		assertTrue(ShadowToast.showedToast("李四的手机号码有误"));
		assertEquals("短信已发送", ShadowToast.getTextOfLatestToast());
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("15000150000", sent.getDestinationAddress());
		assertEquals(share.getString(R.string.share_message), String.join("", sent.getParts()));

		// Fires the first sent intent with a radio-off result, which ShareBySMS answers with the
		// radio_off string.
		sent.getSentIntents().get(0).send(share, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(share.getString(R.string.radio_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneNumberIsAChineseMobileNumber() {
		// Eleven digits starting with 13 or 15 pass, with or without +86; a short number, a
		// leading 2 or a letter fails.
		assertTrue(RegularUtil.isPhoneNumber("13800138000"));
		assertTrue(RegularUtil.isPhoneNumber("+8615000150000"));
		assertFalse(RegularUtil.isPhoneNumber("12345"));
		assertFalse(RegularUtil.isPhoneNumber("23800138000"));
		assertFalse(RegularUtil.isPhoneNumber("1380013800a"));
	}
}
