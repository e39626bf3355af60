package com.teldelor.demo.tools.request

import android.os.Handler
import android.text.TextUtils
import android.util.Pair
import com.teldelor.demo.models.Event
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.User
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.AppStatus
import com.teldelor.demo.tools.json.BooleanConverterFactory
import com.teldelor.demo.tools.json.BooleanSerializer
import com.teldelor.demo.tools.json.JodaDateTimeSerializer
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.joda.time.DateTime
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Each instance holds a main-thread Handler and reads the API base URL once at construction, so a
 * base URL changed later in settings is only seen by new instances.
 */
class ApiRequest {

    /**
     * Resolved against the Retrofit base URL; getLeadCapturePermission sends getlc=true unless
     * told otherwise and expects a Boolean reply, parsed by the Boolean converters registered in
     * the companion.
     */
    interface ApiService {
        @GET("profileappnew")
        fun getLeadCapturePermission(@Query("getlc") getlc: String = "true",
                                     @Query("exhibitor_id") exhibitorId: Long): Call<Boolean>
    }

    /**
     * Both calls target the same endpoint, one by account_id and one by barcode; the leading slash
     * makes Retrofit resolve the path from the host root, ignoring any path in the base URL.
     */
    interface ScanApi {

        @GET("/api/account/getByBarcode")
        fun getPersonByAccount(@Query("account_id") account: Long): Call<Person>

        @GET("/api/account/getByBarcode")
        fun getPersonByBarcode(@Query("barcode") barcode: String): Call<Person>
    }

    /**
     * Results from OkHttp's worker threads are posted through this to the main looper before
     * listeners run.
     */
    val handler = Handler(AppDelegate.instance.context.mainLooper)

    /**
     * If this is null or does not parse, prepareUrl returns null.
     */
    private val apiURL: String? = AppDelegate.instance.commonSettings.apiUrl

    /**
     * Posts the credentials as a form body to oauth/authorize. The empty header map is passed
     * where query parameters go, so it adds nothing to the URL. Both maps are HashMaps, which
     * selects the Map-based receivePost overload, and eid is included only when an event is
     * selected. The reply reaches receiver with TAG_REQUEST_LOGIN.
     */
    @Throws(IOException::class)
    fun loginRequest(userName: String, password: String, receiver: ApiCommunicatorReceiver) {
        val header = HashMap<String, String>()
        val params = HashMap<String, String>()
        params["username"] = userName
        params["password"] = password
        params["client_id"] = "iTest"
        params["redirect_uri"] = "token"
        params["android"] = "true"
        params["response_type"] = "code"
        if (AppDelegate.instance.event != null) {
            params["eid"] = java.lang.Long.toString(AppDelegate.instance.event!!.id)
        }
        receivePost("oauth", "authorize", header, params, TAG_REQUEST_LOGIN, receiver)

    }

    /**
     * Passes a null method, so the URL is the base plus entity and the query parameters.
     */
    @Throws(IOException::class)
    fun receiveGet(entity: String, paramsValues: Map<String, String>, tag: String,
                   receiver: ApiCommunicatorReceiver) {
        receiveGet(entity, null, paramsValues, tag, receiver)
    }

    /**
     * Same flow as receiveGet but sent on clientSimple, which lacks eventIdInterceptor, so nothing
     * set by updateEvent or updateUser is applied to this request.
     */
    @Throws(IOException::class)
    fun simpleGet(entity: String, method: String?, paramsValues: Map<String, String>?, tag: String,
                  receiver: ApiCommunicatorReceiver) {

        val url = prepareUrl(entity, method, paramsValues)

        doGetRequest(clientSimple, url, object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                if (error != null) {
                    // -1000 comes only from the offline check in doGetRequest; -1001 failures and
                    // HTTP status codes go to receiveError.
                    if (error.statusCode == -1000) {
                        receiver.noInternetConnection(tag)
                    } else {
                        receiver.receiveError(error.statusCode, error.message, tag)
                    }
                } else {
                    receiver.receiveResponse(response, tag)
                }
            }
        })
    }

    /**
     * Main GET path: builds the URL and sends it on client, so the event and user interceptor
     * applies.
     */
    @Throws(IOException::class)
    fun receiveGet(entity: String, method: String?, paramsValues: Map<String, String>?, tag: String,
                   receiver: ApiCommunicatorReceiver) {
        val url = prepareUrl(entity, method, paramsValues)

        doGetRequest(client, url, object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                if (error != null) {
                    if (error.statusCode == -1000) {
                        receiver.noInternetConnection(tag)
                    } else {
                        receiver.receiveError(error.statusCode, error.message, tag)
                    }
                } else {
                    receiver.receiveResponse(response, tag)
                }
            }
        })
    }

    /**
     * Form POST built from a list, so duplicate keys and their order are kept; for example
     * [(a,1),(a,2)] is encoded as a=1&a=2.
     */
    @Throws(IOException::class)
    fun receivePost(entity: String, method: String?, paramsValues: Map<String, String>?,
                    bodyParams: List<Pair<String, String>>, tag: String, receiver: ApiCommunicatorReceiver) {
        val bodyParsed = FormBody.Builder()
        for (pair in bodyParams) {
            bodyParsed.add(pair.first, pair.second)
        }

        val url = prepareUrl(entity, method, paramsValues)
        doPostRequest(url, bodyParsed.build(), object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                if (error != null) {
                    if (error.statusCode == -1000) {
                        receiver.noInternetConnection(tag)
                    } else {
                        receiver.receiveError(error.statusCode, error.message, tag)
                    }
                } else {
                    receiver.receiveResponse(response, tag)
                }
            }
        })
    }

    /**
     * Form POST from a map; field order follows the map's iteration order and each key appears
     * once.
     */
    @Throws(IOException::class)
    fun receivePost(entity: String, method: String, paramsValues: Map<String, String>?,
                    bodyParams: Map<String, String>, tag: String, receiver: ApiCommunicatorReceiver) {
        val bodyParsed = FormBody.Builder()
        for ((key, value) in bodyParams) {
            bodyParsed.add(key, value)
        }

        val url = prepareUrl(entity, method, paramsValues)
        doPostRequest(url, bodyParsed.build(), object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                if (error != null) {
                    if (error.statusCode == -1000) {
                        receiver.noInternetConnection(tag)
                    } else {
                        receiver.receiveError(error.statusCode, error.message, tag)
                    }
                } else {
                    receiver.receiveResponse(response, tag)
                }
            }
        })
    }

    /**
     * Multipart POST that sends the file at filePath as the part photo, named image.jpg with type
     * image/jpeg, followed by one text part per bodyParams entry. The file is not read when this
     * method runs.
     */
    @Throws(IOException::class)
    fun receivePost(entity: String, method: String, paramsValues: Map<String, String>,
                    bodyParams: Map<String, String>, filePath: String, tag: String, receiver: ApiCommunicatorReceiver) {

        val bodyParsed = MultipartBody.Builder().setType(MultipartBody.FORM)
        bodyParsed.addFormDataPart("photo", "image.jpg",
                RequestBody.create(MEDIA_TYPE_JPEG, File(filePath)))
        for ((key, value) in bodyParams) {
            bodyParsed.addFormDataPart(key, value)
        }
        val url = prepareUrl(entity, method, paramsValues)

        doPostRequest(url, bodyParsed.build(), object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                if (error != null) {
                    if (error.statusCode == -1000) {
                        receiver.noInternetConnection(tag)
                    } else {
                        receiver.receiveError(error.statusCode, error.message, tag)
                    }
                } else {
                    receiver.receiveResponse(response, tag)
                }
            }
        })
    }

    /**
     * Parses a raw URL string and sends it on clientSimple; an unparseable string yields a null
     * HttpUrl.
     */
    fun doGetRequestSimple(url: String, listener: ResponseListener<String>) {
        doGetRequest(clientSimple, HttpUrl.parse(url), listener)
    }

    /**
     * Same as doGetRequestSimple but sent on client, with the event and user interceptor.
     */
    fun doGetRequest(url: String, listener: ResponseListener<String>) {
        doGetRequest(client, HttpUrl.parse(url), listener)
    }

    // Status codes: -1000 means offline, -1001 means the request itself failed
    fun doGetRequest(okHttpClient: OkHttpClient?, httpUrl: HttpUrl?, listener: ResponseListener<String>) {
        // Connectivity is checked before sending. When offline, the listener is called at once on
        // the caller's thread with -1000; when online, the result arrives later through handler on
        // the main thread.
        val request = Request.Builder()
                .url(httpUrl)
                .build()
        val appStatus = AppStatus.getInstance(AppDelegate.instance.context)
        if (appStatus.isOnline) {
            // The client must be non-null here; both clients are assigned in the companion init.
            okHttpClient!!.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    // Transport failures, such as hitting the 240-second timeouts, map to -1001
                    // with the exception message or an empty string.
                    val apiError = ApiError(-1001, e.message ?: "")
                    handler.post { listener.onResponse(null, apiError) }
                }

                @Throws(IOException::class)
                override fun onResponse(call: okhttp3.Call, response: Response) {
                    val apiError: ApiError?
                    val body: String?
                    if (!response.isSuccessful) {
                        // Non-2xx replies keep only the status code and reason phrase; the
                        // response is closed unread to release the connection.
                        apiError = ApiError(response.code(), response.message())
                        body = null
                        response.close()
                    } else {
                        apiError = null
                        // The body is read here on OkHttp's thread because string() does blocking
                        // I/O; a missing body leaves null, which the listener receives as a
                        // success with no text.
                        body = response.body()?.string()
                    }
                    handler.post { listener.onResponse(body, apiError) }
                }
            })
        } else {
            listener.onResponse(null, ApiError(-1000,
                    "No internet connection"))
        }
    }

    /**
     * Unlike doGetRequest, there is no connectivity check and the request always goes through
     * client, so a POST never reports -1000; errors come only from onFailure or the HTTP status.
     */
    @Throws(IOException::class)
    fun doPostRequest(httpUrl: HttpUrl?, body: RequestBody, listener: ResponseListener<String>) {
        val request = Request.Builder()
                .url(httpUrl!!)
                .post(body)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                val apiError = ApiError(-1001, e.message ?: "")
                handler.post { listener.onResponse(null, apiError) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: okhttp3.Call, response: Response) {
                var apiError: ApiError? = null
                var responseString: String? = null
                if (!response.isSuccessful) {
                    apiError = ApiError(response.code(), response.message())
                    response.close()
                } else {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        responseString = responseBody.string()
                    }
                }
                // Copied into vals so the posted lambda captures fixed values.
                val error = apiError
                val finalResponse = responseString
                handler.post { listener.onResponse(finalResponse, error) }
            }
        })
    }

    /**
     * Starts from apiURL, appends entity and then method as path segments when non-empty, and adds
     * each map entry as an encoded query parameter. For example, entity oauth, method authorize
     * and {eid: 7} append the segments oauth and authorize and the query eid=7. Returns null when
     * apiURL is null or does not parse.
     */
    private fun prepareUrl(entity: String, method: String?, paramsValues: Map<String, String>?):
            HttpUrl? {
        var url = HttpUrl.parse(apiURL)
        if (url != null) {
            val builder = url.newBuilder()
            if (!TextUtils.isEmpty(entity)) {
                builder.addPathSegment(entity)
            }
            if (!TextUtils.isEmpty(method)) {
                builder.addPathSegment(method!!)
            }
            if (paramsValues != null) {
                for ((key, value) in paramsValues) {
                    builder.addQueryParameter(key, value)
                }
            }
            url = builder.build()
        }
        return url
    }

    companion object {
        private var clientSimple: OkHttpClient? = null
        private val MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg")
        private val MEDIA_TYPE_PNG = MediaType.parse("image/png")

        private val TAG = "ApiRequest"

        /**
         * Seconds; both values are applied to both clients.
         */
        private const val timeoutSocket = 240
        private const val timeoutConnection = 240
        val JSON = MediaType.parse("application/json; charset=utf-8")
        /**
         * Shared by client and every Retrofit call; its fields are mutated by updateEvent and
         * updateUser.
         */
        val eventIdInterceptor = IdentifyInterceptor()
        lateinit var client: OkHttpClient
        lateinit var retrofit: Retrofit
        lateinit var apiService: ApiService
        lateinit var scanApi: ScanApi

        const val METHOD_GET_BADGE = "getbadge"
        const val TAG_PROFILE_APP = "profileappnew"
        const val TAG_REQUEST_LOGIN = "login"

        const val PARAMETER_ID = "id"

        /**
         * Runs once when the companion is first accessed; the Retrofit base URL is read from
         * AppDelegate settings at that moment.
         */
        init {
            val logging = HttpLoggingInterceptor()
            // BASIC logs the request line and the response status, not headers or bodies.
            logging.level = HttpLoggingInterceptor.Level.BASIC

            client = OkHttpClient.Builder()
                    .addInterceptor(LoggingInterceptor())
                    .addInterceptor(AuthInterceptor())
                    .addInterceptor(eventIdInterceptor)
                    .addNetworkInterceptor(logging)
                    .connectTimeout(timeoutConnection.toLong(), TimeUnit.SECONDS)
                    .readTimeout(timeoutSocket.toLong(), TimeUnit.SECONDS)
                    .build()

            // Same setup as client except that eventIdInterceptor is left out.
            clientSimple = OkHttpClient.Builder()
                    .addInterceptor(LoggingInterceptor())
                    .addInterceptor(AuthInterceptor())
                    .addNetworkInterceptor(logging)
                    .connectTimeout(timeoutConnection.toLong(), TimeUnit.SECONDS)
                    .readTimeout(timeoutSocket.toLong(), TimeUnit.SECONDS)
                    .build()

            // Gson reads primitive booleans through BooleanSerializer and Joda DateTime through
            // JodaDateTimeSerializer; Retrofit consults converter factories in the order they are
            // added.
            retrofit = Retrofit.Builder()
                    .client(client)
                    .baseUrl(AppDelegate.instance.commonSettings.apiUrl)
                    .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                            .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanSerializer())
                            .registerTypeAdapter(DateTime::class.java, JodaDateTimeSerializer())
                            .create()))
                    .addConverterFactory(BooleanConverterFactory())
                    .build()

            apiService = retrofit.create(ApiService::class.java)
            scanApi = retrofit.create(ScanApi::class.java)
        }

        /**
         * A null event sets both ids to null; only requests started after this call see the
         * change.
         */
        fun updateEvent(ex: Event?) {
            eventIdInterceptor.eventId = ex?.id
            eventIdInterceptor.placeId = ex?.placeId
        }

        /**
         * Takes account and token from the user, or sets both to null when user is null; only
         * requests started after this call see the change.
         */
        fun updateUser(user: User?) {
            eventIdInterceptor.userId = user?.account
            eventIdInterceptor.token = user?.token
        }
    }
}
