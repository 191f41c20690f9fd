/*
 * Factory the module framework calls to build a fresh DpiBookmarkModule bound to the given
 * activity on each request.
 */
package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;

public class DpiBookmarkModuleCreator extends ModuleViewCreator {
    @Override
    public ModuleView createModuleView(GarantActivity activity) {
        return new DpiBookmarkModule(activity);
    }
}
