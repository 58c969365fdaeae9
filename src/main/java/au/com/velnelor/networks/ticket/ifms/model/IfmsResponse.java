/*
 * Holds a status code and message, either parsed from a JSON reply's ifmsrespcode and ifmsrespdesc
 * fields or given directly; only status 0 counts as success.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IfmsResponse {
    private int status;
    private String errorMsg;

   public IfmsResponse (String jsonStr) {
       try {
           JSONObject jsonObject = new JSONObject(jsonStr);
           String descriptionResponse = jsonObject.getString("ifmsrespdesc");
           String respCodeResponse = jsonObject.getString("ifmsrespcode");

           errorMsg = descriptionResponse;
           // A code that is not an integer throws NumberFormatException, which the JSONException
           // handler below does not catch.
           status = Integer.parseInt(respCodeResponse);
       } catch (JSONException e) {
           // -1 marks missing fields or unparseable JSON, and isOk then reports false.
           status = -1;
           errorMsg = "Bad json response";
       }
   }

    public IfmsResponse(int status, String error) {
        errorMsg = error;
        this.status = status;
    }

    public boolean isOk() {
        return status == 0;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
