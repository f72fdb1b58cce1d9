/*
 * Holds one shared OkHttp client together with the REST endpoint paths and URLs it talks to.
 * setCredentials builds the client with HTTP digest authentication and an authentication cache.
 * getClient builds it on first use from the login saved through CommonUtils, and clearClient drops
 * it so the next getClient call rebuilds it. The host can be overridden by a system property, and
 * the base URL appends the REST version path to it.
 */
package br.com.lanvitec.util;

import br.com.lanvitec.LanviTecApplication;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkManager {

    public static final String CONTACTS_ENDPOINT = "/customers";
    public static final String COURTS_ENDPOINT = "/courts";
    public static final String SPORTS_ENDPOINT = "/sports";
    public static final String EVENTS_ENDPOINT = "/events";
    public static final String PAYMENTS_ENDPOINT = "/payments";
    /**
     * Format string: the event id is filled in with String.format before use, e.g. id 42 gives
     * /events/42/payment-info.
     */
    public static final String PAYMENT_INFO_ENDPOINT = "/events/%d/payment-info";
    public static final String INSTRUCTORS_ENDPOINT = "/instructors";
    public static final String LOGIN_ENDPOINT = "/me";
    public static final String SPORT_CENTER_ENDPOINT = "/sport-center";
    private static NetworkManager mSingleton;
    /**
     * Content type for JSON request bodies sent with this client.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by the cache interceptor and the authenticator decorator. It is a ConcurrentHashMap
     * because OkHttp can run calls on several threads at once.
     */
    private final Map<String, CachingAuthenticator> mAuthCache = new ConcurrentHashMap<>();
    private OkHttpClient mClient;
    private DigestAuthenticator mAuthenticator;
    private HttpLoggingInterceptor mLogging;

    private NetworkManager(){
        mLogging = new HttpLoggingInterceptor();
        // The logging interceptor is installed but set to NONE, so nothing is logged until the
        // level is raised.
        mLogging
                .setLevel(HttpLoggingInterceptor.Level.NONE);
    }

    public static NetworkManager getInstance(){
        if (mSingleton == null) mSingleton = new NetworkManager();
        return mSingleton;
    }

    public void setCredentials(String user, String password){
        mAuthenticator = new DigestAuthenticator(
                new Credentials(user, password));
        // Emptied so that digest state kept for earlier credentials is not reused for the new
        // user.
        mAuthCache.clear();
        // The read timeout is three times the connect and write timeouts. The authenticator
        // answers 401 digest challenges, and the decorator stores the result in mAuthCache, where
        // the interceptor can use it to authorise later requests up front.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .addInterceptor(mLogging)
                .addInterceptor(new AuthenticationCacheInterceptor(mAuthCache))
                .authenticator(new CachingAuthenticatorDecorator(mAuthenticator, mAuthCache))
                .build();
    }

    public String getBaseURL(){
        return getHostname() + "/api/rest/v2";
    }

    /**
     * The system property lanvitec.hostname, when set, points the app at another server.
     */
    public String getHostname(){
        return System.getProperty("lanvitec.hostname", "https://manager.courts.example");
    }

    public String getWebAppBaseURL(){
        return "https://www.courts.example/api";
    }

    public String getTimeStamp(){
        // Current epoch milliseconds as a "t=" pair, different on each call.
        return "t=" + new Date().getTime();
    }

    public OkHttpClient getClient(){
        // Lazy build from the last email used to log in and the password stored for it.
        if (mClient == null){
            String username = CommonUtils.getLastAttemptEmailForLogin(LanviTecApplication.getAppContext());
            String password = CommonUtils.getLoginData(username, LanviTecApplication.getAppContext());
            setCredentials(username, password);
        }
        return mClient;
    }

    public void clearClient(){
        // Only forgets the client. The auth cache and authenticator stay until the next
        // setCredentials, which the next getClient triggers.
        mClient = null;
    }
}
