/*
 * Runs one HTTP request through the DataCreator stages. beforeDataCreation picks a connection pool
 * by the URI scheme and builds a client and a GET, POST, PUT or DELETE request with extra headers;
 * create executes it and stores the HttpResponse in returnObject; isProgressDataCreation checks
 * whether the response body still has bytes. The client and request live in fields between stages,
 * so beforeDataCreation must run before create or abortRequest for the same request. Two static
 * thread-safe connection pools share one set of timeout, redirect and user-agent parameters set up
 * once in the static block.
 */
package jp.co.dalteza.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * ネットワーク取得クラス
 *
 */
public class NWDataGetter extends DataCreator {
	/**
	 * methodName is matched against these with equals; an unrecognized value builds no new
	 * request.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";

	private DefaultHttpClient mHttpClient;
	/**
	 * Set by beforeDataCreation, then executed by create or aborted by abortRequest.
	 */
	private HttpRequestBase mHttpRequest;

	/**
	 * Shared by every instance; DefaultHttpClient objects are built per request on top of these.
	 */
	protected static ThreadSafeClientConnManager mHttpConnManager;
	protected static ThreadSafeClientConnManager mHttpsConnManager;
	/**
	 * The static block assigns a fresh instance here, and that instance is the one the pools and
	 * clients use.
	 */
	private static BasicHttpParams mParams = new BasicHttpParams();

	public static class RequestParam extends DataCreator.RequestParam {
		public String uri;
		/**
		 * Each entry is a header line such as "Accept: text/html"; entries without a colon are
		 * skipped.
		 */
		public String[] params;
		public String methodName;
		public HttpEntity entity;	// POST, PUTのときのみ使用する。
	}

	static {
		// Timeouts and user agent come from Constant; redirects are followed.
		mParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mParams, Constant.CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(mParams, Constant.SO_TIMEOUT);
		HttpClientParams.setRedirecting(mParams, true);
		HttpProtocolParams.setUserAgent(mParams, Constant.USER_AGENT);

		SchemeRegistry httpRegistry = new SchemeRegistry();
		httpRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		httpRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		SchemeRegistry httpsRegistry = new SchemeRegistry();
		httpsRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpsRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// Both pools get the same parameters and both registries hold http and https, differing
		// only in registration order.
		mHttpConnManager = new ThreadSafeClientConnManager(mParams, httpRegistry);
		mHttpsConnManager = new ThreadSafeClientConnManager(mParams, httpsRegistry);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param nwDataIf
	 */
	public NWDataGetter(Context context, DataCreatorIf nwDataIf) {
		super(context, nwDataIf);
	}

	@Override
	public void abortRequest(DataCreator.RequestParam requestParam) {
		// Acts on the request built most recently, whatever requestParam is, as long as it is not
		// null; an already aborted request is left alone.
		if (requestParam != null && mHttpRequest != null) {
			if (mHttpRequest.isAborted() == false) {
				mHttpRequest.abort();
			}
		}
	}

	@Override
	public boolean beforeDataCreation(DataCreator.RequestParam requestParam) {
		boolean ret = true;
		RequestParam nwRequestParam = null;

		try {
			// A parameter of another type logs and returns false with nothing built. A null
			// parameter casts without error and returns true with nothing built.
			nwRequestParam = (RequestParam) requestParam;
		} catch (ClassCastException ccE) {
			Log.e("NWDataGetter", "ClassCastException: " + ccE.getLocalizedMessage());
			ret = false;
		}

		if (nwRequestParam != null) {
			//　httpなのかHttpsなのか
			Uri tempUri = Uri.parse(nwRequestParam.uri);
			ThreadSafeClientConnManager useConnManager = mHttpConnManager;
			// Any scheme other than https uses the plain pool. Both pools register http on port
			// 80 and https on port 443.
			if (tempUri.getScheme().equals("https")) {
				useConnManager = mHttpsConnManager;
			}
			// A new client per request, drawing connections from the shared pool chosen above.
			mHttpClient = new DefaultHttpClient(useConnManager, mParams);

			if (METHOD_GET.equals(nwRequestParam.methodName)) {
				mHttpRequest = new HttpGet(nwRequestParam.uri);
			} else if (METHOD_POST.equals(nwRequestParam.methodName)) {
				// The entity is attached only for POST and PUT; a GET or DELETE ignores it.
				mHttpRequest = new HttpPost(nwRequestParam.uri);
				((HttpPost) mHttpRequest).setEntity(nwRequestParam.entity);
			} else if (METHOD_PUT.equals(nwRequestParam.methodName)) {
				mHttpRequest = new HttpPut(nwRequestParam.uri);
				((HttpPut) mHttpRequest).setEntity(nwRequestParam.entity);
			} else if (METHOD_DELETE.equals(nwRequestParam.methodName)) {
				mHttpRequest = new HttpDelete(nwRequestParam.uri);
			}

			if (nwRequestParam.params != null) {
				for (int iCount = 0; iCount < nwRequestParam.params.length; iCount++) {
					// The limit of 2 keeps later colons in the value: "Authorization: Basic a:b"
					// gives the name "Authorization" and the value "Basic a:b".
					String[] splitStr = nwRequestParam.params[iCount].split(":", 2);

					if (splitStr.length == 2) {
						mHttpRequest.addHeader(splitStr[0].trim(), splitStr[1].trim());
					}
				}
			}
		}

		return ret;
	}

	@Override
	public boolean create(DataCreator.RequestParam requestParam) {
		boolean ret = true;
		RequestParam nwRequestParam = null;

		try {
			nwRequestParam = (RequestParam) requestParam;
		} catch (ClassCastException ccE) {
			Log.e("NWDataGetter", "ClassCastException: " + ccE.getLocalizedMessage());
			ret = false;
		}

		if (nwRequestParam != null) {
			try {
				// Blocks until the response headers arrive. On a protocol or I/O failure the error
				// is logged, false is returned and returnObject is left unchanged.
				nwRequestParam.returnObject = mHttpClient.execute(mHttpRequest);
			} catch (ClientProtocolException e) {
				Log.e("NWDataGetter", "ClientProtocolException: " + e.getLocalizedMessage());
				ret = false;
			} catch (IOException e) {
				Log.e("NWDataGetter", "IOException: " + e.getLocalizedMessage());
				ret = false;
			}
		}

		return ret;
	}

	@Override
	protected void finishRequest(DataCreator.RequestParam requestParam) {
	}

	@Override
	public boolean afterDataCreation(DataCreator.RequestParam requestParam) {
		// No work is needed after creation, so this stage always reports success.
		return true;
	}

	/**
	 * レスポンスに読み出し可能なデータが残っているかを判断します。
	 *
	 * @return trueの場合、データあり、falseの場合、データなしまたは失敗となります
	 */
	@Override
	protected boolean isProgressDataCreation(DataCreator.RequestParam requestParam) {
		boolean ret = false;
		// Any failure here, including a missing response or entity, is logged and answered with
		// false.
		HttpResponse response = (HttpResponse) requestParam.returnObject;

		try {
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();

			// A network stream cannot reset, so a buffered one takes its place as the entity's
			// content, and later reads see the byte read below.
			if (!inputStream.markSupported()) {
				// The wrapper hands out this buffered stream from then on; since it supports mark,
				// later calls skip this block and reuse it.
				final InputStream bufferedStream = new BufferedInputStream(inputStream);
				response.setEntity(new HttpEntityWrapper(entity) {
					@Override
					public InputStream getContent() {
						return bufferedStream;
					}
				});
				inputStream = bufferedStream;
			}

			// available() can be 0 while data is still to come, so a one-byte read, which blocks
			// until data or end of stream, settles the case.
			if (inputStream.available() > 0) {
				// 有効なデータが読み込めている
				ret = true;
			} else {
				// contentの先頭から1Byte読み取って、その後、位置をリセットする
				// もし読み出したデータが-1の場合は、終了
				inputStream.mark(1);
				if (inputStream.read() != -1) {
					// 読み出しデータが有効の場合
					//　読み出し位置リセット
					inputStream.reset();
					ret = true;
				}
			}
		} catch (Exception e) {
			Log.e("NWDataGetter", "Exception: " + e.getLocalizedMessage());
		}

		return ret;
	}
}
