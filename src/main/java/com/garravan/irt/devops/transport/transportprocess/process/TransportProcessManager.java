package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Holds the running transport processes in memory by request id; the route steps look them up
 * there. Entries expire 12 hours after their last update.
 */
@Slf4j
@Service
public class TransportProcessManager {

    /**
     * The expiry counts from the last put, which updateTransportProcess repeats. A process with no
     * update for 12 hours is dropped, and lookups of it then throw.
     */
    private final Cache<String, TransportProcess> transportProcesses = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    public void registerTransportProcess(TransportProcess transportProcess) {
        transportProcesses.put(transportProcess.getRequestId(), transportProcess);
        log.debug("Transport process {} is registered", transportProcess.getRequestId());
    }

    public TransportProcess getTransportProcess(String requestId) {
        TransportProcess transportProcess = transportProcesses.getIfPresent(requestId);
        if (transportProcess == null) {
            throw new ApplicationException(String.format("Transport process %s is not found", requestId));
        }
        return transportProcess;
    }

    public boolean isRegistered(String requestId) {
        return transportProcesses.getIfPresent(requestId) != null;
    }

    public void updateTransportProcess(String requestId, Consumer<TransportProcess> update) {
        TransportProcess transportProcess = getTransportProcess(requestId);
        // Locking on the process instance serializes updates of the same process, while different
        // processes can be updated in parallel.
        synchronized (transportProcess) {
            update.accept(transportProcess);
        }
        // The same instance is put again only to restart its write expiry.
        transportProcesses.put(requestId, transportProcess);
    }

    /**
     * Serializes the updates of all processes, for updates that must see the outcome of the
     * concurrent ones (for example which synchronization finished last).
     */
    public synchronized void updateTransportProcessWithGlobalLock(String requestId, Consumer<TransportProcess> update) {
        updateTransportProcess(requestId, update);
    }
}
