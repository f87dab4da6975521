/*
 * A unit of case work that a pool thread runs against the shared runner.
 */
package kd.bos.mservice.form.unittest.concurrent;

import java.io.IOException;

import kd.bos.mservice.form.unittest.task.AbstractCaseRunner;

public interface IRunTask {
	void execute(AbstractCaseRunner runner) throws IOException;
}
