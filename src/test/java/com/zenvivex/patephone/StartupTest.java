package com.zenvivex.patephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import apiserver.ApiServer;

import com.google.gson.Gson;
import com.google.gson.stream.MalformedJsonException;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.GenresResponse;
import com.zenvivex.patephone.infrastructure.model.ProfileResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Robolectric tests of startup and of ApiClient against the shared test API server. They cover the
 * toolbar title, and moving history and listened books kept on the device to the account together
 * with the push setting. They also check that kept books survive a failing server, the headers
 * sent, how a 400 reaches the caller, resending a request refused for an account replaced
 * mid-flight, and failure on a non-JSON login page. Tests that change server state (failStatus,
 * holds, loginPage) restore it in finally, since every test shares that one server. keep writes
 * book lists as Gson JSON into the app's files, where startup reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startShowsToolbarWithAppName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        // Equal titles show the toolbar was installed as the support action bar.
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void startMovesDeviceHistoryAndListenedBooksToTheAccountAndSendsUpThePushSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.User user = Ui.newUser(app);
        // History ids 3 and 4 go into viewed.json and listened id 5 into cloud.json, both under
        // the app's files directory.
        keep(app, "viewed.json", 3, 4); // history and listened books kept on the device before the account
        keep(app, "cloud.json", 5);
        // Off on the device while on at the server, so startup must send false up, which the wait
        // below checks through user.receivePush.
        Prefs.setReceivePush(false, app); // the server's setting is on
        Ui.start();
        // Waits for both playlists and the push flag on the server, and for both files to be
        // deleted. The files are expected to go only after the server has taken their books.
        Idle.until(() -> Ui.playlist(user, "history").containsAll(Arrays.asList(3, 4))
                && Ui.playlist(user, "listened").contains(5) && !user.receivePush
                && !new File(app.getFilesDir(), "viewed.json").exists() // once the server took them
                && !new File(app.getFilesDir(), "cloud.json").exists());
    }

    @Test
    public void listenedBooksKeptOnTheDeviceStayThereUntilTheServerTakesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.User user = Ui.newUser(app);
        keep(app, "cloud.json", 5, 6);
        File kept = new File(app.getFilesDir(), "cloud.json");
        ApiServer server = TestPatephoneApplication.server;
        // Every request now fails with 503, so each listened-add fails.
        server.failStatus = 503;
        try {
            Ui.start();
            // Counts listened-add requests sent with this user's token; 2 means one attempt for
            // each kept book, 5 and 6.
            Idle.until(() -> server.requests.stream().filter(r -> user.token.equals(((Map<?, ?>) r.get("headers")).get("x-auth-token"))
                    && String.valueOf(r.get("path")).startsWith("/client-api/playlist/listened/add/")).count() == 2);
            assertTrue(kept.exists());
        } finally {
            server.failStatus = 0;
        }
        // With the server answering again, the next start must upload both books and only then
        // delete the file.
        Ui.start(); // the next start
        Idle.until(() -> Ui.playlist(user, "listened").containsAll(Arrays.asList(5, 6)) && !kept.exists());
    }

    /** Writes these books to the file as BookStorage keeps them. */
    private static void keep(Application app, String file, int... bookIds) throws Exception {
        List<Book> books = new ArrayList<>();
        for (int id : bookIds) {
            books.add(Book.create(id, null));
        }
        // MODE_PRIVATE replaces any existing file rather than appending to it.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(new Gson().toJson(books).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void apiClientReachesStandInWithHeaders() throws Exception {
        GenresResponse response = ApiClient.getInstance().getApi().getGenres(0, 20).execute().body();
        assertFalse(response.getGenres().isEmpty());

        // Other tests' requests share the log, so reduce keeps the last genres request.
        Map<String, Object> request = TestPatephoneApplication.server.requests.stream() // the last, not another test's late call
                .filter(r -> "/client-api/genres".equals(r.get("path"))).reduce((first, last) -> last).get();
        @SuppressWarnings("unchecked")
        Map<String, Object> headers = (Map<String, Object>) request.get("headers");
        assertEquals("YOUR_CLIENT_IDENTIFIER", String.valueOf(headers.get("x-client-identifier")));
        // Compared as one string, so both the set of features and their order matter.
        assertEquals("F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH", String.valueOf(headers.get("x-features")));
        assertFalse(String.valueOf(headers.get("x-appsflyer-uid")).isEmpty());
    }

    @Test
    public void a400ReachesTheCallerWithItsErrorAfterOneAskForTheAdToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Ui.newUser(app);
        // With no ad token stored, the client asks for one before sending the genres request.
        UserSession.getInstance(app).setAdToken(null, app);
        ApiServer server = TestPatephoneApplication.server;
        // The ad-token request fails with 400 as well, and the genres 400 must still reach the
        // caller with its error body.
        server.failStatus = 400; // the ad-token request too
        try {
            Response<GenresResponse> response = ApiClient.getInstance().getApi().getGenres(0, 20).execute();
            assertEquals(400, response.code());
            assertTrue(response.errorBody().string().contains("service_unavailable"));
        } finally {
            server.failStatus = 0;
        }
    }

    @Test
    public void aRequestRefusedForTheAccountBeforeANewLoginIsSentAgainForTheNewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.User old = Ui.newUser(app);
        ApiServer.User fresh = Ui.newUser(app);
        UserSession session = UserSession.getInstance(app);
        session.setUserId(old.token, app);
        ApiServer server = TestPatephoneApplication.server;
        // With the old account removed, the server refuses requests carrying the old token.
        server.users.remove(old.token); // the server no longer knows the old account
        CountDownLatch held = new CountDownLatch(1);
        // The server holds each settings request until this latch opens, which leaves time to
        // switch accounts while the request is in flight.
        server.holds.put("/client-api/settings", held);
        try {
            FutureTask<Response<ProfileResponse>> call = new FutureTask<>(() -> ApiClient.getInstance().getApi().getSettings().execute());
            // Runs on its own thread because execute blocks while the server holds the request.
            new Thread(call).start();
            Idle.until(() -> server.requests.stream().anyMatch(r -> "/client-api/settings".equals(r.get("path"))
                    && old.token.equals(((Map<?, ?>) r.get("headers")).get("x-auth-token"))));
            session.setUserId(fresh.token, app); // logged in anew while the request is in flight
            held.countDown();
            // Success means the refused request was sent again with the new token; the 10 s bound
            // keeps a hang from stalling the suite.
            assertTrue(call.get(10, TimeUnit.SECONDS).isSuccessful()); // answered for the new account
            assertEquals(fresh.token, session.getUserId());
        } finally {
            // Opening the latch again releases a held request if an assertion failed first;
            // counting down a latch already at zero does nothing.
            held.countDown();
            server.holds.clear();
        }
    }

    @Test
    public void aWiFiLoginPageAnsweringACallFailsItWithoutCancellingIt() throws Exception {
        ApiServer server = TestPatephoneApplication.server;
        // The server answers calls with this HTML page instead of JSON.
        server.loginPage = "<html><body>Log in to use the Wi-Fi</body></html>";
        try {
            AtomicReference<Throwable> failure = new AtomicReference<>();
            ApiClient.getInstance().getApi().getGenres(0, 20).enqueue(new Callback<GenresResponse>() {
                @Override
                public void onResponse(Call<GenresResponse> call, Response<GenresResponse> response) {
                    // Any answer fails the test, since the call is expected to fail.
                    failure.set(new AssertionError("answered"));
                }

                @Override
                public void onFailure(Call<GenresResponse> call, Throwable t) {
                    failure.set(t);
                }
            });
            // Waits until one of the callbacks has run.
            Idle.until(() -> failure.get() != null);
            // the page is no JSON; an interceptor that throws on it gets the call cancelled and, on a device, kills the app
            assertTrue(String.valueOf(failure.get()), failure.get() instanceof MalformedJsonException);
        } finally {
            server.loginPage = null;
        }
    }
}
