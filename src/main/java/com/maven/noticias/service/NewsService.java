/*
 * Declares the news web service's endpoints as a Retrofit interface; Retrofit generates the
 * implementation and each method returns a Call that the caller executes or enqueues. The key
 * always travels as the "key" query parameter. The three auth methods post form fields, while the
 * article lists are fetched by page, by page and tag, or by timestamp and tag.
 */
package com.maven.noticias.service;

import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.model.User;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.News;
import com.maven.noticias.model.Prediction;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/** The news service (base URL R.string.urlWebserviceNoticias); every call takes the app key first. */
public interface NewsService {

    /**
     * Returns the service's name/value settings, which the splash stores and reads TipoAcesso
     * from.
     */
    @GET("labels")
    Call<ArrayList<Labels>> labels(@Query("key") String key);

    /**
     * FormUrlEncoded sends user and pass as a form body; the caller supplies the Content-Type
     * header value, which is sent as given.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<User> auth(@Query("key") String key, @Header("Content-Type") String contentType,
                    @Field("user") String user, @Field("pass") String pass);

    @FormUrlEncoded
    @POST("authToken")
    Call<User> authToken(@Query("key") String key, @Header("Content-Type") String contentType,
                         @Field("token") String token);

    /**
     * Unlike auth and authToken it takes no Content-Type parameter and answers with a type
     * declared inside LoginDialogSplash.
     */
    @FormUrlEncoded
    @POST("authSocialLogin")
    Call<LoginDialogSplash.MavenSocialResponse> authSocialLogin(@Query("key") String key, @Field("name") String name,
            @Field("email") String email, @Field("type") String type, @Field("photoUrl") String photoUrl);

    @GET("menu")
    Call<List<DrawerItem>> menuItems(@Query("key") String key);

    @GET("articles")
    Call<Content> articles(@Query("key") String key, @Query("page") int page);

    @GET("articles/tag")
    Call<Content> taggedArticles(@Query("key") String key, @Query("page") int page, @Query("tag") int tag);

    /**
     * Selects articles by a timestamp and tag instead of a page number.
     */
    @GET("articles/new")
    Call<Content> newArticles(@Query("key") String key, @Query("timestamp") long timestamp, @Query("tag") int tag);

    /**
     * Fetches a single item by its long id rather than a Content page.
     */
    @GET("article")
    Call<News> article(@Query("key") String key, @Query("id") long id);

    @GET("search")
    Call<Content> search(@Query("key") String key, @Query("q") String query, @Query("page") int page);

    @GET("suggestions")
    Call<List<Prediction>> suggestions(@Query("key") String key, @Query("q") String query);
}
