/*
 * Factory subclass whose createModuleView builds a DpiSearchModule, which hides the service
 * button, for the given activity.
 */
package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class DpiSearchModuleCreator extends ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity instance) {
		return new DpiSearchModule(instance);
	}

}
