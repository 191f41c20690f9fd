package evremex.ru.modules;

import android.view.View;

import evremex.ru.R;

import garant.ru.GarantActivity;
import garant.ru.modules.BookmarkModule;

public class DpiBookmarkModule extends BookmarkModule {

    public DpiBookmarkModule(GarantActivity activity) {
        super(activity);
    }

    /**
     * This app has no service screen, so the shared layout's service tab is hidden.
     */
    @Override
    protected void setServiceButton(){
        activity.findViewById(R.id.service_btn).setVisibility(View.GONE);
    }
}
