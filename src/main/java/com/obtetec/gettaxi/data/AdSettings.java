/*
 * Holds the advertising content for several screens: a title-bar background array, two banner
 * lists and six advertisement lists. Nothing here fetches or parses data; other code fills each
 * field through its setter and reads it through its getter. The setters store the caller's
 * references as given, so both sides share the same list and array objects.
 */
package com.obtetec.gettaxi.data;

import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.bean.MainPageBean;

import java.util.ArrayList;

/**
 * All fields start null and are filled only through the setters.
 */
public class AdSettings {
	private String[] titleBarBackground = null;
	private ArrayList<MainPageBean> bannerList = null;
	private ArrayList<MainPageBean> dispatchBannerList = null;
	// Advertisements by place, each null until fetched
	private ArrayList<AdvertisementDatas> adHaveCarMap = null;
	private ArrayList<AdvertisementDatas> adHaveCarCarComing = null;
	private ArrayList<AdvertisementDatas> adHaveCarOnCar = null;
	private ArrayList<AdvertisementDatas> adHaveCarBooking = null;
	private ArrayList<AdvertisementDatas> adBenefit = null;
	private ArrayList<AdvertisementDatas> adPopup = null;

	public AdSettings() {
		super();
	}

	public ArrayList<MainPageBean> getBannerList() {
		return bannerList;
	}

	/**
	 * Builds a new list of the image strings in banner order by calling getImg on each
	 * MainPageBean, sized to the banner count. setBannerList must have been given a non-null list
	 * first, or bannerList.size() throws a NullPointerException; a null element in the list throws
	 * the same way.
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

	/**
	 * Stores the caller's array itself, so later changes to that array show through
	 * getTitleBarBackground.
	 */
	public void setTitleBarBackground(String[] titleBarBackground) {
		this.titleBarBackground = titleBarBackground;
	}

	public ArrayList<AdvertisementDatas> getAdHaveCarMap() {
		return adHaveCarMap;
	}

	public void setAdHaveCarMap(ArrayList<AdvertisementDatas> adHaveCarMap) {
		this.adHaveCarMap = adHaveCarMap;
	}

	public void setAdHaveCarCarComing(ArrayList<AdvertisementDatas> adHaveCarCarComing) {
		this.adHaveCarCarComing = adHaveCarCarComing;
	}

	public ArrayList<AdvertisementDatas> getAdHaveCarOnCar() {
		return adHaveCarOnCar;
	}

	public void setAdHaveCarOnCar(ArrayList<AdvertisementDatas> adHaveCarOnCar) {
		this.adHaveCarOnCar = adHaveCarOnCar;
	}

	public ArrayList<AdvertisementDatas> getAdHaveCarBooking() {
		return adHaveCarBooking;
	}

	public void setAdHaveCarBooking(ArrayList<AdvertisementDatas> adHaveCarBooking) {
		this.adHaveCarBooking = adHaveCarBooking;
	}

	public ArrayList<AdvertisementDatas> getAdBenefit() {
		return adBenefit;
	}

	public void setAdBenefit(ArrayList<AdvertisementDatas> adBenefit) {
		this.adBenefit = adBenefit;
	}

	public void setAdPopup(ArrayList<AdvertisementDatas> adPopup) {
		this.adPopup = adPopup;
	}
}
