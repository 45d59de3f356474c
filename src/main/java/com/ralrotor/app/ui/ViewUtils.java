/*
 * Collects static Android view helpers: opening a URL in a custom tab with a web view fallback,
 * spring-driven slide-in animations, span styling of TextView text, unit and time formatting,
 * system dimension lookups, and fragment transitions. For URLs, openUrlInCustomTab asks
 * getPackageNameToUse for a package, cached in a static field once found. It then opens
 * WebViewActivity when no package is found, launches the tab directly when no callback is given,
 * or binds to the service while a 500 ms timer races the connection so only one of them launches
 * the tab. The bounce methods give each BounceView a Spring whose listener maps the spring value
 * to translation and alpha.
 */
package com.ralrotor.app.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.ralrotor.app.Analytics;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.WebViewActivity;
import com.ralrotor.app.ui.view.clickspannable.ClickableSpanWithText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

/**
 * Common utilities for view manipulation.
 */
public class ViewUtils {
    /**
     * Handles state logic for creating/accessing CustomChromeTabs.
     */
    public static class CustomChromeTabHelper {

        /**
         * Grace period for the service connection; once it passes, the timer launches the tab
         * without a session, so navigation events for that open never reach the callback.
         */
        private static final int CHROME_CALLBACK_TIME_MS = 500;
        /**
         * Kept so the connection handler can cancel the timer; only assigned in the callback
         * branch, so it stays null otherwise.
         */
        private Subscription timerSub;
        /**
         * Both the timer and the connection try to flip this from false to true, and only the
         * winner launches. It is never reset, so each instance launches at most one tab through
         * the callback path; the outer openUrlInCustomTab builds a new helper per call.
         */
        private AtomicBoolean didReceiveCallback = new AtomicBoolean(false);

        public void openUrlInCustomTab(Activity activity, String url, @Nullable final CustomTabsCallback callback) {
            final String packageName = getPackageNameToUse(activity);
            // Null means no installed app handles both http VIEW intents and the custom tabs
            // service.
            if (packageName == null) {
                showWebViewFallback(activity, url);
            } else if (callback == null) {
                // With no callback there is no session to create, so the tab opens at once without
                // binding to the service.
                launchCustomTabsIntent(activity, null, packageName, url);
            } else {
                CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName componentName,
                                                             CustomTabsClient customTabsClient) {

                        // Claimed before anything else, so only one of timer and connection
                        // launches the tab.
                        if (!didReceiveCallback.compareAndSet(false, true)) {
                            return;
                        }

                        // CustomTabService connected!
                        if (timerSub != null) {
                            timerSub.unsubscribe();
                        }

                        // The session ties the callback to the launched tab, which is how
                        // navigation events reach it.
                        CustomTabsSession customTabsSession = customTabsClient.newSession(callback);
                        launchCustomTabsIntent(activity, customTabsSession, packageName, url);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        // Do Nothing
                    }
                };

                // Subscribe to timer that will bring up the custom chrome tab without a session if we
                // haven't received the callback within CHROME_CALLBACK_TIME_MS.
                timerSub = Observable.timer(CHROME_CALLBACK_TIME_MS, TimeUnit.MILLISECONDS)
                        .subscribe(aLong -> {
                            // Observable.timer emits on RxJava's computation scheduler by default,
                            // so this can run on a different thread from the connection callback;
                            // the compare-and-set still lets exactly one of them launch.
                            if (didReceiveCallback.compareAndSet(false, true)) {
                                launchCustomTabsIntent(activity, null, packageName, url);
                            }
                        });
                // The timer is subscribed before binding so timerSub is set by the time the
                // connection can cancel it. The boolean result of binding is ignored; if binding
                // fails, the timer still launches after 500 ms.
                CustomTabsClient.bindCustomTabsService(activity, packageName, customTabsServiceConnection);
            }
        }
    }

    /**
     * Restricts getScreenOrientation's return value to the three constants below.
     */
    @StringDef({PORTRAIT, LANDSCAPE, UNKNOWN})
    public @interface ScreenOrientation {}
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";
    public static final String UNKNOWN = "unknown";

    /**
     * Pairs a view with the delay in milliseconds before its spring starts; the spring is attached
     * later by the bounce methods.
     */
    public static class BounceView {
        private int delay;
        private View view;
        private Spring spring;

        public BounceView(View view, int delay) {
            this.view = view;
            this.delay = delay;
        }

        public int getDelay() {
            return delay;
        }

        public View getView() {
            return view;
        }

        /**
         * Called by the bounce methods; getSpring returns null until then.
         */
        protected void addSpring(Spring spring) {
            this.spring = spring;
        }

        protected Spring getSpring() {
            return spring;
        }
    }

    /**
     * Formats baseText with each span's text as the format arguments in order, then puts each span
     * on the first match of its text. Example: "Read %s and %s" with span texts "Terms" and
     * "Privacy" gives "Read Terms and Privacy", with spans at 5 to 10 and 15 to 22.
     */
    public static void setSpannableClickableView(TextView textView, String baseText, ClickableSpanWithText...span) {
        final String[] texts = new String[span.length];

        for(int i = 0; i < span.length; i++) {
            ClickableSpanWithText clickableSpan = span[i];
            texts[i] = clickableSpan.getText();
        }

        final SpannableString spannableString = new SpannableString(
                String.format(baseText, (Object[]) texts));
        for (ClickableSpanWithText cs : span) {
            setSpanOnLink(spannableString, cs.getText(), cs);
        }
        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to its ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void setSpanOnLink(SpannableString ss, String link, ClickableSpan cs) {
        // Only the first occurrence of the link text gets the span.
        final String text = ss.toString();
        // An empty link text matches at index 0 and yields a zero-length span; an absent one
        // leaves the text unspanned.
        int start = text.indexOf(link);
        if (start != -1) {
            int end = start + link.length();
            ss.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Two passes: every view is moved 200 px down and made transparent before any delay is posted,
     * so views with longer delays do not show in place first. Each spring then goes from 0 to 1,
     * giving translation 200, then 100 at 0.5, then 0 at 1.
     */
    public static void bounceInViewsFromBottom(BounceView...bounceViews) {
        SpringSystem springSystem = SpringSystem.create();

        for(BounceView bounceView : bounceViews) {

            final View view = bounceView.getView();
            // Raw pixels, not dp, so the distance looks smaller on denser screens.
            view.setTranslationY(200);
            view.setAlpha(0);

            final Spring spring = springSystem.createSpring();
            spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(10, 3));
            // The listener captures the view's current translation as its start, so it must be
            // created after setTranslationY above.
            spring.addListener(new ViewTranslateYSpringer(view));
            bounceView.addSpring(spring);
        }

        for(BounceView bounceView : bounceViews) {
            // Each spring starts after its own delay on the view's message queue; the delays are
            // measured from this call, not chained.
            bounceView.getView().postDelayed(() -> bounceView.getSpring().setEndValue(1.0), bounceView.getDelay());
        }
    }

    /**
     * Same two-pass setup as bounceInViewsFromBottom, but the views slide in along the X axis from
     * 200 px to the right.
     */
    public static void bounceInViewsFromRight(BounceView...bounceViews) {
        SpringSystem springSystem = SpringSystem.create();

        for(BounceView bounceView : bounceViews) {

            final View view = bounceView.getView();
            view.setTranslationX(200);
            view.setAlpha(0);

            final Spring spring = springSystem.createSpring();
            spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(10, 3));
            spring.addListener(new ViewTranslateXSpringer(view));
            bounceView.addSpring(spring);
        }

        for(BounceView bounceView : bounceViews) {
            bounceView.getView().postDelayed(() -> bounceView.getSpring().setEndValue(1.0), bounceView.getDelay());
        }
    }

    public static void setSpannableColor(TextView textView, String fullText, String colorText, int color) {
        // Using the SPANNABLE buffer type makes getText return a Spannable, which the cast below
        // relies on.
        textView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) textView.getText();
        // Only the first occurrence is colored; if colorText is absent, the text is shown plain.
        int start = fullText.indexOf(colorText);
        if (start != -1) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + colorText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static void setSpannableBold(TextView textView, String fullText, String subText) {
        textView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) textView.getText();
        // As in setSpannableColor, only the first occurrence of subText is bolded.
        int start = fullText.indexOf(subText);
        if (start != -1) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + subText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Moves the view from its captured starting Y offset back to 0 as the spring value rises, with
     * alpha following the same value.
     */
    public static class ViewTranslateYSpringer extends SimpleSpringListener {
        private float initialTranslateY;
        private View target;

        public ViewTranslateYSpringer(View target) {
            this.target = target;
            initialTranslateY = target.getTranslationY();
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            // Example: initial 200 and value 0.25 give 150. The low friction lets the value
            // overshoot past 1, so 1.1 gives -20 before it settles.
            float translateY = initialTranslateY - (initialTranslateY * value);

            target.setTranslationY(translateY);
            target.setAlpha(value);
        }
    }

    /**
     * X-axis twin of ViewTranslateYSpringer.
     */
    public static class ViewTranslateXSpringer extends SimpleSpringListener {
        private float initialTranslateX;
        private View target;

        public ViewTranslateXSpringer(View target) {
            this.target = target;
            initialTranslateX = target.getTranslationX();
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            float translateX = initialTranslateX - (initialTranslateX * value);

            target.setTranslationX(translateX);
            target.setAlpha(value);
        }
    }

    /**
     * Convenience method to open html content in a web view.
     */
    public static void openHtmlInWebView(Activity activity, String html) {
        // Passes the raw HTML under "extra_data", while the fallback in showWebViewFallback passes
        // a URL under "extra_url".
        activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("extra_data", html));
    }

    public static void openUrlInCustomTab(Activity activity, String url) {
        // A fresh helper per call keeps its launch flag unset.
        CustomChromeTabHelper chromeHelper = new CustomChromeTabHelper();
        // The callback times each navigation from its start to its finish and logs the URL with
        // the elapsed milliseconds.
        chromeHelper.openUrlInCustomTab(activity, url, new CustomTabsCallback() {

            private long startTime;

            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                switch (navigationEvent) {
                    case CustomTabsCallback.NAVIGATION_STARTED:
                        // Overwritten on each start, so only the latest navigation is timed.
                        startTime = System.currentTimeMillis();
                        break;
                    case CustomTabsCallback.NAVIGATION_FINISHED:
                        long timeElapsedMs = System.currentTimeMillis() - startTime;
                        Analytics.logUrlLoaded(url, timeElapsedMs);
                        break;
                }
            }
        });
    }

    public interface CustomTabLoadedUrlCallback {
        void onUrlLoaded(String url, long timeElapsedMs);
    }

    private static void launchCustomTabsIntent(Activity activity, CustomTabsSession session, String
            packageName, String url) {

        // A null session is allowed here; it is used by the direct and timer launches. Entry
        // slides in from the right, and exit reverses it.
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session)
                .setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right)
                .build();

        // Pinning the package sends the intent to the chosen app instead of a chooser or the
        // default browser.
        customTabsIntent.intent.setPackage(packageName);

        try {
            // Both exceptions route to the same web view fallback.
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            // If the connection to the Custom Tabs Service was broken, and custom tabs is not
            // present, this can be unsupported URL scheme. Just fallback to WebViews for these
            // protocols. HTTP or HTTPS should be present.
            Timber.w("Failed to launch custom chrome tab. Fallback to webview");
            showWebViewFallback(activity, url);
        }
    }

    /**
     * Marshmallow color method avoids deprecation.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, @ColorRes int colorId) {
        int color;
        // The theme-aware overload exists from API 23; older devices use the deprecated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = context.getResources().getColor(colorId, context.getTheme());
        } else {
            color = context.getResources().getColor(colorId);
        }
        return color;
    }

    private static void showWebViewFallback(Context context, String url) {
        // If the connection to the Custom Tabs Service was broken, and custom tabs is not present,
        // this can be unsupported URL scheme. Just fallback to WebViews for these protocols. HTTP or
        // HTTPS should be present.
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("extra_url", url));
    }

    private static final String STABLE_PACKAGE = "com.android.chrome";
    private static final String BETA_PACKAGE = "com.chrome.beta";
    private static final String DEV_PACKAGE = "com.chrome.dev";
    private static final String LOCAL_PACKAGE = "com.google.android.apps.chrome";

    /**
     * Cached for the life of the process once non-null. A null result is not cached, so the lookup
     * runs again on the next call.
     */
    private static String customTabsPackageToUse;

    private static String getPackageNameToUse(Context context) {
        if (customTabsPackageToUse != null) {
            return customTabsPackageToUse;
        }

        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // The default handler for a plain http VIEW intent, used below to break ties between
        // several qualifying apps.
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        // Every app that can view an http URL, which is the candidate list.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Keeps only candidates that also expose the custom tabs service, so the chosen
            // package can both bind and display.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }
        // Now packagesSupportingCustomTabs contains all apps that can handle
        // both VIEW intents and service calls.
        if (packagesSupportingCustomTabs.isEmpty()) {
            customTabsPackageToUse = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            customTabsPackageToUse = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            customTabsPackageToUse = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains(STABLE_PACKAGE)) {
            customTabsPackageToUse = STABLE_PACKAGE;
        } else if (packagesSupportingCustomTabs.contains(BETA_PACKAGE)) {
            customTabsPackageToUse = BETA_PACKAGE;
        } else if (packagesSupportingCustomTabs.contains(DEV_PACKAGE)) {
            customTabsPackageToUse = DEV_PACKAGE;
        } else if (packagesSupportingCustomTabs.contains(LOCAL_PACKAGE)) {
            customTabsPackageToUse = LOCAL_PACKAGE;
        }

        // Selection runs in this order: none gives null, exactly one wins, then the default
        // handler if it qualifies, then the four package constants in order. If several qualify
        // but none matches these, null is returned and the caller falls back to the web view.
        return customTabsPackageToUse;
    }

    /**
     * convert dp to pixels
     */
    public static int dpToPixel(@NonNull Context context, float dp) {
        // applyDimension multiplies by the display density, and the cast truncates: 10 dp at
        // density 2.625 is 26.25, giving 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * convert pixels to dp
     */
    public static int pixelsToDp(@NonNull Context context, float px) {
        // Also truncates: 100 px at density 2.625 is about 38.1, giving 38, so converting back and
        // forth can lose a unit.
        return (int) (px / context.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Gets the current screen orientation.
     */
    @ScreenOrientation
    public static String getScreenOrientation(Context context) {
        final int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than portrait or landscape, such as undefined, maps to UNKNOWN.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT :
                orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : UNKNOWN;
    }

    /**
     * Returns true if an animator is started or running, false otherwise.
     */
    public static boolean isAnimationRunning(Animator animator) {
        // Null counts as not running.
        return animator != null && (animator.isStarted() || animator.isRunning());
    }

    /**
     * Gets status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the system resource is missing, so the height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gets the navigation bar height.
     */
    public static int getNavigationBarHeight(Context context) {
        final Resources resources = context.getResources();
        final int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Same lookup pattern as getStatusBarHeight, returning 0 when the resource is missing.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Returns true if the current device has a software navigation bar.
     */
    public static boolean hasSoftNavigationBar(Context context) {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        // A missing resource is treated as no software bar.
        if (id <= 0) {
            return false;
        }

        return context.getResources().getBoolean(id);
    }

    /**
     * Converts the number of seconds into a readable string.
     */
    public static String convertTimeToString(Context context, int timeInSeconds) {
        // Example: 125 gives 2 and 5, so the result is the minutes string followed by a space and
        // the seconds string. An input of 60 gives the minute string alone.
        int min = timeInSeconds / 60;
        final int seconds = timeInSeconds % 60;

        // Stays null when the input is 0, so callers receive null rather than an empty string. A
        // negative input such as -5 gives 0 minutes and -5 seconds, producing only a seconds
        // string.
        String timeString = null;
        if (min == 1) {
            timeString = context.getString(R.string.minute, "" + min);
        } else if (min > 1) {
            timeString = context.getString(R.string.minutes, "" + min);
        }

        if (seconds != 0) {
            final String secondsString;
            if (seconds == 1) {
                secondsString = context.getString(R.string.second, "" + seconds);
            } else {
                secondsString = context.getString(R.string.seconds, "" + seconds);
            }

            if (timeString == null) {
                timeString = secondsString;
            } else {
                timeString += " " + secondsString;
            }
        }

        return timeString;
    }

    /** Number of bytes per pixel for ARGB_8888 images. */
    public static final int ARGB_8888_BYTES = 4;

    // Checks that the bitmap fits in the heap while leaving a padding of at least 4 MB or
    // 10 percent of the max heap, whichever is larger.
    public static boolean checkBitmapFitsInMemory(long width, long height, int bytesPerPixel) {
        // Computed in long, so large sizes do not overflow int: 4000 × 3000 × 4 is 48,000,000
        // bytes.
        long requestedMemory = width * height * bytesPerPixel;
        final long nativeHeapAlloc = Debug.getNativeHeapAllocatedSize();
        // Example: a 256 MB max heap gives a pad of about 25.6 MB; a 32 MB heap gives 3.2 MB, so
        // the 4 MB floor applies.
        final long heapPad = (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() * 0.1);
        final boolean fits = requestedMemory + nativeHeapAlloc + heapPad
                < Runtime.getRuntime().maxMemory();
        Timber.d("Bitmap %s in memory", fits ? "fits" : "doesn't fit");
        return fits;
    }

    public static void animateFragmentTransition(FragmentManager fragmentManager, Fragment
            fragment) {
        // The four animations cover enter, exit, pop enter and pop exit. commitAllowingStateLoss
        // avoids an exception after state is saved, but the transaction can be lost if the
        // activity is restored.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();

    }

    @DrawableRes
    public static int getBatteryIconForCharge(int charge) {
        // The parameter is reused for the result. Bands are inclusive upper bounds: 5 or below,
        // including negatives, gives battery_0, 6 gives battery_1, and anything over 80 gives
        // battery_6.
        if (charge <= 5) {
            charge = R.drawable.ic_set_battery_0;
        } else if (charge <= 20) {
            charge = R.drawable.ic_set_battery_1;
        } else if (charge <= 35) {
            charge = R.drawable.ic_set_battery_2;
        } else if (charge <= 50) {
            charge = R.drawable.ic_set_battery_3;
        } else if (charge <= 65) {
            charge = R.drawable.ic_set_battery_4;
        } else if (charge <= 80) {
            charge = R.drawable.ic_set_battery_5;
        } else {
            charge = R.drawable.ic_set_battery_6;
        }
        return charge;
    }
}
