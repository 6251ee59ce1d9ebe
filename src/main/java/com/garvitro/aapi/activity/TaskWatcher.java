/*
 * Keeps weak references to submitted tasks and, every 30 seconds, logs each one still pending or
 * running more than a second after it was submitted. run never returns, so it needs its own
 * thread. The list is a CopyOnWriteArrayList so submitNewTask can add and remove entries while run
 * iterates from another thread, and removing during iteration works against the iterator's
 * snapshot.
 */
package com.garvitro.aapi.activity;

import android.os.AsyncTask;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.fragement.AbstractTask;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskWatcher implements Runnable {

	List<TaskDetail> tasks;

	App app;

	public TaskWatcher(App app) {
		this.app = app;
		tasks = new CopyOnWriteArrayList<TaskDetail>();
	}
	
	public void submitNewTask(String taskName, AbstractTask task) {
		// Drops finished tasks before adding the new one; entries whose task has been garbage
		// collected are not removed here.
		Iterator<TaskDetail> iter = tasks.iterator();
		while (iter.hasNext()) {
			TaskDetail d = iter.next();
			if (d.task.get() != null && d.task.get().getStatus() == AsyncTask.Status.FINISHED) {
				tasks.remove(d);
			}
		}

		TaskDetail d = new TaskDetail();
		d.name = taskName;
		// A weak reference, so being watched never keeps a task alive.
		d.task = new WeakReference<AbstractTask>(task);
		d.startTime = System.currentTimeMillis();
		tasks.add(d);
	}

	@Override
	public void run() {

		while (true) {

			app.log(" Watching task " + Calendar.getInstance().getTime());

			try {
				long time = System.currentTimeMillis();
				Iterator<TaskDetail> iterator = tasks.iterator();
				while (iterator.hasNext()) {
					TaskDetail d = iterator.next();

					AbstractTask t = d.task.get();
					// Skips collected tasks; their entries stay in the list.
					if (t == null || t.getStatus() == null) {
						continue;
					}

					// With time as the pass start, a task started at time-31000 is logged and one
					// started at time-500 is not. So a task is logged once it has run over a second.
					if (t.getStatus() == AsyncTask.Status.PENDING || t.getStatus() == AsyncTask.Status.RUNNING) {
						// log tasks started over a second ago
						if (d.startTime < (time-1000))
							app.log(new StringBuilder(" Task with name ").append( d.task.get().getTaskDescription()).append( " Still running since ").append(time
									- d.startTime).append( " Status = ").append(t.getStatus() == AsyncTask.Status.RUNNING ? "Running" : "Pending").toString());
					}

				}
			} catch (Throwable t) {
				// The sleep sits in finally so a failed pass still waits 30 seconds before the
				// next; an interrupt is only printed and the loop goes on.
				app.log(" Task Watcher failed with Exception ", t);
			} finally {
				try {
					Thread.sleep(30000);// sleep 30 secs
				} catch (InterruptedException e) {
					// Ignore.
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * run logs the task's own description, not name.
	 */
	static class TaskDetail {
		String name;
		WeakReference<AbstractTask> task;
		long startTime;

	}
}
