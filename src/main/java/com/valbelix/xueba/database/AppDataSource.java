/*
 * Contract for the locally cached app data (splash screens, dashboard items, share templates and
 * favor rows), implemented by AppDataDao over the shared database access.
 */
package com.valbelix.xueba.database;

import android.content.Context;

import com.valbelix.xueba.entity.ShareInfo;

import java.util.List;

public interface AppDataSource {
	/**
	 * 本地缓存启动广告图片信息
	 */
	public void saveSplashList(List splashScreens);

	/**
	 * 读取全部启动广告图片信息
	 */
	public List getSplashList();

	/**
	 * 读取当前有效的启动广告图片信息
	 */
	public List loadCurrentSplashScreens();

	/**
	 * 刷新首页icon列表
	 */
	public boolean saveDashboardItems(Context context, List items);
	
	/**
	 * 获取当前首页所有icon的地址
	 */
	public List loadDashboardIcons();

	/**
	 * Reads every stored dashboard item, in item_order.
	 */
	public List getDashboardItems();

	/**
	 * 缓存分享模板
	 */
	public void saveShareList(List templates, int shareType);
	
	/**
	 * 读取指定分享平台和类型的模板
	 */
	public ShareInfo queryShareInfo(int shareType, int shareApp);
	
	/**
	 * 读取全部分享模板的图片地址
	 */
	public List getSharePicUrls();
	
	/**
	 * Reads every favor_table row as a LegacyRecord, highest _id first.
	 */
	public List queryAll();
}
