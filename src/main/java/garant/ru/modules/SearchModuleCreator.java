package garant.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

/**
 * класс создатель для {@link SearchModule}
 * @see {@link ModuleViewCreator}
 */
public class SearchModuleCreator extends ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity instance) {
		// Each call builds a new SearchModule bound to the given activity.
		return new SearchModule(instance);
	}
}
