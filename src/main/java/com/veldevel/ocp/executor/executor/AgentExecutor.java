/*
 * Wraps the host agent's HTTP API for the one host described by connectProperties. Each public
 * method names its endpoint and result type and passes them through call, or straight to post for
 * async tasks; post builds a fresh client, applies authentication, extra headers, an optional
 * SOCKS proxy and timeouts, sends the JSON body and hands the raw answer to toAgentResponse. A
 * call returns only the unwrapped data of a successful answer; a transport error ends as
 * HttpConnectFailedException and an unsuccessful answer as HttpRequestFailedException. Apart from
 * the final connectProperties and the static MAPPER, nothing is kept between calls, so calls on
 * one instance do not depend on each other's order.
 */
package com.veldevel.ocp.executor.executor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.veldevel.ocp.common.auth.http.HttpAuthType;
import com.veldevel.ocp.common.auth.http.HttpAuthentication;
import com.veldevel.ocp.executor.exception.HttpConnectFailedException;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Socks5Proxy;
import com.veldevel.ocp.executor.model.agent.AgentStatus;
import com.veldevel.ocp.executor.model.compute.BindCpuCoreResult;
import com.veldevel.ocp.executor.model.compute.CheckPortOccupiedResult;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.HostNicSpeedInfoResult;
import com.veldevel.ocp.executor.model.compute.request.BindCpuCoreConfigRequest;
import com.veldevel.ocp.executor.model.compute.request.CheckPortOccupiedRequest;
import com.veldevel.ocp.executor.model.compute.request.GetNicSpeedRequest;
import com.veldevel.ocp.executor.model.compute.request.OperationObShellProcessRequest;
import com.veldevel.ocp.executor.model.file.GetFileExistsResult;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.file.RealPath;
import com.veldevel.ocp.executor.model.file.request.CheckDirectoryPermissionRequest;
import com.veldevel.ocp.executor.model.file.request.GetFileExistsRequest;
import com.veldevel.ocp.executor.model.file.request.GetRealPathRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.obproxy.ObproxyProcessInfo;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.UninstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.request.GetPackageInfoRequest;
import com.veldevel.ocp.executor.model.pkg.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.request.CheckProcessExistsRequest;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.SetProcessOomScoreAdjRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.executor.model.response.AgentError;
import com.veldevel.ocp.executor.model.response.AgentResponse;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckCommandExistsRequest;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;
import com.veldevel.ocp.executor.model.task.AsyncTaskStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;

/**
 * Client of the host agent's HTTP API: every method is {@code POST /api/v1/<method name>} with the
 * request as JSON (or {@code {}}), answered by an {@link AgentResponse}. Async tasks are
 * {@code POST /api/v1/task/<name>}, polled with {@code POST /api/v1/task/status}.
 */
@Getter
@RequiredArgsConstructor
public class AgentExecutor {
    /**
     * Base path for synchronous calls; call appends the method name, e.g. "getDiskUsage" gives
     * "/api/v1/getDiskUsage".
     */
    public static final String API_PATH = "/api/v1/";
    /**
     * Async task endpoints live below this, e.g. submitTask("x", ...) posts to "/api/v1/task/x".
     */
    public static final String TASK_PATH = API_PATH + "task/";
    /**
     * Resolves to "/api/v1/task/status", the path getTaskStatus polls.
     */
    public static final String TASK_STATUS_PATH = TASK_PATH + "status";
    /**
     * Epoch millis when the request was sent; the agent answers getClockDiffMillis from it.
     */
    public static final String REQUEST_TIME_HEADER = "X-OCP-Request-Time";
    /**
     * Shared by every request and response of every instance. JavaTimeModule lets OffsetDateTime
     * values be read, unknown agent fields are ignored, dates are written as ISO-8601 text rather
     * than numbers, and a request object with no properties still serialises as {} instead of
     * failing.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            // keep the host's offset in the times it reports
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    /**
     * Fixed 10 second limit for opening the TCP connection; unlike the read timeout, callers
     * cannot change it.
     */
    private static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(10);
    /**
     * Read (socket) timeout of 60 seconds, used whenever a caller passes null.
     */
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 60_000;

    /**
     * Address, ports, credentials, proxy and extra headers for this host; read on every request
     * and never changed here.
     */
    private final ConnectProperties connectProperties;

    /**
     * Uses the default read timeout; the returned time keeps the host's offset because of the
     * MAPPER settings.
     */
    public OffsetDateTime getHostTime() {
        return call("getHostTime", null, OffsetDateTime.class, null);
    }

    /**
     * Same as getHostTime but on its own endpoint with a caller-chosen read timeout; null falls
     * back to 60 seconds.
     */
    public OffsetDateTime getHostTimeWithReadTimeout(Integer readTimeoutMillis) {
        return call("getHostTimeWithReadTimeout", null, OffsetDateTime.class, readTimeoutMillis);
    }

    /**
     * A short readTimeoutMillis lets a status probe give up early instead of waiting the default
     * 60 seconds.
     */
    public AgentStatus agentStatus(Integer readTimeoutMillis) {
        return call("agentStatus", null, AgentStatus.class, readTimeoutMillis);
    }

    /**
     * Host clock minus this clock, in ms; empty when the agent cannot tell.
     */
    public Optional<Long> getClockDiffMillis() {
        // A null data field in a successful answer becomes empty; a failed request throws rather
        // than returning empty.
        return Optional.ofNullable(call("getClockDiffMillis", null, Long.class, null));
    }

    public HostInfoResult getRemoteHostInfo() {
        return call("getRemoteHostInfo", null, HostInfoResult.class, null);
    }

    public HostNicSpeedInfoResult getNicSpeedInfo(GetNicSpeedRequest request) {
        return call("getNicSpeedInfo", request, HostNicSpeedInfoResult.class, null);
    }

    public CheckPortOccupiedResult checkPortOccupied(CheckPortOccupiedRequest request) {
        return call("checkPortOccupied", request, CheckPortOccupiedResult.class, null);
    }

    public boolean commandExists(CheckCommandExistsRequest request) {
        // Boolean.TRUE.equals turns a null data field into false instead of an unboxing error.
        return Boolean.TRUE.equals(call("commandExists", request, Boolean.class, null));
    }

    public UserInfo userExists(CheckUserExistsRequest request) {
        return call("userExists", request, UserInfo.class, null);
    }

    public boolean processExists(CheckProcessExistsRequest request) {
        // As with commandExists, a missing answer value counts as false.
        return Boolean.TRUE.equals(call("processExists", request, Boolean.class, null));
    }

    public GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request) {
        return call("getProcessInfoByName", request, GetProcessInfoResult.class, null);
    }

    public ObproxyProcessInfo getObProcessInfo(ObproxyProcessInfoRequest request) {
        return call("getObProcessInfo", request, ObproxyProcessInfo.class, null);
    }

    public ObproxyProcessInfo getObproxyProcessInfo(ObproxyProcessInfoRequest request) {
        return call("getObproxyProcessInfo", request, ObproxyProcessInfo.class, null);
    }

    public BindCpuCoreResult getBindCpuCoreRange(BindCpuCoreConfigRequest request) {
        return call("getBindCpuCoreRange", request, BindCpuCoreResult.class, null);
    }

    public void stopProcess(StopProcessRequest request) {
        // The answer's data is read as a plain Object and dropped; only the success check matters,
        // and a failure throws.
        call("stopProcess", request, Object.class, null);
    }

    public void setProcessOomScoreAdjByName(SetProcessOomScoreAdjRequest request) {
        call("setProcessOomScoreAdjByName", request, Object.class, null);
    }

    public HostDirectoryPermissionCheckResult checkDirectoryPermission(CheckDirectoryPermissionRequest request) {
        return call("checkDirectoryPermission", request, HostDirectoryPermissionCheckResult.class, null);
    }

    public UninstallPackageResult uninstallPackage(UninstallPackageRequest request) {
        return call("uninstallPackage", request, UninstallPackageResult.class, null);
    }

    public GetPackageInfoResult getPackageInfo(GetPackageInfoRequest request) {
        return call("getPackageInfo", request, GetPackageInfoResult.class, null);
    }

    public DiskUsage getDiskUsage(GetDiskUsageRequest request) {
        return call("getDiskUsage", request, DiskUsage.class, null);
    }

    public RealPath getRealPath(GetRealPathRequest request) {
        return call("getRealPath", request, RealPath.class, null);
    }

    public GetFileExistsResult getFileExists(GetFileExistsRequest request) {
        return call("getFileExists", request, GetFileExistsResult.class, null);
    }

    public GetFileExistsResult getObShellFileExists(OperationObShellProcessRequest request) {
        return call("getObShellFileExists", request, GetFileExistsResult.class, null);
    }

    public void removeFiles(RemoveFilesRequest request) {
        // Returns nothing; a failed removal surfaces only as an exception from post.
        call("removeFiles", request, Object.class, null);
    }

    /**
     * Starts an async task; the request carries its taskToken.
     */
    public void submitTask(String taskName, Object request) {
        // Goes straight to post with the task path, so the name is appended to "/api/v1/task/"
        // rather than "/api/v1/"; completion has to be polled with getTaskStatus.
        post(TASK_PATH + taskName, request, Object.class, null);
    }

    public AsyncTaskStatus getTaskStatus(String taskToken) {
        // Map.of rejects a null token with a NullPointerException before anything is sent;
        // otherwise the body is {"taskToken": "<token>"}.
        return post(TASK_STATUS_PATH, Map.of("taskToken", taskToken), AsyncTaskStatus.class, null);
    }

    /**
     * Turns a method name into its endpoint path, so the name must match the agent's endpoint
     * exactly.
     */
    private <T> T call(String method, Object request, Class<T> dataType, Integer readTimeoutMillis) {
        return post(API_PATH + method, request, dataType, readTimeoutMillis);
    }

    /**
     * Sends one request and returns the answer's data, or null when the agent sent none. A new
     * client with its own connection pool is built and closed per call, so no connection is reused
     * between requests. connectProperties must hold an address, an HTTP port and authentication
     * with httpAuth set.
     */
    private <T> T post(String apiPath, Object request, Class<T> dataType, Integer readTimeoutMillis) {
        // An HttpHost given only a host and port uses plain http.
        HttpHost target = new HttpHost(connectProperties.getHostAddress(), connectProperties.getHttpPort());
        // Only the path goes into the request; the host comes from target when it is executed.
        HttpPost post = new HttpPost(apiPath);
        HttpAuthentication auth = connectProperties.getAuthentication().getHttpAuth();
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // Digest needs the server's challenge, so the credentials are registered for this host and
        // port and the client answers the challenge with them.
        if (auth.getType() == HttpAuthType.DIGEST) {
            credentials.setCredentials(new AuthScope(target),
                    new UsernamePasswordCredentials(auth.getUsername(), auth.getPassword().toCharArray()));
        } else {
            // Every other type gets a preemptive Basic header; e.g. username "a" and password "b"
            // give "Basic YTpi".
            post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(
                    (auth.getUsername() + ":" + auth.getPassword()).getBytes(StandardCharsets.UTF_8)));
        }
        // Applied after the Basic header, so an Authorization entry here replaces it; setHeader
        // keeps one value per name.
        if (connectProperties.getExtHttpHeaders() != null) {
            connectProperties.getExtHttpHeaders().forEach(post::setHeader);
        }
        // Per-request socket settings; they stay at the defaults unless a proxy is set.
        SocketConfig.Builder socketConfig = SocketConfig.custom();
        Socks5Proxy proxy = connectProperties.getProxy();
        if (proxy != null) {
            // the connection operator then opens its sockets through a java.net.Proxy of type SOCKS
            socketConfig.setSocksProxyAddress(new InetSocketAddress(proxy.getHostAddress(), proxy.getSocksPort()));
        }
        // The connect timeout is always 10 seconds; the socket timeout, which bounds waiting for
        // data, is the caller's value or 60 seconds.
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(Timeout.ofMilliseconds(readTimeoutMillis == null
                        ? DEFAULT_READ_TIMEOUT_MILLIS : readTimeoutMillis))
                .build();
        AgentResponse<T> response;
        // try-with-resources closes the client and its pool after the single execute, whether it
        // succeeds or throws.
        try (CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setDefaultSocketConfig(socketConfig.build())
                        .setDefaultConnectionConfig(connectionConfig)
                        .build())
                .setDefaultCredentialsProvider(credentials)
                .build()) {
            // A null request is sent as {}. JsonProcessingException is an IOException, so a
            // request that cannot be serialised is also reported as HttpConnectFailedException.
            post.setEntity(new StringEntity(MAPPER.writeValueAsString(request == null ? Map.of() : request),
                    ContentType.APPLICATION_JSON));
            // Stamped just before execute so the agent sees the send time; set after the extra
            // headers, so it replaces a header of the same name.
            post.setHeader(REQUEST_TIME_HEADER, System.currentTimeMillis());
            // The handler parses the body inside execute, before the connection is released, so
            // the body is fully read by the time the client closes.
            response = client.execute(target, post, answer -> toAgentResponse(answer, dataType));
        } catch (IOException e) {
            // Covers connect and read timeouts, refused connections and proxy failures alike;
            // response is never set on this path.
            throw new HttpConnectFailedException(connectProperties, apiPath, e);
        }
        // Reached only with a parsed response, whose successful flag already requires both the
        // agent's own flag and a 2xx code.
        if (!response.isSuccessful()) {
            throw new HttpRequestFailedException(connectProperties, apiPath, response);
        }
        // May be null, e.g. for endpoints whose answer carries no data.
        return response.getData();
    }

    /**
     * Always returns a response, even for a body that is not agent JSON, so post can decide
     * success in one place.
     */
    private static <T> AgentResponse<T> toAgentResponse(ClassicHttpResponse answer, Class<T> dataType)
            throws IOException, ParseException {
        // With no entity the body is "", which Jackson cannot map, so it takes the fallback below
        // with the reason phrase as message.
        String body = answer.getEntity() == null ? "" : EntityUtils.toString(answer.getEntity(), StandardCharsets.UTF_8);
        AgentResponse<T> response;
        try {
            // Builds the type AgentResponse<dataType> at run time because the generic argument is
            // erased; e.g. Long.class makes data a Long.
            response = MAPPER.readValue(body,
                    MAPPER.getTypeFactory().constructParametricType(AgentResponse.class, dataType));
        } catch (JsonProcessingException e) {
            // not an agent answer (e.g. a proxy's error page): keep its text as the error
            response = new AgentResponse<>(false, null,
                    new AgentError(answer.getCode(), StringUtils.defaultIfBlank(body, answer.getReasonPhrase())), null);
        }
        // fromStatusCode returns null for codes outside the Response.Status enum, so status can be
        // null even for a real answer.
        response.setStatus(Response.Status.fromStatusCode(answer.getCode()));
        // Both must hold: a 200 with successful=false stays failed, a 503 with successful=true
        // becomes failed; code / 100 == 2 covers 200 to 299.
        response.setSuccessful(response.isSuccessful() && answer.getCode() / 100 == 2);
        return response;
    }
}
