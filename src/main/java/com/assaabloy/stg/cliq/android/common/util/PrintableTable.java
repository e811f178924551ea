/*
 * Builds a text table. The constructor takes the header cells, addRow appends rows of the same
 * width, and toString prints every row right-aligned to the widest entry in its column. Column
 * widths grow as each cell is added, so they are settled only when the table is printed.
 */
package com.assaabloy.stg.cliq.android.common.util;

import com.assaabloy.stg.cliq.android.common.Validate;

import java.util.ArrayList;
import java.util.List;

class PrintableTable {

    private final List<String[]> matrix;
    private final int[] columnWidths;

    PrintableTable(String... headers) {
        this.columnWidths = new int[headers.length];
        this.matrix = new ArrayList<>();
        addRow(headers);
    }

    /**
     * The constructor's String[] headers resolve to this overload because it is the more specific
     * one; it stores the given array itself.
     */
    private PrintableTable addRow(String... cells) {
        Validate.isTrue(cells.length == columnWidths.length);
        for (int i = 0; i < cells.length; i++) {
            adjustColumnWidth(i, cells[i]);
        }

        matrix.add(cells);
        return this;
    }

    final PrintableTable addRow(Object... cells) {
        Validate.isTrue(cells.length == columnWidths.length);

        String[] cellStrings = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // Each cell is turned into text with toString, so numbers such as byte counts can be
            // passed directly, but cells must not be null.
            cellStrings[i] = cells[i].toString();
            adjustColumnWidth(i, cellStrings[i]);
        }

        matrix.add(cellStrings);
        return this;
    }

    private void adjustColumnWidth(int column, String value) {
        columnWidths[column] = Math.max(columnWidths[column], value.length());
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Rows are joined with '\n' and have no trailing newline; with widths 13 and 11, the row
        // ("Measurement 1", 200) prints as "| Measurement 1 |         200 |".
        for (String[] row : matrix) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append('\n');
            }

            stringBuilder.append('|');
            for (int i = 0; i < row.length; i++) {
                stringBuilder.append(' ')
                        .append(leftPad(row[i], columnWidths[i]))
                        .append(" |");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Prepends spaces until the string reaches the column width; no string is longer, since each
     * width is the column maximum.
     */
    private char[] leftPad(String str, int length) {
        while (str.length() < length) {
            str = " " + str;
        }

        return str.toCharArray();
    }
}
