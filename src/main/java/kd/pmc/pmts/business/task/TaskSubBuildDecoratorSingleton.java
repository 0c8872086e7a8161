/*
 * Keeps a list of decorator class names for each meta key in GanttBigObjectCache, stored under
 * this class's simple name and one fixed key. The single instance is created lazily by the holder
 * class. Registration reads the current map, puts the entry and writes the whole map back, and
 * lookups read the same cached map.
 */
package kd.pmc.pmts.business.task;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 计划任务装饰器类单例化处理
 *
 */
public class TaskSubBuildDecoratorSingleton {

    private TaskSubBuildDecoratorSingleton() {
    }

    /**
     * 静态内部类实现单例
     */
    private static class SingletonClassInstance {
        private static final TaskSubBuildDecoratorSingleton instance = new TaskSubBuildDecoratorSingleton();
    }

    /**
     * 获取单例对象
     */
    public static TaskSubBuildDecoratorSingleton getSingleInstance() {
        return TaskSubBuildDecoratorSingleton.SingletonClassInstance.instance;
    }

    /**
     * 注册需要拓展的装饰器类
     */
    public synchronized void  registerDecoratorClass(String metaKey, List<String> value) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        // Synchronized so that two registrations on this instance cannot interleave their read,
        // put and write-back. Registering an existing key replaces its list.
        registerDecoratorMap.put(metaKey,value);
        GanttBigObjectCache.put(TaskSubBuildDecoratorSingleton.class.getSimpleName(),"registerTaskSubDecortaorClass",registerDecoratorMap);
    }

    /**
     * 获取已经注册的装饰器类
     */
    public List<String> getDecoratorClass(String metaKey) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        // Returns null for a key that was never registered.
        return registerDecoratorMap.get(metaKey);
    }

    private Map<String, List<String>> getRegisterDecoratorMap() {
        Map<String, List<String>> registerDecoratorMap = (Map<String, List<String>>)GanttBigObjectCache.get(TaskSubBuildDecoratorSingleton.class.getSimpleName(),"registerTaskSubDecortaorClass");
        if (Objects.nonNull(registerDecoratorMap)) {
            return registerDecoratorMap;
        }
        // The new empty map is not cached here. It is stored only when registerDecoratorClass
        // writes it back.
        return new ConcurrentHashMap<>(16);
    }
}
