/*
 * Bean for rows of table contact, written into a ContentHolder by dbBinding, with the group flag
 * stored as 1 or 0 in is_group. groupText is not among the written columns. For display, toString
 * falls back to the number when the name is empty. Equality and hashing use only the inherited id,
 * so a contact whose id is null equals only itself.
 */
package com.garvitro.aapi.model;

import android.text.TextUtils;

import com.garvitro.aapi.db.invoker.ContentHolder;

/**
 * A phone contact or, with isGroup set, a group of contacts; both live in table contact. Two
 * contacts are equal when their ids are.
 */
public class Contact extends BasicBean {
	private String contact;
	private String contactNo;
	private Integer phoneId;
	private String fbId;
	private boolean group;
	private String groupText;

	@Override
	public void dbBinding(ContentHolder holder) {
		super.dbBinding(holder);
		holder.setTable("contact");
		holder.getValues().put("display_name", getContact());
		holder.getValues().put("contact_no", getContactNo());
		holder.getValues().put("phone_id", getPhoneId());
		holder.getValues().put("fb_id", getFbId());
		// DbMapper.getBoolean reads any non-zero is_group back as true.
		holder.getValues().put("is_group", isGroup() ? 1 : 0);
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public Integer getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(Integer phoneId) {
		this.phoneId = phoneId;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public String getGroupText() {
		return groupText;
	}

	public void setGroupText(String groupText) {
		this.groupText = groupText;
	}

	/**
	 * The name, or the number when the contact has no name.
	 */
	public String getContactOrNumber() {
		// TextUtils.isEmpty counts only null and "" as empty, so a name made of spaces is still
		// shown instead of the number.
		return TextUtils.isEmpty(contact) ? contactNo : contact;
	}

	@Override
	public String toString() {
		return getContactOrNumber();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// An object with a null id never equals another object and matches only itself through the
		// identity check above.
		if (!(o instanceof Contact) || getId() == null)
			return false;
		return getId().equals(((Contact) o).getId());
	}

	@Override
	public int hashCode() {
		// Hash 0 for a null id stays consistent with equals, since such contacts equal only
		// themselves.
		return getId() == null ? 0 : getId().hashCode();
	}
}
