package com.talnevio.ring.util;

import com.talnevio.ring.model.Contacts;

import java.util.Comparator;
import java.util.Locale;

/**
 * 联系人按姓名拼音排序，首字母不是A-Z的（"#"组）排在最后
 */
public class PinyinComparatorForContacts implements Comparator<Contacts> {

	@Override
	public int compare(Contacts lhs, Contacts rhs) {
		String l = lhs.getNameSpelling().toLowerCase(Locale.getDefault());
		String r = rhs.getNameSpelling().toLowerCase(Locale.getDefault());
		boolean lOther = !l.matches("[a-z].*");
		boolean rOther = !r.matches("[a-z].*");
		if (lOther && !rOther) {
			return 1;
		} else if (!lOther && rOther) {
			return -1;
		}
		return l.compareTo(r);
	}
}
