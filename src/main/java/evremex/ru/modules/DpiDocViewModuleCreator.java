/*
 * Factory the module framework calls to build a fresh DpiDocViewModule bound to the given activity
 * on each request.
 */
package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class DpiDocViewModuleCreator extends ModuleViewCreator {
    @Override
    public ModuleView createModuleView(GarantActivity activity) {
        return new DpiDocViewModule(activity);
    }
}
