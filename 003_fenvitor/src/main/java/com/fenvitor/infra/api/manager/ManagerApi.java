/*
 * Calls the manager service over HTTP and returns the data field of its Result envelope. Each
 * public method builds a GET request that carries the caller's JWT in the X-JWT-TOKEN header. It
 * sends the request to a path under the base address given to the constructor. A call fails when
 * it throws or when the envelope reports failure, and RetryTemplate then repeats it. The retry
 * limit is Integer.MAX_VALUE attempts, so in practice a method blocks until the manager answers
 * successfully. The one RestTemplate and RetryTemplate are shared by both methods.
 */
package com.fenvitor.infra.api.manager;

import com.fenvitor.infra.api.support.FarmNetworkConnectResponse;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.model.Result;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class ManagerApi {

    /**
     * Holds the base address as root URI, so the calls below pass only relative paths.
     */
    private RestTemplate restTemplate;

    private RetryTemplate retryTemplate;

    public ManagerApi(String address) {
        this.restTemplate = new RestTemplateBuilder()
            .rootUri(address)
            .setConnectTimeout(Duration.ofSeconds(Constants.CONNECT_TIMEOUT))
            .setReadTimeout(Duration.ofSeconds(Constants.READ_TIMEOUT))
            .build();

        this.retryTemplate = new RetryTemplate();
        // With Integer.MAX_VALUE attempts and SimpleRetryPolicy's default of retrying on any
        // exception, a failing call is repeated until it succeeds.
        this.retryTemplate.setRetryPolicy(new SimpleRetryPolicy(Integer.MAX_VALUE));
        // FixedBackOffPolicy is left at its default period, so the wait between attempts is the
        // same each time.
        this.retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());
    }

    public FarmNetworkConnectResponse networkConnect(String JWTToken) {
        log.info("obtain networkConnect");
        FarmNetworkConnectResponse networkConnectResponse = retryTemplate.execute(context -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-JWT-TOKEN", JWTToken);
                HttpEntity<String> entity = new HttpEntity<>(headers);

                ParameterizedTypeReference<Result<FarmNetworkConnectResponse>> type = new ParameterizedTypeReference<>() {
                };
                ResponseEntity<Result<FarmNetworkConnectResponse>> response = restTemplate.exchange
                    ("/manager/user/network/connect", HttpMethod.GET, entity, type);

                Result<FarmNetworkConnectResponse> result = response.getBody();

                // A failed Result is turned into an exception so RetryTemplate treats it like a
                // transport error and tries again.
                if (!result.isSuccess()){
                    throw new RuntimeException(result.getMessage());
                }

                return result.getData();
            } catch (Exception ex) {
                log.error("obtain networkConnect from manager error {}", ex.getMessage());
                // Rethrowing after logging is what makes RetryTemplate see the failure and
                // schedule another attempt.
                throw ex;
            }
        });

        log.info("obtain networkConnect response:{}", networkConnectResponse);
        return networkConnectResponse;
    }

    /**
     * Works the same way as networkConnect but reads a list of transporter records for the fixed
     * businessClass query value.
     */
    public List<TransporterInformation> transporterInformation(String JWTToken) {
        log.info("obtain TransporterInformation from manager");
        List<TransporterInformation> list = retryTemplate.execute(context -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-JWT-TOKEN", JWTToken);
                HttpEntity<String> entity = new HttpEntity<>(headers);

                ParameterizedTypeReference<Result<List<TransporterInformation>>> typeRef = new ParameterizedTypeReference<>() {
                };
                ResponseEntity<Result<List<TransporterInformation>>> response = restTemplate.exchange
                    ("/manager/transport/front?businessClass=2", HttpMethod.GET, entity, typeRef);

                Result<List<TransporterInformation>> result = response.getBody();

                if (!result.isSuccess()){
                    throw new RuntimeException(result.getMessage());
                }

                return result.getData();
            } catch (Exception ex) {
                log.error("obtain TransporterInformation from manager error {}", ex.getMessage());
                // Unchecked exceptions pass through unchanged, and any checked one is wrapped, so
                // only RuntimeException leaves the callback.
                if(ex instanceof  RuntimeException){
                    throw ex;
                }
                throw new RuntimeException(ex);
            }
        });
        log.info("obtain TransporterInformation from manager list:{}", list);
        return list;
    }
}
