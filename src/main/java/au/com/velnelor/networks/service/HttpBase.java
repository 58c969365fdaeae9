/*
 * Performs authenticated HTTP GETs through one lazily built OkHttp client that has a 10 MB disk
 * cache. Each public method first calls init, so the client and cache exist before any request is
 * made. doGet returns the response body as text and picks a cache policy based on whether the
 * network is available. It can also hand the call to a callback instead of returning a value. The
 * two file methods stream a response into a given File and do nothing when offline. Every request
 * carries a bearer token from AuthenticationToken.
 */
package au.com.velnelor.networks.service;

import android.content.Context;
import android.util.Log;

import au.com.velnelor.networks.security.AuthenticationToken;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;


public class HttpBase {

    /**
     * Both stay null until the first init call and are then shared by all methods and all callers.
     */
    private static OkHttpClient client;
    public static Cache cache;

    public static String doGet(Context context, String urlStr, boolean canUseCache) throws ServiceException {
        return doGet(context, urlStr, canUseCache, null);
    }


    /**
     * Offline requests use FORCE_CACHE. A URL that is not in the cache then gets OkHttp's 504
     * response, which fails isSuccessful and throws. Online requests with canUseCache false use
     * FORCE_NETWORK. With canUseCache true, ordinary HTTP caching rules decide.
     */
    public static String doGet(Context context, String urlStr, boolean canUseCache, Callback theCB) throws ServiceException {
        init(context);

        Request request;

        if (!ServiceAdapter.isNetworkAvailable(context)) {
            //offline
            request = new Request.Builder()
                    .url(urlStr)
                    .addHeader("Accept", "application/json; q=0.5")
                    .addHeader("Authorization", "Bearer " + AuthenticationToken.getToken(context))
                    .cacheControl(CacheControl.FORCE_CACHE)      //ALWAYS READ FROM CACHE
                    .build();
        } else {
            // online
            if (!canUseCache) {
                request = new Request.Builder()
                        .url(urlStr)
                        .addHeader("Accept", "application/json; q=0.5")
                        .addHeader("Authorization", "Bearer " + AuthenticationToken.getToken(context))
                        .cacheControl(CacheControl.FORCE_NETWORK)      //ALWAYS UPDATE CACHE FROM NETWORK
                        .build();
            }
            else {

                request = new Request.Builder()
                        .url(urlStr)
                        .addHeader("Accept", "application/json; q=0.5")
                        .addHeader("Authorization", "Bearer " + AuthenticationToken.getToken(context))
                        .build();

            }
        }

        // With a callback, the call is queued on OkHttp's dispatcher, and success or failure
        // reaches only the callback.
        if (theCB != null) {
            //updateCacheOnly
            client.newCall(request).enqueue(theCB);
            return null;        // the response is delivered asynchronously to the callback, not returned from here

        } else {

            try {
                Response response = client.newCall(request).execute();
                // cache can be dereferenced here because init has already run.
                Log.d("QTrac","cache hit="+cache.getHitCount()+" requests="+cache.getRequestCount()+" cacheSize="+cache.getSize()+"/"+cache.getMaxSize());
                if (!response.isSuccessful())
                    throw new ServiceException("Unexpected code " + response);
                return response.body().string();
            } catch (IOException e) {
                throw new ServiceException(e);
            }


        }
    }

    /**
     * progressCb must be non-null when online, because it is called after every chunk that is
     * read.
     */
    public static void doGetIntoFileWithProgress(Context context, String urlStr, File downloadedFile, HttpBaseProgress progressCb) throws ServiceException {
        init(context);

        // When offline, the method returns without an error and without creating or changing
        // downloadedFile.
        if (!ServiceAdapter.isNetworkAvailable(context)) {
            //offline -- nothing is downloaded

        } else {
            // online

            Request.Builder rb = new Request.Builder()
                    .url(urlStr)
                    .addHeader("Authorization", "Bearer " + AuthenticationToken.getToken(context))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .addHeader("Accept-Encoding", "identity");
            // The identity encoding stops transparent gzip, so the byte count read can be compared
            // with the server's Content-Length.
            Request request = rb.build();

            OutputStream output = null;
            InputStream input = null;
            long totalSoFar = 0;

            // These 200-second timeouts are set on the shared client. They therefore stay in force
            // for every later request from any method here.
            client.setConnectTimeout(200, TimeUnit.SECONDS);
            client.setReadTimeout(200, TimeUnit.SECONDS);


            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    Log.d("QTrac","exception "+response);
                    throw new ServiceException("Unexpected code " + response);
                }

                InputStream is = response.body().byteStream();

                input = new BufferedInputStream(is);
                output = new FileOutputStream(downloadedFile);


                // This is -1 when the server sends no length, and it is passed to progressCb
                // unchanged.
                long size = response.body().contentLength();

                byte data[] = new byte[4096];
                int count;
                // read returns at most 4096 bytes at a time. For a 10000-byte body, progress could
                // be reported as 4096, 8192 and then 10000, each with the same size value.
                while ((count = input.read(data)) != -1) {
                    totalSoFar+=count;
                    output.write(data, 0, count);
                    progressCb.onProgress(totalSoFar,size);
                }
                Log.d("QTrac","fully downloaded "+totalSoFar);
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();


            } catch (IOException e) {
                // totalSoFar shows how many bytes reached the file before the failure.
                Log.d("QTrac","just got "+totalSoFar);
                Log.d("QTrac","exception2 "+e);
                throw new ServiceException(e);
            }
        }
    }

    public static void doGetIntoFile(Context context, String urlStr, File downloadedFile) throws ServiceException {
        init(context);

        if (!ServiceAdapter.isNetworkAvailable(context)) {
            //offline -- nothing is downloaded

        } else {
            // online

            Request.Builder rb = new Request.Builder()
                    .url(urlStr)
                    .addHeader("Authorization", "Bearer " + AuthenticationToken.getToken(context))
                    .cacheControl(CacheControl.FORCE_NETWORK);
            Request request = rb.build();

            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful())
                    throw new ServiceException("Unexpected code " + response);


                // writeAll copies the entire response source into the file. No progress is
                // reported, and the timeouts are whatever the client currently has.
                BufferedSink sink = Okio.buffer(Okio.sink((downloadedFile)));
                sink.writeAll(response.body().source());
                sink.close();

            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
    }


    /**
     * The cache lives in the app's cache directory and holds up to 1024 * 1024 * 10 = 10485760
     * bytes. The Context passed on the first call decides which directory is used.
     */
    private static void init(Context context) {
        // Initialise client and cache on first needed usage
        if (client == null) {
            client = createOkHttpClient();
            cache = new Cache(context.getCacheDir(), 1024 * 1024 * 10);
            client.setCache(cache);
        }
    }


    private static OkHttpClient createOkHttpClient() {
        // Uses the platform's default certificate validation
        return new OkHttpClient();
    }

}
