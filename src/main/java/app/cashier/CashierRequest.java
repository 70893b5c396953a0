/*
 * Builds the request JSON for the cashier module's main action through BaseRequest.buildJson.
 */
package app.cashier;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.BaseRequest;

public class CashierRequest extends BaseRequest {
    @Override
	public JSONObject buildRequest() throws JSONException {

		return BaseRequest.buildJson("cashier", "main");
	}
}
