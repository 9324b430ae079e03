/*
 * Runs once at startup, after the Spring context is ready, to bring background work online. It
 * picks the download root, caps request and response throughput, and publishes shared beans into
 * static holders. It then resumes the saved upload and download workspaces and starts one-off
 * tasks on the injected executor. Nine recurring jobs share a six-thread scheduler with fixed
 * delays, and the working directory is resolved from the runtime location. The last step loads
 * client settings so the compression limit becomes visible through StaticObjects.
 */
package com.fenvitor.infra.conf;

import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.infra.processor.DownloadProcessor;
import com.fenvitor.infra.processor.StateSyncProcessor;
import com.fenvitor.infra.processor.UploadFileBatchSyncProcessor;
import com.fenvitor.infra.processor.cloudmodel.CloudModelDownloadProcessor;
import com.fenvitor.infra.processor.cloudmodel.CloudModelStateSyncProcessor;
import com.fenvitor.infra.processor.cloudmodel.CloudModelUploadFileBatchSyncProcessor;
import com.fenvitor.infra.processor.model.ModelDownloadProcessor;
import com.fenvitor.infra.task.ClearFilesTask;
import com.fenvitor.infra.task.GetNetworkOperatorInformation;
import com.fenvitor.infra.task.InitDataTask;
import com.fenvitor.infra.task.MessageQueueReader;
import com.fenvitor.infra.task.handler.HandlerRegister;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.manager.ICloudModelDownloadManager;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.service.ICloudModelDownloadFileService;
import com.fenvitor.web.service.ICloudModelTaskService;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;
import com.fenvitor.web.service.ICustomCacheService;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IModelDownloadFileService;
import com.fenvitor.web.service.ITaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 启动时的配置，用于初始化相关组件
 **/
@Component
public class StartupConfig implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(StartupConfig.class);
    /**
     * Six threads serve the nine periodic jobs scheduled in run, so when several are busy the rest
     * wait for a free thread. Fixed-delay scheduling means a job never overlaps itself, and a run
     * that throws stops that job's later runs.
     */
    ScheduledExecutorService service = Executors.newScheduledThreadPool(6, new NamedThreadFactory("ScheduledExecutorService"));

    @Resource
    private XMaxApi xMaxApi;
    @Resource
    private IdentityInformationHolder identityInformationHolder;
    @Resource
    private TransporterSelector transporterSelector;
    @Resource
    private StateSyncProcessor stateSyncProcessor;
    @Resource
    private UploadFileBatchSyncProcessor uploadFileBatchSyncProcessor;
    @Resource
    private DownloadProcessor downloadProcessor;
    @Resource
    private CloudModelStateSyncProcessor cloudModelStateSyncProcessor;
    @Resource
    private CloudModelUploadFileBatchSyncProcessor cloudModelUploadFileBatchSyncProcessor;
    @Resource
    private CloudModelDownloadProcessor cloudModelDownloadProcessor;
    @Resource
    private ModelDownloadProcessor modelDownloadProcessor;
    @Resource
    private IUploadManager iUploadManager;
    @Resource
    private HandlerRegister handlerRegister;
    @Resource
    private MessageQueueReader messageQueueReader;

    @Resource
    private GetNetworkOperatorInformation getNetworkOperatorInformation;

    @Resource
    private ICloudModelUploadManager iCloudModelUploadManager;
    @Autowired
    private ThreadPoolTaskExecutor taskExecutor;
    @Resource
    private RestTemplate modelRestTemplate;
    /**
     * Falls back to "unknown" when app.version is not set, and is only logged.
     */
    @Value("${app.version:unknown}")
    private String version;
    @Resource
    private IDownloadManager iDownloadManager;
    @Resource
    private ICloudModelDownloadManager iCloudModelDownloadManager;
    @Resource
    private IUserManager userManager;
    @Resource
    private ICloudModelDownloadFileService iCloudModelDownloadFileService;
    @Resource
    private ICloudModelTaskService iCloudModelTaskService;
    @Resource
    private ICloudModelUploadFileService iCloudModelUploadFileService;
    @Resource
    private ICloudModelUploadTaskService iCloudModelUploadTaskService;
    @Resource
    private IDownloadFileService iDownloadFileService;
    @Resource
    private IModelDownloadFileService iModelDownloadFileService;
    @Resource
    private ITaskService iTaskService;
    @Resource
    private IUploadFileService iUploadFileService;
    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private ICustomCacheService iCustomCacheService;

    /**
     * Empty when the property is absent; only the value "5" changes the download root, and every
     * other value keeps the default in Constants.
     */
    @Value("${third:}")
    private String third;
    
    @Override
    public void run(String... args) throws Exception {
        log.info("version:{},third:{}", version, third);
        // Runs first so that every later step, including workspace resumption, reads the final
        // Constants.DOWNLOAD_PATH.
        initDownloadPath();
        
        // 100M速率
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(1.048576E08);
        // Both limiters get 1.048576E08, which is 100 × 1024 × 1024 = 104,857,600, the 100M noted
        // above.
        DefaultProgressListener.RESPONSE_RATE_LIMITER.setRate(1.048576E08);
        // These assignments happen before any task is started here, so code that reaches the
        // shared beans through StaticObjects finds them set.
        StaticObjects.xMaxApi = xMaxApi;
        StaticObjects.identityInformationHolder = identityInformationHolder;
        StaticObjects.transporterSelector = transporterSelector;
        StaticObjects.modelRestTemplate = modelRestTemplate;
        // 初始化上传文件信息
        iUploadManager.resumeWorkspace();
        iDownloadManager.resumeWorkspace();
        // InitDataTask runs asynchronously on the pool, so run does not wait for it and the
        // schedules below start regardless of its outcome.
        taskExecutor.execute(new InitDataTask(xMaxApi, iCustomCacheService));
        // 任务状态同步处理
        service.scheduleWithFixedDelay(stateSyncProcessor, 5, 5, TimeUnit.SECONDS);
        // 上传文件批量同步处理
        service.scheduleWithFixedDelay(uploadFileBatchSyncProcessor, 10, 2, TimeUnit.SECONDS);
        // 下载处理
        service.scheduleWithFixedDelay(downloadProcessor, 10, 2, TimeUnit.SECONDS);

        // Resolved once and kept in a static field; see workingDir for how the directory is
        // chosen.
        PathUtils.workingDir = this.workingDir();
        log.info("Startup init success by workspace {}", PathUtils.workingDir);


        // Registration finishes before the message queue reader is scheduled, first after 5
        // seconds and then 30 seconds after each run ends; the operator lookup repeats every 1800
        // seconds, i.e. 30 minutes.
        handlerRegister.init();
        // 定时读取消息队列
        service.scheduleWithFixedDelay(messageQueueReader, 5, 30, TimeUnit.SECONDS);
        // 获取网络运营商信息
        service.scheduleWithFixedDelay(getNetworkOperatorInformation, 5, 1800, TimeUnit.SECONDS);

        // The cloud-model workspaces are resumed before their three jobs are scheduled, the same
        // order used for the plain upload and download pipeline above.
        iCloudModelUploadManager.resumeWorkspace();
        iCloudModelDownloadManager.resumeWorkspace();
        service.scheduleWithFixedDelay(cloudModelStateSyncProcessor, 5, 5, TimeUnit.SECONDS);
        service.scheduleWithFixedDelay(cloudModelUploadFileBatchSyncProcessor, 10, 2, TimeUnit.SECONDS);
        service.scheduleWithFixedDelay(cloudModelDownloadProcessor, 10, 2, TimeUnit.SECONDS);
        iModelDownloadFileService.resumeWorkspace();
        service.scheduleWithFixedDelay(modelDownloadProcessor, 10, 2, TimeUnit.SECONDS);

        // Cleanup over all nine task and file services runs asynchronously, after every
        // resumeWorkspace call in run.
        taskExecutor.execute(new ClearFilesTask(iCloudModelDownloadFileService, iCloudModelTaskService,
                iCloudModelUploadFileService, iCloudModelUploadTaskService, iDownloadFileService,
                iModelDownloadFileService,iTaskService, iUploadFileService, iUploadTaskService));

        // 读取客户端设置中的压缩限速
        GetClientSettingsRequest request = new GetClientSettingsRequest();
        // Done last, so StaticObjects.compressionSpeed stays null until this call returns; an
        // exception here escapes run, and Spring Boot treats a runner exception as a startup
        // failure.
        GetClientSettingsResponse clientSettings = userManager.getClientSettings(request);
        StaticObjects.compressionSpeed = clientSettings.getCompressionSpeed();
    }

    /**
     * Switches the download root only when third equals "5"; Objects.equals gives false rather
     * than an exception if third were null.
     */
    private void initDownloadPath(){
        if(Objects.equals("5", third)){
            Constants.DOWNLOAD_PATH = "C:\\Znzmo-Render";
        }
    }
    

    /**
     * 获得工作目录
     */
    private String workingDir() {
        // 运行库目录的上级目录包含 transmit 时使用该目录，否则使用当前用户目录
        String workingDir = Paths.get(System.getProperty("sun.boot.library.path")).getParent().toString();
        // sun.boot.library.path is the JVM's native library directory, and its parent is tested.
        // For example, a library path ending in transmit\jre\bin gives transmit\jre, which
        // matches. The test is a substring match on the whole path, so an ancestor directory
        // containing transmit also qualifies. Otherwise the process's current directory from
        // user.dir is used.
        if (workingDir.contains("transmit")) {
            return workingDir;
        }
        return System.getProperty("user.dir");
    }
}
