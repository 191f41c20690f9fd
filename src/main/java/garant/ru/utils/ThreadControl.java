package garant.ru.utils;

/**
 * Lets one thread pause another at a safe point: the worker calls waitIfPaused, which blocks
 * while paused until resume is called.
 */
public class ThreadControl {
	private final Object lock = new Object();
	private boolean paused = false;

	public void pause() {
		synchronized (lock) {
			paused = true;
		}
	}

	public void resume() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	public void waitIfPaused() throws InterruptedException {
		synchronized (lock) {
			while (paused) {
				lock.wait();
			}
		}
	}
}
