/*
 * Hands the given JSON response to the upload task's listener, together with that task's request
 * code.
 */
package nl.brivilio.mobilityservice;

import org.json.JSONObject;

class ResultDelivery implements Runnable {
	
	final MultipartUploadTask task;
	final JSONObject response;
	
	ResultDelivery(final MultipartUploadTask task, final JSONObject response) {
		this.task = task;
		this.response = response;
	}
	
	@Override
	public void run() {
		this.task.listener.onResponse(this.response, this.task.code);
    }
}
