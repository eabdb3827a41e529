/*
 * Takes one value and, unlike Consumer, may throw checked exceptions.
 */
package com.welbenor.smartcabinet.base;

/**
 * 消费接口
 */
public interface KSCConsumer<T> {
    void accept(T t)throws Exception;
}
