/*
 * Binds a list of Contacts to ListView rows inside a ContactsActivity, whose getType() picks one
 * of two modes for every row. When it returns 1, tapping a row broadcasts that contact's phone
 * number and closes the activity. Any other value shows the contact's current ringtone and a check
 * image, and each tap toggles the contact in selectedList. Those taps keep checkedNum in step and
 * report it back through setOkNum and selectNothing. A letter header appears on the first row of
 * each group, found by scanning for the first row with the same leading spelling letter. The
 * context is cast to ContactsActivity on every bind, so it must be one.
 */
package com.talnevio.ring.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.model.Contacts;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends BaseAdapter{
	private Context context;
	private List<Contacts> list;
	/**
	 * Contacts picked in multi-choice mode. Membership is tested with contains and remove, so it
	 * depends on how Contacts defines equality. setSelectedContacts replaces the whole list.
	 */
	private List<Contacts> selectedList;
	private LayoutInflater inflater;
	/**
	 * Counts selections made by row taps. notifyDataSetChanged resets it to 0 but leaves
	 * selectedList as it is, and setCheckedNum sets it directly.
	 */
	private int checkedNum = 0;
	
	public ContactsAdapter(Context context, List<Contacts> list) {
		super();
		this.context = context;
		this.list = list;
		selectedList = new ArrayList<Contacts>();
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Contacts getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final Contacts contacts = list.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contacts, parent, false);
			
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.mainBtn = (LinearLayout) convertView.findViewById(R.id.mainBtn);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.currentRingtone = (TextView) convertView.findViewById(R.id.currentRingtone);
			// setImg is hidden only when the row is inflated; recycled rows keep that state.
			convertView.findViewById(R.id.setImg).setVisibility(View.GONE);
			
			holder.multiChoiceCheckBox = (ImageView) convertView.findViewById(R.id.multiChoiceCheckBox);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Type 1 is the single-pick mode, with no ringtone text and no check image.
		if (((ContactsActivity) context).getType() == 1) {
			holder.currentRingtone.setVisibility(View.GONE);
			holder.multiChoiceCheckBox.setVisibility(View.GONE);
		} else {
			// A null or empty ringtone falls back to a fixed label.
			holder.currentRingtone.setText("当前铃声："+(ToolsUtil.isStringNullOrEmpty(contacts.getCurrentRingtone()) ? "系统来电铃声" : contacts.getCurrentRingtone()));
			holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
		}

		final char section = getSortLetterFormPosition(position);
		// Only the first row of a letter group gets a header. For spellings "An", "Bo", "Bu", row
		// 1 has 'B', and the first 'B' is also at 1, so it shows a header; row 2 does not.
		// getNameSpelling must be non-empty, or substring(0,1) throws.
		if (position == getPositionFormSortLetter(section)) {
			holder.header.setVisibility(View.VISIBLE);
			String sort = contacts.getNameSpelling().substring(0, 1).toUpperCase(Locale.getDefault());
			// A leading character outside A–Z gets "#". The group lookup compares the raw
			// characters, so each distinct non-letter starts its own "#" header.
			if (sort.matches("[A-Z]")) {
				holder.header.setText(sort);
			} else {
				holder.header.setText("#");
			}
		} else {
			holder.header.setVisibility(View.GONE);
		}
		
		holder.name.setText(ToolsUtil.isStringNullOrEmpty(contacts.getName()) ? "未知姓名" : contacts.getName());
		holder.phone.setText(ToolsUtil.isStringNullOrEmpty(contacts.getTel()) ? "未知号码" : contacts.getTel());

		// The check image is set from selectedList on every bind, because a recycled view may
		// still show another contact's state.
		if (selectedList.contains(contacts)) {
			holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
		} else {
			holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
		}

		//多选通讯录的点击响应事件
		if (((ContactsActivity) context).getType() != 1) {
			// A new listener is attached on each bind. It captures this row's contact and holder
			// and replaces the one left on the recycled view.
			holder.mainBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InputMethodManager imm = ((ContactsActivity) context).getInputMethodManager();
					if (imm != null && imm.isActive()) {
						imm.hideSoftInputFromWindow(holder.mainBtn.getWindowToken(), 0);
					}
					
					// The image is updated in place rather than through notifyDataSetChanged,
					// which would reset checkedNum to 0.
					if (selectedList.contains(contacts)) {
						holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
						selectedList.remove(contacts);
						checkedNum--;
						((ContactsActivity) context).setOkNum(checkedNum);
						// selectNothing(true) fires when the count drops to 0; each add sends
						// false.
						if (checkedNum == 0) {
							((ContactsActivity) context).selectNothing(true);
						}
					} else {
						holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
						selectedList.add(contacts);
						checkedNum++;
						((ContactsActivity) context).setOkNum(checkedNum);
						if (checkedNum > 0) {
							((ContactsActivity) context).selectNothing(false);
						}
					}
				}
			});
		} else {
			if (((ContactsActivity) context).getType() != 1) {
				holder.mainBtn.setBackgroundColor(Color.TRANSPARENT);
			} else {
				holder.mainBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A contact without a phone number gets a toast, and the activity stays
						// open.
						if (ToolsUtil.isStringNullOrEmpty(contacts.getTel())) {
							ToolsUtil.makeToast(context, "该联系人无有效的号码");
						} else {
							// The action string and extra key must match the receiver that listens
							// for this broadcast.
							Intent intent = new Intent("com.talnevio.ringtoneGiftSelected");
							intent.putExtra("ringtoneGift_phone", contacts.getTel());
							context.sendBroadcast(intent);
							((ContactsActivity) context).finish();
						}
					}
				});
			}
		}
		return convertView;
	}

	public List<Contacts> getSelectedContacts() {
		return selectedList;
	}

	public void setSelectedContacts(List<Contacts> selectedList) {
		this.selectedList = selectedList;
	}
	
	public void setCheckedNum(int checkedNum) {
		this.checkedNum = checkedNum;
	}
	
	public int getCheckedNum() {
		return checkedNum;
	}

	class ViewHolder {
		private TextView header;
		private LinearLayout mainBtn;
		private TextView name;
		private TextView phone;
		private TextView currentRingtone;
		private ImageView multiChoiceCheckBox;
	}

	public char getSortLetterFormPosition(int position) {
		// Uses the same first-letter expression as getPositionFormSortLetter, so the two always
		// agree on a row's letter.
		return list.get(position).getNameSpelling().substring(0, 1).toUpperCase(Locale.getDefault()).charAt(0);
	}

	/**
	 * Scans from the top on every call, so each bind costs O(n). Returns -1 when nothing matches,
	 * which never equals a real position.
	 */
	public int getPositionFormSortLetter(char sortLetter) {
		for (int i = 0; i < getCount(); i++) {
			char letter = list.get(i).getNameSpelling().substring(0, 1).toUpperCase(Locale.getDefault()).charAt(0);
			if (letter == sortLetter) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Runs before super, so every refresh restarts the count at 0.
		checkedNum = 0;
		super.notifyDataSetChanged();
	}
}
