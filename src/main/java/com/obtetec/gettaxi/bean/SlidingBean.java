/*
 * Describes one sliding entry: its id, type code, image bytes, links, store link, new-window flag,
 * phone, GPS and display name. It is filled by one of three constructors: id and name only,
 * explicit values, or JSON. The JSON constructor also downloads the image over HTTP and re-encodes
 * it as PNG bytes.
 */
package com.obtetec.gettaxi.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obtetec.gettaxi.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SlidingBean
{
	/**
	 * These type codes are compared against the type field. The JSON constructor checks for "2",
	 * the value of TYPE_APP_SENCHA, when it builds linkAndroid.
	 */
	public static final String TYPE_APP = "1";
	public static final String TYPE_APP_SENCHA = "2";
	public static final String TYPE_APP_URL = "3";
	public static final String TYPE_APP_SCHEME = "4";

	private String Id; // 編號
	private String type; // 自訂類, 系統類(TYPE_APP, TYPE_APP_SENCHA, TYPE_APP_URL)
	private byte[] img;
	private String link; // lnk(給app的url)
	private String linkAndroid; // lnk(給app的url)
	private String alink;
	private String astore;
	private String openWindows; // 是否開新視窗
	private String phone;
	private String gps;
	private String dynamicName;

	public SlidingBean(String id, String dynamicName)
	{
		super();
		Id = id;
		this.dynamicName = dynamicName;
	}

	public SlidingBean(String id, String type, byte[] img, String link, String alink, String astore, String openWindows, String phone, String gps, String dynamicName)
	{
		super();

		this.Id = id;
		this.type = type;
		this.img = img;
		this.link = link; // lnk
		// Unlike the JSON constructor, this one adds the asset prefix for every type.
		this.linkAndroid = "file:///android_asset/" + link; // lnk
		this.alink = alink;
		this.astore = astore;
		this.openWindows = openWindows; // 是否開新視窗
		this.phone = phone;
		this.gps = gps;
		this.dynamicName = dynamicName;
	}

	/**
	 * Does blocking network I/O, so on Android it must run off the main thread. A failed download,
	 * a failed decode or a missing key is thrown to the caller, and no object is made.
	 */
	public SlidingBean(JSONObject json) throws Exception
	{
		Id = json.getString("id");
		this.type = json.getString("type");

		// 下載圖片並轉成 PNG 位元組
		HttpURLConnection connection = HttpConnection.open(json.getString("img"));
		Bitmap bitmap;
		try
		{
			// Decoding finishes inside the try block, so the whole stream is read before
			// disconnect closes the connection.
			bitmap = BitmapFactory.decodeStream(connection.getInputStream());
		}
		finally
		{
			connection.disconnect();
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);


		this.img = stream.toByteArray();
		this.link = json.getString("link"); // lnk
		this.linkAndroid = "2".equals(this.type) ? "file:///android_asset/" + link : "";
		this.alink = json.getString("alink");
		this.astore = json.getString("astore");
		this.openWindows = json.getString("openWindows");
		this.phone = json.getString("phone");
		this.gps = json.getString("gps");
		this.dynamicName = json.getString("dynamicName");
	}

	public String getId()
	{
		return Id;
	}

	public String getType()
	{
		return type;
	}

	public byte[] getImg()
	{
		return img;
	}

	public String getLink()
	{
		return link;
	}

	public String getLinkAndroid()
	{
		return linkAndroid;
	}

	public String getAlink()
	{
		return alink;
	}

	public String getAstore()
	{
		return astore;
	}

	public String getOpenWindows()
	{
		return openWindows;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getGps()
	{
		return gps;
	}

	public String getDynamicName()
	{
		return dynamicName;
	}
}
