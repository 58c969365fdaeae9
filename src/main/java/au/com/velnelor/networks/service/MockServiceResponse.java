/*
 * Maps named response paths of a mock service to raw resource ids and chooses which resource, and
 * after what delay, a mock request answers with. Configuration is chained: either call
 * addSinglePath, or call addPath one or more times and then setSelectedPath, before
 * findResponseResourceId. Keys are the service name plus the path name, kept in one static map
 * that all instances share. Entries therefore outlive the instance that added them, and adding the
 * same path twice for a service replaces the first resource.
 */
package au.com.velnelor.networks.service;

import android.util.Log;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class MockServiceResponse {

    // Paths Map(service name + path name: resourceId)
    private static Map<String, Integer> paths = new HashMap<>();

    private String serviceName;

    private String selectedPath;

    /**
     * Once addSinglePath sets this, addPath is refused and the lookup reads the default key
     * directly.
     */
    private boolean isSinglePath;

    /**
     * Read from preferences once, when the instance is created.
     */
    private long delayInMillis = AppPreferenceManager.mockRequestDelay();

    public MockServiceResponse(String serviceName) {

        this.serviceName = serviceName;

    }

    /**
     * Multiplying by a long literal keeps the arithmetic in long, so 3 seconds becomes 3000 ms.
     */
    public MockServiceResponse configDelayBy(int delayInSec) {

        delayInMillis = delayInSec * 1000L;
        return this;
    }

    public MockServiceResponse setSelectedPath(String selectedPath) {

        // Stores the prefixed key, so the name given must match one passed to addPath for this
        // same service.
        this.selectedPath = createPathName(selectedPath);
        return this;
    }

    public MockServiceResponse addPath(String pathName, int resourceId) {
        if (isSinglePath) {
            throw new IllegalArgumentException("Error in adding path:" + pathName + ","
                + "SinglePath already configured, please remove it.");
        }
        paths.put(createPathName(pathName), resourceId);
        return this;
    }

    /**
     * For example, service "Login" and path "ok" give the key "Login - ok".
     */
    private String createPathName(String pathName) {
        return getServiceName() + " - " + pathName;
    }

    public long getDelayInMillis() {
        // Logs only when the delay differs from the current preference value.
        if (delayInMillis != AppPreferenceManager.mockRequestDelay()) {
            Log.d(LogTag.MOCK_TAG, "    Delaying service:" + getServiceName() + ", response by: " + delayInMillis + " (msec)");
        }
        return delayInMillis;
    }


    public String getSelectedPath() {
        return selectedPath;
    }

    public int getResourceForPath(String pathName) {
        // Unboxes the map value, so a key with no entry throws NullPointerException.
        return paths.get(pathName);
    }

    public MockServiceResponse addSinglePath(int resourceId) {
        isSinglePath = true;
        // Stores the resource under "<service> - Default" and selects that key at once.
        selectedPath = createPathName("Default");
        paths.put(selectedPath, resourceId);
        return this;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int findResponseResourceId() {
        Log.d(LogTag.MOCK_TAG, "\tFor Service: " + getServiceName() + ", selected path: " + getSelectedPath());
        int resourceId;
        if (isSinglePath) {
            resourceId = paths.get(selectedPath);
        }
        else {
            // The null check runs first, so the map is never asked for a null key. A stored id of
            // zero counts as no selection, and any negative id falls through to the last branch.
            if (getSelectedPath() == null || getResourceForPath(getSelectedPath()) == 0) {
                throw new IllegalArgumentException("ServiceName:" + getServiceName() + ", No selected path set. Please add paths and setSelectedPaht or use addSinglePath");
            }
            else if (getResourceForPath(getSelectedPath()) > 0) {
                resourceId = getResourceForPath(getSelectedPath());
            }
            else {
                throw new IllegalArgumentException("ServiceName:" + getServiceName() + ", Unable to find resource for selected path." +
                    "Please refer MockServiceResponse class to configure it correctly");
            }
        }
        return resourceId;
    }
}
