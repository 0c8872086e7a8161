/*
 * Runs both day-one before-operation checks on a task list view for zero, one and two selected
 * rows, recording after each run whether the event was cancelled. It then runs the set-day check
 * once on a bill form view with two rows.
 */
package kd.pmc.pmts.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** "Set day one" and "cancel day one" go on only for exactly one selected row. */
class MileStoneSetDayHelperTest {

    /**
     * Event args with the given number of selected rows, ids counting up from 100, and null as the
     * first constructor argument.
     */
    private static BeforeDoOperationEventArgs args(int rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i = 0; i < rows; i++) {
            selected.add(new ListSelectedRow(100L + i));
        }
        return new BeforeDoOperationEventArgs(null, selected);
    }

    @Test
    void exactlyOneSelectedRowLetsTheOperationGoOn() {
        ListView view = new ListView("pmts_task");
        List<Boolean> cancelled = new ArrayList<>();
        for (int rows : new int[] {0, 1, 2}) {
            BeforeDoOperationEventArgs setDay = args(rows);
            BeforeDoOperationEventArgs cancelDay = args(rows);
            MileStoneSetDayHelper.beforeSetDay(view, setDay);
            MileStoneSetDayHelper.beforeCancelDayOne(view, cancelDay);
            cancelled.add(setDay.isCancel());
            cancelled.add(cancelDay.isCancel());
        }
        // Values come in (set, cancel) pairs per row count: both are cancelled for 0 and for 2
        // rows, and neither is cancelled for exactly 1 row.
        assertEquals(List.of(true, true, false, false, true, true), cancelled);
        // Four cancellations leave four notifications. The last one is from the cancel-day check
        // with two rows.
        assertEquals(4, view.getNotifications().size());
        assertEquals("tip:请选择一行数据。", view.getNotifications().get(3));

        // On a form view rather than a list view, the set-day check does not cancel, even with two
        // selected rows.
        BeforeDoOperationEventArgs onBill = args(2);
        MileStoneSetDayHelper.beforeSetDay(new FormView(new FormDataModel("pmts_task")), onBill);
        assertEquals(false, onBill.isCancel());
    }
}
