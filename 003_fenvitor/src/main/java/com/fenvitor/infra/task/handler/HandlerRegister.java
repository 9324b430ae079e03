/*
 * Keeps a lookup table from message type to the handler bean that processes that type. init fills
 * it with six injected handlers, one per type, and callers then fetch a handler with obtain. The
 * table starts empty, so init has to run before any lookup will find anything.
 */
package com.fenvitor.infra.task.handler;

import com.fenvitor.infra.model.MessageTypeEnum;
import com.fenvitor.infra.task.handler.impl.CloudModelResultHandler;
import com.fenvitor.infra.task.handler.impl.CommonHandler;
import com.fenvitor.infra.task.handler.impl.MiddleStoreHandler;
import com.fenvitor.infra.task.handler.impl.ResultHandler;
import com.fenvitor.infra.task.handler.impl.SourceHandler;
import com.fenvitor.infra.task.handler.impl.ThumbnailHandler;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 消息处理器注册
 */
@Component
public class HandlerRegister {
    private static final Logger log = LoggerFactory.getLogger(HandlerRegister.class);
    @Resource
    private ResultHandler resultHandler;
    @Resource
    private SourceHandler sourceHandler;
    @Resource
    private ThumbnailHandler thumbnailHandler;
    @Resource
    private MiddleStoreHandler middleStoreHandler;
    @Resource
    private CommonHandler commonHandler;
    @Resource
    private CloudModelResultHandler cloudModelResultHandler;

    /**
     * Keyed by message type, so each type holds at most one handler. Registering a type a second
     * time replaces the earlier handler, because HashMap.put overwrites the existing entry.
     */
    private Map<MessageTypeEnum, IHandler> container = new HashMap<>();

    public void register(MessageTypeEnum type, IHandler handler) {
        container.put(type, handler);
        log.info("处理器注册成功 type:{},handler:{}", type, handler);
    }

    /**
     * Returns null for any type that has not been registered, which includes every type until init
     * has run.
     */
    public IHandler obtain(MessageTypeEnum type) {
        return container.get(type);
    }

    /**
     * Registers six type/handler pairs. RESULT_FILE and THUMBNAIL both map to handlers of
     * ResultMessage, so the type key is the only thing that separates a main-result message from a
     * thumbnail message.
     */
    public void init() {
        register(MessageTypeEnum.RESULT_FILE, resultHandler);
        register(MessageTypeEnum.SOURCE_FILE, sourceHandler);
        register(MessageTypeEnum.THUMBNAIL, thumbnailHandler);
        register(MessageTypeEnum.MIDDLE_STORE, middleStoreHandler);
        register(MessageTypeEnum.COMMON, commonHandler);
        register(MessageTypeEnum.CLOUD_MODEL_RESULT_FILE, cloudModelResultHandler);
    }
}
