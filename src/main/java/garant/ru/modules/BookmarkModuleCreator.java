package garant.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

/**
 * класс создатель для {@link BookmarkModule}
 * @see {@link ModuleViewCreator}
 */
public class BookmarkModuleCreator extends ModuleViewCreator {

	@Override
	public ModuleView createModuleView(GarantActivity instance) {
		// Each call builds a new BookmarkModule bound to the given activity.
		return new BookmarkModule(instance);
	}
}
