package com.welrivex.extern.frm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform framework's WebappManager: the current webapp, the apps, each app's
 * webapps and each webapp's base URL, read from the settings file webapp.properties on the class
 * path. A system property of the same name overrides a setting.
 */
public final class WebappManager {

    private static final String SETTINGS = "webapp.properties";

    private static WebappManager instance = null;

    private final Properties settings = new Properties();

    private WebappManager() {
        InputStream in = WebappManager.class.getClassLoader().getResourceAsStream(SETTINGS);
        if (null == in) {
            throw new IllegalStateException(SETTINGS + " is not on the class path");
        }
        try {
            settings.load(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS, e);
        }
    }

    public static synchronized WebappManager getInstance() {
        if (null == instance) {
            instance = new WebappManager();
        }
        return instance;
    }

    private String get(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    private static String[] split(String list) {
        return null == list ? null : list.trim().split("\\s*,\\s*");
    }

    public String getCurrentWebapp() {
        return get("current.webapp");
    }

    public String[] getApps() {
        return split(get("apps"));
    }

    public String[] getWebApp(String app) {
        return split(get("app." + app + ".webapps"));
    }

    /**
     * @return the webapp's base URL followed by path, or null for a webapp without a URL
     */
    public String getUrl(String webapp, String path) {
        String base = get("webapp." + webapp + ".url");
        return null == base ? null : base + path;
    }

    public String getUrlCurentWebapp(String path) {
        return getUrl(getCurrentWebapp(), path);
    }
}
