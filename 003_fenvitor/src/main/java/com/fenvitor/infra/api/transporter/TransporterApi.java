/*
 * Wraps REST calls to a remote file service that list, inspect, create, delete and check resource
 * and result files, plus a few calls that only send data. Each method takes the service base URL
 * and a JWT, lets the request object build the full URL from that base, and sends the JWT in the
 * X-JWT-TOKEN header. Replies are decoded through one shared RestTemplate into a TransporterResult
 * envelope. Methods that return data hand back the envelope's data only when the HTTP status is
 * 2xx and the envelope reports success; otherwise they log and return null. findAllResultFiles
 * pages through a group's result files by calling findResultFilesByGroupId repeatedly.
 */
package com.fenvitor.infra.api.transporter;

import com.fenvitor.infra.api.support.FarmNetworkConnectResponse;
import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.DeleteResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.ExistsResourceFilesRequest;
import com.fenvitor.infra.api.transporter.supports.ExistsResourceFilesResponse;
import com.fenvitor.infra.api.transporter.supports.FileMode;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByGroupIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.MkdirResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.OverviewRequest;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanRequest;
import com.fenvitor.infra.api.transporter.supports.ResourcePlanResponse;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.SubFilesRequest;
import com.fenvitor.infra.api.transporter.supports.TransporterResult;
import com.fenvitor.infra.constant.Constants;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Component
public class TransporterApi {

    private static final Logger log = LoggerFactory.getLogger(TransporterApi.class);
    /**
     * One client instance is shared by every call, so the connect and read timeouts from Constants
     * apply to all requests; a request that runs past either one surfaces as an exception from
     * exchange, not as a null return.
     */
    private RestTemplate restTemplate = new RestTemplateBuilder()
        .setConnectTimeout(Duration.ofSeconds(Constants.CONNECT_TIMEOUT))
        .setReadTimeout(Duration.ofSeconds(Constants.READ_TIMEOUT))
        .build();

    /**
     * Builds its own headers instead of using defaultHeaders, so it sends a different User-Agent
     * and no Content-Type; the URL comes straight from the endpoint rather than from a request
     * object.
     */
    public FarmNetworkConnectResponse networkConnect(String endpoint, String JWTToken) {
        String url = String.format("%s/user/network/connect", endpoint);
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent", "xneo_net_disk");
        headers.set("X-JWT-TOKEN", JWTToken);
        // A GET carries no body, so the entity holds only the headers.
        HttpEntity<String> entity = new HttpEntity<>(headers);
        // The anonymous subclass keeps the full generic type at runtime, so Jackson can decode the
        // nested data type inside TransporterResult instead of an untyped map.
        ParameterizedTypeReference<TransporterResult<FarmNetworkConnectResponse>> type = new ParameterizedTypeReference<TransporterResult<FarmNetworkConnectResponse>>() {};
        ResponseEntity<TransporterResult<FarmNetworkConnectResponse>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);

        // With the builder's default error handler, 4xx and 5xx replies raise an exception from
        // exchange before reaching this check, so this branch sees 2xx versus other status classes
        // only.
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<FarmNetworkConnectResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("Transporter networkConnect error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("Transporter networkConnect error {}", response);
        }

        // Null means either a non-2xx status or an envelope that reported failure; callers cannot
        // tell the two apart from the return value and must check the log.
        return null;
    }

    /**
     * Returns the entries the service lists for the path in the request, or null on failure; an
     * empty list is a successful answer, not an error.
     */
    public List<FileMode> subFiles(String endpoint, String JWTToken, SubFilesRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ParameterizedTypeReference<TransporterResult<List<FileMode>>> type = new ParameterizedTypeReference<TransporterResult<List<FileMode>>>() {};
        ResponseEntity<TransporterResult<List<FileMode>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<FileMode>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("subFiles error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("subFiles error {}", response);
        }

        return null;
    }

    /**
     * Deletion goes out as a PUT with the whole request serialized as the JSON body, using the
     * Content-Type set by defaultHeaders.
     */
    public DeleteResourceFileResponse delete(String endpoint, String JWTToken, DeleteResourceFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<DeleteResourceFileRequest> entity = new HttpEntity<>(request, headers);
        ParameterizedTypeReference<TransporterResult<DeleteResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<DeleteResourceFileResponse>>() {};
        ResponseEntity<TransporterResult<DeleteResourceFileResponse>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<DeleteResourceFileResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("delete error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("delete error {}", response);
        }

        return null;
    }

    /**
     * Creates a directory with a POST whose JSON body is the request itself; the returned data is
     * whatever the service reports for the new entry.
     */
    public MkdirResourceFileResponse mkdir(String endpoint, String JWTToken, MkdirResourceFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<MkdirResourceFileRequest> entity = new HttpEntity<>(request, headers);
        ParameterizedTypeReference<TransporterResult<MkdirResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<MkdirResourceFileResponse>>() {};
        ResponseEntity<TransporterResult<MkdirResourceFileResponse>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<MkdirResourceFileResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("mkdir error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("mkdir error {}", response);
        }

        return null;
    }

    /**
     * Fetches one file's metadata with a header-only GET; the request object encodes the target
     * into the URL.
     */
    public StatResourceFileResponse stat(String endpoint, String JWTToken, StatResourceFileRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ParameterizedTypeReference<TransporterResult<StatResourceFileResponse>> type = new ParameterizedTypeReference<TransporterResult<StatResourceFileResponse>>() {};
        ResponseEntity<TransporterResult<StatResourceFileResponse>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<StatResourceFileResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("stat error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("stat error {}", response);
        }

        return null;
    }

    /**
     * Same GET-and-unwrap pattern as stat, decoded into a ResultFileAttributeBean for a single
     * result file.
     */
    public ResultFileAttributeBean resultFileDetail(String endpoint, String JWTToken, ResultFileAttributeRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ParameterizedTypeReference<TransporterResult<ResultFileAttributeBean>> type = new ParameterizedTypeReference<TransporterResult<ResultFileAttributeBean>>() {};
        ResponseEntity<TransporterResult<ResultFileAttributeBean>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<ResultFileAttributeBean> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("ResultFileAttributeRequest error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("ResultFileAttributeRequest error {}", response);
        }

        return null;
    }


    /**
     * Lists result files in one call with no paging; whatever the service returns for the URL
     * built by the request is passed back as is.
     */
    public List<ResultFileModelBean> subResultFiles(String endpoint, String JWTToken, ListResultFilesRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>() {};
        ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<ResultFileModelBean>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("ListResultFilesRequest error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("ListResultFilesRequest error {}", response);
        }

        return null;
    }

    public List<ResultFileModelBean> findResultFilesByJobId(String endpoint, String JWTToken, ListResultFilesByJobIdRequest request) {
        String url = request.url(endpoint);
        // Logs the full URL and, below, the whole response at info level, so each call writes two
        // extra log lines even when it succeeds.
        log.info("根据jobId请求结果文件的url是{}",url);
         HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>() {};
        ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
        log.info("根据jobId请求结果文件的结果是{}",response);
        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<ResultFileModelBean>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("ListResultFilesByJobIdRequest error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("ListResultFilesByJobIdRequest error {}", response);
        }

        return null;
    }

    /**
     * Mutates the caller's request: its id and count are overwritten on every pass, so after
     * return they hold the values of the last page requested.
     */
    public List<ResultFileModelBean> findAllResultFiles(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
        List<ResultFileModelBean> res = null;
        // Page size used as the count for every request; a page shorter than this ends the loop.
        final int PER_PAGE_SIZE = 3000;

        long id = 0;
        int count = PER_PAGE_SIZE;
        while(true) {
            request.setId(id);
            request.setCount(count);
            // Example: 7000 files in the group give pages of 3000, 3000 and 1000; the third is
            // short, so 7000 entries are returned after three calls. With exactly 6000 files, a
            // third call returns an empty page, which also ends the loop.
            List<ResultFileModelBean> list = findResultFilesByGroupId(endpoint, JWTToken, request);
            // The first page's list becomes the result, and later pages are appended into that
            // same list. If any call fails, the method returns null.
            if(res == null) {
                // If the first page comes back empty, res becomes that empty list and the size
                // check below returns it, so an empty group yields an empty list rather than null.
                res = list;
            } else {
                if (!CollectionUtils.isEmpty(list)) {
                    res.addAll(list);
                }
            }

            // a failed page fails the whole read, and a short page ends the paging
            if (list == null) {
                // Data already gathered from earlier pages is dropped when a later page fails.
                return null;
            }
            // Compares against the size requested, so a full page always triggers another request
            // even if it was the last one.
            if (list.size() != count) {
                return res;
            }

            // The next request starts from the id of the last entry in this page; the page is
            // known to be non-empty here, because an empty page has already returned above.
            id = list.get(list.size() - 1).getId();
        }

    }

    /**
     * Fetches a single page selected by the id and count set on the request; findAllResultFiles is
     * the caller that sets these for paging.
     */
    public List<ResultFileModelBean> findResultFilesByGroupId(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>> type = new ParameterizedTypeReference<TransporterResult<List<ResultFileModelBean>>>() {};
        ResponseEntity<TransporterResult<List<ResultFileModelBean>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<List<ResultFileModelBean>> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("ListResultFilesByGroupIdRequest error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("ListResultFilesByGroupIdRequest error {}", response);
        }

        return null;
    }

    /**
     * Posts the plan as the JSON body and discards the reply, so a service-side failure inside a
     * 2xx envelope goes unnoticed; only transport errors and 4xx/5xx statuses reach the caller, as
     * exceptions.
     */
    public void uploadPlan(String endpoint, String JWTToken, ResourcePlanRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<ResourcePlanRequest> entity = new HttpEntity<>(request, headers);
        ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>() {};
        restTemplate.exchange(url, HttpMethod.POST, entity, type);
    }

    /**
     * Sends the request as a PUT body and ignores the response; the reply type borrows
     * ResourcePlanResponse only to decode the envelope.
     */
    public void downloaded(String endpoint, String JWTToken, DownloadedResultFilesRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<DownloadedResultFilesRequest> entity = new HttpEntity<>(request, headers);
        ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>> type = new ParameterizedTypeReference<TransporterResult<ResourcePlanResponse>>() {};
        restTemplate.exchange(url, HttpMethod.PUT, entity, type);
    }

    public void overview(String endpoint, String JWTToken, OverviewRequest request) {
        String url = request.url(endpoint);
        HttpHeaders headers = defaultHeaders(JWTToken);
        HttpEntity<OverviewRequest> entity = new HttpEntity<>(request, headers);
        // The wildcard type decodes the envelope without binding its data to any class, since
        // nothing reads it.
        ParameterizedTypeReference<TransporterResult<?>> type = new ParameterizedTypeReference<TransporterResult<?>>() {};
        restTemplate.exchange(url, HttpMethod.POST, entity, type);
    }

    /**
     * Unlike the other lookups, this check sends its request as a PUT body instead of encoding it
     * in the URL, then unwraps the envelope the same way.
     */
    public ExistsResourceFilesResponse exists(String endpoint, String JWTToken, ExistsResourceFilesRequest request) {
        String url = request.url(endpoint);

        HttpHeaders headers = defaultHeaders(JWTToken);

        HttpEntity<ExistsResourceFilesRequest> entity = new HttpEntity<>(request, headers);
        ParameterizedTypeReference<TransporterResult<ExistsResourceFilesResponse>> type = new ParameterizedTypeReference<TransporterResult<ExistsResourceFilesResponse>>() {};
        ResponseEntity<TransporterResult<ExistsResourceFilesResponse>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);

        if (response.getStatusCode().is2xxSuccessful()) {
            TransporterResult<ExistsResourceFilesResponse> body = response.getBody();
            if (body.isSuccessful()) {
                return body.getData();
            } else {
                // 操作错误
                log.error("ExistsResourceFiles error body: {}", body);
            }
        } else {
            // 层级错误
            log.error("ExistsResourceFiles error {}", response);
        }

        return null;
    }

    /**
     * Shared by every method except networkConnect: marks the body as JSON, sets this client's
     * User-Agent, and carries the JWT; a fresh object is built per call, so one request's headers
     * never leak into another.
     */
    HttpHeaders defaultHeaders(String JWTToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json");
        headers.set("User-Agent", "xmax");
        headers.set("X-JWT-TOKEN", JWTToken);
        return headers;
    }

}
