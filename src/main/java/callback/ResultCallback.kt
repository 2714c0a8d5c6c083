/*
 * The function through which inference work reports its WorkerResult.
 */
package callback

import app.inference.WorkerResult

typealias ResultCallback = (WorkerResult) -> Unit
