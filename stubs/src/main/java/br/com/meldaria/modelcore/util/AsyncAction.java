// Stands in for the platform's background task queue. Plain stand-in: a task runs in the calling
// thread when it is added, so its effect is visible when the caller returns.
package br.com.meldaria.modelcore.util;

public final class AsyncAction {
	private AsyncAction() {
	}

	public static void addTask(AsyncTask task) {
		task.body.run();
	}

	public static void addTask(String queue, AsyncTask task) {
		task.body.run();
	}

	public static class AsyncTask {
		private final String name;
		private Runnable body;

		public AsyncTask(String name, boolean a, boolean b) {
			this.name = name;
		}

		public void setTaskBody(Runnable body) {
			this.body = body;
		}
	}
}
