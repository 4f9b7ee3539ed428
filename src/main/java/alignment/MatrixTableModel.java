/*
 * Exposes a Matrix as an editable Swing table whose rows and columns match the matrix. It reads
 * and writes the matrix's data array directly, so edits change the shared Matrix that
 * TextureMappingManager later reads.
 */
package alignment;

import javax.swing.table.AbstractTableModel;

import math.Matrix;

public class MatrixTableModel extends AbstractTableModel {
    Matrix m;

    MatrixTableModel(Matrix m) {
        this.m = m;
    }

    Matrix getMatrix() { return m; }

    @Override
    public int getColumnCount() {
        return m.getColumns();
    }

    @Override
    public int getRowCount() {
        return m.getRows();
    }

    @Override
    public Object getValueAt(int row, int col) {
        return new Float(m.data[row][col]);
    }

    @Override
    public void setValueAt(Object val, int row, int col) {
        // Only String and Double values are stored; anything else is logged and ignored. A String
        // is parsed as a Float, so "1.5" becomes 1.5, and unparsable text throws
        // NumberFormatException.
        if(!(val instanceof String) && !(val instanceof Double)) {
            System.out.println("Transform cannot accept value of type: " + val.getClass().toString());
            return;
        }
        if(val instanceof String) m.data[row][col] = (new Float((String)val)).floatValue();
        else if(val instanceof Double) m.data[row][col] = ((Double)val).doubleValue();
        System.out.println("Set row " + row + " col " + col + " to " + m.data[row][col]);
        fireTableCellUpdated(row, col);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

}
