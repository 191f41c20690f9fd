package evremex.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.modules.SearchModule;

public class DpiSearchModule extends SearchModule {

	public DpiSearchModule(GarantActivity context) {
		super(context);
	}

	/**
	 * Empty override, so the inherited service button setup never runs.
	 */
	@Override
	protected void setServiceButton() {}
	
}
