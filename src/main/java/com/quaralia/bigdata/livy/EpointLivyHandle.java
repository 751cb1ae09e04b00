package com.quaralia.bigdata.livy;

/**
 * <p>
 * 调用方的回调：任务提交后拿到livy batch id
 * </p>
 */
public interface EpointLivyHandle {

    void customHandle(Integer sessionID);
}
