/*
 * Factory the module framework calls to build a fresh DpiContentListModule bound to the given
 * activity on each request.
 */
package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class DpiContentListModuleCreator extends ModuleViewCreator {
    @Override
    public ModuleView createModuleView(GarantActivity activity) {
        return new DpiContentListModule(activity);
    }
}
