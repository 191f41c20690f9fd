/*
 * Factory that builds a ModuleView for the given GarantActivity.
 */
package garant.ru.interfaces;

import garant.ru.GarantActivity;

public abstract class ModuleViewCreator {

	public abstract ModuleView createModuleView(GarantActivity garantActivity);

}
