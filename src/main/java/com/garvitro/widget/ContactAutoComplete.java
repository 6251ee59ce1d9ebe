package com.garvitro.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.mapper.ContactMapper;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The contacts field: comma separated entries, each a contact picked from the dropdown (shown as
 * "name - number"), or a typed name or number. The CallBack hears of every change of the entries.
 */
public class ContactAutoComplete extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener,
		TextWatcher {

	public interface CallBack {
		void onContactSelect(Contact contact, Set<Contact> selected);
	}

	private final Map<String, Contact> known = new HashMap<String, Contact>();
	private CallBack callBack;

	public ContactAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
		addTextChangedListener(this);
	}

	public void setContactSelectListner(CallBack callBack) {
		this.callBack = callBack;
	}

	private String remember(Contact contact) {
		String label = CommonUtils.append(" - ", contact.getContact(), contact.getContactNo());
		known.put(label.toUpperCase(App.locale), contact);
		return label;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getAdapter().getItem(position);
		if (item instanceof Cursor) {
			Contact contact = ContactMapper.mapContact((Cursor) item);
			remember(contact);
			if (callBack != null)
				callBack.onContactSelect(contact, getSelectedContacts());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (callBack != null)
			callBack.onContactSelect(null, getSelectedContacts());
	}

	/**
	 * The entries of the field: a picked contact as it was picked, a typed text as a new contact
	 * holding a number when it looks like one and a name otherwise.
	 */
	public Set<Contact> getSelectedContacts() {
		Set<Contact> result = new LinkedHashSet<Contact>();
		for (String token : getText().toString().split(",")) {
			token = token.trim();
			if (token.length() == 0)
				continue;
			Contact contact = known.get(token.toUpperCase(App.locale));
			if (contact == null) {
				contact = new Contact();
				if (token.matches("[+0-9 ()-]+"))
					contact.setContactNo(token);
				else
					contact.setContact(token);
			}
			result.add(contact);
		}
		return result;
	}

	public void setContacts(Collection<Contact> contacts) {
		StringBuilder sb = new StringBuilder();
		for (Contact contact : contacts) {
			sb.append(remember(contact)).append(", ");
		}
		setText(sb.toString());
	}
}
