/*
 * Calls the XMax platform through one RestTemplate rooted at the platform address. Each public
 * method picks a path constant and a reply type and goes through exchange, which attaches the
 * headers from headers() and returns the parsed envelope. Methods that want only the inner data
 * pass it through unwrap, which checks both envelope levels in turn and logs the first failure.
 * tokenAndFarmInfo is the only caller that retries, and it sleeps between attempts on the calling
 * thread. The token is read from StaticObjects on every call, so it must be set before the first
 * request that needs it.
 */
package com.fenvitor.infra.api.xmax;

import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.xmax.supports.CloudModelJobResultFileDownloadRequest;
import com.fenvitor.infra.api.xmax.supports.CloudModelJobResultFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.CloudModelTaskCreateRequest;
import com.fenvitor.infra.api.xmax.supports.CloudModelTaskCreateResponse;
import com.fenvitor.infra.api.xmax.supports.DownloadNotifyRequest;
import com.fenvitor.infra.api.xmax.supports.DownloadNotifyResponse;
import com.fenvitor.infra.api.xmax.supports.DownloadTaskNumResponse;
import com.fenvitor.infra.api.xmax.supports.JobCancelUploadRequest;
import com.fenvitor.infra.api.xmax.supports.JobCancelUploadResponse;
import com.fenvitor.infra.api.xmax.supports.JobCreateResponse;
import com.fenvitor.infra.api.xmax.supports.JobFileMessageDeleteResponse;
import com.fenvitor.infra.api.xmax.supports.JobLogFileDownloadRequest;
import com.fenvitor.infra.api.xmax.supports.JobLogFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.JobMessageQueryResponse;
import com.fenvitor.infra.api.xmax.supports.JobResultFileDownloadRequest;
import com.fenvitor.infra.api.xmax.supports.JobResultFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.JobTransportInfoRequest;
import com.fenvitor.infra.api.xmax.supports.JobTransportInfoResponse;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.api.xmax.supports.PluginListQueryRequest;
import com.fenvitor.infra.api.xmax.supports.PluginListQueryResponse;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListRequest;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListResponse;
import com.fenvitor.infra.api.xmax.supports.UploadClientLogRequest;
import com.fenvitor.infra.api.xmax.supports.UploadClientLogResponse;
import com.fenvitor.infra.api.xmax.supports.UserCollectFilesRecordRequest;
import com.fenvitor.infra.api.xmax.supports.UserCollectFilesRecordResponse;
import com.fenvitor.infra.api.xmax.supports.UserMidwaySaveRequest;
import com.fenvitor.infra.api.xmax.supports.UserMidwaySaveResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring bean that calls the XMax platform API at the address of the setting
 * {@code xmax.api.address}. Every call carries the auth token ({@link StaticObjects#authToken},
 * set from the environment at start) in the {@value #AUTH_HEADER} header, unchanged (no
 * "Bearer" prefix); no header is sent while the token is null. Request and reply bodies are JSON
 * (dates of JobTransportInfoRequest as ISO texts, e.g. "2024-05-01T10:00:00").
 * <p>
 * Every reply is an {@link XmaxResult}:
 * {@code {"code":200,"message":"..","data":{"code":200,"message":"..","data":<reply data>}}};
 * a level is successful when its code is 200. Methods returning XmaxResult hand it over as it is
 * (null for an empty body); the other methods return only the reply data, and null when a level
 * failed. Transport errors and non-2xx statuses throw RestClientException, as in TransporterApi.
 * <p>
 * The paths of the calls are listed in stubs/remote-services/README.md ("Paths served").
 */
@Component
public class XMaxApi {

    private static final Logger log = LoggerFactory.getLogger(XMaxApi.class);

    /**
     * Header that carries the auth token.
     */
    public static final String AUTH_HEADER = "Authorization";

    /**
     * Paths relative to the root URI. The {id} in DELETE_MESSAGE is filled from the method
     * argument, and query values are appended by the methods as {name} templates.
     */
    public static final String TOKEN_AND_FARM_INFO = "/api/farm/token";
    public static final String CREATE_JOB = "/api/job/create";
    public static final String TRANSPORT_INFO = "/api/job/transport/info";
    public static final String UPLOAD_FAIL = "/api/job/upload/fail";
    public static final String CANCEL_UPLOAD = "/api/job/upload/cancel";
    public static final String JOB_RESULT_FILE = "/api/job/result/file";
    public static final String JOB_LOG_FILE = "/api/job/log/file";
    public static final String CLOUD_MODEL_JOB_RESULT_FILE = "/api/cloud-model/result/file";
    public static final String DOWNLOAD_NOTIFY = "/api/job/download/notify";
    public static final String DOWNLOAD_TASK_NUM = "/api/download/task-num";
    public static final String QUERY_MESSAGE = "/api/message/list";
    public static final String DELETE_MESSAGE = "/api/message/{id}";
    public static final String PUSH_NOTIFICATION = "/api/notification/push";
    public static final String LIST_INFO = "/api/plugin/info";
    public static final String PLUGIN_LIST = "/api/queue/list/plugin";
    public static final String UPLOAD_CLIENT_LOG = "/api/client/log/upload";
    public static final String MID_SAVE = "/api/job/midway/save";
    public static final String COLLECT_SOURCE_FILE = "/api/job/source/collect";
    public static final String CREATE_CLOUD_MODEL_TASK = "/api/cloud-model/task/create";

    /**
     * Retries of tokenAndFarmInfo(farmId) after a failed first attempt.
     */
    private static final int TOKEN_RETRIES = 3;

    /**
     * Built once in the constructor and shared by all calls; a configured RestTemplate can be used
     * from several threads.
     */
    private final RestTemplate restTemplate;

    /**
     * Built from Spring Boot's builder, so bodies are written with the application's JSON
     * settings; the root URI makes the paths above relative to the platform address.
     */
    public XMaxApi(RestTemplateBuilder restTemplateBuilder,
                   @Value("${xmax.api.address}") String address) {
        // The timeouts from Constants are taken as seconds. A call slower than the read timeout
        // ends in a RestClientException.
        this.restTemplate = restTemplateBuilder
            .rootUri(address)
            .connectTimeout(Duration.ofSeconds(Constants.CONNECT_TIMEOUT))
            .readTimeout(Duration.ofSeconds(Constants.READ_TIMEOUT))
            .build();
        // Logged once at startup to show which platform address this instance uses.
        log.info("xmax api address {}", address);
    }

    /**
     * Token and address of a farm, retried up to three times; null when every attempt failed.
     */
    public FarmToken tokenAndFarmInfo(Integer farmId) {
        // With TOKEN_RETRIES at 3, this makes up to four attempts with up to three one-second
        // sleeps between them.
        return tokenAndFarmInfo(farmId, TOKEN_RETRIES);
    }

    /**
     * Token, address and status of a farm, asked up to 1 + retries times with one second between
     * attempts; null when every attempt failed.
     */
    public FarmToken tokenAndFarmInfo(Integer farmId, int retries) {
        // retries of 0 gives one attempt. A negative value skips the loop and returns null without
        // any call.
        for (int attempt = 0; attempt <= retries; attempt++) {
            // The pause comes only before a retry, never before the first attempt.
            if (attempt > 0) {
                try {
                    // Sleeps on the calling thread, so the caller blocks for these seconds.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it, and stops
                    // retrying at once.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            try {
                // farmId fills the {farmId} template variable and is encoded by RestTemplate.
                XmaxResult<FarmToken> result = exchange(TOKEN_AND_FARM_INFO + "?farmId={farmId}", HttpMethod.GET, null,
                    new ParameterizedTypeReference<XmaxResult<FarmToken>>() {}, farmId);
                // A failed envelope level gives null here. That counts as a failed attempt and
                // leads to a retry, just like an exception.
                FarmToken farmToken = unwrap("tokenAndFarmInfo", result);
                if (farmToken != null) {
                    return farmToken;
                }
            } catch (RestClientException e) {
                // Only RestClientException is caught, and only its message is logged. Other
                // exceptions leave the loop and reach the caller.
                log.error("tokenAndFarmInfo farm {} error {}", farmId, e.getMessage());
            }
        }
        // Reached only after every attempt failed, whether by exception or by a failed level.
        return null;
    }

    /**
     * Creates the platform job of an upload task; transportId is the local task id, job the job
     * the plugin sent with the task.
     */
    public XmaxResult<JobCreateResponse> createJob(String transportId, CreateUploadTaskRequest.Job job) {
        // The caller must check both envelope levels itself, and a transport error is thrown here
        // rather than retried.
        return exchange(CREATE_JOB + "?transportId={transportId}", HttpMethod.POST, job,
            new ParameterizedTypeReference<XmaxResult<JobCreateResponse>>() {}, transportId);
    }

    public JobTransportInfoResponse transportInfo(JobTransportInfoRequest request) {
        // Null both when a level fails and when a successful reply carries no data.
        return unwrap("transportInfo", exchange(TRANSPORT_INFO, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<JobTransportInfoResponse>>() {}));
    }

    /**
     * Reports that the upload of an order failed.
     */
    public void uploadFail(String orderId) {
        // The inner data is dropped and a failed level is only logged. A RestClientException still
        // reaches the caller.
        unwrap("uploadFail", exchange(UPLOAD_FAIL + "?orderId={orderId}", HttpMethod.POST, null,
            new ParameterizedTypeReference<XmaxResult<Object>>() {}, orderId));
    }

    public JobCancelUploadResponse cancelUpload(JobCancelUploadRequest request) {
        // Unwrapped like transportInfo, so any failed level gives null.
        return unwrap("cancelUpload", exchange(CANCEL_UPLOAD, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<JobCancelUploadResponse>>() {}));
    }

    public XmaxResult<JobResultFileDownloadResponse> jobResultFile(JobResultFileDownloadRequest request) {
        // The caller checks both levels; jobLogFile and cloudModelJobResultFile below work the
        // same way.
        return exchange(JOB_RESULT_FILE, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<JobResultFileDownloadResponse>>() {});
    }

    public XmaxResult<JobLogFileDownloadResponse> jobLogFile(JobLogFileDownloadRequest request) {
        return exchange(JOB_LOG_FILE, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<JobLogFileDownloadResponse>>() {});
    }

    public XmaxResult<CloudModelJobResultFileDownloadResponse> cloudModelJobResultFile(CloudModelJobResultFileDownloadRequest request) {
        return exchange(CLOUD_MODEL_JOB_RESULT_FILE, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<CloudModelJobResultFileDownloadResponse>>() {});
    }

    public DownloadNotifyResponse downloadNotify(DownloadNotifyRequest request) {
        // Success needs both codes to be 200; anything else gives null.
        return unwrap("downloadNotify", exchange(DOWNLOAD_NOTIFY, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<DownloadNotifyResponse>>() {}));
    }

    public XmaxResult<DownloadTaskNumResponse> downloadTaskNum() {
        // GET without a body; only the headers are sent.
        return exchange(DOWNLOAD_TASK_NUM, HttpMethod.GET, null,
            new ParameterizedTypeReference<XmaxResult<DownloadTaskNumResponse>>() {});
    }

    /**
     * The platform messages queued for this user.
     */
    public List<JobMessageQueryResponse> queryMessage() {
        // Gives null, not an empty list, when the call fails, so callers must check for null
        // before iterating.
        return unwrap("queryMessage", exchange(QUERY_MESSAGE, HttpMethod.GET, null,
            new ParameterizedTypeReference<XmaxResult<List<JobMessageQueryResponse>>>() {}));
    }

    public JobFileMessageDeleteResponse deleteMessage(Integer id) {
        // id fills the {id} segment of DELETE_MESSAGE, so 42 gives /api/message/42.
        return unwrap("deleteMessage", exchange(DELETE_MESSAGE, HttpMethod.DELETE, null,
            new ParameterizedTypeReference<XmaxResult<JobFileMessageDeleteResponse>>() {}, id));
    }

    /**
     * Has the platform show a notification (or open a directory) in the user's XMax client.
     */
    public void pushNotification(NotificationRequest request) {
        // As with uploadFail, a failed level is only logged.
        unwrap("pushNotification", exchange(PUSH_NOTIFICATION, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<Object>>() {}));
    }

    public XmaxResult<PluginListQueryResponse> listInfo(PluginListQueryRequest request) {
        // Both envelope levels are left for the caller to check.
        return exchange(LIST_INFO, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<PluginListQueryResponse>>() {});
    }

    /**
     * The request declares no parameters, so nothing is sent with it.
     */
    public XmaxResult<List<QueuePluginListResponse>> pluginList(QueuePluginListRequest request) {
        return exchange(PLUGIN_LIST, HttpMethod.GET, null,
            new ParameterizedTypeReference<XmaxResult<List<QueuePluginListResponse>>>() {});
    }

    /**
     * Signed object storage parameters for uploading a client log archive.
     */
    public XmaxResult<UploadClientLogResponse> uploadClientLog(UploadClientLogRequest request) {
        // On success, its inner data holds the signed fields that an UploadFileRequest is filled
        // from.
        return exchange(UPLOAD_CLIENT_LOG, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<UploadClientLogResponse>>() {});
    }

    public XmaxResult<UserMidwaySaveResponse> midSave(UserMidwaySaveRequest request) {
        // Both levels are left to the caller, as in collectSourceFile and createCloudModelTask
        // below.
        return exchange(MID_SAVE, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<UserMidwaySaveResponse>>() {});
    }

    public XmaxResult<UserCollectFilesRecordResponse> collectSourceFile(UserCollectFilesRecordRequest request) {
        return exchange(COLLECT_SOURCE_FILE, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<UserCollectFilesRecordResponse>>() {});
    }

    public XmaxResult<CloudModelTaskCreateResponse> createCloudModelTask(CloudModelTaskCreateRequest request) {
        return exchange(CREATE_CLOUD_MODEL_TASK, HttpMethod.POST, request,
            new ParameterizedTypeReference<XmaxResult<CloudModelTaskCreateResponse>>() {});
    }

    /**
     * One call; null for an empty body.
     */
    private <T> XmaxResult<T> exchange(String path, HttpMethod method, Object body,
                                       ParameterizedTypeReference<XmaxResult<T>> type, Object... uriVariables) {
        // Headers are built fresh for each call, so a token change shows up in the next request.
        HttpEntity<Object> entity = new HttpEntity<>(body, headers());
        // The ParameterizedTypeReference keeps the generic reply type, so the JSON data is read
        // into the declared class rather than into a map.
        ResponseEntity<XmaxResult<T>> response = restTemplate.exchange(path, method, entity, type, uriVariables);
        return response.getBody();
    }

    /**
     * The reply data, or null (logged) when the reply is missing or a level failed.
     */
    private <T> T unwrap(String call, XmaxResult<T> result) {
        if (result == null) {
            log.error("xmax {} empty reply", call);
            return null;
        }
        // The outer level is checked first, then the inner one. For example, outer 200 with inner
        // 500 still returns null and logs the inner envelope.
        if (!result.isSuccessful()) {
            log.error("xmax {} error {}", call, result);
            return null;
        }
        XmaxResult.XmaxResultData<T> data = result.getData();
        // A missing inner envelope is treated like a failed one.
        if (data == null || !data.isSuccessful()) {
            log.error("xmax {} error data {}", call, data);
            return null;
        }
        // Successful inner data may itself be null, and callers cannot tell that apart from a
        // failure.
        return data.getData();
    }

    private HttpHeaders headers() {
        // A new HttpHeaders on each call, since the entity keeps a reference to it.
        HttpHeaders headers = new HttpHeaders();
        // The JSON content type is set even on GET calls that send no body.
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        String authToken = StaticObjects.authToken;
        if (authToken != null) {
            headers.set(AUTH_HEADER, authToken);
        }
        return headers;
    }
}
