/*
 * Base Retrofit callback that passes only successful HTTP responses to the subclass's onSuccess
 * and sends the rest to one shared failure handler. Unsuccessful statuses become a
 * ServiceException carrying the status message, so onFailure handles them alongside network
 * errors.
 */
package br.inf.gr.sinadagps;

import android.content.Context;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class WebServiceCallback<T> implements Callback<T> {
    private Context context;
    String text;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {

            // Wrapping the status message lets onFailure match texts such as Unauthorized or Bad
            // Request.
            onFailure(call, new ServiceException(response.message()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // text separates server errors from connection errors; only the two message checks below
        // show a toast.
        if (t instanceof ServiceException) {
            text = context.getString(R.string.error_general);
        } else {
            text = context.getString(R.string.error_connection);
        }

        if ("Unauthorized".equals(t.getMessage())) {

            Toast.makeText(context, "Incorrect Username and Password", Toast.LENGTH_LONG).show();
        }

        if ("Bad Request".equals(t.getMessage())) {

            Toast.makeText(context, context.getString(R.string.txt_user_error), Toast.LENGTH_LONG).show();
        }
    }
}
