package com.dorbevel.server.ejb.database;

/**
 * Walks the columns of a statement or result set in order, handing out their 1-based positions.
 * With a variable name the generated code counts the position itself in that variable.
 */
public class TableIteration
{
  private final String variable;
  /**
   * Positions start at 1, as JDBC parameter and column indexes do.
   */
  private int position = 1;

  public TableIteration()
  {
    this(null);
  }

  public TableIteration(String variable)
  {
    this.variable = variable;
  }

  /**
   * The position of column, then moves on by count columns.
   */
  public int getNextPos(String column, int count)
  {
    // The position advances even when a variable does the counting, so both counts stay in step.
    // The column name does not affect the count.
    int current = position;
    position += count;
    return current;
  }

  /**
   * Source text for the position of the next column: the counting variable's post-increment, or
   * the literal position.
   */
  public String getNextPosSource(String column)
  {
    int pos = getNextPos(column, 1);
    return variable == null ? String.valueOf(pos) : variable + "++";
  }
}
