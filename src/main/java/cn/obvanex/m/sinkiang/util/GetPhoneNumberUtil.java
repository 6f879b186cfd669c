/*
 * Reads contacts that have a phone number into ContactEntity lists, either from the device
 * contacts provider or from the SIM card's icc/adn provider. Both methods use the same four-column
 * projection, read columns by the fixed index constants, skip rows whose number is null or empty,
 * and close the cursor after the loop. A null cursor yields an empty list.
 */
package cn.obvanex.m.sinkiang.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import cn.obvanex.m.sinkiang.ContactEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *通讯录帮助类
 */
public class GetPhoneNumberUtil {
	private static Uri PHONE_CONTACT_UTL = Uri.parse("content:// com.android.contacts/data/phones");

	/**
	 * The order of this array must match the index constants below, since the cursors are read by
	 * position.
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
			Photo.PHOTO_ID, Phone.CONTACT_ID };

	/** 联系人显示名称 **/
		private static final int PHONES_DISPLAY_NAME_INDEX = 0;

		/** 电话号码 **/
		private static final int PHONES_NUMBER_INDEX = 1;

		/** 头像ID **/
		private static final int PHONES_PHOTO_ID_INDEX = 2;

		/** 联系人的ID **/
		private static final int PHONES_CONTACT_ID_INDEX = 3;

		/**
		 * 读取手机通讯录联系人
		 * 
		 */
		public static List<ContactEntity> getContactPhoneNumber(final Context mContext) {
			List<ContactEntity> lists = new ArrayList<ContactEntity>();
			ContactEntity entity;
			ContentResolver resolver = mContext.getContentResolver();

			// 获取手机联系人
			Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);

			// With no cursor the loop is skipped and the empty list is returned.
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					// 得到手机号码
					String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
					// 当手机号码为空的或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber))
						continue;

					// 得到联系人名称
					String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

					// 得到联系人ID
					Integer contactid = phoneCursor.getInt(PHONES_CONTACT_ID_INDEX);

					// Each row with a number becomes one entity; a contact with several numbers
					// yields several entities sharing one contact ID.
					entity = new ContactEntity();
					entity.setPhoneNumber(phoneNumber);
					entity.setContactName(contactName);
					entity.setContactID(contactid);
					lists.add(entity);
				}
				phoneCursor.close();
			}
			return lists;
		}

		/**
		 * 得到手机SIM卡联系人人信息
		 * 
		 */
		public static List<ContactEntity> getSimCardPhoneNumber(final Context mContext) {
			Uri PHONE_CONTACT_UTL = Uri.parse("content://icc/adn");
			List<ContactEntity> lists = new ArrayList<ContactEntity>();
			ContactEntity entity;
			ContentResolver resolver = mContext.getContentResolver();
			// The device projection is reused for the SIM provider, so the same index constants
			// pick out name, number and ID.
			Cursor phoneCursor = resolver.query(PHONE_CONTACT_UTL, PHONES_PROJECTION, null, null, null);
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
					// 当手机号码为空的或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber))
						continue;
					String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

					Integer contactid = phoneCursor.getInt(PHONES_CONTACT_ID_INDEX);

					entity = new ContactEntity();

					entity.setPhoneNumber(phoneNumber);

					entity.setContactName(contactName);

					entity.setContactID(contactid);

					lists.add(entity);
				}

				// The cursor is closed only after the full loop; rows skipped by continue do not
				// affect this.
				phoneCursor.close();
			}

			return lists;
		}
}
