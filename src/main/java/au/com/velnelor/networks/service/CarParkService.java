/*
 * Downloads the list of active car parks from the configured car park host and replaces the
 * locally stored car parks with it. refreshDataFromServer makes a blocking GET call, so it must
 * run off the main thread. It passes the response text to process, which parses each JSON entry
 * into a CarPark. process then deletes the stored rows and inserts the new list through
 * CarParkDao. HTTP and I/O failures surface as ServiceException, while JSON errors are only
 * logged.
 */
package au.com.velnelor.networks.service;

import android.content.Context;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.helpers.CarPark;
import au.com.velnelor.networks.qtrac.helpers.CarParkDao;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarParkService {
    /**
     * Appended to the host from AppPreferenceManager, so the host value must not end with a slash.
     */
    private static final String GET_ALL_PARKING = "/ParkingService.svc/rest/GetListActiveCarParks";
    /**
     * A single client is shared by every call of this class; it has no cache configured here,
     * unlike the one in HttpBase.
     */
    private static OkHttpClient client = new OkHttpClient();

    public static void refreshDataFromServer(final Context context) throws ServiceException {
        Request request = new Request.Builder()
                .url(AppPreferenceManager.getConfiguredCarParkHost() + GET_ALL_PARKING)
                .addHeader("Content-Type", "text/xml; charset=utf-8")
                .build();
        try {
            Response response = client.newCall(request).execute();
            // A non-2xx reply throws before process runs, so the stored car parks are left as they
            // were.
            if (!response.isSuccessful()) throw new ServiceException("Unexpected code " + response);
            process(response.body().string(), context);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Network and I/O failures are rethrown as ServiceException carrying only the
            // exception message.
            throw new ServiceException(e.getMessage());
        }
    }


    private static void process(String jsonStr, Context ctx) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            // When IsSuccessful is false, nothing is parsed or written and the existing rows stay
            // in place.
            boolean isOk = jsonObject.getBoolean("IsSuccessful");
            if (isOk) {
                JSONArray jsonArray = jsonObject.getJSONArray("CarParksList");
                Map<String, String> id2state = createStateMap();

                List<CarPark> carParks = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject carParkJsonObject = jsonArray.getJSONObject(i);
                    String  name         = carParkJsonObject.getString("Label");
                    String  address      = carParkJsonObject.getString("DisplayAddress");
                    String  latLon       = carParkJsonObject.getString("Location"); // "latitude,longitude"
                    int     stateId      = carParkJsonObject.getInt("State");

                    double latitude  = 0.0;
                    double longitude = 0.0;
                    // For "-33.87,151.21" the split gives two parts, which are parsed as latitude
                    // and longitude. Any other number of parts leaves both coordinates at 0.0.
                    String[] locationSplit = latLon.split(",");
                    if (locationSplit.length == 2) {
                        latitude  = Double.parseDouble(locationSplit[0]);
                        longitude = Double.parseDouble(locationSplit[1]);
                    }

                    String instructions      = carParkJsonObject.getString("Instructions");

                    String  heightRestrictions  = "";
                    // HeightRestriction is optional. If the key is missing, getString throws, and
                    // the empty string is kept.
                    try {
                        heightRestrictions  = carParkJsonObject.getString("HeightRestriction");
                    }
                    catch (JSONException e) {
                        // no height restrictions!
                    }

                    // The feed has no opening-hours field, so every stored car park gets an empty
                    // hours value.
                    String  hours =  "";

                    CarPark carPark = new CarPark();
                    carPark.setCompany("Wilson");
                    carPark.setName(name);
                    carPark.setAddress(address);
                    carPark.setLatitude(latitude);
                    carPark.setLongitude(longitude);
                    // State ids outside 1 to 8 have no map entry, so get returns null and the car
                    // park's state is null.
                    carPark.setState(id2state.get(String.valueOf(stateId)));
                    carPark.setInstructions(instructions);
                    carPark.setHeightRestriction_m(heightRestrictions);
                    carPark.setHours(hours);

                    carParks.add(carPark);
                }

                // The delete and insert run only after the whole array has parsed. A JSONException
                // on any entry skips both steps and keeps the old data.
                CarParkDao.deleteAllCarParks(ctx);
                CarParkDao.insertAll(ctx, carParks);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Keys are the string forms of the numeric State ids, which is why process looks them up with
     * String.valueOf. The map is rebuilt on each call.
     */
    private static Map<String, String> createStateMap() {

        Map<String, String> result = new HashMap<>();

        result.put("1", "NSW");
        result.put("2", "QLD");
        result.put("3", "SA");
        result.put("4", "TAS");
        result.put("5", "VIC");
        result.put("6", "WA");
        result.put("7", "NT");
        result.put("8", "ACT");

        return result;
    }
}
