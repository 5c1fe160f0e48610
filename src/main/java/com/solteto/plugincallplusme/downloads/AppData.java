/*
 * Carries the result of parsing an app-suggestion response: an error flag, a list of AppInfo
 * entries, and an advertisement redirect URL and icon. AppDataParser fills it, and
 * AppDownloadPageFragment receives single AppInfo entries through a Bundle, which is why both
 * classes implement Parcelable. Only the error flag and the suggestion list are written to a
 * Parcel, so the two advertisement fields come back null after a round trip and code that needs
 * them must keep the original instance.
 */
package com.solteto.plugincallplusme.downloads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AppData implements Parcelable {

    private boolean mError;
    /**
     * The parser leaves this null when a response yields no usable entries, and on the
     * advertisement path, so callers must check for null as well as for an empty list.
     */
    private List<AppInfo> mAppSuggestionList;
    /**
     * Set only on the advertisement path of the parser, and never parceled, together with adIcon.
     */
    private String adRedirectUrl;
    private String adIcon;

    /**
     * Reads in the same order writeToParcel writes: one byte for the flag, where any non-zero byte
     * means true, then the typed list. A list written as null is read back as null.
     */
    private AppData(Parcel in) {
        mError = in.readByte() != 0;
        mAppSuggestionList = in.createTypedArrayList(AppInfo.CREATOR);
    }

    public AppData() {
    }

    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            return new AppData(in);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };

    public List<AppInfo> getAppSuggestionList() {
        return mAppSuggestionList;
    }

    public void setAppSuggestionList(List<AppInfo> mAppSuggestionList) {
        this.mAppSuggestionList = mAppSuggestionList;
    }

    public boolean isError() {
        return mError;
    }

    public void setError(boolean aError) {
        mError = aError;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mError ? 1 : 0));
        dest.writeTypedList(mAppSuggestionList);
    }

    public String getAdRedirectUrl() {
        return adRedirectUrl;
    }

    public void setAdRedirectUrl(String adRedirectUrl) {
        this.adRedirectUrl = adRedirectUrl;
    }

    public String getAdIcon() {
        return adIcon;
    }

    public void setAdIcon(String adIcon) {
        this.adIcon = adIcon;
    }

    /**
     * One suggested app, taken from one element of the response's data array. Every key is
     * optional, so any field can stay null, or 0 for the ID, when its key is absent.
     */
    public static class AppInfo implements Parcelable {

        private String mAppMsg;
        private String mAppImage;
        private String mMsgColor;
        private String mBgColorCode;
        private String mPackageName;
        private String mAppIconUrl;
        private String mAppName;
        private int mID;

        /**
         * The read order here is message, image, message colour, package, icon URL, name,
         * background colour, ID. It differs from the field declaration order and must stay
         * identical to writeToParcel, because swapping two reads would not fail but would silently
         * put each string in the other field.
         */
        private AppInfo(Parcel in) {
            mAppMsg = in.readString();
            mAppImage = in.readString();
            mMsgColor = in.readString();
            mPackageName = in.readString();
            mAppIconUrl = in.readString();
            mAppName = in.readString();
            mBgColorCode = in.readString();
            mID = in.readInt();
        }

        public AppInfo() {
        }

        public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
            @Override
            public AppInfo createFromParcel(Parcel in) {
                return new AppInfo(in);
            }

            @Override
            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };

        /**
         * Holds the response's app_id value, which the page fragment records as the banner ID when
         * its page is clicked.
         */
        public int getAppID() {
            return mID;
        }

        public void setAppID(int mAppID) {
            this.mID = mAppID;
        }

        public String getAppMsg() {
            return mAppMsg;
        }

        public void setAppMsg(String mAppMsg) {
            this.mAppMsg = mAppMsg;
        }

        public String getAppImage() {
            return mAppImage;
        }

        public void setAppImage(String mAppImage) {
            this.mAppImage = mAppImage;
        }

        public String getMsgColor() {
            return mMsgColor;
        }

        public void setMsgColor(String mMsgColor) {
            this.mMsgColor = mMsgColor;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public void setPackageName(String mPackageName) {
            this.mPackageName = mPackageName;
        }

        public String getAppIconUrl() {
            return mAppIconUrl;
        }

        public void setAppIconUrl(String mAppIconUrl) {
            this.mAppIconUrl = mAppIconUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must match the Parcel constructor field for field, so a new field has to go at the
            // same position in both methods.
            dest.writeString(mAppMsg);
            dest.writeString(mAppImage);
            dest.writeString(mMsgColor);
            dest.writeString(mPackageName);
            dest.writeString(mAppIconUrl);
            dest.writeString(mAppName);
            dest.writeString(mBgColorCode);
            dest.writeInt(mID);
        }

        public String getAppName() {
            return mAppName;
        }

        public void setAppName(String mAppName) {
            this.mAppName = mAppName;
        }

        public String getBgColorCode() {
            return mBgColorCode;
        }

        public void setBgColorCode(String mBgColorCode) {
            this.mBgColorCode = mBgColorCode;
        }
    }
}
