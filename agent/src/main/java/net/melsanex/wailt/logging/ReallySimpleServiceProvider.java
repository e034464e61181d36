package net.melsanex.wailt.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.melsanex.wailt.repack.org.slf4j.ILoggerFactory;
import net.melsanex.wailt.repack.org.slf4j.IMarkerFactory;
import net.melsanex.wailt.repack.org.slf4j.helpers.BasicMarkerFactory;
import net.melsanex.wailt.repack.org.slf4j.helpers.NOPMDCAdapter;
import net.melsanex.wailt.repack.org.slf4j.spi.MDCAdapter;
import net.melsanex.wailt.repack.org.slf4j.spi.SLF4JServiceProvider;

/**
 * The slf4j provider of the repacked slf4j: one {@link ReallySimpleLogger} a name, at INFO.
 */
public class ReallySimpleServiceProvider implements SLF4JServiceProvider {

    private final Map<String, ReallySimpleLogger> loggers = new ConcurrentHashMap<>();
    /**
     * Loggers are created once per name and cached. Every one is fixed at INFO, so trace and debug
     * records are dropped.
     */
    private final ILoggerFactory loggerFactory = name -> loggers.computeIfAbsent(name, e -> new ReallySimpleLogger(e, ReallySimpleLogger.LOG_LEVEL_INFO));
    private final IMarkerFactory markerFactory = new BasicMarkerFactory();
    /**
     * The no-op MDC adapter keeps no context values.
     */
    private final MDCAdapter mdcAdapter = new NOPMDCAdapter();

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markerFactory;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdcAdapter;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0.99";
    }

    @Override
    public void initialize() {
    }
}
