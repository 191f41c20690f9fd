/*
 * Single-method callback that hands the implementer an int rating.
 */
package garant.ru.utils.ratecontrol;

public interface NegativeReviewListener {

public void onNegativeReview(int rating);
}
