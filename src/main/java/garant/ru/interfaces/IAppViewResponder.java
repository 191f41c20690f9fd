/*
 * Callback for a view to report that it has finished loading.
 */
package garant.ru.interfaces;

public interface IAppViewResponder {
    public void onLoaded();
}
