// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.control;

/** The grid of an entry: which rows are selected. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private int focusRow = -1;

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        this.focusRow = focusRow;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public int getFocusRow() {
        return focusRow;
    }
}
