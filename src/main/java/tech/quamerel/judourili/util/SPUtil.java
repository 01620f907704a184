/*
 * Keeps the app's account data, counters, shown-once flags, timestamps and drafts in one private
 * preferences file named judou_sp, reached only through a lazily built shared instance. Each
 * getter reads one key with a fixed default. Each setter writes that key through its own editor
 * with apply(), which updates the in-memory map at once and writes to disk in the background.
 * Every key is read and written with one type only. Callers must go through getInstance before any
 * accessor; the accessors need no order among themselves.
 */
package tech.quamerel.judourili.util;

import android.content.Context;
import android.content.SharedPreferences;

import tech.quamerel.judourili.app.BaseApplication;

/**
 * Every persisted preference of the app, one SharedPreferences entry per property, keyed by the
 * property name. Strings default to null, numbers to 0 and flags to false unless stated. The
 * accessors that only have a setter are written but never read back.
 */
public class SPUtil {

    /**
     * volatile so that a thread seeing a non-null instance outside the lock also sees a fully
     * built object, which the double-checked locking in getInstance relies on.
     */
    private static volatile SPUtil instance;

    /**
     * The one preferences file; every accessor reads or edits it directly with no cache of its
     * own, so a value set by one caller is seen by the next getter at once.
     */
    private final SharedPreferences sp;

    /**
     * Private, so getInstance is the only way to build one; MODE_PRIVATE keeps the file readable
     * by this app alone.
     */
    private SPUtil() {
        // The context comes from BaseApplication.AppContextHolder at the first getInstance call,
        // so that holder must already have one, or this call fails and no instance is stored.
        sp = BaseApplication.AppContextHolder.getContext().getSharedPreferences("judou_sp", Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance on first use; once it exists, calls return without taking the lock.
     */
    public static SPUtil getInstance() {
        // The unlocked check lets every call after the first skip synchronizing.
        if (instance == null) {
            synchronized (SPUtil.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first to enter builds the object, so the file is opened once.
                if (instance == null) {
                    instance = new SPUtil();
                }
            }
        }
        return instance;
    }

    /**
     * A missing key and a stored 0 read the same, so 0 is what callers see before any uid is
     * saved.
     */
    public long getUid() { return sp.getLong("uid", 0L); }
    /**
     * Each setter opens and applies its own editor, so setting uid and then token is two separate
     * writes; another thread can read between them and see the new uid with the old token.
     */
    public void setUid(long value) { sp.edit().putLong("uid", value).apply(); }

    /**
     * String getters return null for a missing key; passing null to a string setter removes the
     * key, which then reads back as null again.
     */
    public String getUuid() { return sp.getString("uuid", null); }
    public void setUuid(String value) { sp.edit().putString("uuid", value).apply(); }

    public String getToken() { return sp.getString("token", null); }
    public void setToken(String value) { sp.edit().putString("token", value).apply(); }

    public String getRestoreToken() { return sp.getString("restoreToken", null); }
    public void setRestoreToken(String value) { sp.edit().putString("restoreToken", value).apply(); }

    public String getNickname() { return sp.getString("nickname", null); }
    public void setNickname(String value) { sp.edit().putString("nickname", value).apply(); }

    public String getProfileBanner() { return sp.getString("profileBanner", null); }
    public void setProfileBanner(String value) { sp.edit().putString("profileBanner", value).apply(); }

    public String getDescription() { return sp.getString("description", null); }
    public void setDescription(String value) { sp.edit().putString("description", value).apply(); }

    public String getGender() { return sp.getString("gender", null); }
    public void setGender(String value) { sp.edit().putString("gender", value).apply(); }

    public String getAvatar() { return sp.getString("avatar", null); }
    public void setAvatar(String value) { sp.edit().putString("avatar", value).apply(); }

    public String getBirthday() { return sp.getString("birthday", null); }
    public void setBirthday(String value) { sp.edit().putString("birthday", value).apply(); }

    public String getAndroidId() { return sp.getString("androidId", null); }
    public void setAndroidId(String value) { sp.edit().putString("androidId", value).apply(); }

    /**
     * Counts are ints that read 0 until first set, so an unset count and a stored zero cannot be
     * told apart.
     */
    public int getSentencesCount() { return sp.getInt("sentencesCount", 0); }
    public void setSentencesCount(int value) { sp.edit().putInt("sentencesCount", value).apply(); }

    public int getFavouritesCount() { return sp.getInt("favouritesCount", 0); }
    public void setFavouritesCount(int value) { sp.edit().putInt("favouritesCount", value).apply(); }

    public int getSubscriptionsCount() { return sp.getInt("subscriptionsCount", 0); }
    public void setSubscriptionsCount(int value) { sp.edit().putInt("subscriptionsCount", value).apply(); }

    public int getPoints() { return sp.getInt("points", 0); }
    public void setPoints(int value) { sp.edit().putInt("points", value).apply(); }

    /**
     * Stored as a raw long with no unit attached here; 0 is read until the first set.
     */
    public long getMemberExpiredAt() { return sp.getLong("memberExpiredAt", 0L); }
    public void setMemberExpiredAt(long value) { sp.edit().putLong("memberExpiredAt", value).apply(); }

    public long getNextTimeChangeNickname() { return sp.getLong("nextTimeChangeNickname", 0L); }
    public void setNextTimeChangeNickname(long value) { sp.edit().putLong("nextTimeChangeNickname", value).apply(); }

    /**
     * Flags read false until set; there is no remove, so turning one off means setting false.
     */
    public boolean getAlphaTester() { return sp.getBoolean("alphaTester", false); }
    public void setAlphaTester(boolean value) { sp.edit().putBoolean("alphaTester", value).apply(); }

    public boolean getRoot() { return sp.getBoolean("root", false); }
    public void setRoot(boolean value) { sp.edit().putBoolean("root", value).apply(); }

    public boolean getBindPhone() { return sp.getBoolean("bindPhone", false); }
    public void setBindPhone(boolean value) { sp.edit().putBoolean("bindPhone", value).apply(); }

    public boolean getMember() { return sp.getBoolean("member", false); }
    public void setMember(boolean value) { sp.edit().putBoolean("member", value).apply(); }

    public boolean getYearMember() { return sp.getBoolean("yearMember", false); }
    public void setYearMember(boolean value) { sp.edit().putBoolean("yearMember", value).apply(); }

    public void setRecentLoginPhone(String value) { sp.edit().putString("recentLoginPhone", value).apply(); }

    public void setRecentLoginType(String value) { sp.edit().putString("recentLoginType", value).apply(); }

    /**
     * The phone region picked last; mainland China (CHN, +86) until one is picked.
     */
    public String getLastUsedPhoneRegionCode() { return sp.getString("lastUsedPhoneRegionCode", "CHN"); }
    /**
     * Setting null removes the key, so the next read gives "CHN" again rather than null.
     */
    public void setLastUsedPhoneRegionCode(String value) { sp.edit().putString("lastUsedPhoneRegionCode", value).apply(); }

    /**
     * Kept as digits without a plus sign; code and number are two keys written separately, so
     * callers set both to keep a matching pair such as "CHN" with "86".
     */
    public String getLastUsedPhoneRegionNumber() { return sp.getString("lastUsedPhoneRegionNumber", "86"); }
    public void setLastUsedPhoneRegionNumber(String value) { sp.edit().putString("lastUsedPhoneRegionNumber", value).apply(); }

    /**
     * Like the other shown-once flags, it stays true once set; nothing in this class sets it back.
     */
    public boolean isPrivacyAlertShowed() { return sp.getBoolean("privacyAlertShowed", false); }
    public void setPrivacyAlertShowed(boolean value) { sp.edit().putBoolean("privacyAlertShowed", value).apply(); }

    public boolean isPrivacyPermissionAsked() { return sp.getBoolean("privacyPermissionAsked", false); }
    public void setPrivacyPermissionAsked(boolean value) { sp.edit().putBoolean("privacyPermissionAsked", value).apply(); }

    /**
     * Reads 0 before any version code is stored, so a stored code of 1 or more compares greater on
     * the first run.
     */
    public int getCurrentVersionCode() { return sp.getInt("currentVersionCode", 0); }
    public void setCurrentVersionCode(int value) { sp.edit().putInt("currentVersionCode", value).apply(); }

    /**
     * Only a plain read and write exist, so counting is a get then a set done by the caller, for
     * example reading 5 and writing 6; the pair is not atomic, so it should be done from one
     * thread.
     */
    public int getTotalOpenTimes() { return sp.getInt("totalOpenTimes", 0); }
    public void setTotalOpenTimes(int value) { sp.edit().putInt("totalOpenTimes", value).apply(); }

    /**
     * A plain int with no reset of its own; starting it again at 0 is up to the caller through the
     * setter.
     */
    public int getNewVersionOpenTimes() { return sp.getInt("newVersionOpenTimes", 0); }
    public void setNewVersionOpenTimes(int value) { sp.edit().putInt("newVersionOpenTimes", value).apply(); }

    /**
     * Defaults to false, so an install that has never written this key reads as not newbie.
     */
    public boolean isNewbie() { return sp.getBoolean("newbie", false); }
    public void setNewbie(boolean value) { sp.edit().putBoolean("newbie", value).apply(); }

    /**
     * Read and written like the other counters; nothing here ties it to the newbie flag.
     */
    public int getNewbieCount() { return sp.getInt("newbieCount", 0); }
    public void setNewbieCount(int value) { sp.edit().putInt("newbieCount", value).apply(); }

    public void setReviewVersionCode(int value) { sp.edit().putInt("reviewVersionCode", value).apply(); }

    public boolean isCurrentVersionMarked() { return sp.getBoolean("currentVersionMarked", false); }
    public void setCurrentVersionMarked(boolean value) { sp.edit().putBoolean("currentVersionMarked", value).apply(); }

    /**
     * Time values are plain longs that read 0 until the first set; comparing them with a clock is
     * left to the callers.
     */
    public long getCurrentVersionMarkLastShowTime() { return sp.getLong("currentVersionMarkLastShowTime", 0L); }
    public void setCurrentVersionMarkLastShowTime(long value) { sp.edit().putLong("currentVersionMarkLastShowTime", value).apply(); }

    public boolean isMarkPopViewIgnored() { return sp.getBoolean("markPopViewIgnored", false); }
    public void setMarkPopViewIgnored(boolean value) { sp.edit().putBoolean("markPopViewIgnored", value).apply(); }

    /**
     * A shown-once flag like the others: set true after the first trigger and never cleared here.
     */
    public boolean isMoreThan10FavouritesMarkViewTriggered() { return sp.getBoolean("moreThan10FavouritesMarkViewTriggered", false); }
    public void setMoreThan10FavouritesMarkViewTriggered(boolean value) { sp.edit().putBoolean("moreThan10FavouritesMarkViewTriggered", value).apply(); }

    /**
     * Stored as an int, the same type as currentVersionCode, so the two can be compared directly.
     */
    public int getPhoneBindPopVersionCode() { return sp.getInt("phoneBindPopVersionCode", 0); }
    public void setPhoneBindPopVersionCode(int value) { sp.edit().putInt("phoneBindPopVersionCode", value).apply(); }

    /**
     * First and last times are separate keys; setting the last time leaves the first untouched.
     */
    public long getPhoneBindPopFirstTime() { return sp.getLong("phoneBindPopFirstTime", 0L); }
    public void setPhoneBindPopFirstTime(long value) { sp.edit().putLong("phoneBindPopFirstTime", value).apply(); }

    public long getPhoneBindPopLastTime() { return sp.getLong("phoneBindPopLastTime", 0L); }
    public void setPhoneBindPopLastTime(long value) { sp.edit().putLong("phoneBindPopLastTime", value).apply(); }

    public boolean isVipExpiredPopShowed() { return sp.getBoolean("vipExpiredPopShowed", false); }
    public void setVipExpiredPopShowed(boolean value) { sp.edit().putBoolean("vipExpiredPopShowed", value).apply(); }

    public boolean isSentenceTipsShowed() { return sp.getBoolean("sentenceTipsShowed", false); }
    public void setSentenceTipsShowed(boolean value) { sp.edit().putBoolean("sentenceTipsShowed", value).apply(); }

    public long getLastDailyTipsShowTime() { return sp.getLong("lastDailyTipsShowTime", 0L); }
    public void setLastDailyTipsShowTime(long value) { sp.edit().putLong("lastDailyTipsShowTime", value).apply(); }

    /**
     * Reads false until set, so a fresh install starts with this off.
     */
    public boolean isNightMode() { return sp.getBoolean("nightMode", false); }
    public void setNightMode(boolean value) { sp.edit().putBoolean("nightMode", value).apply(); }

    public boolean isPushClosed() { return sp.getBoolean("pushClosed", false); }
    public void setPushClosed(boolean value) { sp.edit().putBoolean("pushClosed", value).apply(); }

    /**
     * Null until an alias is stored; setting null removes it again.
     */
    public String getCurrentPushAlias() { return sp.getString("currentPushAlias", null); }
    public void setCurrentPushAlias(String value) { sp.edit().putString("currentPushAlias", value).apply(); }

    public boolean isNotificationCardClosed() { return sp.getBoolean("notificationCardClosed", false); }
    public void setNotificationCardClosed(boolean value) { sp.edit().putBoolean("notificationCardClosed", value).apply(); }

    public boolean isNotificationNewOpenPopShowed() { return sp.getBoolean("notificationNewOpenPopShowed", false); }
    public void setNotificationNewOpenPopShowed(boolean value) { sp.edit().putBoolean("notificationNewOpenPopShowed", value).apply(); }

    public boolean isFindNewFeatureClicked() { return sp.getBoolean("findNewFeatureClicked", false); }
    public void setFindNewFeatureClicked(boolean value) { sp.edit().putBoolean("findNewFeatureClicked", value).apply(); }

    public boolean isWechatFollowPopViewShowed() { return sp.getBoolean("wechatFollowPopViewShowed", false); }
    public void setWechatFollowPopViewShowed(boolean value) { sp.edit().putBoolean("wechatFollowPopViewShowed", value).apply(); }

    /**
     * Kept apart from the wechatFollowPopViewShowed flag; writing one leaves the other unchanged.
     */
    public long getWechatFollowPopViewShowTime() { return sp.getLong("wechatFollowPopViewShowTime", 0L); }
    public void setWechatFollowPopViewShowTime(long value) { sp.edit().putLong("wechatFollowPopViewShowTime", value).apply(); }

    public boolean isWeiboFollowPopViewShowed() { return sp.getBoolean("weiboFollowPopViewShowed", false); }
    public void setWeiboFollowPopViewShowed(boolean value) { sp.edit().putBoolean("weiboFollowPopViewShowed", value).apply(); }

    public boolean isWidget461GuideViewShowed() { return sp.getBoolean("widget461GuideViewShowed", false); }
    public void setWidget461GuideViewShowed(boolean value) { sp.edit().putBoolean("widget461GuideViewShowed", value).apply(); }

    public boolean isScreenshotGuidePopViewShowed() { return sp.getBoolean("screenshotGuidePopViewShowed", false); }
    public void setScreenshotGuidePopViewShowed(boolean value) { sp.edit().putBoolean("screenshotGuidePopViewShowed", value).apply(); }

    public boolean isHomeRandomGuideShowed() { return sp.getBoolean("homeRandomGuideShowed", false); }
    public void setHomeRandomGuideShowed(boolean value) { sp.edit().putBoolean("homeRandomGuideShowed", value).apply(); }

    public boolean isHomeShareGuideShowed() { return sp.getBoolean("homeShareGuideShowed", false); }
    public void setHomeShareGuideShowed(boolean value) { sp.edit().putBoolean("homeShareGuideShowed", value).apply(); }

    public boolean isMineMessageGuideShowed() { return sp.getBoolean("mineMessageGuideShowed", false); }
    public void setMineMessageGuideShowed(boolean value) { sp.edit().putBoolean("mineMessageGuideShowed", value).apply(); }

    public boolean isMineWidgetNewShowed() { return sp.getBoolean("mineWidgetNewShowed", false); }
    public void setMineWidgetNewShowed(boolean value) { sp.edit().putBoolean("mineWidgetNewShowed", value).apply(); }

    public boolean isUpdateCreateGuideShowed() { return sp.getBoolean("updateCreateGuideShowed", false); }
    public void setUpdateCreateGuideShowed(boolean value) { sp.edit().putBoolean("updateCreateGuideShowed", value).apply(); }

    public boolean isUpdateFollowTipsClosed() { return sp.getBoolean("updateFollowTipsClosed", false); }
    public void setUpdateFollowTipsClosed(boolean value) { sp.edit().putBoolean("updateFollowTipsClosed", value).apply(); }

    public boolean isUserEditGuideShowed() { return sp.getBoolean("userEditGuideShowed", false); }
    public void setUserEditGuideShowed(boolean value) { sp.edit().putBoolean("userEditGuideShowed", value).apply(); }

    public boolean isUserInfoGuideShowed() { return sp.getBoolean("userInfoGuideShowed", false); }
    public void setUserInfoGuideShowed(boolean value) { sp.edit().putBoolean("userInfoGuideShowed", value).apply(); }

    public boolean getScreenshotMoreGuideShown() { return sp.getBoolean("screenshotMoreGuideShown", false); }
    public void setScreenshotMoreGuideShown(boolean value) { sp.edit().putBoolean("screenshotMoreGuideShown", value).apply(); }

    public boolean getScreenshotSlideGuideShown() { return sp.getBoolean("screenshotSlideGuideShown", false); }
    public void setScreenshotSlideGuideShown(boolean value) { sp.edit().putBoolean("screenshotSlideGuideShown", value).apply(); }

    public boolean getScreenshotSourceGuideShown() { return sp.getBoolean("screenshotSourceGuideShown", false); }
    public void setScreenshotSourceGuideShown(boolean value) { sp.edit().putBoolean("screenshotSourceGuideShown", value).apply(); }

    /**
     * Drafts are kept as the JSON text passed in and returned unparsed; null means no draft, and
     * setting null removes it.
     */
    public String getDiaryDraftJsonString() { return sp.getString("diaryDraftJsonString", null); }
    public void setDiaryDraftJsonString(String value) { sp.edit().putString("diaryDraftJsonString", value).apply(); }

    public String getSentenceDraftJsonString() { return sp.getString("sentenceDraftJsonString", null); }
    public void setSentenceDraftJsonString(String value) { sp.edit().putString("sentenceDraftJsonString", value).apply(); }

    public String getStatusDraftJsonString() { return sp.getString("statusDraftJsonString", null); }
    public void setStatusDraftJsonString(String value) { sp.edit().putString("statusDraftJsonString", value).apply(); }

    /**
     * The ids are held as one string; splitting and joining them is up to the callers.
     */
    public String getLastViewedScreenshotIdsString() { return sp.getString("lastViewedScreenshotIdsString", null); }
    public void setLastViewedScreenshotIdsString(String value) { sp.edit().putString("lastViewedScreenshotIdsString", value).apply(); }

    /**
     * A separate key from uuid above; writing one never changes the other.
     */
    public String getTodaySentenceUUID() { return sp.getString("todaySentenceUUID", null); }
    public void setTodaySentenceUUID(String value) { sp.edit().putString("todaySentenceUUID", value).apply(); }

    /**
     * Whatever string is passed is kept as it is; a missing key reads null.
     */
    public String getDailyFirstSentenceCache() { return sp.getString("dailyFirstSentenceCache", null); }
    public void setDailyFirstSentenceCache(String value) { sp.edit().putString("dailyFirstSentenceCache", value).apply(); }

    /**
     * Reads 0 when no font id has been stored; the setter keeps any id passed, 0 included.
     */
    public long getLastUsedFontId() { return sp.getLong("lastUsedFontId", 0L); }
    public void setLastUsedFontId(long value) { sp.edit().putLong("lastUsedFontId", value).apply(); }

    /**
     * Each widget size keeps its string under its own key, so writing the 2x2 data leaves the 4x2
     * data as it was.
     */
    public String getHonor2x2SentenceData() { return sp.getString("honor2x2SentenceData", null); }
    public void setHonor2x2SentenceData(String value) { sp.edit().putString("honor2x2SentenceData", value).apply(); }

    public String getHonor4x2SentenceData() { return sp.getString("honor4x2SentenceData", null); }
    public void setHonor4x2SentenceData(String value) { sp.edit().putString("honor4x2SentenceData", value).apply(); }
}
