package flipboard.model;

import com.google.gson.annotations.SerializedName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {

    public boolean enumerated;

    @SerializedName("private") public boolean _private;

    public Object remoteid;

    public boolean verified;

    public String service;

    public String sectionTitle;

    public String imageURL;

    public String titleSuffix;

    public int unreadCount;

    @Override
    public String getTitleSuffix() {
        return titleSuffix == null ? super.getTitleSuffix() : titleSuffix;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String getService() {
        return service == null && remoteid.toString().startsWith("thanks") ? "thanks" : service;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public String getIcon() {
        String icon = imageURL == null ? super.getIcon() : imageURL;
        return icon;
    }
}
