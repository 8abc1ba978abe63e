package com.zenvivex.patephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.widget.Toolbar;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.GenresResponse;
import com.zenvivex.patephone.ui.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void apiClientReachesStandInWithHeaders() throws Exception {
        GenresResponse response = ApiClient.getInstance().getApi().getGenres(0, 20).execute().body();
        assertFalse(response.getGenres().isEmpty());

        Map<String, Object> request = TestPatephoneApplication.server.requests.get(
                TestPatephoneApplication.server.requests.size() - 1);
        @SuppressWarnings("unchecked")
        Map<String, Object> headers = (Map<String, Object>) request.get("headers");
        assertEquals("YOUR_CLIENT_IDENTIFIER", String.valueOf(headers.get("x-client-identifier")));
        assertEquals("F_SHARD,FREE_BOOKS,V2_CATALOG,JWT_AUTH", String.valueOf(headers.get("x-features")));
        assertFalse(String.valueOf(headers.get("x-appsflyer-uid")).isEmpty());
    }
}
