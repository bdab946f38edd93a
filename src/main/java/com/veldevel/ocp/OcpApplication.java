/*
 * Boots the Spring application and declares three beans directly: the remote executor factory, the
 * executor properties builder and a thread pool whose threads are named with the prefix host-ops-.
 * It logs once the application reports that it is ready.
 */
package com.veldevel.ocp;

import com.veldevel.ocp.compute.host.executor.ExecutorPropertiesBuilderImpl;
import com.veldevel.ocp.compute.host.executor.RemoteExecutorFactoryImpl;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Starts the host module and joins the parts the module leaves unregistered.
 */
@Slf4j
@SpringBootApplication
public class OcpApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpApplication.class, args);
    }

    @Bean
    public RemoteExecutorFactoryImpl remoteExecutorFactory() {
        return new RemoteExecutorFactoryImpl();
    }

    @Bean
    public ExecutorPropertiesBuilderImpl executorPropertiesBuilder() {
        return new ExecutorPropertiesBuilderImpl();
    }

    /**
     * The core size is set to 8 and all other pool settings keep the ThreadPoolTaskExecutor
     * defaults. As a container-managed bean, its pool is initialized by Spring before first use.
     */
    @Bean
    public ThreadPoolTaskExecutor hostOpsExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        executor.setThreadNamePrefix("host-ops-");
        return executor;
    }

    /**
     * Runs once, after startup has finished and the context is ready to serve.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void ready() {
        log.info("Host module is up");
    }

}
