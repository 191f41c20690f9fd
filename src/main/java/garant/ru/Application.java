/*
 * Activates YandexMetrica analytics when the process starts, only on SDK levels above FROYO, with
 * an API key read from string resources and logging enabled; automatic activity tracking is added
 * from ICE_CREAM_SANDWICH up. Any exception is printed and startup continues.
 */
package garant.ru;

import android.os.Build;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import lib.garant.ru.R;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                final String API_KEY = getResources().getString(R.string.yandex_metrika_api_key);
                YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(API_KEY).setLogEnabled().build();
                YandexMetrica.activate(this, config);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    YandexMetrica.enableActivityAutoTracking(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
