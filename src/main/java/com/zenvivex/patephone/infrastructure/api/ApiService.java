/*
 * Declares the backend's HTTP endpoints for Retrofit, which turns each method into a Call that
 * ApiClient's OkHttp client sends through its header and response interceptors. Every path starts
 * with a slash, so it resolves against the host of the base URL set in ApiClient.init. List
 * endpoints page with p and, where present, a limit l. Two nested classes carry JSON request
 * bodies, and some methods declare timeout pseudo-headers that the header interceptor reads and
 * strips before sending.
 */
package com.zenvivex.patephone.infrastructure.api;

import androidx.annotation.Keep;

import com.zenvivex.patephone.infrastructure.model.AuthorResponse;
import com.zenvivex.patephone.infrastructure.model.AuthorsResponse;
import com.zenvivex.patephone.infrastructure.model.BannersResponse;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.BookResponse;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;
import com.zenvivex.patephone.infrastructure.model.CollectionResponse;
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;
import com.zenvivex.patephone.infrastructure.model.GenresResponse;
import com.zenvivex.patephone.infrastructure.model.LoginResponse;
import com.zenvivex.patephone.infrastructure.model.PlaylistResponse;
import com.zenvivex.patephone.infrastructure.model.Progress;
import com.zenvivex.patephone.infrastructure.model.ProgressResponse;
import com.zenvivex.patephone.infrastructure.model.ProgressesResponse;
import com.zenvivex.patephone.infrastructure.model.ProfileResponse;
import com.zenvivex.patephone.infrastructure.model.SalesResponse;
import com.zenvivex.patephone.infrastructure.model.SubscriptionStateResponse;
import com.zenvivex.patephone.infrastructure.model.SubscriptionsResponse;
import com.zenvivex.patephone.infrastructure.model.TitledBooksResponse;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The no-argument form gets the front banners; the overload taking a genre id gets that
     * genre's banners.
     */
    @GET("/client-api/newandworthy/banner")
    Call<BannersResponse> getBanners();

    /**
     * The page goes out as a query parameter, so page 2 becomes ?p=2.
     */
    @GET("/client-api/books/editorschoice")
    Call<TitledBooksResponse> getEditorsChoiceBooks(
            @Query("p") int page);

    @GET("/client-api/collections")
    Call<CollectionsResponse> getCollections(
            @Query("p") int page, @Query("l") int limit);

    /**
     * Retrofit matches path parameters by name, so the argument order need not follow the URL:
     * bookId 7 in playlist fav gives /client-api/playlist/fav/remove/7.
     */
    @DELETE("/client-api/playlist/{playlist}/remove/{id}")
    Call<BaseResponse> removeFromList(@Path("id") int bookId, @Path("playlist") String playlist);

    /**
     * With only the Gson converter registered, the tags string is sent as a quoted JSON string
     * rather than raw text.
     */
    @POST("/client-api/playlist/{playlist}/add/{id}")
    Call<BaseResponse> addToList
            (@Path("id") int bookId, @Path("playlist") String playlist, @Body String tags);

    @GET("/client-api/collections/{id}")
    Call<CollectionResponse> getCollection(@Path("id") long id);

    @GET("/client-api/collections/{id}/books")
    Call<BooksResponse> getCollectionBooks(@Path("id") long id, @Query("p") int page);

    @GET("/client-api/genres/{id}/collections")
    Call<CollectionsResponse> getGenreCollections(@Path("id") long id, @Query("p") int page, @Query("l") int limit);

    /**
     * Posts the whole profile object as JSON and gets a profile reply back.
     */
    @POST("/client-api/settings")
    Call<ProfileResponse> updateSettings(@Body ProfileResponse.Profile profile);

    @POST("/client-api/settings/progress")
    Call<BaseResponse> sendProgress(@Body Progress progress);

    @GET("/client-api/books/{id}")
    Call<BookResponse> getBook(@Path("id") String id);

    /**
     * Fields are form-encoded, so pushId is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("/client-api/push/track")
    Call<BaseResponse> trackPush(@Field("token") String token, @Field("pushId") long pushId);

    @FormUrlEncoded
    @POST("/client-api/device/register")
    Call<BaseResponse> registerGcmToken(
            @Field("token") String token,
            @Field("oldToken") String oldToken,
            @Field("version") String version
    );

    /**
     * Booleans and doubles are sent as their string forms, as in click=true&duration=1.5.
     */
    @FormUrlEncoded
    @POST("/client-api/ad/track")
    Call<BaseResponse> trackAd(@Field("provider") String provider,
                                   @Field("adType") String adType,
                                   @Field("click") boolean click,
                                   @Field("duration") double duration);

    /**
     * These pseudo-headers give this call 5 s to connect and 60 s to read and write; ApiClient
     * removes them before the request leaves.
     */
    @Headers({
            "CONNECT_TIMEOUT:5000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:60000"})
    @POST("/client-api/auth/playInAppLogin")
    Call<LoginResponse> loginWithPlay(@Body List<BuySubscriptionRequest> requests);

    /**
     * Each part brings its own name and content headers, built by the caller.
     */
    @Multipart
    @POST("/client-api/feedback/post")
    Call<BaseResponse> postFeedback(
            @Part MultipartBody.Part title,
            @Part MultipartBody.Part description,
            @Part MultipartBody.Part email,
            @Part MultipartBody.Part logs
            );

    @GET("/client-api/collections/recent")
    Call<CollectionsResponse> getRecentCollections();

    @GET("/client-api/settings/progress/{id}")
    Call<ProgressResponse> getProgress(@Path("id") int id);

    @GET("/client-api/genres")
    Call<GenresResponse> getGenres(@Query("p") int page, @Query("l") int limit);

    @GET("/client-api/genres/{id}/banner")
    Call<BannersResponse> getBanners(@Path("id") long id);

    @GET("/client-api/books/{id}/recommendations")
    Call<BooksResponse> getBookRecommendations(@Path("id") long id, @Query("p") int page);

    @GET("/client-api/genres/{id}/subgenres")
    Call<GenresResponse> getSubgenres(@Path("id") long id, @Query("p") int page, @Query("l") int limit);

    @GET("/client-api/search/book")
    Call<BooksResponse> searchBooks(@Query("search_string") String query);

    /**
     * Same timeout pseudo-headers as loginWithPlay: 5 s to connect, 60 s to read and write.
     */
    @Headers({
            "CONNECT_TIMEOUT:5000",
            "READ_TIMEOUT:60000",
            "WRITE_TIMEOUT:60000"})
    @POST("/client-api/inapp/sync/play")
    Call<SubscriptionStateResponse> syncInAppPurchases(@Body List<BuySubscriptionRequest> requests);

    @GET("/client-api/subscription/list")
    Call<SubscriptionsResponse> getSubscriptionList();

    @GET("/client-api/author/{id}")
    Call<AuthorResponse> getAuthor(@Path("id") long id);

    @GET("/client-api/author/{id}/books")
    Call<BooksResponse> getAuthorBooks(@Path("id") long id, @Query("p") int page);

    @GET("/client-api/genres/{id}/books/chart/now")
    Call<BooksResponse> getChartBooks(@Path("id") long id, @Query("p") int page, @Query("l") int limit);

    @GET("/client-api/search/author")
    Call<AuthorsResponse> searchAuthors(@Query("search_string") String query);

    /**
     * The list is sent as a JSON array of StatsRecord objects.
     */
    @POST("/client-api/stat/writeDuration/bulk")
    Call<BaseResponse> sendWriteDurationStats(@Body List<StatsRecord> stats);

    @GET("/client-api/subscription/status")
    Call<SubscriptionStateResponse> getSubscriptionStatus();

    @GET("/client-api/books/{id}/chapters")
    Call<ChaptersResponse> getBookChapters(@Path("id") long id);

    @GET("/client-api/search/reader")
    Call<AuthorsResponse> searchReaders(@Query("search_string") String query);

    @POST("/client-api/ad/stat/bulk")
    Call<BaseResponse> sendAdStats(@Body List<StatsRecord> stats);

    @GET("/client-api/sales/completed")
    Call<SalesResponse> getSales();

    @GET("/client-api/search/book/prefix")
    Call<BooksResponse> searchBooksByPrefix(@Query("search_string") String query);

    /**
     * Batch form of sendProgress; the list goes out as a JSON array.
     */
    @POST("/client-api/settings/progress/multi")
    Call<BaseResponse> sendProgressList(@Body List<Progress> progressMulti);

    @GET("/client-api/settings")
    Call<ProfileResponse> getSettings();

    @GET("/client-api/search/author/prefix")
    Call<AuthorsResponse> searchAuthorsByPrefix(@Query("search_string") String query);

    /**
     * ApiClient calls this synchronously while handling a 400; its path ends with /ad/token, which
     * that handler excludes from fetching an ad token again.
     */
    @GET("/client-api/ad/token")
    Call<BaseResponse> getAdToken();

    @GET("/client-api/search/reader/prefix")
    Call<AuthorsResponse> searchReadersByPrefix(@Query("search_string") String query);

    @GET("/client-api/settings/progress/all")
    Call<ProgressesResponse> getProgresses();

    @FormUrlEncoded
    @POST("/client-api/auth/externalToken")
    Call<LoginResponse> loginWithExternalToken(@Field("externalToken") String token);

    /**
     * As in addToList, the email goes out as a JSON string literal.
     */
    @POST("/client-api/auth/createNewUser")
    Call<LoginResponse> createNewUser(@Body String email);

    @GET("/client-api/playlist/{playlist}/products")
    Call<PlaylistResponse> getList(@Path("playlist") String playlist);

    @Keep
    final class BuySubscriptionRequest {
        final String data;
        final String signature;

        public BuySubscriptionRequest(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }

        public String getData() {
            return data;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * One stats entry whose field names become the JSON keys, so product_id is written exactly as
     * named.
     */
    @Keep
    final class StatsRecord {
        public final int product_id;
        public final int duration;
        public final boolean stream;

        public StatsRecord(int product_id, int duration, boolean stream) {
            this.product_id = product_id;
            this.duration = duration;
            this.stream = stream;
        }
    }
}
