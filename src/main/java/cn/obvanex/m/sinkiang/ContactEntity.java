/*
 * Contact with a name, a phone number and an optional id, passed between activities as a
 * Parcelable. Equality and hash use only the name and number, so two entries with the same pair
 * count as one even when their ids differ.
 */
package cn.obvanex.m.sinkiang;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人：名称与号码相同即为同一联系人
 */
public class ContactEntity implements Parcelable {
	private String contactName;
	private String phoneNumber;
	private Integer contactID;

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setContactID(Integer contactID) {
		this.contactID = contactID;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactEntity)) {
			return false;
		}
		ContactEntity other = (ContactEntity) o;
		// Compares name and number with null handled; the id is ignored, so the same contact from
		// two sources with different ids still matches.
		return same(contactName, other.contactName) && same(phoneNumber, other.phoneNumber);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null field adds 0, so a null name with number "123" hashes to
		// "123".hashCode().
		return (contactName == null ? 0 : contactName.hashCode()) * 31 + (phoneNumber == null ? 0 : phoneNumber.hashCode());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contactName);
		dest.writeString(phoneNumber);
		// writeValue keeps a null id, and createFromParcel must read the three fields back in this
		// same order.
		dest.writeValue(contactID);
	}

	public static final Parcelable.Creator<ContactEntity> CREATOR = new Parcelable.Creator<ContactEntity>() {
		public ContactEntity createFromParcel(Parcel source) {
			ContactEntity entity = new ContactEntity();
			entity.contactName = source.readString();
			entity.phoneNumber = source.readString();
			// readValue gives null for a null id, and the cast accepts that.
			entity.contactID = (Integer) source.readValue(Integer.class.getClassLoader());
			return entity;
		}

		public ContactEntity[] newArray(int size) {
			return new ContactEntity[size];
		}
	};
}
