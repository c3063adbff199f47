package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.bean.MainPageBean;

import java.util.ArrayList;

/**
 * All three fields start null and are filled only through the setters.
 */
public class AdSettings {
	private String[] titleBarBackground = null;
	private ArrayList<MainPageBean> bannerList = null;
	private ArrayList<MainPageBean> dispatchBannerList = null;

	public AdSettings() {
		super();
	}

	public ArrayList<MainPageBean> getBannerList() {
		return bannerList;
	}

	/**
	 * bannerList must be set first. The result keeps banner order with one image URL per bean, so
	 * three beans give three URLs.
	 */
	public ArrayList<String> getBannerImgUrlList() {
		ArrayList<String> list = new ArrayList<>(bannerList.size());
		for(MainPageBean bean : bannerList)
			list.add(bean.getImg());
		return list;
	}

	public void setBannerList(ArrayList<MainPageBean> bannerlist) {
		this.bannerList = bannerlist;
	}

	public ArrayList<MainPageBean> getDispatchBannerList() {
		return dispatchBannerList;
	}

	public void setDispatchBannerList(ArrayList<MainPageBean> dispatchBannerList) {
		this.dispatchBannerList = dispatchBannerList;
	}

	public String[] getTitleBarBackground() {
		return titleBarBackground;
	}

	public void setTitleBarBackground(String[] titleBarBackground) {
		this.titleBarBackground = titleBarBackground;
	}
}
