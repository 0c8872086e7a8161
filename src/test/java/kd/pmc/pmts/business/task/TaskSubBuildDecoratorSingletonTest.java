/*
 * Registers lists of decorator class names under two Gantt entity keys and reads them back, once
 * through a new getSingleInstance call. This shows the registrations live in one shared instance.
 * A key that was never registered gives null.
 */
package kd.pmc.pmts.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The decorator classes registered for a Gantt entity. */
class TaskSubBuildDecoratorSingletonTest {

    @Test
    void registeredClassesAreReturnedForTheirKey() {
        TaskSubBuildDecoratorSingleton registry = TaskSubBuildDecoratorSingleton.getSingleInstance();
        registry.registerDecoratorClass("pmts_task", Arrays.asList("a.TaskBar", "a.TaskColor"));
        registry.registerDecoratorClass("pmts_wbs", Arrays.asList("a.WbsBar"));

        assertEquals(Arrays.asList("a.TaskBar", "a.TaskColor"),
            TaskSubBuildDecoratorSingleton.getSingleInstance().getDecoratorClass("pmts_task"));
        assertEquals(Arrays.asList("a.WbsBar"), registry.getDecoratorClass("pmts_wbs"));
        assertNull(registry.getDecoratorClass("pmpd_project"));
    }
}
