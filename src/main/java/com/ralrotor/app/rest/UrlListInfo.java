/*
 * Holds the host names of the app's services, filled by Gson from keys such as "OTA" and "Shop" or
 * from built-in defaults. Each getter returns a full HTTPS address, falling back to the matching
 * default when its field is null.
 */
package com.ralrotor.app.rest;

import com.google.gson.annotations.SerializedName;

public class UrlListInfo {
    /**
     * Every getter prefixes this, so stored values and defaults must be bare host names without a
     * scheme.
     */
    private static final String SCHEME = "https://";
    private static final String defaultWebsite = "brand.example";
    private static final String defaultSupport = "support.brand.example";
    private static final String defaultAccountsAPI = "accounts.prod.service.example";
    private static final String defaultOTA = "ota.prod.service.example";
    private static final String defaultLogging = "logging.prod.service.example";
    private static final String defaultShop = "shop.brand.example";

    @SerializedName("Website")
    private String websiteUrl;

    @SerializedName("Support")
    private String supportUrl;

    @SerializedName("AccountsAPI")
    private String accountsApiUrl;

    @SerializedName("OTA")
    private String otaUrl;

    @SerializedName("Logging")
    private String loggingUrl;

    @SerializedName("Shop")
    private String shopUrl;

    public UrlListInfo(String websiteUrl, String supportUrl, String accountsApiUrl, String otaUrl, String loggingUrl, String shopUrl) {
        this.websiteUrl = websiteUrl;
        this.supportUrl = supportUrl;
        this.accountsApiUrl = accountsApiUrl;
        this.otaUrl = otaUrl;
        this.loggingUrl = loggingUrl;
        this.shopUrl = shopUrl;
    }

    /**
     * Gson uses this no-arg constructor, so keys absent from the JSON keep their default hosts.
     */
    public UrlListInfo() {
        this(defaultWebsite, defaultSupport, defaultAccountsAPI, defaultOTA, defaultLogging, defaultShop);
    }

    public String getWebsiteUrl() {
        return getUrl(websiteUrl, defaultWebsite);
    }

    public String getSupportUrl() {
        return getUrl(supportUrl, defaultSupport);
    }

    public String getAccountsApiUrl() {
        return getUrl(accountsApiUrl, defaultAccountsAPI);
    }

    public String getOtaUrl() {
        return getUrl(otaUrl, defaultOTA);
    }

    public String getLoggingUrl() {
        return getUrl(loggingUrl, defaultLogging);
    }

    public String getShopUrl() {
        return getUrl(shopUrl, defaultShop);
    }

    private String getUrl(String base, String defaultBase) {
        if (base == null) {
            return SCHEME + defaultBase;
        } else {
            return SCHEME +base;
        }
    }

    @Override
    public String toString() {
        return "UrlListInfo{" +
                "websiteUrl='" + websiteUrl + '\'' +
                ", supportUrl='" + supportUrl + '\'' +
                ", accountsApiUrl='" + accountsApiUrl + '\'' +
                ", otaUrl='" + otaUrl + '\'' +
                ", loggingUrl='" + loggingUrl + '\'' +
                ", shopUrl='" + shopUrl + '\'' +
                '}';
    }
}
