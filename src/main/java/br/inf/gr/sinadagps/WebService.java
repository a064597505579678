/*
 * Retrofit interface for the server's REST calls: login session, devices, positions,
 * notifications, reports and commands. Each method returns a Call that callers enqueue, for
 * example with WebServiceCallback. Paths starting with a slash resolve from the host root of the
 * base URL. Report methods pass their from and to strings as query parameters unchanged, so the
 * caller decides their format.
 */
package br.inf.gr.sinadagps;

import br.inf.gr.sinadagps.Model.Command;
import br.inf.gr.sinadagps.Model.CommandType;
import br.inf.gr.sinadagps.Model.Device;
import br.inf.gr.sinadagps.Model.Notification;
import br.inf.gr.sinadagps.Model.Position;
import br.inf.gr.sinadagps.Model.Report.DeviceEvent;
import br.inf.gr.sinadagps.Model.Report.Route;
import br.inf.gr.sinadagps.Model.Report.Stops;
import br.inf.gr.sinadagps.Model.Report.Summary;
import br.inf.gr.sinadagps.Model.Report.Trip;
import br.inf.gr.sinadagps.Model.SetNotification;
import br.inf.gr.sinadagps.Model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface WebService {

    /**
     * Sends every value as a query parameter while declaring a JSON content type.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/users/notifications")
    Call<SetNotification> setNotification(@Query("id") long id, @Query("type") String type, @Query("userId") long userId, @Query("web") boolean web);


    @GET("/api/users/notifications")
    Call<List<Notification>> getNotification();

    @GET("/api/devices")
    Call<List<Device>> getDevices();

    /**
     * Same path as getPositions but with no query parameters.
     */
    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getLastPositions();

    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId, @Query("id") long positionId);


    /**
     * Sends email and password as form-encoded fields.
     */
    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);


    /**
     * Retrofit expands the array into one deviceId parameter per element, e.g. {3, 7} gives
     * deviceId=3&deviceId=7.
     */
    @GET("/api/reports/events")
    @Headers("Accept: application/json")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceId, @Query("from") String dateFrom, @Query("to") String end);

    @GET("/api/reports/summary")
    @Headers("Accept: application/json")
    Call<List<Summary>> getSummary(@Query("deviceId") long deviceId, @Query("from") String dateFrom, @Query("to") String end);


    @GET("/api/reports/stops")
    @Headers("Accept: application/json")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String dateFrom, @Query("to") String end);

    @GET("/api/reports/route")
    @Headers("Accept: application/json")
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId, @Query("from") String dateFrom, @Query("to") String end);

    @GET("/api/reports/trips")
    @Headers("Accept: application/json")
    Call<List<Trip>> getTrip(@Query("deviceId") long deviceId, @Query("from") String dateFrom, @Query("to") String end);


    /**
     * With no leading slash, this path resolves relative to the base URL's path, unlike the other
     * endpoints.
     */
    @GET("api/commands/types")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    /**
     * Retrofit's converter serializes the Command as the request body.
     */
    @POST("/api/commands/send")
    Call<Command> sendCommand(@Body Command command);
}
