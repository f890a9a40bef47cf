package adapter;

import java.util.LinkedList;

/**
 * The background task queue: one worker thread runs the queued tasks in order. A task may be
 * queued again while it waits or runs.
 */
public final class AdaTask implements Runnable {
	private static final LinkedList<Runnable> tasks = new LinkedList<>();
	private static Thread thread;

	public static void start() {
		synchronized (tasks) {
			if (thread != null)
				return;
			thread = new Thread(new AdaTask(), "AdaTask");
			thread.start();
		}
	}

	public static void stop() {
		Thread t;
		synchronized (tasks) {
			t = thread;
			thread = null;
			tasks.clear();
			tasks.notifyAll();
		}
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				//ignored
			}
		}
	}

	public static void appendTask(Runnable task) {
		synchronized (tasks) {
			tasks.addLast(task);
			tasks.notifyAll();
		}
	}

	public void run() {
		while (true) {
			Runnable task;
			synchronized (tasks) {
				while (tasks.isEmpty() && thread == Thread.currentThread()) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
						//ignored
					}
				}
				if (thread != Thread.currentThread())
					return;
				task = tasks.removeFirst();
			}
			try {
				task.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
