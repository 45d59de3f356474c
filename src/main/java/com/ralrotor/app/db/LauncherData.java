/*
 * Describes the apps the launcher can show and finds them by id. Entries come from the
 * launcher_items.json asset, parsed with Gson into LauncherDataFromJson and resolved to drawable
 * and color resources, and, when the developer preference for all apps is on, from every
 * launchable installed app, with a background color taken from its icon by Palette. Static fields
 * cache the JSON list after its first successful read, the phone list until refreshLauncherData
 * rebuilds it, and a category map built once from JSON entries only. Lookups by id try JSON
 * entries before phone apps; getUserSelectedApps uses them to repair the saved selection.
 */
package com.ralrotor.app.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v7.graphics.Palette;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

public class LauncherData {
    /**
     * Category values for launcherType; getAllItemsByCategory keeps only entries whose type is one
     * of these five.
     */
    public static final String MAPS = "maps";
    public static final String MUSIC = "music";
    public static final String NEWS_PODCAST = "news_podcast";
    public static final String UTILITIES = "utilities";
    public static final String OTHER = "other";

    /**
     * Matched with String.contains, so every installed package whose name includes this text
     * anywhere is left out of the phone list, not only the exact package.
     */
    private static final String PEARL_BASE_PACKAGE_NAME = "com.ralrotor.app";
    /**
     * Null until the asset is read successfully, and left null after a failed read so the next
     * call retries.
     */
    private static List<LauncherData> launcherItemsFromJson;
    /**
     * Built only while the developer preference for all apps is on; it can still hold an older
     * list after the preference is turned off, but lookups then ignore it.
     */
    private static List<LauncherData> launcherItemsFromPhone;
    private String id;
    private String launcherType;
    private String packageName;
    /**
     * Set only for installed apps, whose resIcon is 0; JSON entries carry a resource id instead
     * and leave this null.
     */
    private Drawable icon;
    @DrawableRes
    private int resIcon;
    /**
     * A resolved color value, not a resource id.
     */
    private int bgColor;
    private String appName;
    /**
     * Built once and returned directly, so callers share the same mutable map; refreshLauncherData
     * does not rebuild it.
     */
    private static Map<String, List<LauncherData>> allItemsByCategory;

  public LauncherData(String id, String launcherType, String packageName, Drawable icon, @DrawableRes int resIcon,
                        int bgColor, String appName) {
        this.id = id;
        this.launcherType = launcherType;
        this.packageName = packageName;
        this.icon = icon;
        this.resIcon = resIcon;
        this.bgColor = bgColor;
        this.appName = appName;
    }

    public String getLauncherType() {
        return launcherType;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * A nonzero resIcon wins and is loaded from resources on each call; when it is 0 the stored
     * Drawable is returned. A JSON entry whose icon name matched no drawable got id 0 from
     * getIdentifier and a null Drawable, so it yields null here.
     */
    public Drawable getIcon(Context context) {
        return resIcon == 0 ? icon : context.getResources().getDrawable(resIcon);
    }

    public int getBgColor() {
        return bgColor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return appName;
    }

    /**
     * Reads the asset only while the cache is null; on IOException it logs and returns null, and
     * because the cache stays null a later call tries again.
     */
    private static List<LauncherData> getLauncherItemsFromJson(Context context) {

        if (launcherItemsFromJson == null) {
            // try-with-resources closes the reader, and with it the asset stream, whether parsing
            // succeeds or not.
            try (Reader reader
                        = new InputStreamReader(context.getAssets().open("launcher_items.json"))) {
                Gson gson = new GsonBuilder().create();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // a List<LauncherDataFromJson>, matching JSON keys to that class's field names.
                List<LauncherDataFromJson> launcherDataFromJsons
                        = gson.fromJson(reader, new TypeToken<List<LauncherDataFromJson>>() {
                }.getType());
                launcherItemsFromJson = convertToLauncherData(context, launcherDataFromJsons);
            } catch (IOException ioe) {
                Timber.e(ioe, "LAUNCHER - something happened: " + ioe.getMessage());
                launcherItemsFromJson = null;
            }
        }
        return launcherItemsFromJson;
    }

    /**
     * Keeps the JSON order. The icon is looked up by a fully qualified name such as
     * pkg:drawable/name, so the type and package arguments are null; bgColor must name an existing
     * color resource, because getColor throws Resources.NotFoundException for the id 0 that
     * getIdentifier returns on no match.
     */
    private static List<LauncherData> convertToLauncherData(Context context, List<LauncherDataFromJson> launcherDataFromJsons) {
        List<LauncherData> launcherDatas = new ArrayList<>();
        for (LauncherDataFromJson launcherDataFromJson : launcherDataFromJsons) {
            int drawableId = context.getResources().getIdentifier(context.getPackageName()
                    + ":drawable/" + launcherDataFromJson.getIconName(), null, null);
            int colorId = context.getResources().getIdentifier(launcherDataFromJson.getBgColor(),
                    "color", context.getPackageName());
            int color = context.getResources().getColor(colorId);
            launcherDatas.add(new LauncherData(launcherDataFromJson.getId(), launcherDataFromJson.getLauncherType(),
                    launcherDataFromJson.getPackageName(), null, drawableId, color, launcherDataFromJson.getName()));
        }
        return launcherDatas;
    }

    /**
     * Loads the JSON list if it is not cached yet, and rescans installed apps only while the
     * preference is on, replacing any earlier phone list; the category map is left untouched.
     */
    public static void refreshLauncherData(Context context) {
        getLauncherItemsFromJson(context);
        DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(context);
        if (dpm.getShowAllAppsForLauncher()) {
            launcherItemsFromPhone = getAllPossibleLauncherItemsFromPhone(context);
        }
    }

    /**
     * Linear search of the JSON list that returns the first entry with an equal id; Objects.equals
     * also lets a null id match an entry whose id is null.
     */
    private static @Nullable
    LauncherData getLauncherDataFromJson(Context context, String id) {
        List<LauncherData> launcherDatas = getLauncherItemsFromJson(context);
        for (LauncherData data : launcherDatas) {
            if (Objects.equals(data.getId(), id)) {
                return data;
            }
        }
        return null;
    }

    /**
     * The preference is read on every call, so phone apps drop out of lookups as soon as it is
     * turned off; the first lookup while it is on scans installed apps if no list was built yet.
     */
    private static @Nullable LauncherData getLauncherDataFromPhoneApps(Context context, String id) {
        if (DeveloperPreferenceManager.getInstance(context).getShowAllAppsForLauncher()) {
            if (launcherItemsFromPhone == null) {
                launcherItemsFromPhone = getAllPossibleLauncherItemsFromPhone(context);
            }
            for (LauncherData data : launcherItemsFromPhone) {
                if (Objects.equals(data.getId(), id)) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Get the LauncherData by ID.  Look in Launcher Json first, if not available
     * then look at all the apps on the phone.
     */
    public static @Nullable
    LauncherData getLauncherDataFromId(Context context, String id) {
        // JSON entries come first, so a JSON id equal to an installed package name resolves to the
        // JSON entry.
        LauncherData launcherData = getLauncherDataFromJson(context, id);
        if (launcherData == null) {
            launcherData = getLauncherDataFromPhoneApps(context, id);
        }
        return launcherData;
    }

    /**
     * Groups JSON entries only, never phone apps, by launcherType, keeping JSON order inside each
     * group. For types music, maps, music, games in that order the map becomes {music: [first,
     * third], maps: [second]}, and the games entry is dropped.
     */
    public static Map<String, List<LauncherData>> getAllItemsByCategory(Context context) {
        if (allItemsByCategory == null) {
            allItemsByCategory = new HashMap<>();
            List<LauncherData> launcherDatas = getLauncherItemsFromJson(context);
            for (LauncherData launcherData : launcherDatas) {
                String launcherType = launcherData.getLauncherType();
                if (isLauncherTypeValid(launcherType)) {
                    List<LauncherData> itemsForCategory = allItemsByCategory.get(launcherType);
                    if (itemsForCategory == null) {
                        itemsForCategory = new ArrayList<>();
                    }
                    itemsForCategory.add(launcherData);
                    // Re-putting an existing list changes nothing; the put matters only when the
                    // list was just created.
                    allItemsByCategory.put(launcherType, itemsForCategory);
                }
            }
        }
        return allItemsByCategory;
    }

    /**
     * A null launcherType throws NullPointerException here, since a switch on a null String does
     * so; any other text outside the five constants returns false.
     */
    private static boolean isLauncherTypeValid(String launcherType) {
        switch (launcherType) {
            case MAPS:
            case MUSIC:
            case NEWS_PODCAST:
            case UTILITIES:
            case OTHER:
                return true;
        }
        return false;
    }

    /**
     * Returns null, after logging, when the package is not installed; the caller stores that null
     * as the name.
     */
    private static String getNameFromPackage(Context context, String packageName) {
        String appName = null;
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("Unable to find name for package '%s'", packageName);
        }
        return appName;
    }

    /**
     * Returns null when the package is not installed; extractPrimaryColor then falls back to its
     * default color.
     */
    private static Drawable getAppIconFromPackage(Context context, String packageName) {
        Drawable icon = null;
        final PackageManager pm = context.getPackageManager();
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("Unable to find icon for package '%s'", packageName);
        }
        return icon;
    }

    /**
     * Returns LauncherData of type "other" for all launchable phone apps
     * minus the ones from launcher json and this app's own packages.
     * Create a set of packages to exclude.  Cycle through full app package lists
     * exclude if in set
     */
    public static List<LauncherData> getAllPossibleLauncherItemsFromPhone(Context context) {
        // Each installed app is checked for a launch intent first; it is skipped when it has none,
        // when a JSON entry already covers its package, or when its name contains
        // PEARL_BASE_PACKAGE_NAME. Kept apps become OTHER entries whose id and package name are
        // both the package name and whose resIcon is 0, so getIcon returns the Drawable fetched
        // here.
        List<LauncherData> launcherDatasFromJson = getLauncherItemsFromJson(context);
        PackageManager pm = context.getPackageManager();
        List<LauncherData> newAppInfoList = new ArrayList<>();
        Set<String> packageNamesFromJson = new HashSet<>();
        for (LauncherData launcherData : launcherDatasFromJson) {
            packageNamesFromJson.add(launcherData.getPackageName());
        }
        for (ApplicationInfo applicationInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (!isLaunchable(context, applicationInfo)
                    || packageNamesFromJson.contains(applicationInfo.packageName)
                    || applicationInfo.packageName.contains(PEARL_BASE_PACKAGE_NAME)) {
                continue;
            }

            Drawable icon = getAppIconFromPackage(context, applicationInfo.packageName);
            newAppInfoList.add(new LauncherData(applicationInfo.packageName,
                    LauncherData.OTHER, applicationInfo.packageName, icon,
                    0, getBgColorFromPrimaryColor(context, icon), getNameFromPackage(context, applicationInfo.packageName)));
        }
        return newAppInfoList;
    }

    /**
     * An app counts as launchable exactly when PackageManager returns a launch intent for its
     * package; only the package name of the ApplicationInfo is used.
     */
    private static boolean isLaunchable(Context context, ApplicationInfo applicationInfo) {
        final PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
        return intent != null; // if it has launch intent then its launchable
    }

    /**
     * Extracts primary color from Bitmap using {@link Palette}
     * If can't find it, then it defaults to @defaultColor.
     *
     * @return int value representing RGB color
     */
    private static int extractPrimaryColor(Drawable image, int defaultColor) {
        // Only BitmapDrawable icons are analysed; any other Drawable type, a null icon, and a
        // bitmap where Palette finds no dominant swatch all keep defaultColor. Palette.generate
        // runs synchronously on the calling thread.
        int colorFromImage = defaultColor;

        if (image instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            Palette palette = Palette.from(bitmap).generate();
            colorFromImage = palette.getDominantColor(defaultColor);
        }

        return colorFromImage;
    }

    private static int getBgColorFromPrimaryColor(Context context, Drawable image) {
        // White is the fallback, so icons that can't be analysed get a white background.
        int defaultColor = context.getResources().getColor(R.color.white);
        return extractPrimaryColor(image, defaultColor);
    }

    /**
     * From PreferencesManager, get the list of user chosen app ids.
     *
     * Ids that no longer resolve to any LauncherData are replaced with
     * default apps that are not already chosen, while any remain. The result is saved back.
     */
    public static ArrayList<String> getUserSelectedApps(Context context) {
        // Example: chosen [a, b, x] and defaults [a, d, e]. Removing chosen ids leaves defaults
        // [d, e]. If b and x no longer resolve, replaceId is [b, x], b becomes d and x becomes e,
        // giving [a, d, e]. With only [d] left, x would stay as it is, because the loop stops once
        // defaults run out.
        PreferencesManager prefManager = PreferencesManager.getInstance(context);
        ArrayList<String> chosenApps = prefManager.getChosenAppLaunchers();
        ArrayList<String> defaultApps = prefManager.getDefaultAppLaunchers();
        for (String chosenApp : chosenApps) {
            defaultApps.remove(chosenApp);
        }
        ArrayList<String> replaceId = new ArrayList<>(4);
        for (String chosenApp : chosenApps) {
            // Each lookup may read the JSON asset and, with the preference on, scan installed
            // apps, so whether an id resolves depends on that preference.
            if (getLauncherDataFromId(context, chosenApp) == null) {
                replaceId.add(chosenApp);
            }
        }
        for (int i = 0; i < replaceId.size(); i++) {
            if (i >= defaultApps.size()) {
                break;
            }
            // indexOf finds the first remaining occurrence; a bad id chosen twice appears twice in
            // replaceId, and since its first copy was already replaced, the second pass finds the
            // next one.
            int index = chosenApps.indexOf(replaceId.get(i));
            chosenApps.set(index, defaultApps.get(i));
        }
        // Saved even when nothing was replaced.
        prefManager.setChosenAppLaunchers(chosenApps);
        return chosenApps;
    }


    /**
     * Lint flags a String annotated with this type unless it is one of the five category
     * constants.
     */
    @StringDef({MAPS, MUSIC, NEWS_PODCAST, UTILITIES, OTHER})
    public @interface LauncherDataType {
    }
}
