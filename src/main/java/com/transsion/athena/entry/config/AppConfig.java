/*
 * Singleton that searches ConfigManager's tidConfigs, by exact tid or by app id prefix, and reads
 * the package-name hashing flag. Nothing is cached here, so every call sees the current list.
 */
package com.transsion.athena.entry.config;

/**
 * Looks up the tid configs that ConfigManager holds.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public TidConfigBean findConfigByTid(int tid) {
        for (TidConfigBean bean : ConfigManager.getInstance().tidConfigs) {
            if (bean.getTid() == tid) {
                return bean;
            }
        }
        return null;
    }

    public TidConfigBean findConfigByAppId(int appId) {
        String prefix = String.valueOf(appId);
        for (TidConfigBean bean : ConfigManager.getInstance().tidConfigs) {
            // The first config in list order whose tid starts with the app id's digits is
            // returned, e.g. app 5678 matches 5678001.
            if (String.valueOf(bean.getTid()).startsWith(prefix)) {
                return bean;
            }
        }
        return null;
    }

    public boolean isPkgNameNeedHash(int tid) {
        TidConfigBean bean = findConfigByTid(tid);
        // A tid with no config is treated as not hashing.
        return bean != null && bean.getTidConfig().isPkgHash();
    }

    /**
     * Merges the configs of a pushed or fetched app config into the known ones, by tid.
     */
    public void setServerData(String json) {
        // merge is true, so configs for tids the JSON does not mention are kept.
        ConfigManager.getInstance().apply(json, true);
    }
}
