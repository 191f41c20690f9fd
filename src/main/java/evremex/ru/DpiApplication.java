/*
 * Application subclass whose startup only runs the inherited startup.
 */
package evremex.ru;

import garant.ru.Application;

public class DpiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
