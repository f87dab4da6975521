/*
 * Runs a list of tasks on a fixed thread pool and blocks until they finish. Each task is wrapped
 * in a TaskThread, which installs the request context and checks the runner's stop flag before
 * running the task. The stop flag is also checked between submissions, so a stop request both
 * halts queuing and can cancel the pool. Exceptions are only logged, never rethrown.
 */
package kd.bos.mservice.form.unittest.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.unittest.task.AbstractCaseRunner;
import kd.bos.thread.ThreadLifeCycleManager;

public class RunTaskManager {
	private static final Log logger = LogFactory.getLog(RunTaskManager.class);
	
	private RunTaskManager() {
	}
	
	/**
	 * Single-task form: a one-thread pool that runs one task and still blocks until it ends.
	 */
	public static void execute(RequestContext rc, AbstractCaseRunner runner, IRunTask task) {
		List<IRunTask> lstTask = new ArrayList<>();
		lstTask.add(task);
		execute(rc, runner, lstTask, 1);
	}
	
	public static void execute(RequestContext rc, AbstractCaseRunner runner, List<IRunTask> lstTask, int threadNum) {
		ExecutorService executor = null;
		try {
			executor = Executors.newFixedThreadPool(threadNum);
			// 执行用例任务
			for (IRunTask task : lstTask) {
				// Once a stop is requested, the remaining tasks are never submitted; tasks already
				// queued still run unless a worker cancels the pool.
				if (runner.getTask().isTaskStop()) {
					runner.getTask().stop();
					break;
				}
				executor.execute(ThreadLifeCycleManager.wrapRunnable(new TaskThread(rc, task, runner, executor)));
			}
			executor.shutdown(); // 启动有序关闭
			// With Long.MAX_VALUE nanoseconds the wait has no practical limit, so this returns
			// only when all submitted tasks end or the waiting thread is interrupted.
			if (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) { // 已超时
				executor.shutdownNow(); // 取消当前执行的所有任务
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			if (executor != null){
				// Always forces shutdown, which also covers the path where an exception left the
				// pool running.
				executor.shutdownNow();
			}
		}
	}
	
	/**
	 * Used only as a Runnable for the pool, so its run method executes on a pool thread.
	 */
	private static class TaskThread extends Thread {

		private final IRunTask task;
		
		private final AbstractCaseRunner runner;
		
		private final RequestContext rc;
		
		private final ExecutorService executor;
		
		public TaskThread(RequestContext rc, IRunTask task, AbstractCaseRunner runner, ExecutorService executor) {
			super();
			this.task = task;
			this.runner = runner;
			this.rc = rc;
			this.executor = executor;
		}

		@Override
		public void run() {
			try {
				RequestContext.set(rc);
				if(runner.getTask().isTaskStop()) {
	        		// 直接返回结果不再执行后续操作
	        		runner.getTask().stop();
	        		// Shutting down the shared pool interrupts running tasks and drops queued
	        		// ones, so one stop check ends the whole batch.
	        		executor.shutdownNow();
	        		return;
	        	}
				task.execute(runner);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
}
