/*
 * Checks that the service factory maps each of two known names to an instance of its
 * implementation class, hands back the very same instance when the name is looked up again, and
 * rejects an unknown name with a RuntimeException whose message is fixed text around the requested
 * name.
 */
package kd.pmc.pmts.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.pmc.pmts.business.task.TaskCodeRuleServiceImp;
import kd.pmc.pmts.business.task.TaskSaveStageServiceImpl;

/** Services are looked up by name and handed out as singletons. */
class ServiceFactoryTest {

    @Test
    void knownNamesGiveTheirSingletonAndAnUnknownOneThrows() {
        Object rules = ServiceFactory.getService("ITaskCodeRuleService");
        Object stages = ServiceFactory.getService("TaskSaveStageService");
        assertEquals(TaskCodeRuleServiceImp.class, rules.getClass());
        assertEquals(TaskSaveStageServiceImpl.class, stages.getClass());
        // assertSame compares references, so a second lookup must return the identical object and
        // not an equal new one.
        assertSame(rules, ServiceFactory.getService("ITaskCodeRuleService"));
        assertSame(stages, ServiceFactory.getService("TaskSaveStageService"));
        // The expected message embeds the name that was passed, so changing the unknown name means
        // changing this text too.
        assertEquals("未找到NoSuchService对应的服务实现。",
            assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService")).getMessage());
    }
}
