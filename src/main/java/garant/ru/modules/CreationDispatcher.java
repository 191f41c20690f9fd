/*
 * Keeps one shared registry that maps each GarantActivity.CURRENT_VIEW screen to the creator that
 * builds its module. getInstance lazily creates the single dispatcher under the class lock.
 */
package garant.ru.modules;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleViewCreator;

import java.util.HashMap;
import java.util.Map;

/**
 * класс диспетчер для создания всех {@link ModuleView}
 *
 */
public class CreationDispatcher {
	/**
	 * Сам диспетчер 
	 */
	private static CreationDispatcher instance;

	public static synchronized CreationDispatcher getInstance() {
		if (instance == null) {
			instance = new CreationDispatcher();
		}
		return instance;
	}
	
	public Map<GarantActivity.CURRENT_VIEW, ModuleViewCreator> creatorMap = new HashMap<GarantActivity.CURRENT_VIEW, ModuleViewCreator>();
	
	/**
	 * Registering the same view twice replaces the earlier creator, and a lookup for an
	 * unregistered view returns null.
	 */
	public void registerModuleViewCreator(GarantActivity.CURRENT_VIEW view, ModuleViewCreator creator) {
		creatorMap.put(view, creator);
	}
	public ModuleViewCreator getModuleViewCreator(GarantActivity.CURRENT_VIEW view) {
		return creatorMap.get(view);
	}
	
}
