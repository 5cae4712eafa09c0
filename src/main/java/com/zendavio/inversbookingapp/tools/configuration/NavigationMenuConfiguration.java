package com.zendavio.inversbookingapp.tools.configuration;

import android.content.Context;

import com.zendavio.inversbookingapp.R;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationMenuConfiguration implements Serializable {

    private Boolean startShowRateButton;
    private Boolean startShowSocialLinks;
    private String startFacebookPageId;
    private String startGooglePlusId;
    private String startTwitterName;
    private String startEmailAddress;
    private String startEmailSubject;
    private String startEmailContent;
    private String copyright;
    private ArrayList<AdditionalContent> additionalContent;

    /**
     * Returns the stored list itself, not a copy, and creates an empty one when the field is null.
     * Entries a caller adds therefore stay in this object and go with it when it is serialized.
     */
    public ArrayList<AdditionalContent> getAdditionalContents() {
        if (additionalContent == null) {
            additionalContent = new ArrayList<AdditionalContent>();
        }

        return additionalContent;
    }

    public String getStartEmailAddress(Context context) {
        if (startEmailAddress == null) {
            startEmailAddress = context.getResources().getString(R.string.start_email_address);
        }

        return startEmailAddress;
    }

    public String getStartEmailContent(Context context) {
        if (startEmailContent == null) {
            startEmailContent = context.getResources().getString(R.string.start_email_content);
        }

        return startEmailContent;
    }

    public String getStartEmailSubject(Context context) {
        if (startEmailSubject == null) {
            startEmailSubject = context.getResources().getString(R.string.start_email_subject);
        }

        return startEmailSubject;
    }

    /**
     * Context.getString reads the same string resource as getResources().getString, so this
     * behaves like the other string getters.
     */
    public String getStartFacebookPageId(Context context) {
        if (startFacebookPageId == null) {
            startFacebookPageId = context.getString(R.string.start_facebook_page_id);
        }

        return startFacebookPageId;
    }

    public String getStartGooglePlusId(Context context) {
        if (startGooglePlusId == null) {
            startGooglePlusId = context.getResources().getString(R.string.start_google_plus_id);
        }

        return startGooglePlusId;
    }

    public Boolean getStartShowRateButton(Context context) {
        if (startShowRateButton == null) {
            startShowRateButton = context.getResources().getBoolean(R.bool.start_show_rate_button);
        }

        return startShowRateButton;
    }

    public Boolean getStartShowSocialLinks(Context context) {
        if (startShowSocialLinks == null) {
            startShowSocialLinks = context.getResources().getBoolean(R.bool.start_show_social_links);
        }

        return startShowSocialLinks;
    }

    /**
     * Defaults to an empty string rather than a resource value, so callers never receive null.
     */
    public String getCopyright() {
        if (copyright == null) {
            copyright = "";
        }

        return copyright;
    }

    public String getStartTwitterName(Context context) {
        if (startTwitterName == null) {
            startTwitterName = context.getResources().getString(R.string.start_twitter_name);
        }

        return startTwitterName;
    }
}
