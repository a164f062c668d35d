/*
 * Holds the fields of one SMS message and can delete the matching message from the platform SMS
 * content provider through the stored Context. deleteSms uses only the address and the id. Set
 * both, through the full constructor or the setters, before calling it.
 */
package com.fenmeren.shared.database;

import android.content.Context;
import android.net.Uri;

public class Sms {

	private long id;
	private String address;
	private String address_name;
	private String body;
	private long date;
	private String date_and_time;
	private int type;
	/**
	 * Base URI of the platform SMS provider, covering messages in every box.
	 */
	final String SMS_URI_ALL = "content://sms/";
	
	Context context;
	
	public Sms(long id, String address, String address_name, String body,
			long date, String date_and_time, int type, Context context) {
		this.id = id;
		this.address = address;
		this.address_name = address_name;
		this.body = body;
		this.date = date;
		this.date_and_time = date_and_time;
		this.type = type;
		this.context = context;
	}
	
	/**
	 * Leaves every message field at its default, so id is 0 and address is null until the setters
	 * run.
	 */
	public Sms(Context context) {
		this.context = context;
	}

	public void deleteSms() {
		Uri deleteUri = Uri.parse(SMS_URI_ALL);
		// Deletes only rows where both address and _id match, so a row is removed only when both
		// values agree.
		context.getContentResolver().delete(deleteUri, "address=? AND _id=?",
				new String[] { getAddress(), String.valueOf(getId()) });
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	public long getDate() {
		return date;
	}
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public String getDate_and_time() {
		return date_and_time;
	}

	public void setDate_and_time(String date_and_time) {
		this.date_and_time = date_and_time;
	}
	

	public String getAddress_name() {
		return address_name;
	}

	public void setAddress_name(String address_name) {
		this.address_name = address_name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
