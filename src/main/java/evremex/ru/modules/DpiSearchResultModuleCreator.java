/*
 * Factory subclass whose createModuleView builds a DpiSearchResultModule, which hides the service
 * button, for the given activity instance.
 */
package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class DpiSearchResultModuleCreator extends ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity instance) {
		return new DpiSearchResultModule(instance);
	}

}
