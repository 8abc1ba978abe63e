package com.zenvivex.patephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import apiserver.ApiServer;

import com.google.gson.Gson;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.GenresResponse;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startShowsToolbarWithAppName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void startMovesDeviceHistoryAndListenedBooksToTheAccountAndSendsUpThePushSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer.User user = Ui.newUser(app);
        keep(app, "viewed.json", 3, 4); // history and listened books kept on the device before the account
        keep(app, "cloud.json", 5);
        Prefs.setReceivePush(false, app); // the server's setting is on
        Ui.start();
        Idle.until(() -> Ui.playlist(user, "history").containsAll(Arrays.asList(3, 4))
                && Ui.playlist(user, "listened").contains(5) && !user.receivePush);
        assertFalse(new File(app.getFilesDir(), "viewed.json").exists());
        assertFalse(new File(app.getFilesDir(), "cloud.json").exists());
    }

    /** Writes these books to the file as BookStorage keeps them. */
    private static void keep(Application app, String file, int... bookIds) throws Exception {
        List<Book> books = new ArrayList<>();
        for (int id : bookIds) {
            books.add(Book.create(id, null));
        }
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(new Gson().toJson(books).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void apiClientReachesStandInWithHeaders() throws Exception {
        GenresResponse response = ApiClient.getInstance().getApi().getGenres(0, 20).execute().body();
        assertFalse(response.getGenres().isEmpty());

        Map<String, Object> request = TestPatephoneApplication.server.requests.stream() // the last, not another test's late call
                .filter(r -> "/client-api/genres".equals(r.get("path"))).reduce((first, last) -> last).get();
        @SuppressWarnings("unchecked")
        Map<String, Object> headers = (Map<String, Object>) request.get("headers");
        assertEquals("YOUR_CLIENT_IDENTIFIER", String.valueOf(headers.get("x-client-identifier")));
        assertEquals("F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH", String.valueOf(headers.get("x-features")));
        assertFalse(String.valueOf(headers.get("x-appsflyer-uid")).isEmpty());
    }
}
