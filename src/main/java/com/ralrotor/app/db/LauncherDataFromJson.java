/*
 * Holds one entry of the launcher_items.json asset as Gson reads it, with field names matching the
 * JSON keys; LauncherData.convertToLauncherData turns each one into a LauncherData.
 */
package com.ralrotor.app.db;

public class LauncherDataFromJson {
    private String id;
    private String launcherType;
    private String packageName;
    /**
     * Names, not ids: iconName is a drawable resource name and bgColor a color resource name, both
     * resolved through getIdentifier.
     */
    private String iconName;
    private String bgColor;
    /**
     * Filled from the JSON key appName and returned by getName.
     */
    private String appName;


    public LauncherDataFromJson (String id, String launcherType, String packageName, String iconName, String bgColor, String appName) {
        this.id = id;
        this.launcherType = launcherType;
        this.packageName = packageName;
        this.iconName = iconName;
        this.bgColor = bgColor;
        this.appName = appName;
    }

    public String getLauncherType() {
        return launcherType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconName() {
        return iconName;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getId () {
        return id;
    }

    public String getName() {
        return appName;
    }
}
