package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.modules.BookmarkModule;

public class DpiBookmarkModule extends BookmarkModule {

    public DpiBookmarkModule(GarantActivity activity) {
        super(activity);
    }

    /**
     * Empty override, so this module sets up no service button.
     */
    @Override
    protected void setServiceButton(){
    }
}
