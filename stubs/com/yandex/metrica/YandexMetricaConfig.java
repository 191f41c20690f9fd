// Stand-in for the AppMetrica analytics service's config (an analytics service is not rebuilt):
// holds the key it is given.
package com.yandex.metrica;

public class YandexMetricaConfig {
    public final String apiKey;
    public final boolean logEnabled;

    private YandexMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        logEnabled = builder.logEnabled;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;
        private boolean logEnabled;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder setLogEnabled() {
            logEnabled = true;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
