package utils.reznic.net.interfaces;

/**
 * Progress callback: called when a loading starts and when it finishes, with null or an error.
 */
public interface IProgressSF {
  public void onStartLoading();

  public void onFinishLoading( Object error );
}
