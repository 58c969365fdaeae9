/*
 * Extends the Universal Image Loader downloader so that each HTTP connection it opens carries an
 * Authorization Bearer header with the current token.
 */
package au.com.velnelor.networks.qtrac.util;

import android.content.Context;

import au.com.velnelor.networks.security.AuthenticationToken;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader that sends the OAuth token, as every other qTrac request does.
 */
public class CustomImageDownloader extends BaseImageDownloader {

	public CustomImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);
		// The token is read again for each connection, so a token stored later is used without
		// rebuilding the downloader; context is the field inherited from the base class.
		connection.setRequestProperty("Authorization", "Bearer " + AuthenticationToken.getToken(context));
		return connection;
	}
}
