/*
 * Downloads the body of one URL as text on a background thread with OkHttp, then reports start,
 * failure or success to a listener on the main thread. The listener must be set before execute,
 * since onPreExecute and onPostExecute call it directly. A null result, from an I/O error or a
 * non-success status, is reported as a failure.
 */
package vivian.com.levi24htintuc.common;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class GetStringFromURL extends AsyncTask<String, String, String> {
	private String url;
	private DataDownloadListener dataDownloadListener;

	public GetStringFromURL(String url) throws Exception {
		if(url == null) throw new Exception();
		// Appends a junk parameter holding the current time, joined with & when the URL already
		// has a query and with ? otherwise, so requests made at different milliseconds use
		// different URLs.
		this.url = url.contains("?") ? (url + "&junk=" + System.currentTimeMillis()) : (url + "?junk=" + System.currentTimeMillis());
	}

	public interface DataDownloadListener{
		public void dataStartDownload();
		public void dataDownloadFailed();
		public void dataDownloadedSuccessfully(String data);
	}
	
	public void setDataDownloadListener(DataDownloadListener dataDownloadListener){
		this.dataDownloadListener = dataDownloadListener;
	}

	@Override
	protected String doInBackground(String... args) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
            .url(url)
            .build();

        // The 30-second connect timeout applies only to this client, since a new one is built for
        // each download.
        client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
        String result = null;
        try {
            Response response = client.newCall(request).execute();
            // On an IOException or an error status the result stays null, and onPostExecute then
            // reports a failure instead of a success.
            if (response.isSuccessful()) result = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

	@Override
    protected void onPreExecute() {
        dataDownloadListener.dataStartDownload();
    }

    @Override
    protected void onPostExecute(String result) {
        if(result == null){
            dataDownloadListener.dataDownloadFailed();
        }
        else{
            dataDownloadListener.dataDownloadedSuccessfully(result);
        }
    }
}
