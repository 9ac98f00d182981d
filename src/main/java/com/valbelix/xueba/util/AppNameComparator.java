/*
 * Sorts AppInfo entries by label regardless of case: compare casts both arguments, then
 * compareByLabel lowercases each label in the default locale before comparing them.
 */
package com.valbelix.xueba.util;

import com.valbelix.xueba.ui.study.FragmentWhiteList;

import java.util.Comparator;

final class AppNameComparator implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareByLabel((FragmentWhiteList.AppInfo) obj1, (FragmentWhiteList.AppInfo) obj2);
	}

	public int compareByLabel(FragmentWhiteList.AppInfo appInfo1, FragmentWhiteList.AppInfo appInfo2) {
		return appInfo1.label.toLowerCase().compareTo(
				appInfo2.label.toLowerCase());
	}
}
