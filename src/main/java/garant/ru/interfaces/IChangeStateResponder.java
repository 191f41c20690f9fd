/*
 * Callback carrying a single notification that state has changed.
 */
package garant.ru.interfaces;

public interface IChangeStateResponder {

	public abstract void onStateChanged();

}
