/*
 * Callback pair used by the background tasks: onStart before the work begins, and onResult with
 * the finished Result.
 */
package com.mc.online.sg.task;

import com.mc.online.sg.custom.Result;

public interface TaskListener<T> {

	public void onStart();

	public void onResult(Result<T> result);

}
