/*
 * Builds the app's single Retrofit service and sends every call through two OkHttp interceptors.
 * One adds identity, token, device and cache headers and applies per-call timeouts. The other
 * saves fresh tokens from replies, sends a 400 request again when its token problem can be
 * resolved, and on other failures checks a status service for incidents. The session object is
 * shared state: replies write tokens into it, and the header step reads them back on each send.
 * init must run once before getApi returns a usable service, and the incident check fetches at
 * most once per five minutes and shows one dialog at a time.
 */
package com.zenvivex.patephone.infrastructure.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.ErrorResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.BillingManager;
import com.zenvivex.patephone.infrastructure.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.commonmark.node.Node;
import org.commonmark.renderer.html.HtmlRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;

public class ApiClient {
    /**
     * Published through volatile so a thread that skips the lock still sees a fully built
     * instance.
     */
    private static volatile ApiClient instance;
    private ApiService api;

    /**
     * Wall-clock millis of the last incident fetch attempt; 0 lets the first check run at once,
     * and only the synchronized checkIncidents reads or writes it.
     */
    private long lastIncidentCheck = 0;
    /**
     * True from the moment a dialog is posted until it is closed, so incident checks on other
     * threads do not stack a second dialog.
     */
    private volatile boolean incidentDialogShown = false;

    private ApiClient() {
    }

    /**
     * Double-checked lazy creation: the local copy keeps the common path to one volatile read, and
     * the second check inside the lock stops two threads that both saw null from building two
     * clients.
     */
    public static ApiClient getInstance() {
        ApiClient apiClientInst = instance;
        if (apiClientInst == null) {
            synchronized (UserSession.class) {
                apiClientInst = instance;
                if (apiClientInst == null) {
                    instance = apiClientInst = new ApiClient();
                }
            }
        }
        return apiClientInst;
    }

    /**
     * Must run before getApi is used; until then api is null. Interceptors run in the order they
     * are added, so the response step wraps the header step, and a retry gets the current tokens.
     */
    public void init(final Context context) {
        final UserSession session = UserSession.getInstance(context);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(chain -> handleResponse(context, session, chain));

        builder.addInterceptor(chain -> ApiClient.addRequestHeaders(session, chain));

        // Replies are cached on disk under the app cache directory, capped at 5 * 1024 * 1024 =
        // 5,242,880 bytes; the Cache-Control headers set in addRequestHeaders decide what is
        // served from it.
        File cacheDir = new File(context.getCacheDir(), "responses");
        Cache cache = new Cache(cacheDir, 5 * 1024 * 1024 /*5MB*/);
        builder.cache(cache);

        final OkHttpClient client = enableTls(builder).build();

        // The patephone.api system property can override the base URL; the Gson converter maps
        // JSON bodies to the response model types.
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("patephone.api", "https://api.app.example"))
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .client(client)
                .build()
                .create(ApiService.class);
    }

    private static Response addRequestHeaders(final UserSession session, final Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        final Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.header("X-CLIENT-IDENTIFIER", "YOUR_CLIENT_IDENTIFIER");
        requestBuilder.header("X-APPSFLYER-UID", AppUtils.appsFlyerUid);
        requestBuilder.header("User-Agent", AppUtils.userAgent);
        requestBuilder.header("X-FEATURES", "F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH");
        // The auth token goes out only when the session has one; a null or empty id sends no
        // X-AUTH-TOKEN.
        final String savedUserId = session.getUserId();
        if (!TextUtils.isEmpty(savedUserId)) {
            requestBuilder.header("X-AUTH-TOKEN", savedUserId);
        }
        // Subscribers never send the ad token, even if one is saved.
        if (!session.isSubscriptionActive()) {
            final String adToken = session.getAdToken();
            if (!TextUtils.isEmpty(adToken)) {
                requestBuilder.header("X-AD-TOKEN", adToken);
            }
        }

        if (AppUtils.deviceId != null) {
            requestBuilder.header("X-DEVICE-ID", AppUtils.deviceId);
        }

        // Online, cached replies up to 60 seconds old may be reused; offline, only the cache is
        // consulted, and entries up to 60 * 60 * 24 * 14 = 1,209,600 seconds (14 days) stale are
        // accepted.
        if (AppUtils.isNetworkAvailable(false, null)) {
            requestBuilder.header("Cache-Control", "public, max-age=60");
        } else {
            requestBuilder.header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 14);
        }

        // per-request timeouts arrive as pseudo-headers from the service annotations
        String connectTO = request.header("CONNECT_TIMEOUT");
        // A missing or empty pseudo-header falls back to 5000 ms; loginWithPlay declares
        // READ_TIMEOUT:60000, giving a 60-second read timeout. A value that is not a whole number
        // makes Integer.valueOf throw NumberFormatException.
        int connectTimeout = !TextUtils.isEmpty(connectTO) ?
                Integer.valueOf(connectTO) : 5000;
        String readTO = request.header("READ_TIMEOUT");
        int readTimeout = !TextUtils.isEmpty(readTO) ?
                Integer.valueOf(readTO) : 5000;
        String writeTO = request.header("WRITE_TIMEOUT");
        int writeTimeout = !TextUtils.isEmpty(writeTO) ?
                Integer.valueOf(writeTO) : 5000;
        // The pseudo-headers are stripped so they only configure the chain and are never sent to
        // the server.
        requestBuilder.removeHeader("CONNECT_TIMEOUT");
        requestBuilder.removeHeader("READ_TIMEOUT");
        requestBuilder.removeHeader("WRITE_TIMEOUT");

        // The timeouts apply to this call's chain only, so the client's defaults stay untouched.
        return chain
                .withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .proceed(requestBuilder.build());
    }

    /**
     * Sends the request, then handles three outcomes. Success stores any new auth or ad token. A
     * 400 may be sent again once the token it lacked is resolved. Any other failure, or an
     * IOException, triggers the throttled incident check.
     */
    @SuppressWarnings("ConstantConditions")
    private Response handleResponse(final Context context, final UserSession session, final Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();

        final Response response;
        // A network failure still triggers the incident check before the exception goes on to the
        // caller.
        try {
            response = chain.proceed(request);
        } catch (IOException exception) {
            checkIncidents();
            throw exception;
        }
        // if everything is ok
        if (response.isSuccessful()) {
            // A token in the reply header replaces the saved one, so later requests send it.
            final String newToken = response.header("X-AUTH-TOKEN");
            if (!TextUtils.isEmpty(newToken)) {
                UserSession.getInstance(context).setUserId(newToken, context);
            }
            final String newAdToken = response.header("X-AD-TOKEN");
            if (!TextUtils.isEmpty(newAdToken)) {
                UserSession.getInstance(context).setAdToken(newAdToken, context);
            } else {
                // check if new token is in body
                final ResponseBody body = response.body();
                // The body is read only when the reply header carried no ad token. string()
                // consumes the body, so a new body is built from the same text and content type
                // for the caller to read.
                if (body != null) {
                    final String bodyStr = body.string();
                    final BaseResponse baseResponse;
                    if (!TextUtils.isEmpty(bodyStr) && (baseResponse =
                            parseOrNull(bodyStr, BaseResponse.class)) != null) {
                        final String adToken = baseResponse.getAdToken();
                        if (!TextUtils.isEmpty(adToken)) {
                            UserSession.getInstance(context).setAdToken(adToken, context);
                        }
                    }
                    body.close();
                    return response.newBuilder()
                            .body(ResponseBody.create(body.contentType(), bodyStr))
                            .build();
                }
            }
        } else if (response.code() == 400) {
            // All 400 handling runs under the client's monitor, so concurrent failures reconcile
            // tokens one at a time and each sees tokens the others saved.
            boolean changedToken = false;
            synchronized (ApiClient.this) {
                // user might have changed, check logged in user
                final String currentToken = session.getUserId();
                final String savedAdToken = session.getAdToken();
                // The token this request actually carried, taken from the request as sent after
                // the header step added it.
                final String oldAuthToken = response.request().header("X-AUTH-TOKEN");
                // peekBody copies the error text without consuming the body, so the original
                // response can still be returned when no retry happens.
                String errorBody = response.peekBody(Long.MAX_VALUE).string();
                ErrorResponse errorResponse = parseOrNull(errorBody, ErrorResponse.class);
                // The session token differs from the one this request carried (a login came
                // meanwhile), so the request is sent again with the session's token.
                if (!TextUtils.isEmpty(currentToken) && !currentToken.equals(oldAuthToken) &&
                        !TextUtils.isEmpty(oldAuthToken)) {
                    changedToken = true;
                } else if (!TextUtils.isEmpty(currentToken) && errorResponse != null &&
                    "account_not_found".equals(errorResponse.getCode())) {
                    // resetting current token
                    session.clearAuthToken(context);
                    // After the saved token is cleared, purchases are synced again before the
                    // request is repeated.
                    BillingManager.getInstance().syncPurchases(context, null);
                    changedToken = true;
                } else if (!TextUtils.isEmpty(currentToken) && TextUtils.isEmpty(savedAdToken)
                        && !request.url().encodedPath().endsWith("/ad/token")) {
                    // This branch covers a logged-in user with no saved ad token on a request that
                    // is not the ad-token call itself. The path check keeps the nested getAdToken
                    // call below, which passes through this same interceptor, from entering the
                    // branch again.
                    String newAdToken = response.header("X-AD-TOKEN");
                    if (!TextUtils.isEmpty(newAdToken)) {
                        session.setAdToken(newAdToken, context);
                        changedToken = true;
                    } else {
                        // Fetched synchronously on the current thread while the monitor is held; a
                        // failed or unsuccessful reply leaves newAdToken empty, so no retry
                        // happens and the 400 is returned.
                        final Call<BaseResponse> call = getApi().getAdToken();
                        final BaseResponse resp = call.execute().body();
                        if (resp != null && resp.isSuccess()) {
                            newAdToken = resp.getAdToken();
                        }
                        if (!TextUtils.isEmpty(newAdToken)) {
                            session.setAdToken(newAdToken, context);
                            changedToken = true;
                        }
                    }
                }
                // The retry reuses the original pre-header request, and the header step fills in
                // the tokens afresh. The first response's body is closed so its connection is
                // released.
                if (changedToken) {
                    // close current body
                    ResponseBody body = response.body();
                    if (body != null) {
                        body.close();
                    }

                    // restart request with new token
                    Request newRequest = request
                            .newBuilder()
                            .build();

                    // proceed continues only to the later interceptors, so this retry is made once
                    // and its response goes back to the caller as is, even if it is another 400.
                    return chain.proceed(newRequest);
                }
            }
        } else {
            // Any non-2xx code other than 400 checks for incidents; the monitor is reentrant, so
            // holding it here does not block the synchronized checkIncidents.
            synchronized (ApiClient.this) {
                checkIncidents();
            }
        }
        // Returned untouched when no branch replaced it, including a 400 whose token problem could
        // not be resolved.
        return response;
    }

    /**
     * The body read as this type, or null when it is no JSON object (a JSON array, or a page such
     * as a Wi-Fi login's).
     */
    private static <T> T parseOrNull(String body, Class<T> type) {
        try {
            return new Gson().fromJson(body, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * On API 22 and above the builder comes back unchanged; a failure while configuring is logged
     * and the builder is still returned, so the client gets built either way.
     */
    private static OkHttpClient.Builder enableTls(OkHttpClient.Builder builder) {
        // below API 22, force TLS 1.0-1.2 on the sockets and connection specs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // The platform's default trust store (null KeyStore) supplies the first
                // X509TrustManager found, which OkHttp takes alongside a custom socket factory.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                X509TrustManager trustManager = null;
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
                // Every socket from the default SSL context is wrapped so that TLS 1.0 through 1.2
                // are switched on.
                builder.sslSocketFactory(new TlsSocketFactory(SSLContext.getDefault().getSocketFactory()), trustManager);
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_0.javaName(), TlsVersion.TLS_1_1.javaName(), TlsVersion.TLS_1_2.javaName())
                        .build();

                // OkHttp tries these specs in order: the modern spec limited to TLS 1.0–1.2, then
                // the wider compatible spec. CLEARTEXT keeps plain http URLs allowed.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                Logger.logError(ApiClient.class, "Error while setting TLS: " + exc);
            }
        }
        return builder;
    }


    /**
     * Fetches the incident list at most once per 5 * 60 * 1000 = 300,000 ms; a call 200,000 ms
     * after the last fetch returns at once. When the first visible incident qualifies, it posts a
     * dialog about it to the foreground activity.
     */
    private synchronized void checkIncidents() {
        final long now = System.currentTimeMillis();
        if (now - lastIncidentCheck < 5 * 60 * 1000) {
            // 5 minutes not passed
            return;
        }

        String result = null;
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            // The patephone.status system property can override the status host; the dialog's
            // details button opens the same host.
            url = new URL(System.getProperty("patephone.status", "https://status.app.example") + "/api/v1/incidents");
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            // Lines are joined with no separator, which leaves JSON content intact.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            result = total.toString();
        } catch (IOException e) {
            // nothing
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // The timestamp is set whether the fetch worked or not, so a failed fetch also waits five
        // minutes before the next try.
        lastIncidentCheck = System.currentTimeMillis();

        JSONObject latestIncident = null;
        StringBuilder incTitle;
        try {
            if (TextUtils.isEmpty(result)) {
                return;
            }

            // Expects an object whose data array lists incidents; a missing key or wrong type
            // throws JSONException and the check ends silently.
            JSONObject jsonObject = new JSONObject(result);
            JSONArray incidents = jsonObject.getJSONArray("data");
            for (int i = 0; i < incidents.length(); i++) {
                JSONObject incident = incidents.getJSONObject(i);
                int status = incident.getInt("visible");
                if (status != 1) {
                    // ignore hidden incidents
                    continue;
                }
                status = incident.getInt("status");
                if (status != 4) {
                    // only the first visible incident counts, unless its status is 4
                    latestIncident = incident;
                }
                break;
            }
            if (latestIncident == null) {
                return;
            }
            String incidentTitle = latestIncident.getString("name");
            String incidentMsg = latestIncident.getString("message");

            // scheduled_at, when present and not JSON null, is read as Europe/Moscow wall-clock
            // time. It is appended to the title after a colon, formatted for the device's locale
            // and time zone; another format throws ParseException and no dialog shows.
            String scheduledAt = latestIncident.isNull("scheduled_at") ? null : latestIncident.getString("scheduled_at");
            incTitle = new StringBuilder(incidentTitle);
            if (!TextUtils.isEmpty(scheduledAt)) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                Date date = df.parse(scheduledAt);

                DateFormat targetDateFormat =
                        SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                String delayedAt = targetDateFormat.format(date);

                incTitle.append(": ")
                        .append(delayedAt);
            }

            // the message is markdown, rendered to HTML for display
            Node document = org.commonmark.parser.Parser.builder().build().parse(incidentMsg);
            incidentMsg = HtmlRenderer.builder().build().render(document);
            Spanned forDisplay;
            // On API 24 and above the mode flag is passed explicitly; LEGACY mode matches what the
            // one-argument form does on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                forDisplay = Html.fromHtml(incidentMsg, Html.FROM_HTML_MODE_LEGACY);
            } else {
                forDisplay = Html.fromHtml(incidentMsg);
            }

            // With no activity in the foreground nothing is shown, and the throttle still holds
            // off the next check.
            final AppCompatActivity context = PatephoneApplication.getCurrentActivity();
            // The flag allows only one dialog at a time; closing the dialog in any way clears it.
            if (context != null && !incidentDialogShown) {
                incidentDialogShown = true;
                // Dialogs must be built on the main thread, while this check runs on the calling
                // OkHttp thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    showIncidentDialog(context, incTitle, forDisplay);
                });
            }

        } catch (JSONException | ParseException e) {
            // nothing
        }
    }

    /**
     * Details opens the status page and OK only closes; both, like the dismiss listener, clear the
     * flag.
     */
    private void showIncidentDialog(final AppCompatActivity context, final StringBuilder incTitle, final Spanned forDisplay) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.details, (dialog, id) -> openStatusPage(context, dialog, id));
        builder.setNeutralButton(R.string.ok, (dialog, id) -> onIncidentDialogDismissed(dialog, id));
        builder.setTitle(incTitle.toString());
        builder.setMessage(forDisplay);
        builder.setOnDismissListener(dialog -> incidentDialogShown = false);

        builder.show();
    }

    /**
     * Opens the status site root in whichever app handles ACTION_VIEW for that URL.
     */
    private void openStatusPage(final AppCompatActivity context,
                                          DialogInterface dialog, int id) {
        Intent viewStatusPage = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("patephone.status", "https://status.app.example")));
        context.startActivity(viewStatusPage);

        incidentDialogShown = false;
    }

    private void onIncidentDialogDismissed(DialogInterface dialog, int id) {
        incidentDialogShown = false;
    }


    /**
     * Returns null until init has run.
     */
    public ApiService getApi() {
        return this.api;
    }
}
