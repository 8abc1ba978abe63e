// Stand-in for Yandex AppMetrica (the served SDK throws on the app's placeholder key): no
// analytics service; events are kept in memory only.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YandexMetrica {
    public static final List<String> events = new ArrayList<>();

    /**
     * Does nothing here, unlike AppMetrica.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static synchronized void reportEvent(String eventName, Map<String, Object> attributes) {
        events.add(eventName + " " + attributes);
    }
}
