// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.HttpDataSource (ExoPlayer is
// not served): the factory base with its default request properties, which the app fills with its
// headers (sent by DefaultHttpDataSource on every request).
package com.google.android.exoplayer2.upstream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();

        RequestProperties getDefaultRequestProperties();
    }

    abstract class BaseFactory implements Factory {
        private final RequestProperties defaultRequestProperties = new RequestProperties();

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        @Override
        public final RequestProperties getDefaultRequestProperties() {
            return defaultRequestProperties;
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** Request headers, by name; thread-safe. */
    final class RequestProperties {
        private final Map<String, String> properties = new HashMap<>();
        private Map<String, String> snapshot;

        public synchronized void set(String name, String value) {
            snapshot = null;
            properties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            if (snapshot == null) {
                snapshot = Collections.unmodifiableMap(new HashMap<>(properties));
            }
            return snapshot;
        }
    }
}
