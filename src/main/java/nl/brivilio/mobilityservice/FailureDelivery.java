/*
 * Reports a failed upload to the task's listener as a JSON object whose "status" is "failed",
 * passing the task's request code with it.
 */
package nl.brivilio.mobilityservice;

import org.json.JSONException;
import org.json.JSONObject;

class FailureDelivery implements Runnable {
	
	final MultipartUploadTask task;
	
	FailureDelivery(final MultipartUploadTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		final JSONObject erroneousResponse = new JSONObject();
 		try {
			erroneousResponse.put("status", "failed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
 		this.task.listener.onResponse(erroneousResponse, this.task.code);
    }
}
