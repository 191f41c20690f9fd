/*
 * Factory subclass whose createModuleView builds a new DpiMainModule around the given
 * GarantActivity instance.
 */
package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class DpiMainModuleCreator extends ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity instance) {
		return new DpiMainModule(instance);
	}

}
