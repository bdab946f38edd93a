/*
 * Each public call submits a named task to the host's agent, then polls its status once a second
 * until it finishes or an hour passes. A success is converted to the caller's result type with the
 * executor's mapper. Failure and timeout both become the same kind of HttpRequestFailedException.
 * The request must carry the task token, for example one from generateToken, because polling looks
 * status up by request.getTaskToken().
 */
package com.veldevel.ocp.service.task.util;

import com.google.common.util.concurrent.Uninterruptibles;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.BasicFileInfo;
import com.veldevel.ocp.executor.model.file.request.DownloadFileRequest;
import com.veldevel.ocp.executor.model.pkg.ExtractPackageResult;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.request.ExtractPackageRequest;
import com.veldevel.ocp.executor.model.pkg.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.response.AgentError;
import com.veldevel.ocp.executor.model.response.AgentResponse;
import com.veldevel.ocp.executor.model.task.AsyncTaskStatus;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs download, install and extract as agent async tasks on the host and waits for their end.
 * A failed task throws HttpRequestFailedException carrying the agent's message.
 */
@Slf4j
public final class AgentAsyncTaskHelper {
    /**
     * One second between status polls.
     */
    private static final long POLL_INTERVAL_MILLIS = 1000;
    /**
     * One hour, 3,600,000 ms, measured from just after submission.
     */
    private static final long TASK_TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1);

    private AgentAsyncTaskHelper() {
    }

    /**
     * Returns a random UUID string of 36 characters, usable as a task token.
     */
    public static String generateToken() {
        return UUID.randomUUID().toString();
    }

    public static BasicFileInfo downloadFile(DownloadFileRequest request, Long hostId) {
        return run("downloadFile", request, request.getTaskToken(), hostId, BasicFileInfo.class);
    }

    public static InstallPackageResult installPackage(InstallPackageRequest request, Long hostId) {
        return run("installPackage", request, request.getTaskToken(), hostId, InstallPackageResult.class);
    }

    public static ExtractPackageResult extractPackage(ExtractPackageRequest request, Long hostId) {
        return run("extractPackage", request, request.getTaskToken(), hostId, ExtractPackageResult.class);
    }

    /**
     * Blocks the calling thread for the whole wait, up to about an hour plus one poll.
     */
    private static <T> T run(String taskName, Object request, String token, Long hostId, Class<T> resultType) {
        AgentExecutor executor = BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId);
        executor.submitTask(taskName, request);
        // The deadline starts after submitTask returns, so the submission call is not counted.
        long deadline = System.currentTimeMillis() + TASK_TIMEOUT_MILLIS;
        while (true) {
            AsyncTaskStatus status = executor.getTaskStatus(token);
            // Status is checked before the deadline, so a task that finishes during the last sleep
            // still returns its result.
            if (status.isFinished()) {
                if (!status.isSuccessful()) {
                    throw failed(executor, taskName, status.getMessage());
                }
                log.info("agent task {} done, hostId={}, token={}", taskName, hostId, token);
                return AgentExecutor.MAPPER.convertValue(status.getResult(), resultType);
            }
            if (System.currentTimeMillis() > deadline) {
                throw failed(executor, taskName, "task " + token + " not finished in " + TASK_TIMEOUT_MILLIS + "ms");
            }
            // An interrupt does not end the sleep. Guava restores the thread's interrupt flag
            // afterwards.
            Uninterruptibles.sleepUninterruptibly(POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private static HttpRequestFailedException failed(AgentExecutor executor, String taskName, String message) {
        // The error code is null and the message is the agent's status message or the timeout
        // text. The path is TASK_PATH plus the task name.
        return new HttpRequestFailedException(executor.getConnectProperties(), AgentExecutor.TASK_PATH + taskName,
                new AgentResponse<>(false, null, new AgentError(null, message), null));
    }
}
