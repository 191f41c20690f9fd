package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.modules.SearchResultModule;

public class DpiSearchResultModule extends SearchResultModule {

	public DpiSearchResultModule(GarantActivity context) {
		super(context);
	}

	/**
	 * Empty override, so the inherited service button setup is skipped.
	 */
	@Override
	protected void setServiceButton() {}

}
