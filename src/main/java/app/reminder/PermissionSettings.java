/*
 * Opens system or vendor settings screens where the user can grant reminder-related permissions.
 * requestPermission maps a permission key to an ordered list of candidate intents, and tryStartAny
 * launches the first one that starts without throwing. Vendor keys go through manufacturerFamily,
 * which picks Xiaomi, Honor/Huawei or Oppo lists from Build.MANUFACTURER and Build.BRAND. Launches
 * use the given activity when present, otherwise the context in a new task. The class keeps no
 * state, so all inputs come from arguments.
 */
package app.reminder;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Fires the right OS settings intent for each reminder permission. Each path
 * falls back to the app's own `ACTION_APPLICATION_DETAILS_SETTINGS` page
 * rather than crashing when a vendor intent isn't recognized.
 */
public final class PermissionSettings {
    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final PermissionSettings instance = new PermissionSettings();

    private PermissionSettings() {
    }

    /**
     * The activity may be null, in which case launches go through the context with
     * FLAG_ACTIVITY_NEW_TASK; an unrecognized key leaves handled false and goes straight to the
     * app details page.
     */
    public final void requestPermission(Context context, Activity activity, String permission) {
        boolean handled;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        switch (permission) {
            case "notifications":
                // On API 26 and later this is the app's notification settings; older versions get
                // the app details intent here already.
                handled = tryStartAny(context, activity, CollectionsKt.listOf(notificationIntent(context)));
                break;
            case "lockScreen":
                // ensureChannel runs before the channel screen is tried, and that screen names the
                // channel id strong_reminders.
                ReminderNotifier.INSTANCE.ensureChannel(context);
                // Below API 26 the channel intent is null and is skipped, so only the app-wide
                // notification screen is attempted.
                handled = tryStartAny(context, activity, CollectionsKt.listOf(channelNotificationIntent(context), notificationIntent(context)));
                break;
            case "fullScreen":
                // fullScreenIntent is null before API 34, leaving app details as the only real
                // candidate there.
                handled = tryStartAny(context, activity, CollectionsKt.listOf(fullScreenIntent(context), appDetailsIntent(context)));
                break;
            case "vendorPowerSaving":
            case "backgroundPopup":
            case "associatedStartup":
            case "autoStart":
                // All four vendor keys share one dispatcher that chooses intents by manufacturer
                // family.
                handled = tryVendorIntents(context, activity, permission);
                break;
            case "batteryOptimization":
                handled = requestBatteryOptimization(context, activity);
                break;
            case "exactAlarm":
                // exactAlarmIntent is null before API 31, so older devices fall to app details.
                handled = tryStartAny(context, activity, CollectionsKt.listOf(exactAlarmIntent(context), appDetailsIntent(context)));
                break;
            default:
                handled = false;
                break;
        }
        // This final attempt runs whenever the list failed, and its own failure is ignored; for
        // example fullScreen on API 33 tries app details, and if that throws, tries app details
        // once more here.
        if (!handled) {
            tryStartAny(context, activity, CollectionsKt.listOf(appDetailsIntent(context)));
        }
    }

    /** The vendor-extra permissions worth guiding a user to for [family]. */
    public final List permissionsForFamily(String family) {
        Intrinsics.checkNotNullParameter(family, "family");
        // Xiaomi, Oppo and Honor families all get the same four keys; any other value, including
        // "other", gets only vendorPowerSaving.
        switch (family) {
            case "xiaomi":
            case "oppo":
                return CollectionsKt.listOf("autoStart", "associatedStartup", "backgroundPopup", "vendorPowerSaving");
            case "honor":
                return CollectionsKt.listOf("autoStart", "associatedStartup", "backgroundPopup", "vendorPowerSaving");
            default:
                return CollectionsKt.listOf("vendorPowerSaving");
        }
    }

    // Coarse OEM family used to pick vendor deep-link intents.
    public final String manufacturerFamily() {
        // Manufacturer and brand are joined and lowercased with Locale.ROOT so matching ignores
        // case and locale; for example Xiaomi plus Redmi gives "xiaomi redmi", which maps to
        // xiaomi.
        String manufacturerAndBrand = (Build.MANUFACTURER + ' ' + Build.BRAND).toLowerCase(Locale.ROOT);
        // Checks run in this order, so a string matching several groups takes the first: the
        // Xiaomi group beats Honor, and Honor beats Oppo.
        if (StringsKt.contains(manufacturerAndBrand, "xiaomi", false) || StringsKt.contains(manufacturerAndBrand, "redmi", false) || StringsKt.contains(manufacturerAndBrand, "poco", false)) {
            return "xiaomi";
        }
        if (StringsKt.contains(manufacturerAndBrand, "honor", false) || StringsKt.contains(manufacturerAndBrand, "huawei", false)) {
            return "honor";
        }
        if (StringsKt.contains(manufacturerAndBrand, "oppo", false) || StringsKt.contains(manufacturerAndBrand, "oneplus", false) || StringsKt.contains(manufacturerAndBrand, "realme", false)) {
            return "oppo";
        }
        return "other";
    }

    /**
     * Only vendorPowerSaving falls back to the battery-optimization screens; the other keys return
     * false so requestPermission opens app details.
     */
    private final boolean tryVendorIntents(Context context, Activity activity, String name) {
        List intents;
        String family = manufacturerFamily();
        // An unknown family yields an empty list.
        switch (family) {
            case "xiaomi":
                intents = xiaomiIntents(context, name);
                break;
            case "oppo":
                intents = oppoIntents(context, name);
                break;
            case "honor":
                intents = honorIntents(context, name);
                break;
            default:
                intents = CollectionsKt.emptyList();
                break;
        }
        // For the "other" family the list is empty, so this returns false at once.
        if (tryStartAny(context, activity, intents)) {
            return true;
        }
        if (Intrinsics.areEqual(name, "vendorPowerSaving")) {
            return requestBatteryOptimization(context, activity);
        }
        return false;
    }

    /**
     * backgroundPopup and associatedStartup share MIUI's permission editor list, and an
     * unrecognized name yields an empty list.
     */
    private final List xiaomiIntents(Context context, String name) {
        switch (name) {
            case "autoStart":
                return CollectionsKt.listOf(componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", MapsKt.emptyMap()));
            case "backgroundPopup":
            case "associatedStartup":
                return miuiIntents(context);
            case "vendorPowerSaving":
                // Only the first power keeper screen receives the package name extra; the two
                // later screens open without it.
                return CollectionsKt.listOf(componentIntent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity", MapsKt.mapOf(TuplesKt.to("package_name", context.getPackageName()))), componentIntent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity", MapsKt.emptyMap()), componentIntent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.PowerKeeperActivity", MapsKt.emptyMap()));
            default:
                return CollectionsKt.emptyList();
        }
    }

    /**
     * The first candidate is an action intent restricted to the security center package; the
     * others are explicit components, and the last carries no package extra.
     */
    private final List miuiIntents(Context context) {
        return CollectionsKt.listOf(new Intent("miui.intent.action.APP_PERM_EDITOR").setPackage("com.miui.securitycenter").putExtra("extra_pkgname", context.getPackageName()), componentIntent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity", MapsKt.mapOf(TuplesKt.to("extra_pkgname", context.getPackageName()))), componentIntent("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity", MapsKt.mapOf(TuplesKt.to("extra_pkgname", context.getPackageName()))), componentIntent("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsTabActivity", MapsKt.emptyMap()));
    }

    /**
     * Each screen is listed under both the hihonor and huawei system manager packages, with the
     * hihonor one first, and extras use the packageName key.
     */
    private final List honorIntents(Context context, String name) {
        switch (name) {
            case "autoStart":
                return CollectionsKt.listOf(componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity", MapsKt.emptyMap()), componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupAppControlActivity", MapsKt.emptyMap()), componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", MapsKt.emptyMap()), componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppControlActivity", MapsKt.emptyMap()));
            case "backgroundPopup":
                return CollectionsKt.listOf(new Intent("com.huawei.systemmanager.permission.APP_PERMISSION").setPackage("com.hihonor.systemmanager").putExtra("packageName", context.getPackageName()), new Intent("com.huawei.systemmanager.permission.APP_PERMISSION").setPackage("com.huawei.systemmanager").putExtra("packageName", context.getPackageName()), componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.permissionmanager.activity.PermissionManagementActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))), componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.permissionmanager.activity.PermissionManagementActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))));
            case "vendorPowerSaving":
                return CollectionsKt.listOf(componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.HwPowerManagerActivity", MapsKt.emptyMap()), componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity", MapsKt.emptyMap()));
            case "associatedStartup":
                return CollectionsKt.listOf(componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupAppControlActivity", MapsKt.emptyMap()), componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppControlActivity", MapsKt.emptyMap()), componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.permissionmanager.activity.PermissionManagementActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))), componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.permissionmanager.activity.PermissionManagementActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))));
            default:
                return CollectionsKt.emptyList();
        }
    }

    /**
     * Each screen is tried under oplus before coloros, and some under oppo.safe as well; the
     * package extra is packageName for permission screens but pkgName for power usage details.
     */
    private final List oppoIntents(Context context, String name) {
        switch (name) {
            case "autoStart":
                return CollectionsKt.listOf(componentIntent("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity", MapsKt.emptyMap()), componentIntent("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity", MapsKt.emptyMap()), componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity", MapsKt.emptyMap()), componentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity", MapsKt.emptyMap()), componentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity", MapsKt.emptyMap()));
            case "backgroundPopup":
            case "associatedStartup":
                return CollectionsKt.listOf(componentIntent("com.oplus.safecenter", "com.oplus.safecenter.permission.PermissionManagerActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))), componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))), componentIntent("com.oppo.safe", "com.oppo.safe.permission.PermissionManagerActivity", MapsKt.mapOf(TuplesKt.to("packageName", context.getPackageName()))));
            case "vendorPowerSaving":
                return CollectionsKt.listOf(componentIntent("com.oplus.oppoguardelf", "com.oplus.oppoguardelf.powermanager.PowerManagerActivity", MapsKt.emptyMap()), componentIntent("com.coloros.oppoguardelf", "com.coloros.oppoguardelf.powermanager.PowerManagerActivity", MapsKt.emptyMap()), componentIntent("com.oplus.oppoguardelf", "com.oplus.oppoguardelf.powermanager.PowerUsageDetailActivity", MapsKt.mapOf(TuplesKt.to("pkgName", context.getPackageName()))), componentIntent("com.coloros.oppoguardelf", "com.coloros.oppoguardelf.powermanager.PowerUsageDetailActivity", MapsKt.mapOf(TuplesKt.to("pkgName", context.getPackageName()))));
            default:
                return CollectionsKt.emptyList();
        }
    }

    /**
     * Builds an explicit intent and copies each map entry as a String extra; a non-String key or
     * value throws ClassCastException, and an empty map adds no extras.
     */
    private final Intent componentIntent(String packageName, String className, Map extras) {
        Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
        for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
            intent.putExtra((String) entry.getKey(), (String) entry.getValue());
        }
        return intent;
    }

    /**
     * Never returns null, because below API 26 it substitutes the app details intent.
     */
    private final Intent notificationIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        }
        return appDetailsIntent(context);
    }

    /**
     * Returns null below API 26, which tryStartAny treats as a candidate to skip.
     */
    private final Intent channelNotificationIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        return new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "strong_reminders");
    }

    /**
     * Null below API 31; the package URI points the request at this app.
     */
    private final Intent exactAlarmIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null;
        }
        return new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Null below API 34, where this settings screen is not requested.
     */
    private final Intent fullScreenIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null;
        }
        return new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Never null, which makes it the last resort used by requestPermission.
     */
    private final Intent appDetailsIntent(Context context) {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Tries the per-app exemption request first, then the general battery optimization list, which
     * needs no package URI.
     */
    private final boolean requestBatteryOptimization(Context context, Activity activity) {
        List intents = CollectionsKt.createListBuilder();
        intents.add(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + context.getPackageName())));
        intents.add(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        return tryStartAny(context, activity, CollectionsKt.build(intents));
    }

    /**
     * Walks the intents in order, skipping nulls, and stops at the first one that launches; an
     * empty or all-null list returns false.
     */
    private final boolean tryStartAny(Context context, Activity activity, List intents) {
        Iterator it = intents.iterator();
        while (true) {
            if (!it.hasNext()) {
                return false;
            }
            Intent intent = (Intent) it.next();
            if (intent != null && tryStartActivity(context, activity, intent)) {
                return true;
            }
        }
    }

    /**
     * Success means only that no exception was thrown, so any Throwable, such as
     * ActivityNotFoundException for a screen missing on this device, becomes false and the next
     * candidate is tried.
     */
    private final boolean tryStartActivity(Context context, Activity activity, Intent intent) {
        try {
            // The copy keeps the added FLAG_ACTIVITY_NEW_TASK from changing the caller's intent,
            // which may be reused later in the list.
            Intent copy = new Intent(intent);
            if (activity != null) {
                activity.startActivity(copy);
            } else {
                // Starting an activity from a non-activity context needs this flag, and without it
                // the platform throws, which would be caught and reported as false.
                copy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(copy);
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }
}
