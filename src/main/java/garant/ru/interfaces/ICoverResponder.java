/*
 * Callbacks for a cover task: its start with a TASK id, progress updates, and the resulting
 * DocumentState list.
 */
package garant.ru.interfaces;

import garant.ru.GarantActivity;
import garant.ru.object.DocumentState;

import java.util.ArrayList;

public interface ICoverResponder {
	public void onCoverTaskStarted(GarantActivity.TASK taskName);

	public  void onCoverTaskFinished(ArrayList<DocumentState> result);

	public void onCoverTaskUpdate(int progress);
}
