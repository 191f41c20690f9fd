/*
 * Creator that builds a fresh SearchResultModule for the given activity on every call.
 */
package garant.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class SearchResultModuleCreator extends ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity instance) {
		return new SearchResultModule(instance);
	}

}
