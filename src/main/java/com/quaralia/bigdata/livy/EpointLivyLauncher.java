/*
 * Runs a jar through Livy in one blocking call: an EpointLivyBatchUtil uploads the local folder,
 * submits the jar from the uploaded path, gives the numeric batch id to the caller's
 * EpointLivyHandle, waits for the batch to end and then ends it. A reply from the upload or the
 * submit that starts with "Error:" is returned at once, and no later step runs.
 */
package com.quaralia.bigdata.livy;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * 启动livy任务：上传文件夹、提交jar包、回调batch id、等待结束、结束任务
 * </p>
 */
public class EpointLivyLauncher {
    private static Logger logger = Logger.getLogger(EpointLivyLauncher.class);
    private String livyUrl;
    private String platform;
    private String name;

    public EpointLivyLauncher(String livyUrl, String platform, String name) {
        this.livyUrl = livyUrl;
        this.platform = platform;
        this.name = name;
    }

    /**
     * The class name is left out, so the server runs the jar's Main-Class.
     *
     * @return 任务的最终状态，失败返回 "Error:" 开头的信息
     */
    public String start(String folder, String jarName, EpointLivyHandle handle) {
        EpointLivyBatchUtil util = new EpointLivyBatchUtil(livyUrl, platform);
        String uploadPath = util.uploadfile(folder);
        logger.info(String.format("上传[%s]: %s", folder, uploadPath));
        if (uploadPath.startsWith("Error:")) {
            return uploadPath;
        }

        Map<String, Object> extInfo = new HashMap<String, Object>(2);
        extInfo.put("name", name);
        // The jar path is the upload folder, "/" and jarName, e.g. "/static/abc" and "app.jar"
        // give "/static/abc/app.jar". extInfo carries only the batch name.
        String sessionId = util.runJar(uploadPath + "/" + jarName, null, null, extInfo, null);
        logger.info(String.format("提交[%s]: %s", jarName, sessionId));
        if (sessionId.startsWith("Error:")) {
            return sessionId;
        }

        // The callback runs before the wait, so the caller gets the id while the batch is still
        // running. A reply that is neither digits nor "Error:"-prefixed makes Integer.valueOf
        // throw NumberFormatException.
        handle.customHandle(Integer.valueOf(sessionId));
        String state = util.waitUntilEnd();
        logger.info(String.format("任务[%s]结束: %s", sessionId, state));
        // EndLivy's reply is only logged. The caller gets the state from waitUntilEnd.
        logger.info(String.format("结束任务[%s]: %s", sessionId, util.EndLivy()));
        return state;
    }
}
