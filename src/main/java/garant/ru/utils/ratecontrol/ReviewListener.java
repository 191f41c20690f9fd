/*
 * Single-method callback that hands the implementer an int rating.
 */
package garant.ru.utils.ratecontrol;

public interface ReviewListener {

 public void onReview(int rating);
}
