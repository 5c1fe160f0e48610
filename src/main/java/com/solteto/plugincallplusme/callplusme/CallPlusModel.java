/*
 * Holds the data for a call banner: flags for the disabled and error states, a call start time,
 * and a Data object grouping up to three payloads, a BannerData, an Advertisement and an
 * AppDownload. Each type is a plain bean of getters and setters with no validation, so unset
 * fields keep Java defaults of false, 0 and null. Advertisement and AppDownload each return a
 * fixed tag string from getBannerType. The nested classes are inner, not static, so each instance
 * must be created through an existing CallPlusModel, as in model.new Data().
 */
package com.solteto.plugincallplusme.callplusme;

public class CallPlusModel {
    /**
     * False until setDisabled is called.
     */
    private boolean isDisabled;
    private boolean mError;
    /**
     * Kept as a raw long that this class neither interprets nor converts; it is 0 until set.
     */
    private long mCallStartTime;
    /**
     * Null until setData is called, so callers must check it before reading the payloads.
     */
    private Data mData;

    public boolean isError() {
        return mError;
    }

    public void setError(boolean mError) {
        this.mError = mError;
    }

    public Data getData() {
        return mData;
    }

    public void setData(Data mData) {
        this.mData = mData;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    public long getCallStartTime() {
        return mCallStartTime;
    }

    public void setCallStartTime(long mCallStartTime) {
        this.mCallStartTime = mCallStartTime;
    }

    /**
     * Any of its three payloads may be null, and setting one does not clear the others.
     */
    public class Data {
        /**
         * Exposed through getBannerData and setBannerData rather than through accessors named
         * after the field.
         */
        private BannerData data;
        private Advertisement advertisement;
        private AppDownload appDownload;

        public Advertisement getAdvertisement() {
            return advertisement;
        }

        public void setAdvertisement(Advertisement advertisement) {
            this.advertisement = advertisement;
        }

        public AppDownload getAppDownload() {
            return appDownload;
        }

        public void setAppDownload(AppDownload appDownload) {
            this.appDownload = appDownload;
        }

        public BannerData getBannerData() {
            return data;
        }

        public void setBannerData(BannerData data) {
            this.data = data;
        }
    }

    /**
     * Its type tag is fixed in code rather than stored, so no setter can change it.
     */
    public class Advertisement {
        private String message;
        private String imageUrl;
        private int bannerId;
        private int appDownloadIcon;
        private String redirectUrl;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public int getBannerId() {
            return bannerId;
        }

        public void setBannerId(int bannerId) {
            this.bannerId = bannerId;
        }
        /**
         * Always "advertisement", whatever the object's fields hold.
         */
        public String getBannerType() {
            return "advertisement";
        }
        public int getAppDownloadIcon() {
            return appDownloadIcon;
        }

        public void setAppDownloadIcon(int appDownloadIcon) {
            this.appDownloadIcon = appDownloadIcon;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }
    }

    /**
     * Carries the same message, image, banner id, icon and redirect fields as Advertisement, plus
     * a package name, but reports its own tag.
     */
    public class AppDownload {
        private String message;
        private String imageUrl;
        private String packageName;
        private int bannerId;
        private int appDownloadIcon;
        private String redirectUrl;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public int getBannerId() {
            return bannerId;
        }

        public void setBannerId(int bannerId) {
            this.bannerId = bannerId;
        }

        /**
         * Always "app_download", the counterpart of the "advertisement" tag in Advertisement.
         */
        public String getBannerType() {
            return "app_download";
        }

        public int getAppDownloadIcon() {
            return appDownloadIcon;
        }

        public void setAppDownloadIcon(int appDownloadIcon) {
            this.appDownloadIcon = appDownloadIcon;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }
    }

    /**
     * Unlike the other two payloads, it has no getBannerType. Its email, SMS, request id, branding
     * and callback option values are held as ints that this class stores without any range check.
     */
    public class BannerData {
        private String mStrOutboundNumber;
        private String mMessage;
        private String mImageUrl;
        private int mEmail;
        private int mSMS;
        private int mRequestId;
        private int mIsBranding;
        private int mCallBackOption;
        /**
         * Has the same name and type as the icon fields in Advertisement and AppDownload, but each
         * class holds its own value.
         */
        private int appDownloadIcon;

        public String getStrOutboundNumber() {
            return mStrOutboundNumber;
        }

        public void setStrOutboundNumber(String mStrOutboundNumber) {
            this.mStrOutboundNumber = mStrOutboundNumber;
        }

        public int getEmail() {
            return mEmail;
        }

        public void setEmail(int mEmail) {
            this.mEmail = mEmail;
        }

        public int getSMS() {
            return mSMS;
        }

        public void setSMS(int mSMS) {
            this.mSMS = mSMS;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String mMessage) {
            this.mMessage = mMessage;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public void setImageUrl(String mImageUrl) {
            this.mImageUrl = mImageUrl;
        }

        public int getRequestId() {
            return mRequestId;
        }

        public void setRequestId(int mRequestId) {
            this.mRequestId = mRequestId;
        }

        public int getBranding() {
            return mIsBranding;
        }

        public void setBranding(int mIsBranding) {
            this.mIsBranding = mIsBranding;
        }

        public int getCallBackOption() {
            return mCallBackOption;
        }

        public void setCallBackOption(int mCallBackOption) {
            this.mCallBackOption = mCallBackOption;
        }

        public int getAppDownloadIcon() {
            return appDownloadIcon;
        }

        public void setAppDownloadIcon(int appDownloadIcon) {
            this.appDownloadIcon = appDownloadIcon;
        }
    }
}
