/*
 * Talks to the app server over Retrofit to register this device's phone number and keep its GCM id
 * in sync. login posts the number and GCM id. When the server reports that the number already
 * exists, alreadyExists asks for a recovery code, and a correct code leads to getUserIdAndUpdate,
 * which looks up the user's id and calls updateLogin to PUT the current GCM id. Every failure
 * passes through retry, which shares one static counter across all requests and can start a silent
 * GCM refresh on a 401. Results reach the UI only through the static login context, cast to
 * MainActivity, which releaseContext clears so that late callbacks show nothing.
 */
package com.calvitro.ok.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvitro.ok.MainActivity;
import com.calvitro.ok.R;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.models.Feedback;
import com.calvitro.ok.models.NotificationReply;
import com.calvitro.ok.models.NotificationSendItem;
import com.calvitro.ok.models.Register;
import com.calvitro.ok.models.ServerResponse;
import com.calvitro.ok.models.UserNotification;
import com.calvitro.ok.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Class that manages the retrofit client associated with the user account
 */

public class Client {

    static final String LOG_TAG = "RETROFIT";
    /**
     * Base endpoint prefixed to every ClientInterface path.
     */
    public static final String URL = "https://ok-server.example";
    /**
     * Login activity set by login and read by alreadyExists and showResult; it must be a
     * MainActivity, since both cast it.
     */
    private static Context mContext;
    /**
     * Context used to request a new GCM id when a call returns 401; it is set separately through
     * setRefreshContext.
     */
    private static Context mRefreshContext;
    /**
     * Set when retry starts a 401 refresh and cleared only by a silent showResult, so a second 401
     * does not start another refresh while one is pending.
     */
    static Boolean refreshInProgress = false;

    /**
     * One counter shared by all requests; each success resets it to 0, and failures of different
     * requests count against the same budget.
     */
    static AtomicInteger retries = new AtomicInteger();
    /**
     * Allows three attempts in all: the first two failures raise the count to 1 and 2 and are
     * retried, and the third reaches 3 and stops.
     */
    private static final int NUM_RETRIES = 3;

    /**
     * Initialize retrofit adapter
     */
    public static ClientInterface initRestAdapter() {
        // A new OkHttp client and adapter are built on every call; nothing is reused between
        // requests.
        OkHttpClient client = new OkHttpClient();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setEndpoint(URL)
                .build();

        return restAdapter.create(ClientInterface.class);
    }

    /**
     * Get the user registered with the given number and update its GCM id
     *
     * @param numberEntered
     */
    public static void getUserIdAndUpdate(final String numberEntered) {
        Callback<List<Register>> callbackGet = new Callback<List<Register>>() {
            @Override
            public void success(List<Register> registers, Response response) {
                retries.set(0);
                //Verify that only one user is saved to avoid saving wrong id
                if (registers.size() == 1) {
                    // Given the size check, this loop runs exactly once.
                    for (int i = 0; i < registers.size(); i++) {
                        // If the user is found, save this new ID
                        SharedPreferenceController.getInstance().setPhoneId(registers.get(i).getId());
                        // The number must be stored before updateLogin, because updateLogin builds
                        // its request body from the stored number.
                        SharedPreferenceController.getInstance().setNumberFirstTime(numberEntered);
                        // And save GCM key
                        updateLogin(registers.get(i).getId(), false);
                        Log.v(LOG_TAG, "Get user success: " + registers.get(i).toString());
                    }
                } else {
                    showResult(false, false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                //It might happen no user matches number!!
                Utils.logResponse(LOG_TAG, error);
                if (retry(error, retries)) {
                    Log.v(LOG_TAG, "Retrying after error...");
                    // A retry calls the whole method again with a fresh callback, while the shared
                    // counter carries the attempt count forward.
                    getUserIdAndUpdate(numberEntered);
                } else {
                    showResult(false, false);
                }
            }
        };
        Client.initRestAdapter().getLoginController(numberEntered, Utils.encodeCredentialsForBasicAuthorization(), callbackGet);
    }


    /**
     * Update gcm ID within the id identified by "userId"
     * In case of error, it is checked whether or not this is a timeout exception or
     * a server error to repeat the request.
     *
     * @param userId
     * @param silently - if update is triggered silently (after check version)
     */
    public static void updateLogin(final String userId, final Boolean silently) {
        Callback<Register> callbackUpdate = new Callback<Register>() {
            @Override
            public void success(Register register, Response response) {
                retries.set(0);
                Log.v(LOG_TAG, "Success: " + register.toString());
                // With silently true, showResult only clears the refresh flag and shows nothing.
                showResult(true, silently);
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.logResponse(LOG_TAG, error);
                if (retry(error, retries)) {
                    Log.v(LOG_TAG, "Retrying after error...");
                    updateLogin(userId, silently);
                } else {
                    showResult(false, silently);
                }
            }
        };
        // The body is built from stored values, the number saved at login and the current GCM id,
        // not from the method's parameters.
        Client.initRestAdapter().updateLoginController(userId,
                new Register(SharedPreferenceController.getInstance().getNumberFirstTime(),
                        SharedPreferenceController.getInstance().getIdGCM()),
                Utils.encodeCredentialsForBasicAuthorization(), callbackUpdate);
    }


    /**
     * Check in the server if the number of the device is already associated with an account
     * In case of error, it is checked whether or not this is a timeout exception or
     * a server error to repeat the request.
     *
     * @param context
     * @param numberEntered
     */
    public static void login(final Context context, final String numberEntered) {
        // Kept so that the recovery dialog and the result messages can reach the activity; the
        // retry below passes mContext, which may be null by then if releaseContext ran.
        mContext = context;

        Callback<Register> callback = new Callback<Register>() {
            @Override
            public void success(Register register, Response response) {
                //Set retries to zero after success to enable more retries if needed
                retries.set(0);
                //Save the phoneid of the new user
                SharedPreferenceController.getInstance().setPhoneId(register.getId());
                // On success only the phone id and the number are stored; no message is shown.
                SharedPreferenceController.getInstance().setNumberFirstTime(numberEntered);

                Log.v(LOG_TAG, "Success: " + register.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                String serverError = Utils.logResponse(LOG_TAG, error);
                final String errorExists = "already exists";
                // The "already exists" body is checked before retrying, so that case opens the
                // recovery dialog instead of using up retries.
                if (serverError != null && serverError.contains(errorExists)) {
                    alreadyExists(numberEntered);
                } else if (retry(error, retries)) {
                    Log.v(LOG_TAG, "Retrying after error...");
                    login(mContext, numberEntered);
                } else {
                    showResult(false, false);
                }
            }
        };
        Client.initRestAdapter().loginController(new Register(numberEntered,
                        SharedPreferenceController.getInstance().getIdGCM()), Utils.encodeCredentialsForBasicAuthorization(),
                callback);
    }

    /**
     * Display message to enter a code if the number already exists in the server
     *
     * @param numberEntered
     */
    private static void alreadyExists(final String numberEntered) {
        final MainActivity activity = (MainActivity) mContext;
        // A null context means the activity was released, so no dialog is built.
        if (activity == null) {
            return;
        }
        final LinearLayout layout = new LinearLayout(activity);
        final TextView tvMessage = new TextView(activity);
        final EditText etInput = new EditText(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins are given in pixels.
        params.setMargins(30, 20, 30, 0);
        tvMessage.setText(activity.getString(R.string.recover_enter));
        tvMessage.setLayoutParams(params);
        etInput.setSingleLine();
        // The phone input type brings up a numeric keypad for entering the code.
        etInput.setInputType(InputType.TYPE_CLASS_PHONE);
        etInput.setLayoutParams(params);
        etInput.setText("");
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tvMessage);
        layout.addView(etInput);

        // Both buttons get null listeners here and are wired up in onShow, because the default
        // button handling would close the dialog on any click, including a wrong code;
        // setCancelable(false) makes the user choose a button.
        final AlertDialog alert = new AlertDialog.Builder(activity)
                .setMessage(String.format(activity.getString(R.string.recover_number), numberEntered))
                .setPositiveButton(activity.getString(R.string.validate), null)
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setCancelable(false).setView(layout).create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // The dialog's buttons exist only once it is shown, which is why the listeners are
                // attached here.
                Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The expected code is the hashCode of the reversed number, made
                        // non-negative, cut to its first five digits; e.g. a check of 123456789
                        // requires the input "12345". Spaces in the input are ignored.
                        int check = new StringBuilder(numberEntered).reverse().toString().hashCode();
                        String code = etInput.getText().toString().replace(" ", "");
                        //Negative to positive
                        if (check < 0)
                            check = -check;
                        if (code.equals(String.valueOf(check).substring(0, 5))) {
                            etInput.setError(null);
                            alert.dismiss();
                            //User has insert correct number, update saved number with new GCM id
                            getUserIdAndUpdate(numberEntered);
                        } else {
                            //Alert not verified
                            etInput.setError(activity.getString(R.string.text_mandatory));
                        }
                    }
                });
                Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        alert.dismiss();
                        // Cancelling reports a failure to the login activity.
                        showResult(false, false);
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Display if the number could be verified in the server
     *
     * @param isValidated
     * @param silently
     */
    private static void showResult(boolean isValidated, boolean silently) {
        // Silent calls never touch the UI; they only end a 401 refresh.
        if (silently) {
            refreshInProgress = false;
        } else if (mContext != null) {
            MainActivity activity = (MainActivity) mContext;
            if (isValidated) {
                Toast.makeText(activity, activity.getString(R.string.successfully_validated), Toast.LENGTH_LONG).show();
            } else {
                // On failure MainActivity.getDialog is called, and what it shows is up to the
                // activity.
                activity.getDialog();
            }
        }
    }


    /**
     * Decides whether a failed call is repeated, counting attempts in the given counter. A 401
     * first starts one silent GCM refresh through mRefreshContext, guarded by refreshInProgress.
     * Any HTTP response other than 400 or 404, 401 included, is retried while the incremented
     * count stays below NUM_RETRIES, and socket timeouts without a response are retried the same
     * way. Other network errors, 400, 404 and an exhausted count all reset the counter to 0 and
     * return false.
     */
    public static boolean retry(RetrofitError error, AtomicInteger retries) {
        Response resp = null;
        if (error != null) {
            resp = error.getResponse();
        }
        if (resp != null && (resp.getStatus() == 401)) {
            if (!refreshInProgress) {
                refreshInProgress = true;
                //Unauthorized: request a new GCM id
                Utils.requestGcmId(mRefreshContext, true);
            }
        }
        // For repeated 500 responses, counts 1 and 2 return true, while count 3 falls through to
        // the reset below.
        if (resp != null
                && resp.getStatus() != 404
                && resp.getStatus() != 400) {
            Log.v(LOG_TAG, "STATUS_CODE_RETRY!");
            if (retries.incrementAndGet() < NUM_RETRIES) {
                return true;
            }
        }
        // A response-bearing error is not of the NETWORK kind, so an exhausted or non-retried HTTP
        // error is logged in the else branch and ends here.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            if (error.getCause() instanceof SocketTimeoutException) {
                if (retries.incrementAndGet() < NUM_RETRIES) {
                    return true;
                }
                Log.v(LOG_TAG, "Failed after retrying");
            } else {
                Log.v(LOG_TAG, "Failed (no connection):" + error.getCause());
            }
        } else {
            Log.v(LOG_TAG, "Failed (no network):" + error.getCause());
        }
        // Resetting gives the next request a full attempt budget.
        retries.set(0);
        return false;
    }

    public static void setRefreshContext(Context context) {
        // requestGcmId in retry receives whatever context was set last, or null if none was ever
        // set.
        Client.mRefreshContext = context;
    }

    /**
     * Drops the login's activity when it is destroyed, so that no result is shown on it
     */
    public static void releaseContext(Context context) {
        // Cleared only when the same instance is passed, so an older activity being destroyed does
        // not drop a newer login activity's context.
        if (mContext == context) {
            mContext = null;
        }
    }

    /**
     * Asynchronous endpoints: each method returns void and delivers its result to the Callback,
     * and every call carries the Basic auth header built by Utils.
     */
    public interface ClientInterface {

        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        @POST("/api/appusers/")
        void loginController(
                @Body Register user,
                @Header("Authorization") String authorization,
                Callback<Register> callback
        );


        /**
         * Looks up users through the login query; getUserIdAndUpdate accepts the result only when
         * it holds exactly one user.
         */
        @GET("/api/appusers/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void getLoginController(
                @Query("login") String login,
                @Header("Authorization") String auth,
                Callback<List<Register>> callback
        );

        /**
         * uid fills the {uid} path segment, and the body carries the number and GCM id.
         */
        @PUT("/api/appusers/{uid}/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void updateLoginController(
                @Path("uid") String uid,
                @Body Register user,
                @Header("Authorization") String auth,
                Callback<Register> callback
        );

        @PUT("/api/appnotifications/{nid}/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void updateNotificationController(
                @Path("nid") String uid,
                @Body NotificationSendItem notif,
                @Header("Authorization") String auth,
                Callback<NotificationSendItem> callback
        );

        @POST("/api/appnotifications/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void addNotificationController(
                @Body NotificationSendItem notif,
                @Header("Authorization") String auth,
                Callback<NotificationSendItem> callback
        );

        @POST("/api/reply/{hid}/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void replyController(
                @Path("hid") String uid,
                @Body NotificationReply ok,
                @Header("Authorization") String auth,
                Callback<ServerResponse> callback
        );

        @POST("/api/feedback/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void feedbackController(
                @Body Feedback feedback,
                @Header("Authorization") String auth,
                Callback<ServerResponse> callback
        );

        /**
         * The only endpoint that also sends an Accept-Language header, whose value is supplied by
         * the caller.
         */
        @POST("/api/notify/{id}/")
        @Headers({"Content-Type: application/json", "User-Agent: curl"})
        void notifyController(
                @Path("id") String uid,
                @Body UserNotification user,
                @Header("Accept-Language") String language,
                @Header("Authorization") String auth,
                Callback<ServerResponse> callback
        );

    }
}
