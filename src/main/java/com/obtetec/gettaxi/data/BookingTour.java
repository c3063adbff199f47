/*
 * Parses the catalogue JSON once, in constructors, into a tree: catalogue, then groups, then
 * tours, then each tour's note labels, optional detail page and optional order information with
 * car types, pickup addresses, fees and notes. The shared list helper turns any array of objects
 * into a list through a constructor reference, so a missing array becomes an empty list, never
 * null. A missing nested object (detail, order information) becomes null instead. Missing strings
 * read as "" and missing numbers as the defaults written in each constructor. An element that is
 * not an object throws JSONException, which rises through every constructor to the caller.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tour catalogue of the "gettourlist" reply: tours grouped by tour group, each with its
 * price, notes, detail page and the order information its reservation needs.
 */
public class BookingTour implements Serializable {

    /**
     * Never null; it stays empty when the reply has no TourTravelList array.
     */
    private final ArrayList<TourTravelList> tourTravelList = new ArrayList<>();

    public BookingTour(JSONObject json) throws JSONException {
        JSONArray groups = json.optJSONArray("TourTravelList");
        // The null test in the loop condition ends the loop at once for a missing array;
        // getJSONObject throws for an element that is not an object.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            tourTravelList.add(new TourTravelList(groups.getJSONObject(i)));
        }
    }

    /**
     * Returns the field itself, not a copy, so changes made by callers show in this object.
     */
    public ArrayList<TourTravelList> getTourTravelList() {
        return tourTravelList;
    }

    /** Builds one item per object of the array; a missing array gives an empty list. */
    private interface Maker<T> {
        /**
         * Throwing instead of skipping means one bad element stops the whole parse.
         */
        T make(JSONObject json) throws JSONException;
    }

    /**
     * For an array of two objects and TourTravel::new, this yields two TourTravel in array order.
     */
    private static <T> ArrayList<T> list(JSONArray array, Maker<T> maker) throws JSONException {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(maker.make(array.getJSONObject(i)));
        }
        return list;
    }

    /** One tab of the catalogue: a tour group and its tours. */
    public static class TourTravelList implements Serializable {
        private final String tourGroup;
        private final ArrayList<TourTravel> tourTravel;

        public TourTravelList(JSONObject json) throws JSONException {
            tourGroup = json.optString("TourGroup");
            // TourTravel::new fits Maker because its constructor takes a JSONObject and may throw
            // JSONException.
            tourTravel = list(json.optJSONArray("TourTravel"), TourTravel::new);
        }

        public String getTourGroup() {
            return tourGroup;
        }

        public ArrayList<TourTravel> getTourTravel() {
            return tourTravel;
        }
    }

    /**
     * One tour. The price is plain text, or "label&original&offer" for a discounted price.
     */
    public static class TourTravel implements Serializable {
        /**
         * optInt gives 0 when Sn is missing or not numeric.
         */
        private final int sn;
        private final String name;
        private final float nameSize;
        private final String tourGroup;
        private final String tourHour;
        private final String price;
        private final String originalPrice;
        private final String image;
        private final ArrayList<DescNote> descNoteList;
        private final TourDetail tourDetail;
        private final TourOrderInformation tourOrderInformation;

        public TourTravel(JSONObject json) throws JSONException {
            sn = json.optInt("Sn");
            name = json.optString("Name");
            // Falls back to 18 when NameSize is missing or not a number.
            nameSize = (float) json.optDouble("NameSize", 18);
            tourGroup = json.optString("TourGroup");
            tourHour = json.optString("TourHour");
            price = json.optString("Price");
            // Without OriginalPrice the original equals Price: a Price of "1200" and no
            // OriginalPrice give "1200" for both.
            originalPrice = json.optString("OriginalPrice", price);
            image = json.optString("Image");
            descNoteList = list(json.optJSONArray("DescNoteList"), DescNote::new);
            JSONObject detail = json.optJSONObject("TourDetail");
            // A missing or non-object TourDetail leaves null, so callers must check for it; the
            // lists, by contrast, are never null.
            tourDetail = detail != null ? new TourDetail(detail) : null;
            JSONObject order = json.optJSONObject("TourOrderInformation");
            // Follows the same rule as the detail: no order object means null.
            tourOrderInformation = order != null ? new TourOrderInformation(order) : null;
        }

        public int getSn() {
            return sn;
        }

        public String getName() {
            return name;
        }

        public float getNameSize() {
            return nameSize;
        }

        public String getTourGroup() {
            return tourGroup;
        }

        public String getTourHour() {
            return tourHour;
        }

        public String getPrice() {
            return price;
        }

        public String getOriginalPrice() {
            return originalPrice;
        }

        public String getImage() {
            return image;
        }

        public ArrayList<DescNote> getDescNoteList() {
            return descNoteList;
        }

        public TourDetail getTourDetail() {
            return tourDetail;
        }

        public TourOrderInformation getTourOrderInformation() {
            return tourOrderInformation;
        }
    }

    /** The detail page of a tour: its text blocks and its pictures. */
    public static class TourDetail implements Serializable {
        private final ArrayList<DescContent> descContentList;
        private final ArrayList<String> imageList = new ArrayList<>();

        /**
         * The text blocks are objects and go through the shared helper; the images are plain
         * strings, so they need their own loop.
         */
        public TourDetail(JSONObject json) throws JSONException {
            descContentList = list(json.optJSONArray("DescContentList"), DescContent::new);
            JSONArray images = json.optJSONArray("ImageList");
            // The images keep their array order, so the first entry of ImageList stays first.
            for (int i = 0; images != null && i < images.length(); i++) {
                imageList.add(images.getString(i));
            }
        }

        public ArrayList<DescContent> getDescContentList() {
            return descContentList;
        }

        public ArrayList<String> getImageList() {
            return imageList;
        }
    }

    /** A titled text block of the detail page; colours are "#RRGGBB" text, sizes in sp. */
    public static class DescContent implements Serializable {
        private final String title, titleColor, content, contentColor;
        private final float titleSize, contentSize;

        public DescContent(JSONObject json) {
            title = json.optString("Title");
            // Colour text is kept unparsed. Defaults are black for both colours, 16 for the title
            // size and 14 for the content size.
            titleColor = json.optString("TitleColor", "#000000");
            titleSize = (float) json.optDouble("TitleSize", 16);
            content = json.optString("Content");
            contentColor = json.optString("ContentColor", "#000000");
            contentSize = (float) json.optDouble("ContentSize", 14);
        }

        public String getTitle() {
            return title;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public float getTitleSize() {
            return titleSize;
        }

        public String getContent() {
            return content;
        }

        public String getContentColor() {
            return contentColor;
        }

        public float getContentSize() {
            return contentSize;
        }
    }

    /** A short note label; alphas run from 0 to 1. */
    public static class DescNote implements Serializable {
        private final String content, contentTextColor, contentBackGroundColor;
        private final float contentSize;
        private final double contentTextAlpha, contentBackGroundAlpha;

        public DescNote(JSONObject json) {
            content = json.optString("Content");
            contentTextColor = json.optString("ContentTextColor", "#000000");
            // Note labels default to size 12, black text and a white background.
            contentSize = (float) json.optDouble("ContentSize", 12);
            // Both alphas default to 1, the top of the stated range; nothing here clamps a value
            // outside 0 to 1.
            contentTextAlpha = json.optDouble("ContentTextAlpha", 1);
            contentBackGroundColor = json.optString("ContentBackGroundColor", "#FFFFFF");
            contentBackGroundAlpha = json.optDouble("ContentBackGroundAlpha", 1);
        }

        public String getContent() {
            return content;
        }

        public String getContentTextColor() {
            return contentTextColor;
        }

        public float getContentSize() {
            return contentSize;
        }

        public double getContentTextAlpha() {
            return contentTextAlpha;
        }

        public String getContentBackGroundColor() {
            return contentBackGroundColor;
        }

        public double getContentBackGroundAlpha() {
            return contentBackGroundAlpha;
        }
    }

    /** What reserving a tour offers: car types, pickup addresses, extra fees and notes. */
    public static class TourOrderInformation implements Serializable {
        private final String name;
        private final ArrayList<BookingCarType> bookingCarTypes;
        private final ArrayList<OnAddress> onAddressList;
        private final ArrayList<BookingOtherFee> otherFeeList;
        private final ArrayList<DescNote> descNoteList;

        public TourOrderInformation(JSONObject json) throws JSONException {
            name = json.optString("Name");
            // Each of the four arrays may be missing and still yields an empty list;
            // BookingCarType and BookingOtherFee are each built from one element object.
            bookingCarTypes = list(json.optJSONArray("BookingCarTypes"), BookingCarType::new);
            onAddressList = list(json.optJSONArray("OnAddressList"), OnAddress::new);
            otherFeeList = list(json.optJSONArray("OtherFeeList"), BookingOtherFee::new);
            descNoteList = list(json.optJSONArray("DescNoteList"), DescNote::new);
        }

        public String getName() {
            return name;
        }

        public ArrayList<BookingCarType> getBookingCarTypes() {
            return bookingCarTypes;
        }

        public ArrayList<OnAddress> getOnAddressList() {
            return onAddressList;
        }

        public ArrayList<BookingOtherFee> getOtherFeeList() {
            return otherFeeList;
        }

        public ArrayList<DescNote> getDescNoteList() {
            return descNoteList;
        }
    }

    /** A pickup address a tour can start from. */
    public static class OnAddress implements Serializable {
        private final String name;
        private final int addressSn;

        public OnAddress(JSONObject json) {
            name = json.optString("Name");
            // optInt gives 0 when AddressSn is missing or not numeric; a numeric string such as
            // "12" still reads as 12.
            addressSn = json.optInt("AddressSn");
        }

        public String getName() {
            return name;
        }

        public int getAddressSn() {
            return addressSn;
        }
    }
}
