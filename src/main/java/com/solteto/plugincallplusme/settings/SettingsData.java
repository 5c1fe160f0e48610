/*
 * Holds one parsed settings answer as plain beans: a list of CPSetting rows and one Offer, each
 * kept in a field that stays null until its setter runs. Setters keep the reference they are given
 * and getters return it unchanged. Nothing is checked or copied, so a caller that edits the
 * returned list edits the stored one.
 */
package com.solteto.plugincallplusme.settings;

import java.util.List;

/**
 * Parsed settings answer: the setting rows and the offer, either of which may be null.
 */
public class SettingsData {
    /**
     * The list is whatever the parser passed in; an empty list and null are distinct states that
     * readers must each handle.
     */
    private List<CPSetting> mSettingsList;
    private Offer mOfferDetail;

    public List<CPSetting> getSettingsList() {
        return mSettingsList;
    }

    public void setSettingsList(List<CPSetting> mSettingsList) {
        this.mSettingsList = mSettingsList;
    }

    public Offer getOfferDetail() {
        return mOfferDetail;
    }

    public void setOfferDetail(Offer mOfferDetail) {
        this.mOfferDetail = mOfferDetail;
    }

    /**
     * Non-static inner class, so every instance needs an enclosing SettingsData and is created as
     * data.new CPSetting(); a plain new CPSetting() outside SettingsData does not compile.
     */
    public class CPSetting {
        /**
         * An int, so a row whose id was never set reads as 0 rather than null.
         */
        private int mId;
        private String mLabel;
        private String mStatus;
        private String mDescription;
        private String mSlug;

        public int getId() {
            return mId;
        }

        public void setId(int mId) {
            this.mId = mId;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String mLabel) {
            this.mLabel = mLabel;
        }

        public String getStatus() {
            return mStatus;
        }

        public void setStatus(String mStatus) {
            this.mStatus = mStatus;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String mDescription) {
            this.mDescription = mDescription;
        }

        public String getSlug() {
            return mSlug;
        }

        public void setSlug(String mSlug) {
            this.mSlug = mSlug;
        }
    }

    /**
     * Also an inner class that needs an enclosing SettingsData. Its URLs and deactivate message
     * are plain strings, stored with no parsing or format check.
     */
    public class Offer {
        private int mId;
        private String mLabel;
        private String mStatus;
        private String mDescription;
        private String mActivateUrl;
        private String mMyEarningUrl;
        private String mDeactivateMessage;

        public void setId(int mId) {
            this.mId = mId;
        }

        public void setLabel(String mLabel) {
            this.mLabel = mLabel;
        }

        public void setStatus(String mStatus) {
            this.mStatus = mStatus;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String mDescription) {
            this.mDescription = mDescription;
        }

        public String getActivateUrl() {
            return mActivateUrl;
        }

        public void setActivateUrl(String mActivateUrl) {
            this.mActivateUrl = mActivateUrl;
        }

        public String getMyEarningUrl() {
            return mMyEarningUrl;
        }

        public void setMyEarningUrl(String mMyEarningUrl) {
            this.mMyEarningUrl = mMyEarningUrl;
        }

        public String getDeactivateMessage() {
            return mDeactivateMessage;
        }

        public void setDeactivateMessage(String mDeactivateMessage) {
            this.mDeactivateMessage = mDeactivateMessage;
        }
    }
}
